/*
 * Checks that the package's launch intent resolves to MainActivity, and that starting it sets
 * ToolLauncher.context to the application, creates each journal table in experiences_db and wires
 * its first two buttons to SyncActivity and MenheraWikiActivity.
 */
package com.isaakhanimann.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cybenex.menhera.MenheraWikiActivity;
import com.cybenex.sync.SyncActivity;
import com.isaakhanimann.journal.ota.ToolLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherSetsContextCreatesTablesAndOpensBothScreens() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertSame(app, ToolLauncher.context);

        // Opens the same database file by name. A table that was not created gives a count of 0,
        // and the assertion message names it.
        SQLiteDatabase db = app.openOrCreateDatabase("experiences_db", 0, null);
        String[] tables = {"Experience", "Ingestion", "TimedNote", "ShulginRating", "CustomUnit",
                "CustomRoaInfo", "DoseComponent", "SubstanceCompanion", "CustomSubstance"};
        for (String table : tables) {
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] {table})) {
                assertEquals(table, 1, c.getCount());
            }
        }
        db.close();

        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // The content view's first child holds the buttons: the sync screen's at index 0, then the
        // wiki's.
        ViewGroup buttons = (ViewGroup) root.getChildAt(0);
        ((Button) buttons.getChildAt(0)).performClick();
        assertEquals(SyncActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((Button) buttons.getChildAt(1)).performClick();
        // The wiki start is read from the application's shadow, while the sync start above came
        // from the activity's shadow.
        Intent wiki = shadowOf(app).getNextStartedActivity();
        assertNotNull(wiki);
        assertEquals(MenheraWikiActivity.class.getName(), wiki.getComponent().getClassName());
    }
}
