package com.cybenex.sync;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Another device of the account, played through SyncClient and RecordCipher: it sends and reads
 * records the way its sync engine would.
 */
final class OtherDevice {
    final String name;
    final TokenStore tokens;
    final SyncClient client;
    byte[] dek;
    private Hlc clock;
    private long cursor;

    OtherDevice(String name) {
        this.name = name;
        // The same token store class, over preference files of its own.
        tokens = new TokenStore.Prefs(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String file, int mode) {
                return super.getSharedPreferences(name + "_" + file, mode);
            }
        });
        client = client(tokens);
    }

    /** A client of the sync server over the given tokens; the app's own with new TokenStore.Prefs(app). */
    static SyncClient client(TokenStore tokens) {
        return new SyncClient(new SyncConfig(SyncTestSupport.server.baseUrl(), "beta", null, false, true), tokens);
    }

    static SyncClient app() {
        return client(new TokenStore.Prefs(RuntimeEnvironment.getApplication()));
    }

    void keep(SyncModels.TokenPair t, String accountId) {
        tokens.save(t.accessToken, t.refreshToken, SyncTime.parseToMillisOr(t.expiresAt, 0), accountId);
    }

    /** The device that was there first: a new account and a new DEK. */
    OtherDevice register() throws Exception {
        SyncModels.TokenEnvelope e = client.register("fp-" + name, name, null);
        keep(e.tokens, e.accountId);
        dek = DekManager.generateDek();
        return this;
    }

    /** Joins the app's account, let in by the app's device, and holds the app's DEK. */
    OtherDevice join() throws Exception {
        SyncModels.ApprovalSession s = app().createApproval(name, 300);
        byte[] key = PairingCrypto.generatePrivateKey();
        SyncModels.ApprovalClaim c = client.claimApproval(s.pairingCode, "fp-" + name, name, "beta", null,
                PairingCrypto.publicKeyBase64(key));
        keep(c.tokens, c.accountId);
        dek = DekManager.load(RuntimeEnvironment.getApplication());
        PairingCrypto.SealedDek sealed = PairingCrypto.sealPayload(dek, PairingCrypto.publicKeyBase64(key));
        app().approveApproval(s.sessionId, sealed.senderPublicKeyB64, sealed.sealed, c.verifyCode);
        return this;
    }

    /** Encrypts and pushes one record; a null payload, or one with "deleted": true, is a deletion (tombstone). */
    void push(String collection, String rid, JSONObject payload) throws Exception {
        byte[] plain = payload == null ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8);
        RecordCipher.EncryptedRecord e = RecordCipher.encrypt(plain, dek, collection, rid);
        clock = Hlc.next(System.currentTimeMillis(), clock, name);
        SyncModels.SyncRecord r = new SyncModels.SyncRecord();
        r.collection = collection;
        r.recordId = rid;
        r.ciphertext = e.ciphertextB64;
        r.nonce = e.nonceB64;
        r.hlc = clock.encode();
        r.contentHash = RecordCipher.contentHash(plain);
        r.deleted = payload == null || payload.optBoolean("deleted");
        client.push(new JSONArray().put(r.toJson()));
    }

    /** Pulls what is new since its last pull, opened with the DEK: "collection/rid" -> text, "deleted" for a tombstone. */
    Map<String, String> pull() throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        SyncModels.PullResponse page = client.pull(cursor, 200, null);
        cursor = page.cursor;
        for (SyncModels.SyncRecord r : page.records) {
            String text = new String(RecordCipher.decrypt(r.ciphertext, r.nonce, dek, r.collection, r.recordId),
                    StandardCharsets.UTF_8);
            out.put(r.collection + "/" + r.recordId, r.deleted ? "deleted" : text);
        }
        return out;
    }
}
