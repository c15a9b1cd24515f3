/*
 * Calls SyncClient's pairing-session endpoints and health() against a local test server. setUp
 * registers a device and stores its tokens in an in-memory store, so the test runs as a logged-in
 * client. One test walks a session through pending, sealed, completed and cancelled states in
 * order.
 */
package com.cybenex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.cybenex.stubs.SyncServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SyncClient 의 페어링 세션 호출과 health() 를 stand-in 서버에 대고 부른다. */
public class SyncClientPairingTest {
    private final SyncServerStub server = new SyncServerStub();
    private SyncClient client;

    /** 메모리 토큰 저장소. */
    private static final class Memory implements TokenStore {
        /**
         * Tokens live only in these fields; nothing is written to preferences.
         */
        String access, refresh, account;
        long expires;

        @Override public String accessToken() { return access; }
        @Override public String refreshToken() { return refresh; }
        @Override public long expiresAtMillis() { return expires; }
        @Override public String accountId() { return account; }
        @Override public String baseUrl() { return null; }
        @Override public void save(String a, String r, long e, String acc) {
            access = a;
            refresh = r;
            expires = e;
            // A null account ID keeps the one already saved.
            if (acc != null) account = acc;
        }
        @Override public void saveBaseUrl(String url) { }
        /**
         * Drops the tokens but keeps the account ID; clearAll drops both.
         */
        @Override public void clearTokens() { access = refresh = null; }
        @Override public void clearAll() { access = refresh = account = null; }
        @Override public boolean isLoggedIn() { return access != null; }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        Memory tokens = new Memory();
        client = new SyncClient(new SyncConfig(server.baseUrl(), "beta", "1.0", false, true), tokens);
        SyncModels.TokenEnvelope env = client.register("fp", "기기 A");
        // Expiry 0 is stored as given; the client is not asked here what it does with it.
        tokens.save(env.tokens.accessToken, env.tokens.refreshToken, 0L, env.accountId);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pairingSessionLifecycleAndHealth() throws Exception {
        assertEquals("ok", client.health().getString("status"));

        SyncModels.PairingSession session = client.createPairingSession("receiver-key", "새 기기", 120);
        SyncModels.PairingStatus status = client.getPairingSession(session.sessionId);
        assertEquals("pending", status.status);
        assertNull(status.sealedPayload);

        // Sealing with a wrong pairing code must fail with PAIRING_CODE_INVALID and leave the
        // session pending for the right one.
        SyncException wrong = assertThrows(SyncException.class,
                () -> client.sealPairingSession(session.sessionId, "nope", "sender-key", "sealed"));
        assertEquals(SyncException.Code.PAIRING_CODE_INVALID, wrong.getErrorCode());
        client.sealPairingSession(session.sessionId, session.pairingCode, "sender-key", "sealed");
        status = client.getPairingSession(session.sessionId);
        assertEquals("sealed", status.status);
        assertEquals("sender-key", status.senderPublicKey);
        assertEquals("sealed", status.sealedPayload);

        // Acknowledging returns the device the session created, whose id matches the status's
        // deviceId, and moves the session to completed.
        SyncModels.Device device = client.ackPairingSession(session.sessionId, "wrapped", "device-key");
        assertEquals(status.deviceId, device.id);
        assertEquals("wrapped", device.wrappedDek);
        assertEquals("device-key", device.publicKey);
        assertEquals("completed", client.getPairingSession(session.sessionId).status);

        SyncModels.PairingSession other = client.createPairingSession("receiver-key", null, 120);
        client.cancelPairingSession(other.sessionId);
        assertEquals("cancelled", client.getPairingSession(other.sessionId).status);
        // Once cancelled, sealing with the correct code still throws.
        assertThrows(SyncException.class,
                () -> client.sealPairingSession(other.sessionId, other.pairingCode, "sender-key", "sealed"));
    }
}
