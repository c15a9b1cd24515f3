/*
 * Brings up the app's screens in Robolectric with native graphics so they can be looked at; it
 * asserts nothing. It starts the sync server and the wiki server on loopback and points the app's
 * saved addresses at them. It then opens the launcher, the sync screen and the wiki screen in
 * turn, each built from the intent the launcher's button started. Between steps, settle gives
 * background threads real time to post their results, and screenshot writes a PNG and prints every
 * text it finds. Both servers are stopped in finally even when a step throws.
 */
package com.isaakhanimann.journal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybenex.menhera.MenheraPrefs;
import com.cybenex.menhera.MenheraWikiActivity;
import com.cybenex.stubs.FakeAndroidKeyStore;
import com.cybenex.stubs.SyncServerStub;
import com.cybenex.stubs.WikiServerStub;
import com.cybenex.sync.SyncActivity;
import com.cybenex.sync.TokenStore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, against the stand-ins on loopback: the launcher, then the
 * sync screen and the wiki from its buttons, each saved as a screenshot under target/screens/.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The keystore provider has to be registered before the sync screen opens.
        FakeAndroidKeyStore.install();
        SyncServerStub sync = new SyncServerStub();
        sync.start();
        // Saved before the sync screen is built, so its first server check goes to this server.
        new TokenStore.Prefs(app).saveBaseUrl(sync.baseUrl());
        WikiServerStub wiki = new WikiServerStub(MenheraPrefs.DEFAULT_CLIENT_ID, MenheraPrefs.DEFAULT_REDIRECT);
        MenheraPrefs.get(app).edit().putString("base", wiki.base()).apply();
        System.out.println("sync server: " + sync.baseUrl() + ", wiki server: " + wiki.base());
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            screenshot(launcher, "launcher");

            ViewGroup buttons = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            buttons.getChildAt(0).performClick();
            // Robolectric records the intent the launcher's first button started but does not
            // launch it, so the activity is built here from that intent.
            Activity syncScreen = Robolectric.buildActivity(SyncActivity.class,
                    shadowOf(launcher).getNextStartedActivity()).setup().get();
            settle(3000);
            // Accepts the first-use warning if it is up, so the screenshot shows the screen
            // itself.
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            if (warning != null && warning.isShowing()) {
                warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            settle(3000);
            screenshot(syncScreen, "sync");

            buttons.getChildAt(1).performClick();
            Intent wikiIntent = shadowOf(app).getNextStartedActivity();
            Activity wikiScreen = Robolectric.buildActivity(MenheraWikiActivity.class, wikiIntent).setup().get();
            settle(2000);
            screenshot(wikiScreen, "wiki");
        } finally {
            sync.stop();
            wiki.close();
        }
    }

    /** Lets the screens' threads post their results for about the given time. */
    private static void settle(long millis) throws InterruptedException {
        // Each round advances the looper 50 ms and sleeps 50 ms of real time. A value of 3000
        // gives 60 rounds, about 3 s of real waiting for server replies.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        // Runs pending main-thread work first, so the drawing shows the latest posted state.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The class's 400 dp width at hdpi's 1.5
        // scale comes to 600 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the working directory of the test run.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " screen: " + file.getAbsolutePath() + "  " + texts(decor));
    }

    /**
     * Walks the tree depth first and brackets each TextView's text, including buttons and hidden
     * views. A row holding "A" and then "B" gives "[A][B]", and other leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
