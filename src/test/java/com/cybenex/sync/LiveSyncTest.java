/*
 * Drives the sync screen from MainActivity against the test sync server, with a second device of
 * the same account played by OtherDevice. setUp must run in its order: the launcher creates the
 * journal tables, the sync screen opens, auto-sync is flipped off and a new account is made and
 * its backup dialog closed, so each test starts logged in with no loop running. The tests write
 * rows straight into the app's SQLite file through sql() and read them back through one().
 * Progress is checked on the status text through shows() and idleUntil(), and the other device's
 * view through its push and pull calls.
 */
package com.cybenex.sync;

import static com.cybenex.sync.SyncTestSupport.answer;
import static com.cybenex.sync.SyncTestSupport.click;
import static com.cybenex.sync.SyncTestSupport.dialogTitle;
import static com.cybenex.sync.SyncTestSupport.find;
import static com.cybenex.sync.SyncTestSupport.idle;
import static com.cybenex.sync.SyncTestSupport.idleUntil;
import static com.cybenex.sync.SyncTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.cybenex.stubs.SyncServerStub;
import com.isaakhanimann.journal.MainActivity;

import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 and 7: live sync with another device of the account, and the full download again. */
@RunWith(RobolectricTestRunner.class)
public class LiveSyncTest {
    /**
     * A fixed time in seconds, written into every local row's date columns so rows and payloads
     * agree; ISO is the same instant in the text form the other device's payloads carry.
     */
    private static final long T = 1_700_000_000L;
    private static final String ISO = SyncTime.formatSeconds(T);

    /** From the launcher (which creates the journal tables): a new account, auto-sync switched off. */
    @Before
    public void setUp() throws Exception {
        SyncTestSupport.start();
        Robolectric.setupActivity(MainActivity.class);
        SyncTestSupport.open();
        // Flips the auto-sync switch so no background loop syncs during setup or before a test
        // asks for it; the loop test flips it back on itself.
        autoSwitch().performClick();
        click("새 계정 만들기");
        answer("만들기");
        // Account creation runs off the main thread, so the test idles until the backup dialog
        // appears before closing it.
        idleUntil(() -> "계정 ID 를 꼭 백업하세요".equals(dialogTitle()));
        answer("닫기");
    }

    @After
    public void tearDown() {
        SyncTestSupport.finish();
    }

