package com.cybenex.sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybenex.stubs.FakeAndroidKeyStore;
import com.cybenex.stubs.SyncServerStub;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs SyncActivity against the sync server and keystore stand-ins, the way a user drives it. */
final class SyncTestSupport {
    static SyncServerStub server;
    static ActivityController<SyncActivity> screen;

    private SyncTestSupport() {
    }

    /** Starts the server, installs the keystore and saves the server's address as the app's. */
    static SyncServerStub start() throws Exception {
        FakeAndroidKeyStore.install();
        server = new SyncServerStub();
        server.start();
        // The same value "주소 저장" stores once the HTTP warning is accepted.
        new TokenStore.Prefs(RuntimeEnvironment.getApplication()).saveBaseUrl(server.baseUrl());
        return server;
    }

    /** Opens the screen as the launcher does, accepts the first-use warning and waits for the server check line. */
    static SyncActivity open() {
        screen = Robolectric.buildActivity(SyncActivity.class,
                SyncActivity.intent(RuntimeEnvironment.getApplication())).setup();
        idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        if (warning != null && warning.isShowing()) answer("확인했습니다");
        idleUntil(() -> shows("서버: "));
        return screen.get();
    }

    static void finish() {
        if (screen != null) screen.pause().stop().destroy();
        if (server != null) server.stop();
        screen = null;
        server = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the background threads' results make done true (20 s at most). */
    static void idleUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("화면이 기대한 결과를 보이지 않았습니다");
    }

    /** The first shown text view (buttons included) whose text equals or, when part, contains text. */
    static TextView find(String text, boolean part) {
        return find(screen.get().getWindow().getDecorView(), text, part);
    }

    private static TextView find(View v, String text, boolean part) {
        if (v instanceof TextView && v.isShown()) {
            String t = ((TextView) v).getText().toString();
            if (part ? t.contains(text) : t.equals(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text, part);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(String part) {
        return find(part, true) != null;
    }

    static void click(String label) {
        TextView button = find(label, false);
        if (button == null || !button.isEnabled()) fail("누를 수 있는 버튼이 없습니다: " + label);
        button.performClick();
        idle();
    }

    /** Title of the latest dialog while it is showing, else null. */
    static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getTitle()) : null;
    }

    /** Presses the button labelled label of the latest showing dialog that has one. */
    static void answer(String label) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof AlertDialog) || !shown.get(i).isShowing()) continue;
            AlertDialog d = (AlertDialog) shown.get(i);
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (d.getButton(which) != null && label.equals(d.getButton(which).getText().toString())) {
                    d.getButton(which).performClick();
                    idle();
                    return;
                }
            }
        }
        fail("대화상자 버튼이 없습니다: " + label);
    }
}
