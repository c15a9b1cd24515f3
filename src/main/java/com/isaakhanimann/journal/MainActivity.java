/*
 * Sets up the journal's start screen. onCreate first stores the application context in
 * ToolLauncher's static field and applies the schema asset to the experiences_db database. It then
 * builds a vertical layout with two buttons: one starts SyncActivity and the other runs
 * OpenMenheraLambda. Both of the first steps run before any button exists, so a click can never
 * come before them.
 */
package com.isaakhanimann.journal;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cybenex.menhera.OpenMenheraLambda;
import com.cybenex.sync.SyncActivity;
import com.isaakhanimann.journal.ota.ToolLauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The journal's launcher: hands the application context to ToolLauncher, creates the journal
 * tables when missing, and offers the sync screen and the wiki.
 */
public class MainActivity extends Activity {

    private static final String TAG = "KJournal";
    static final String DB_NAME = "experiences_db";
    static final String SCHEMA_ASSET = "journal_schema.sql";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stores the application context rather than the activity, so the static field can
        // outlive this screen.
        ToolLauncher.context = getApplicationContext();
        createTables();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The padding is 16 dp turned into pixels; for example, a density of 2.75 gives
        // round(44.0) = 44 px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        Button sync = new Button(this);
        sync.setText("기기 간 동기화");
        sync.setOnClickListener(v -> startActivity(SyncActivity.intent(this)));
        root.addView(sync);

        Button wiki = new Button(this);
        wiki.setText("위키");
        wiki.setOnClickListener(v -> new OpenMenheraLambda().call());
        root.addView(wiki);

        setContentView(root);
    }

    /** Runs each statement of the schema asset; every one is CREATE TABLE IF NOT EXISTS. */
    private void createTables() {
        try (InputStream in = getAssets().open(SCHEMA_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // This reads the whole asset into memory. read returns -1 at the end of the stream,
            // which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            SQLiteDatabase db = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
            try {
                // Statements are split on every ';', so the schema may use ';' only between
                // statements. The empty pieces, such as the text after the last ';', are skipped.
                for (String sql : out.toString(StandardCharsets.UTF_8.name()).split(";")) {
                    if (!sql.trim().isEmpty()) db.execSQL(sql);
                }
            } finally {
                // The finally block releases the database even when execSQL throws. That
                // SQLException is not caught below and leaves onCreate.
                db.close();
            }
        } catch (IOException e) {
            // A missing or unreadable asset is only logged, and the screen is still built.
            Log.w(TAG, "journal schema not applied", e);
        }
    }
}