    @Test
    public void syncNowPushesEveryTablePullsAndDeletesBothWaysAndTheSwitchRunsTheLoop() throws Exception {
        // One row in each of the nine tables, so the first sync has nine rows to push; the
        // ingestion, note, rating, roa info and component all point at row id 1 of the experience
        // or custom unit inserted here.
        sql("INSERT INTO Experience (title, text, creationDate, sortDate, isFavorite) VALUES (?, '', ?, ?, 0)",
                "A의 체험", T, T);
        sql("INSERT INTO Ingestion (substanceName, time, administrationRoute, dose, isDoseAnEstimate, units, "
                + "experienceId, customUnitId) VALUES ('LSD', ?, 'ORAL', 100, 0, 'µg', 1, 1)", T);
        sql("INSERT INTO TimedNote (creationDate, time, note, experienceId, isPartOfTimeline) VALUES (?, ?, ?, 1, 1)",
                T, T, "A 메모");
        sql("INSERT INTO ShulginRating (time, creationDate, option, experienceId, isHiddenInTimeline) "
                + "VALUES (?, ?, 'PLUS', 1, 0)", T, T);
        sql("INSERT INTO CustomUnit (substanceName, name, creationDate, administrationRoute, isArchived, unit, "
                + "areTimelinesOfSubcomponentsShown, areTolerancesOfSubcomponentsShown) VALUES ('LSD', 'tab', ?, 'ORAL', 0, 'tab', 0, 0)", T);
        sql("INSERT INTO CustomRoaInfo (creationDate, administrationRoute, customUnitId) VALUES (?, 'ORAL', 1)", T);
        sql("INSERT INTO DoseComponent (parentCustomUnitId, substanceName, dose, creationDate) VALUES (1, 'LSD', 1, ?)", T);
        sql("INSERT INTO SubstanceCompanion (substanceName, color) VALUES ('LSD', 'PINK')");
        sql("INSERT INTO CustomSubstance (name, units, description) VALUES ('Y', 'mg', ?)", "A의 물질");
        // The other device's experience and note, in the form its engine builds from its rows.
        OtherDevice b = new OtherDevice("b").join();
        b.push("experience", "e-b", new JSONObject().put("title", "B의 체험").put("text", "").put("creationDate", ISO)
                .put("sortDate", ISO).put("isFavorite", false).put("location", JSONObject.NULL));
        b.push("timeline", "t-b", new JSONObject().put("creationDate", ISO).put("time", ISO).put("note", "B 메모")
                .put("colorAsText", JSONObject.NULL).put("isPartOfTimeline", true).put("experience_id", "e-b")
                .put("experienceRecordId", "e-b"));

        click("지금 동기화");
        // The pushed count must reach 9, one per inserted row; the received count is left open.
        idleUntil(() -> shows("올림 9 · 받음"));
        assertEquals("B 메모", one("SELECT n.note FROM TimedNote n JOIN Experience e ON e.id = n.experienceId "
                + "WHERE e.title = ?", "B의 체험"));
        // b pulls from cursor 0, so the map holds every record on the server, keyed
        // "collection/rid".
        Map<String, String> seen = b.pull();
        TreeSet<String> collections = new TreeSet<>();
        String aNote = null;
        String unitRid = null;
        String ingestion = null;
        String component = null;
        for (Map.Entry<String, String> e : seen.entrySet()) {
            collections.add(e.getKey().split("/")[0]);
            if (e.getValue().contains("A 메모")) aNote = e.getKey();
            if (e.getKey().startsWith("dose_component/")) component = e.getKey();
            if (e.getKey().startsWith("custom_unit/")) unitRid = e.getKey().substring("custom_unit/".length());
            if (e.getKey().startsWith("ingestion/")) ingestion = e.getValue();
        }
        // The ingestion's payload must name the unit by its record ID rather than by the local row
        // id, and that ID must match the one custom_unit record seen.
        assertEquals(unitRid, new JSONObject(ingestion).getString("customUnitRecordId"));
        // TreeSet keeps the collection names sorted, so the expected string is in alphabetical
        // order.
        assertEquals("[custom_roa_info, custom_unit, dose_component, experience, ingestion, journal_entry, "
                + "substance, timeline]", collections.toString());
        assertTrue(seen.values().toString().contains("A의 물질"));

        // Deleted here, and deleted there; deletions whose push fails go out with the next sync.
        sql("DELETE FROM TimedNote WHERE note = ?", "A 메모");
        sql("DELETE FROM DoseComponent");
        b.push("timeline", "t-b", null);
        b.push("substance", JournalSyncEngine.customSubstanceRecordId("Y"),
                new JSONObject().put("deleted", true).put("kind", "custom"));
        // The server is set to fail pushes so the first sync reports failure; the second must
        // still push both deletions, showing that deletions from a failed push are kept for the
        // next sync.
        SyncTestSupport.server.throttlePushes(2, 1);
        click("지금 동기화");
        idleUntil(() -> shows("동기화 실패"));
        click("지금 동기화");
        idleUntil(() -> shows("올림 2 · 받음 2"));
        // Both notes are gone: A's deleted here and B's removed by its tombstone; the custom
        // substance likewise.
        assertEquals("0", one("SELECT COUNT(*) FROM TimedNote"));
        assertEquals("0", one("SELECT COUNT(*) FROM CustomSubstance"));
        Map<String, String> deleted = b.pull();
        // b's cursor now sits after the first pull, so this second pull holds only the new
        // tombstones, which pull() maps to "deleted".
        assertEquals("deleted", deleted.get(aNote));
        assertEquals("deleted", deleted.get(component));

        // The switch turns the loop's syncs on, then off again.
        sql("INSERT INTO Experience (title, creationDate, sortDate) VALUES ('자동', ?, ?), ('자동', ?, ?)", T, T, T, T);
        autoSwitch().performClick();
        // With the switch on, the loop syncs the two new rows without a click.
        idleUntil(() -> shows("올림 2"));
        autoSwitch().performClick();
        sql("INSERT INTO Experience (title, creationDate, sortDate) VALUES ('꺼짐', ?, ?)", T, T);
        // About 6.5 seconds of idling with the loop off; the third row must not go out, so the
        // status still reads the loop's last count of 2.
        for (int i = 0; i < 130; i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(shows("올림 2"));
    }

    @Test
    public void fullDownloadGivesADeviceWithoutRecordsEveryRecordParentsFirst() throws Exception {
        OtherDevice b = new OtherDevice("b").join();
        b.push("experience", "e1", new JSONObject().put("title", "처음"));
        // customUnitId is the other device's own row id; the unit's record ID names the unit here.
        b.push("ingestion", "i1", new JSONObject().put("substanceName", "LSD").put("experience_id", "e1")
                .put("customUnitId", 7).put("customUnitRecordId", "u1"));
        b.push("custom_unit", "u1", new JSONObject().put("name", "tab").put("substanceName", "LSD")
                .put("administrationRoute", "ORAL"));
        b.push("custom_roa_info", "r1", new JSONObject().put("substanceUnit_id", "u1"));
        b.push("dose_component", "d1", new JSONObject().put("parent_id", "u1").put("substanceName", "LSD"));
        // Edited afterwards, so the server holds each parent after its children.
        b.push("experience", "e1", new JSONObject().put("title", "고침"));
        b.push("custom_unit", "u1", new JSONObject().put("name", "tab2").put("substanceName", "LSD")
                .put("administrationRoute", "ORAL"));

        click("전체 다시 받기");
        // Five distinct records (e1, i1, u1, r1, d1); the re-pushed e1 and u1 count once each.
        idleUntil(() -> shows("받음 5"));
        // One row comes back only if every child found its parent, and the edited title and unit
        // name show the later versions won.
        assertEquals("고침|tab2", one("SELECT e.title || '|' || u.name FROM Ingestion i JOIN Experience e "
                + "ON e.id = i.experienceId, CustomRoaInfo r JOIN CustomUnit u ON u.id = r.customUnitId "
                + "JOIN DoseComponent d ON d.parentCustomUnitId = u.id"));
        assertEquals("tab2", one("SELECT u.name FROM Ingestion i JOIN CustomUnit u ON u.id = i.customUnitId"));

        // Left during a full download with auto-sync on, the screen does not start its loop again.
        SyncActivity screen = SyncTestSupport.screen.get();
        autoSwitch().performClick();
        // The loop's first sync finds nothing new before the timestamp is taken, so a change
        // afterwards can only come from the full download.
        idleUntil(() -> shows("변경 없음"));
        long before = ReflectionHelpers.getField(screen, "lastSyncSuccessAt");
        find("전체 다시 받기", false).performClick();
        // The screen is paused and stopped while the download is still running; once
        // lastSyncSuccessAt moves the download has ended, and the extra idling gives a wrongly
        // restarted loop time to show in liveLoopRunning.
        SyncTestSupport.screen.pause().stop();
        idleUntil(() -> (long) ReflectionHelpers.getField(screen, "lastSyncSuccessAt") != before);
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(ReflectionHelpers.getField(screen, "liveLoopRunning"));
        SyncTestSupport.screen.destroy();
        SyncTestSupport.screen = null;
    }

    @Test
    public void syncNowGoesToANewlySavedServer() throws Exception {
        SyncServerStub other = new SyncServerStub();
        other.start();
        try {
            ((EditText) find(SyncTestSupport.server.baseUrl(), false)).setText(other.baseUrl());
            click("주소 저장");
            answer("계속");
            // The saved address starts with no account there, so a new account is made on the
            // second server before syncing.
            click("새 계정 만들기");
            answer("만들기");
            idleUntil(() -> "계정 ID 를 꼭 백업하세요".equals(dialogTitle()));
            answer("닫기");
            sql("INSERT INTO Experience (title, creationDate, sortDate) VALUES ('새 서버', ?, ?)", T, T);
            click("지금 동기화");
            // The new row is counted as pushed, so the sync went to the newly saved address; the
            // second server is stopped even if the wait fails.
            idleUntil(() -> shows("올림 1"));
        } finally {
            other.stop();
        }
    }

    private static Switch autoSwitch() {
        // The switch is the second child of the row holding the "자동 동기화" label; this depends on
        // that layout.
        return (Switch) ((ViewGroup) find("자동 동기화", false).getParent()).getChildAt(1);
    }

    private static SQLiteDatabase db() {
        // Opens the app's journal database file by name; each caller closes its own handle through
        // try-with-resources, so no handle outlives a statement.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("experiences_db", 0, null);
    }

    static void sql(String sql, Object... args) {
        try (SQLiteDatabase db = db()) {
            db.execSQL(sql, args);
        }
    }

    /** The first column of the first row, or null. */
    static String one(String sql, String... args) {
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, args)) {
            // Reads the column as text, so COUNT(*) comes back as "0" and matches a string.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
