/*
 * Drives SyncActivity as a user would, through SyncTestSupport: pressing buttons found by label,
 * answering dialogs by button text, and polling the main looper until results from background work
 * appear. Each test runs against a SyncServerStub that setUp starts and tearDown stops. What the
 * screen stores is checked through a TokenStore.Prefs on the same application and through
 * SyncState's saved device secret. Server-side effects are confirmed by calling the server
 * directly through api().
 */
package com.cybenex.sync;

import static com.cybenex.sync.SyncTestSupport.answer;
import static com.cybenex.sync.SyncTestSupport.click;
import static com.cybenex.sync.SyncTestSupport.dialogTitle;
import static com.cybenex.sync.SyncTestSupport.find;
import static com.cybenex.sync.SyncTestSupport.idleUntil;
import static com.cybenex.sync.SyncTestSupport.open;
import static com.cybenex.sync.SyncTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;

import com.cybenex.stubs.SyncServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 동기화 화면: 첫 경고, 서버 주소, 새 계정, 계정 다루기, 기기 관리 (stand-in 서버 상대로). */
@RunWith(RobolectricTestRunner.class)
public class SyncScreenTest {
    private SyncServerStub server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final TokenStore tokens = new TokenStore.Prefs(app);

    @Before
    public void setUp() throws Exception {
        // start() registers the keystore provider and saves this server's address before any
        // screen is built, so a test's first open() checks this server.
        server = SyncTestSupport.start();
    }

    @After
    public void tearDown() {
        SyncTestSupport.finish();
    }

    private SyncClient api() {
        // The client shares the token store, so its authenticated calls, such as listDevices, can
        // use tokens the screen saved there.
        return new SyncClient(new SyncConfig(server.baseUrl(), "beta", null, true, true), tokens);
    }

    /**
     * Returns with the backup dialog still up, so callers press "복사" or "닫기" on it before using
     * the screen again. The wait polls because the dialog appears only after the background result
     * is posted.
     */
    private String createAccount() {
        click("새 계정 만들기");
        answer("만들기");
        idleUntil(() -> "계정 ID 를 꼭 백업하세요".equals(dialogTitle()));
        return tokens.accountId();
    }

