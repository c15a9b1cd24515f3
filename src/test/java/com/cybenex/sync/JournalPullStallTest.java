package com.cybenex.sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.isaakhanimann.journal.MainActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: a page holding a record that never applies stops the pull only for a few syncs. */
@RunWith(RobolectricTestRunner.class)
public class JournalPullStallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SyncTestSupport.start();
    }

    @After
    public void tearDown() {
        SyncTestSupport.finish();
    }

    @Test
    public void recordsPushedAPageAfterAnUnappliableTombstoneArrive() throws Exception {
        Robolectric.setupActivity(MainActivity.class); // the launcher creates the journal tables
        SQLiteDatabase db = app.openOrCreateDatabase("experiences_db", Context.MODE_PRIVATE, null);
        TokenStore tokens = new TokenStore.Prefs(app);
        SyncClient client = new SyncClient(new SyncConfig(tokens.baseUrl(), "beta", "1.0", false, true), tokens);
        SyncModels.TokenEnvelope account = client.register("phone", "phone", null);
        tokens.save(account.tokens.accessToken, account.tokens.refreshToken, 0, account.accountId);
        byte[] dek = DekManager.generateDek();
        DekManager.save(app, dek);
        JournalSyncEngine engine = new JournalSyncEngine(app, client, tokens);

        ContentValues row = new ContentValues();
        row.put("title", "deleted later");
        db.insert("Experience", null, row);
        engine.sync(false);
        // Its tombstone comes back on the next pull and never applies: the mapping is gone.
        db.delete("Experience", null, null);
        engine.sync(false);
        // Another device of the account then pushes more than a page (200) of experiences.
        for (int batch = 0; batch < 2; batch++) {
            JSONArray records = new JSONArray();
            for (int i = 0; i < 110; i++) records.put(experience(dek, "remote " + batch + "-" + i).toJson());
            client.push(records);
        }
        for (int i = 0; i < 3; i++) engine.sync(false);

        assertEquals(220, DatabaseUtils.queryNumEntries(db, "Experience"));
        db.close();
    }

    /** An experience record as the other device's engine sends it (the payload this engine makes of the row). */
    private static SyncModels.SyncRecord experience(byte[] dek, String title) throws Exception {
        SyncModels.SyncRecord r = new SyncModels.SyncRecord();
        r.collection = "experience";
        r.recordId = UUID.randomUUID().toString();
        String day = SyncTime.formatSeconds(0);
        byte[] plain = new JSONObject().put("title", title).put("text", "").put("creationDate", day)
            .put("sortDate", day).put("isFavorite", false).put("location", JSONObject.NULL)
            .toString().getBytes(UTF_8);
        RecordCipher.EncryptedRecord sealed = RecordCipher.encrypt(plain, dek, r.collection, r.recordId);
        r.ciphertext = sealed.ciphertextB64;
        r.nonce = sealed.nonceB64;
        r.hlc = Hlc.next(System.currentTimeMillis(), null, "otherdevice").encode();
        r.contentHash = RecordCipher.contentHash(plain);
        return r;
    }
}
