/*
 * Tests that the wiki's two files travel between devices through a single sync record. One app,
 * one server and one token store play both devices. Device A pushes the files; its sync state is
 * then reset and the files deleted, so the same app acts as a new device B with the same account
 * and key. Device B's sync must write both files back with their exact text.
 */
package com.cybenex.menhera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cybenex.stubs.FakeAndroidKeyStore;
import com.cybenex.stubs.SyncServerStub;
import com.cybenex.sync.DekManager;
import com.cybenex.sync.JournalSyncEngine;
import com.cybenex.sync.SyncClient;
import com.cybenex.sync.SyncConfig;
import com.cybenex.sync.SyncModels;
import com.cybenex.sync.SyncTime;
import com.cybenex.sync.TokenStore;
import com.isaakhanimann.journal.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the wiki files travel between devices as the sync's single "settings" record. */
@RunWith(RobolectricTestRunner.class)
public class MenheraSyncTest {
    @Test
    public void wikiFilesArriveOnTheOtherDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fake key store is installed before the DEK is generated and saved below.
        FakeAndroidKeyStore.install();
        SyncServerStub server = new SyncServerStub();
        server.start();
        try {
            Robolectric.buildActivity(MainActivity.class).setup(); // creates the journal tables
            TokenStore.Prefs tokens = new TokenStore.Prefs(app);
            tokens.saveBaseUrl(server.baseUrl());
            SyncClient client = new SyncClient(new SyncConfig(server.baseUrl(), "beta", "test", true, true), tokens);
            DekManager.save(app, DekManager.generateDek());
            // The tokens from register go into the same store that client was built with, so the
            // calls after this one use them. If expiresAt can't be parsed, the expiry is stored as
            // 0.
            SyncModels.TokenEnvelope env = client.register("fp-wiki", "기기 A", null);
            tokens.save(env.tokens.accessToken, env.tokens.refreshToken,
                    SyncTime.parseToMillisOr(env.tokens.expiresAt, 0), env.accountId);

            // Device A: the wiki screen's two files, pushed by a sync.
            File subs = new File(app.getFilesDir(), "menhera_substances.json");
            File review = new File(app.getFilesDir(), "menhera_review.json");
            String subsText = "[{\"name\":\"로라제팜\",\"source\":\"menhera\"}]";
            String reviewText = "[{\"name\":\"로라제팜\",\"reviewer\":\"검토자\"}]";
            Files.write(subs.toPath(), subsText.getBytes(StandardCharsets.UTF_8));
            Files.write(review.toPath(), reviewText.getBytes(StandardCharsets.UTF_8));
            JournalSyncEngine deviceA = new JournalSyncEngine(app, client, tokens);
            // The wiki files are the only local data here and they go up as one record, so exactly
            // 1 is pushed.
            assertEquals(1, deviceA.sync(false).pushed);

            // Device B: same account and record key, no wiki files and no sync state yet.
            deviceA.resetState();
            // Deleting the files after resetState leaves nothing local. Anything that shows up
            // afterwards must have come from the server.
            assertTrue(subs.delete() && review.delete());
            JournalSyncEngine deviceB = new JournalSyncEngine(app, client, tokens);
            // skipped must be false, meaning the sync really ran. Exactly 1 pulled record is the
            // wiki record, and it must recreate both files.
            JournalSyncEngine.Result r = deviceB.sync(false);
            assertFalse(r.skipped);
            assertEquals(1, r.pulled);
            assertEquals(subsText, new String(Files.readAllBytes(subs.toPath()), StandardCharsets.UTF_8));
            assertEquals(reviewText, new String(Files.readAllBytes(review.toPath()), StandardCharsets.UTF_8));
        } finally {
            // The server is stopped in finally, so it also stops when an assertion fails.
            server.stop();
        }
    }
}
