/*
 * Tests both sides of QR login: the existing device's screen making a QR and answering claims, and
 * a new device scanning one, plus QrScanActivity alone. OtherDevice plays the devices that claim
 * or approve over the server, and helpers feed the scanner a fake camera frame and read QRs back
 * off the screen. setUp only launches MainActivity; each test opens the sync screen itself.
 */
package com.cybenex.sync;

import static com.cybenex.sync.SyncTestSupport.answer;
import static com.cybenex.sync.SyncTestSupport.click;
import static com.cybenex.sync.SyncTestSupport.dialogTitle;
import static com.cybenex.sync.SyncTestSupport.idle;
import static com.cybenex.sync.SyncTestSupport.idleUntil;
import static com.cybenex.sync.SyncTestSupport.open;
import static com.cybenex.sync.SyncTestSupport.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.isaakhanimann.journal.MainActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8, 9 and 13: letting a new device in by QR, logging in by QR, and the scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrLoginTest {
    private static final String CONFIRM = "이 기기를 허용할까요?";

    @Before
    public void setUp() throws Exception {
        SyncTestSupport.start();
        Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        SyncTestSupport.finish();
    }

    @Test
    public void existingDeviceShowsTheQrThenAllowsRefusesOrCancelsTheNewDevice() throws Exception {
        open();
        click("새 계정 만들기");
        answer("만들기");
        idleUntil(() -> "계정 ID 를 꼭 백업하세요".equals(dialogTitle()));
        answer("닫기");
        // One private key serves every claiming device; the test only needs the sealed DEK to open
        // with it.
        byte[] key = PairingCrypto.generatePrivateKey();

        OtherDevice allowed = new OtherDevice("n1");
        SyncModels.ApprovalClaim c = claimShownQr(allowed, key);
        idleUntil(() -> CONFIRM.equals(dialogTitle()));
        // The confirm dialog must show the same verify code the claim returned.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(c.verifyCode));
        answer("허용");
        idleUntil(() -> shows("새 기기를 허용했습니다."));
        allowed.keep(c.tokens, c.accountId);
        String sealed = allowed.client.getApprovalResult(c.sessionId).sealedPayload;
        // The sealed payload opened with the claimer's key must equal the DEK stored on this
        // device.
        assertArrayEquals(DekManager.load(RuntimeEnvironment.getApplication()), PairingCrypto.openDek(sealed, key));

        SyncModels.ApprovalClaim refused = claimShownQr(new OtherDevice("n2"), key);
        idleUntil(() -> CONFIRM.equals(dialogTitle()));
        answer("거부");
        // status() returns the error message if the call throws, so this waits for both the server
        // status and the screen text.
        idleUntil(() -> "rejected".equals(status(refused.sessionId)) && shows("새 기기 로그인을 거부했습니다."));

        // Cancelled before the claim is confirmed.
        SyncModels.ApprovalClaim cancelled = claimShownQr(new OtherDevice("n3"), key);
        click("취소");
        idleUntil(() -> "cancelled".equals(status(cancelled.sessionId)));
        assertFalse(CONFIRM.equals(dialogTitle()));
        // Cancelling must remove the shown verify code as well as skip the confirm dialog.
        assertFalse(shows("확인 코드: "));

        // A QR made again at once is watched on its own: the cancelled one's last check leaves it up.
        claimShownQr(new OtherDevice("n4"), key);
        idleUntil(() -> CONFIRM.equals(dialogTitle()));
        answer("거부");
        idleUntil(() -> shows("새 기기 로그인을 거부했습니다."));

        // Claimed after the screen is closed: the closed screen polls no more and asks nothing.
        claimShownQr(new OtherDevice("n5"), key);
        // The screen is closed after the claim, then about 2 seconds pass; no confirm dialog may
        // appear, showing its polling stopped with it.
        SyncTestSupport.screen.pause().stop().destroy();
        SyncTestSupport.screen = null;
        for (int i = 0; i < 100; i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(CONFIRM.equals(dialogTitle()));
    }

    @Test
    public void newDeviceLogsInByScanningTheQrOrGetsTheManualInputWithoutCamera() throws Exception {
        // A different account from the app's: the old device registers its own, holds its own DEK
        // and one record the app should receive after login.
        OtherDevice old = new OtherDevice("old").register();
        old.push("experience", "e1", new JSONObject().put("title", "기존 기록"));
        SyncModels.ApprovalSession s = old.client.createApproval(old.name, 300);
        SyncActivity screen = open();

        button("QR 로 로그인").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Denying the camera permission must lead to the manual input dialog with the same title
        // instead of the scanner.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("QR 로 로그인", dialogTitle());
        answer("취소");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        button("QR 로 로그인").performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The scanner is started as the intent the screen asked for, so its result can be passed
        // back with that intent.
        QrScanActivity scanner = scan(started.intent, s.qrPayload);
        shadowOf(screen).receiveResult(started.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        idleUntil(() -> "이 코드가 기존 기기 화면과 같은지 확인하세요".equals(dialogTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(ApprovalPayload.parseVerifyCode(s.qrPayload)));
        answer("확인");

        // The old device sees the claim and seals its DEK to the new device's key.
        SyncModels.ApprovalPendingDevice claimed = old.client.getApproval(s.sessionId).device;
        // The claimed device's receiver public key is what the DEK is sealed to.
        PairingCrypto.SealedDek dek = PairingCrypto.sealPayload(old.dek, claimed.receiverPublicKey);
        old.client.approveApproval(s.sessionId, dek.senderPublicKeyB64, dek.sealed, claimed.verifyCode);
        idleUntil(() -> shows("로그인했습니다. 계정 ID: " + old.tokens.accountId()));
        // The app now holds the old device's DEK, so the pull below can decrypt its record.
        assertArrayEquals(old.dek, DekManager.load(screen));
        click("지금 동기화");
        idleUntil(() -> "기존 기록".equals(LiveSyncTest.one("SELECT title FROM Experience")));
    }

    @Test
    public void scannerReturnsTheTextOfAFrameHoldingAQrAndCancelsWithoutCamera() {
        // Without camera permission the scanner finishes at once with a cancel result.
        QrScanActivity refused = Robolectric.buildActivity(QrScanActivity.class).create().get();
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrScanActivity.class);
        // A blank frame holds no code, so the scanner keeps running.
        assertFalse(scan(intent, null).isFinishing());
        String text = "kjlogin://approve?code=Q7xK2&verify=204811";
        QrScanActivity scanner = scan(intent, text);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra(QrScanActivity.EXTRA_RESULT));

        // Paused and resumed while its preview surface stays up, it opens the camera again.
        ActivityController<QrScanActivity> paused = Robolectric.buildActivity(QrScanActivity.class, intent).setup();
        SurfaceView preview = (SurfaceView) find(paused.get().getWindow().getDecorView(), SurfaceView.class, null);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The surface is up before pausing, so resume must get a camera again rather than wait for
        // a new surface.
        paused.pause().resume();
        assertNotNull(ReflectionHelpers.getField(paused.get(), "camera"));
    }

    /** Makes a QR on the screen; the new device reads it off the image and claims it. */
    private static SyncModels.ApprovalClaim claimShownQr(OtherDevice device, byte[] key) throws Exception {
        click("QR 코드 만들기");
        idleUntil(() -> shows("확인 코드: "));
        Bitmap qr = ((BitmapDrawable) ((ImageView) find(SyncTestSupport.screen.get().getWindow().getDecorView(),
                ImageView.class, null)).getDrawable()).getBitmap();
        int[] gray = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(gray, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Keeps the low byte of each ARGB pixel as its gray level.
        for (int i = 0; i < gray.length; i++) gray[i] &= 0xff;
        String text = QrDecoder.decode(gray, qr.getWidth(), qr.getHeight()).text;
        assertTrue(shows("확인 코드: " + ApprovalPayload.parseVerifyCode(text)));
        // The claim uses the code read off the image, not one taken from the server.
        return device.client.claimApproval(ApprovalPayload.parse(text).pairingCode, "fp-" + device.name, device.name,
                "beta", null, PairingCrypto.publicKeyBase64(key));
    }

    private static String status(String sessionId) {
        try {
            return OtherDevice.app().getApproval(sessionId).status;
        } catch (SyncException e) {
            // A failed lookup yields the error message, which never equals the expected status
            // strings, so callers keep waiting.
            return e.getMessage();
        }
    }

    private static Button button(String label) {
        return (Button) find(SyncTestSupport.screen.get().getWindow().getDecorView(), Button.class, label);
    }

    /** The first shown view of the type (with the text, when given). */
    private static View find(View v, Class<?> type, String text) {
        // Depth-first over the view tree, returning the first shown view of the type; a text match
        // casts to Button, so text is passed only when looking for buttons.
        if (type.isInstance(v) && v.isShown() && (text == null || text.equals(((Button) v).getText().toString()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the scanner; once its preview surface is up, the camera delivers one frame (a QR of text, or blank). */
    private static QrScanActivity scan(Intent intent, String text) {
        // Camera 0 must exist for the scanner to open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) find(scanner.getWindow().getDecorView(), SurfaceView.class, null);
        // The fake holder does not create its surface, so the callbacks are called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame: a width by height luma plane followed by half as many chroma bytes,
        // all 0xff so the luma reads as white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        if (text != null) {
            // The QR is sized to the preview height and drawn into the luma plane's top-left, each
            // byte taken from the pixel's low byte.
            Bitmap qr = QrCode.encode(text, size.height);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) frame[y * size.width + x] = (byte) qr.getPixel(x, y);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        return scanner;
    }
}
