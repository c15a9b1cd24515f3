/*
 * Covers the account handoff between this app and another channel's app through deep links built
 * and read by LinkHandoff. This app runs as SyncActivity through SyncTestSupport. The other app is
 * a SyncClient with its own TokenStore, kept in preference files with an "other_app_" prefix and
 * talking to the same test server. installOther registers the other package so the screen has a
 * target. openedInOther takes each intent the screen starts and parses its link. The sender flow
 * goes from the seal offer to the claimed link to the linked link, and the receiver flow runs the
 * same steps from the other side.
 */
package com.cybenex.sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11: this app (beta) hands its account to the stable channel's app and takes one from it.
 * The other app's part is played with its own storage, as its screen calls the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossVersionLinkTest {
    /**
     * installOther registers this package, and openedInOther requires every captured intent to
     * target it.
     */
    private static final String OTHER = "com.cybenex.kjournal";
    private final Application app = RuntimeEnvironment.getApplication();
    private TokenStore otherTokens;
    private SyncClient otherApp;

    @Before
    public void setUp() throws Exception {
        SyncTestSupport.start();
        Context otherFiles = new ContextWrapper(app) {
            // Returning the wrapper itself means anything that switches to the application context
            // still gets the prefixed preference files.
            @Override public Context getApplicationContext() {
                return this;
            }

            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                // The prefix keeps the other app's tokens in files separate from this app's own
                // TokenStore.Prefs.
                return super.getSharedPreferences("other_app_" + name, mode);
            }
        };
        otherTokens = new TokenStore.Prefs(otherFiles);
        // The other app's client uses the channel "stable" and the version "1.0" against the same
        // server URL.
        otherApp = new SyncClient(new SyncConfig(SyncTestSupport.server.baseUrl(), "stable", "1.0", false, true), otherTokens);
    }

    @After
    public void tearDown() {
        SyncTestSupport.finish();
    }

    @Test
    public void senderOffersApprovesAndHandsOverCredentials() throws Exception {
        installOther();
        SyncTestSupport.open();
        createAccount();
        SyncTestSupport.click("다른 버전 앱으로 계정 넘기기");
        // Clicking the handoff button makes the screen open a seal link carrying the session and
        // pairing code in the other app.
        LinkHandoff.Request offer = openedInOther();
        assertTrue(offer.isSeal());

        byte[] key = PairingCrypto.generatePrivateKey();
        // The other app claims with the pairing code and a fresh public key, so only its private
        // key can open the payload sealed later.
        SyncModels.ApprovalClaim claim = otherApp.claimApproval(offer.pairingCode, "other", "KJournal", "stable", "1.0",
            PairingCrypto.publicKeyBase64(key));
        otherTokens.save(claim.tokens.accessToken, claim.tokens.refreshToken, 0, claim.accountId);
        // A claimed link for a session this screen did not start is ignored.
        SyncTestSupport.screen.newIntent(view(LinkHandoff.buildClaimedUri("x" + claim.sessionId)));
        SyncTestSupport.idle();
        assertFalse(SyncTestSupport.shows("받는 앱을 승인"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the matching session id, the screen goes on to open a linked link for that session
        // in the other app.
        SyncTestSupport.screen.newIntent(view(LinkHandoff.buildClaimedUri(claim.sessionId)));
        LinkHandoff.Request linked = openedInOther();
        assertEquals(claim.sessionId, linked.sessionId);
        assertFalse(linked.isSeal() || linked.isClaimed());
        SyncModels.ApprovalResult result = otherApp.getApprovalResult(claim.sessionId);
        LinkHandoff.Credentials creds = LinkHandoff.parseCredentials(
            new String(PairingCrypto.openDek(result.sealedPayload, key), UTF_8));
        TokenStore mine = new TokenStore.Prefs(app);
        assertEquals(mine.accountId(), creds.accountId);
        assertEquals(mine.refreshToken(), creds.refreshToken);
        assertArrayEquals(DekManager.load(app), Base64Url.decode(creds.dek));
    }

    @Test
    public void receiverClaimsAndIsLoggedInWithTheSendersAccount() throws Exception {
        installOther();
        // The other app acts as the sender here, so it first registers an account and stores its
        // tokens.
        SyncModels.TokenEnvelope sender = otherApp.register("other", "KJournal", null);
        otherTokens.save(sender.tokens.accessToken, sender.tokens.refreshToken, 0, sender.accountId);
        byte[] dek = DekManager.generateDek();
        SyncModels.ApprovalSession session = otherApp.createApproval("KJournal", 300);
        // The offer is built from the session's id and pairing code, an empty third field, the
        // server URL and the expiry in epoch milliseconds, which is 0 if expiresAt does not parse.
        String offer = LinkHandoff.buildLinkUri(LinkHandoff.encodeOffer(session.sessionId, session.pairingCode, "",
            SyncTestSupport.server.baseUrl(), String.valueOf(SyncTime.parseToMillisOr(session.expiresAt, 0))));

        SyncTestSupport.screen = Robolectric.buildActivity(SyncActivity.class, view(offer)).setup();
        SyncTestSupport.idle();
        // The first dialog is acknowledged before the dialog that offers the account.
        SyncTestSupport.answer("확인했습니다");
        // Nothing is claimed until the user agrees to take the offered account.
        SyncTestSupport.answer("취소");
        assertNull(shadowOf(app).getNextStartedActivity());
        // After a cancel, the approval is still pending on the server and no link has been opened.
        assertEquals("pending", otherApp.getApproval(session.sessionId).status);
        // Delivering the same offer again and accepting it makes the screen claim and open a
        // claimed link for the session.
        SyncTestSupport.screen.newIntent(view(offer));
        SyncTestSupport.answer("받기");
        LinkHandoff.Request claimed = openedInOther();
        assertTrue(claimed.isClaimed());
        assertEquals(session.sessionId, claimed.sessionId);

        SyncModels.ApprovalStatus status = otherApp.getApproval(session.sessionId);
        // The credentials are sealed to the receiver public key the screen registered when it
        // claimed, and the approval passes the verify code the server reports for that device.
        PairingCrypto.SealedDek sealed = PairingCrypto.sealPayload(LinkHandoff.encodeCredentials(sender.accountId,
            sender.tokens.accessToken, sender.tokens.refreshToken, 0, dek).getBytes(UTF_8), status.device.receiverPublicKey);
        otherApp.approveApproval(session.sessionId, sealed.senderPublicKeyB64, sealed.sealed, status.device.verifyCode);
        SyncTestSupport.screen.newIntent(view(LinkHandoff.buildLinkedUri(session.sessionId)));
        // On the linked link, the screen fetches and opens the result. The test waits for the
        // connected message with the sender's account id, then checks the stored DEK and refresh
        // token.
        SyncTestSupport.idleUntil(() -> SyncTestSupport.shows("연결되었습니다. 계정 ID: " + sender.accountId));
        assertArrayEquals(dek, DekManager.load(app));
        assertEquals(sender.tokens.refreshToken, new TokenStore.Prefs(app).refreshToken());
    }

    @Test
    public void withoutAnotherChannelNothingIsOpened() {
        SyncTestSupport.open();
        createAccount();
        SyncTestSupport.click("다른 버전 앱으로 계정 넘기기");
        // With no other channel's package installed, the screen shows only a toast and starts
        // nothing.
        SyncTestSupport.idleUntil(() -> "연결할 다른 버전 앱이 설치되어 있지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void installOther() {
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void createAccount() {
        SyncTestSupport.click("새 계정 만들기");
        SyncTestSupport.answer("만들기");
        // Account creation is complete once the dialog asking to back up the account id is
        // showing.
        SyncTestSupport.idleUntil(() -> "계정 ID 를 꼭 백업하세요".equals(SyncTestSupport.dialogTitle()));
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Waits for the screen to open a link in the other channel's app and reads it. */
    private LinkHandoff.Request openedInOther() {
        // A one-element array lets the lambda hand back the intent it consumed.
        // getNextStartedActivity removes each intent as it returns it.
        Intent[] next = new Intent[1];
        SyncTestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(OTHER, next[0].getPackage());
        return LinkHandoff.parse(next[0].getDataString());
    }
}