    private String clipboard() {
        ClipboardManager c = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return c.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void openShowsWarningUntilAcceptedAndServerCheckLine() {
        // Built directly instead of through open(), so the first-use warning stays up. Answering
        // "나중에" must then finish the activity.
        Activity later = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertEquals("기기간 동기화 주의", dialogTitle());
        answer("나중에");
        assertTrue(later.isFinishing());

        open();
        // The check line shows the name, version and environment that the server's instance
        // endpoint reports, plus its encryption scheme.
        assertTrue(shows("서버: local-sync 1.0.0 (test)"));
        assertTrue(shows("암호 방식: xchacha20-poly1305"));
        // A new screen built after the old one is destroyed shows no dialog, so the acceptance
        // outlives the activity. Storing it in SyncTestSupport.screen lets tearDown destroy it.
        SyncTestSupport.screen.pause().stop().destroy();
        SyncTestSupport.screen = Robolectric.buildActivity(SyncActivity.class).setup();
        assertNull(dialogTitle());
    }

    @Test
    public void serverAddressHttpsHttpEmptyDefaultAndAccountCleared() {
        tokens.save("at", "rt", 0L, "kj-0000-0000-0000");
        open();
        android.widget.EditText input = (android.widget.EditText) find(server.baseUrl(), false);
        input.setText(" ");
        click("주소 저장");
        assertEquals("서버 주소를 입력하세요.", ShadowToast.getTextOfLatestToast());

        // A plain-HTTP address is saved exactly as typed, trailing slash included, and only after
        // "계속" is pressed on the warning.
        String http = server.baseUrl() + "/";
        input.setText(http);
        click("주소 저장");
        assertEquals("HTTPS 가 아닙니다", dialogTitle());
        answer("계속");
        assertEquals(http, tokens.baseUrl());
        // Saving an address drops the account ID and the login, even when the address points at
        // the same server.
        assertNull(tokens.accountId());
        assertFalse(tokens.isLoggedIn());
        idleUntil(() -> shows("서버: local-sync"));

        // An HTTPS address is saved with no warning dialog; the check against it then reports
        // failure.
        input.setText("https://127.0.0.1:9");
        click("주소 저장");
        assertNull(dialogTitle());
        assertEquals("https://127.0.0.1:9", tokens.baseUrl());
        idleUntil(() -> shows("서버 확인 실패"));

        click("운영 서버로 되돌리기");
        assertEquals("https://relay.example", tokens.baseUrl());
        assertEquals("https://relay.example", input.getText().toString());
    }

    @Test
    public void newAccountStoresSecretAndDekAndShowsAccountId() throws Exception {
        open();
        String accountId = createAccount();
        // The server builds IDs from "kj-" plus three runs of two random bytes in hex, so the
        // result is three groups of four hex digits.
        assertTrue(accountId.matches("kj-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}"));
        assertTrue(tokens.isLoggedIn());
        assertEquals(32, DekManager.load(app).length);
        String secret = SyncState.loadDeviceSecret(app);
        assertNotNull(api().authenticateDevice(accountId, secret, "fp", "기기").tokens);
        // The only device listed carries a wrapped key, so the key was sent along at registration.
        assertNotNull(api().listDevices().devices.get(0).wrappedDek);

        answer("복사");
        assertEquals(accountId, clipboard());
        assertEquals("계정 ID 를 복사했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyLoginAgainLogoutAndReissueSecret() throws Exception {
        open();
        String accountId = createAccount();
        answer("닫기");
        click("계정 ID 복사");
        assertEquals(accountId, clipboard());

        // Kept from before logout so the test can show that the server itself revoked this refresh
        // token.
        String refresh = tokens.refreshToken();
        click("로그아웃");
        answer("로그아웃");
        idleUntil(() -> shows("로그아웃했습니다."));
        assertFalse(tokens.isLoggedIn());
        assertThrows(SyncException.class, () -> api().refresh(refresh));

        click("이 기기 자격 증명으로 다시 로그인");
        idleUntil(() -> shows("로그인했습니다. 기기 상태: 활성"));
        assertTrue(tokens.isLoggedIn());

        String old = SyncState.loadDeviceSecret(app);
        click("기기 자격 증명 재발급");
        answer("재발급");
        idleUntil(() -> shows("새 자격 증명을 발급해 이 기기에 저장했습니다."));
        // Reissuing replaces the stored secret, and the server then refuses the old one with
        // invalid_device_secret.
        assertNotEquals(old, SyncState.loadDeviceSecret(app));
        SyncException stale = assertThrows(SyncException.class,
                () -> api().authenticateDevice(accountId, old, "fp", "기기"));
        assertEquals("invalid_device_secret", stale.getErrorCode());

        // 다른 서버에 갔다 돌아오면 계정 ID 는 지워지고 기기 자격 증명은 남는다: ID 를 입력해 다시 로그인.
        android.widget.EditText address = (android.widget.EditText) find(server.baseUrl(), false);
        address.setText("http://127.0.0.1:9");
        click("주소 저장");
        answer("계속");
        idleUntil(() -> shows("서버 확인 실패"));
        address.setText(server.baseUrl());
        click("주소 저장");
        answer("계속");
        idleUntil(() -> shows("서버: local-sync"));
        assertNull(tokens.accountId());
        android.widget.TextView login = find("이 기기 자격 증명으로 다시 로그인", false);
        assertFalse(login.isEnabled());
        ViewGroup card = (ViewGroup) login.getParent();
        ((android.widget.EditText) card.getChildAt(card.indexOfChild(login) - 1)).setText(" " + accountId);
        assertTrue(login.isEnabled());
        click("이 기기 자격 증명으로 다시 로그인");
        idleUntil(() -> shows("로그인했습니다. 기기 상태: 활성"));
        assertEquals(accountId, tokens.accountId());
        assertTrue(tokens.isLoggedIn());

        click("로그아웃");
        answer("로그아웃");
        idleUntil(() -> shows("로그아웃했습니다."));
        SyncState.clearDeviceSecret(app);
        click("이 기기 자격 증명으로 다시 로그인");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("이 기기에는 자격 증명이 없습니다."));
    }

    @Test
    public void devicesListedAndOneRevoked() throws Exception {
        open();
        createAccount();
        answer("닫기");
        // Adds a second device through the server directly: an approval created by this device is
        // claimed, which leaves the new device pending.
        SyncModels.ApprovalSession approval = api().createApproval("robolectric", 300);
        api().claimApproval(approval.pairingCode, "fp2", "Pixel 2", "beta", null, "pk");

        click("기기 목록 새로고침");
        idleUntil(() -> shows("Pixel 2 (android, 승인 대기)"));
        // The label's grandparent is the device row, and the row's second child is the revoke
        // button.
        ViewGroup row = (ViewGroup) find("Pixel 2 (", true).getParent().getParent();
        row.getChildAt(1).performClick();
        answer("폐기");
        idleUntil(() -> shows("Pixel 2 (android, 폐기됨)"));
        assertTrue(shows("기기를 폐기했습니다."));
    }
}
