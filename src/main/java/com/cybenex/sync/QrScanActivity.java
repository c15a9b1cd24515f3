/*
 * Runs a full-screen camera preview, samples its frames at most once every 250 ms, decodes a QR
 * code from each sample with ZXing, and returns the first non-empty text to the caller under
 * EXTRA_RESULT with RESULT_OK. The camera follows the preview surface: surfaceCreated and onResume
 * open it, surfaceChanged reopens it, and surfaceDestroyed and onPause release it, so the camera
 * field is null whenever nothing is open. openCamera sets format, size, focus and orientation
 * before it starts the frame callback, and taps on the preview move the focus area. Failures keep
 * the screen up and show a message in the bottom hint.
 */
package com.cybenex.sync;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class QrScanActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "KJournalQrScan";
    public static final String EXTRA_RESULT = "qr_result";
    /**
     * Minimum gap between decode attempts; frames that arrive sooner are dropped in
     * onPreviewFrame, so at most four decodes start each second.
     */
    private static final long DECODE_INTERVAL_MS = 250L;

    private SurfaceView preview;
    private ScanFrameView frame;
    private Camera camera;
    /** The preview surface while it is up; onResume opens the camera on it again after a pause. */
    private SurfaceHolder surface;
    private TextView hint;
    /**
     * Set once a code has been decoded; it stops further decodes, ends the refocus loop and skips
     * the tap-focus follow-up.
     */
    private boolean finished;
    /**
     * True while a frame is being decoded, so frames delivered meanwhile are skipped rather than
     * queued.
     */
    private boolean decoding;
    /**
     * Wall-clock time of the last accepted frame, compared against DECODE_INTERVAL_MS.
     */
    private long lastDecodeAt;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without camera permission the activity returns RESULT_CANCELED at once and builds no
        // views, so hint stays null and no surface callback is registered.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setFitsSystemWindows(true);
        preview = new SurfaceView(this);
        // The preview fills the root at first; applyPreviewAspect later replaces its layout params
        // with a centred size that keeps the camera aspect ratio.
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the preview so the mask and frame draw on top of the camera image.
        frame = new ScanFrameView(this);
        root.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        hint = new TextView(this);
        hint.setText("QR 코드를 화면 안에 맞추세요");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        // Keeps the hint text above the bottom edge; at density 2.75, dp(48) is 132 px.
        hint.setPadding(0, 0, 0, dp(48));
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.gravity = Gravity.BOTTOM;
        root.addView(hint, hintLp);

        setContentView(root);

        // 탭-투-포커스
        preview.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                focusAt(ev.getX(), ev.getY());
            }
            // Returning true consumes every touch, including ACTION_DOWN, which is what lets the
            // matching ACTION_UP reach this listener.
            return true;
        });

        // Opening the camera waits for surfaceCreated, because setPreviewDisplay needs a ready
        // surface.
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause frees the camera for other apps while this one is in the
        // background.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A surface that stayed up through the pause gets no new surfaceCreated.
        if (surface != null && camera == null) openCamera(surface);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only an already open camera is restarted, so the new surface size and rotation go
        // through openCamera again; if opening failed earlier, it is not retried here.
        if (camera != null) {
            releaseCamera();
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing surface stops onResume from reopening the camera onto a surface that is gone.
        surface = null;
        releaseCamera();
    }

    @SuppressWarnings("deprecation")
    private void openCamera(SurfaceHolder holder) {
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when there is none, which the next check handles.
            camera = Camera.open();
        } catch (Exception e) {
            Log.w(TAG, "카메라를 열 수 없습니다", e);
            hint.setText("카메라를 열 수 없습니다. 직접 입력으로 진행하세요.");
            return;
        }
        if (camera == null) {
            hint.setText("카메라를 찾을 수 없습니다. 직접 입력으로 진행하세요.");
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            // YV12: 프레임 앞부분의 Y 평면을 그대로 휘도 데이터로 사용
            params.setPreviewFormat(ImageFormat.YV12);
            // 고배율 스캔을 위해 프리뷰 해상도는 과도하게 크지 않게(속도/정확도 균형)
            Camera.Size size = choosePreviewSize(params);
            if (size != null) params.setPreviewSize(size.width, size.height);
            applyFocusMode(params);
            // All parameters are committed in one setParameters call before the preview starts; a
            // rejected value throws and ends up in the catch below.
            camera.setParameters(params);
            // 주기적으로 연속 오토포커스를 보정
            startAutoRefocus();
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(displayRotation());
            // 프리뷰 비율을 유지한 채 뷰 안에 맞춤(레이아웃 사이즈 조정으로 찌그러짐 방지)
            if (size != null) {
                applyPreviewAspect(size.width, size.height);
            }
            // Frames reach onPreviewFrame only after this call; releaseCamera clears the callback
            // again before it stops the preview.
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
        } catch (Exception e) {
            Log.w(TAG, "미리보기를 시작할 수 없습니다", e);
            // A half-configured camera is released, so camera is null again and the device is not
            // left held.
            releaseCamera();
            hint.setText("카메라를 시작할 수 없습니다. 직접 입력으로 진행하세요.");
        }
    }

    private void applyPreviewAspect(int previewW, int previewH) {
        if (preview == null || previewW <= 0 || previewH <= 0) return;
        // 카메라 센서는 항상 가로(landscape)지만 화면은 세로이므로,
        // displayRotation()이 90도/270도일 때 프리뷰가 세로로 회전됨
        // 따라서 width와 height를 교환하여 실제 표시되는 비율을 계산
        int rot = displayRotation();
        boolean rotated = (rot == 90 || rot == 270);
        // With a 1280x720 preview at rotation 90, the aspect (shown height over shown width) is
        // 1280/720 ≈ 1.778; at rotation 0 it would be 720/1280 = 0.5625.
        final float aspect = rotated ? (float) previewW / previewH : (float) previewH / previewW;
        // Posted so it runs after layout, when the parent has real dimensions; a parent that is
        // not yet measured leaves the layout unchanged.
        preview.post(() -> {
            View parent = (View) preview.getParent();
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            if (pw <= 0 || ph <= 0) return;
            // 컨테이너 안에 "찌그러짐 없이" 들어가도록 중앙 기준으로 크기 결정
            int targetW;
            int targetH;
            // Example: a 1080x2000 parent has ratio 1.85, which is above 1.778, so the view
            // becomes 1080 wide and round(1080*1.778) = 1920 tall, centred with bands above and
            // below.
            if ((float) ph / pw > aspect) {
                // 컨테이너가 더 세로로 길다 -> 폭 기준으로 맞추고 높이는 비율에 맞춰 줄임
                targetW = pw;
                targetH = Math.round(pw * aspect);
            } else {
                // 컨테이너가 더 가로로 넓다 -> 높이 기준으로 맞추고 폭은 비율에 맞춰 줄임
                targetH = ph;
                targetW = Math.round(ph / aspect);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetW, targetH);
            lp.gravity = Gravity.CENTER;
            preview.setLayoutParams(lp);
        });
    }

    private Camera.Size choosePreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) return null;
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // 화면 비율 (긴 변 / 짧은 변)
        double targetRatio = (double) Math.max(screenW, screenH) / Math.min(screenW, screenH);
        Camera.Size best = null;
        Camera.Size fallback = null;
        double bestScore = Double.MAX_VALUE;
        for (Camera.Size s : sizes) {
            // Sizes larger than 1280 on either side are never scored, which keeps the per-frame
            // copy and decode small.
            if (s.width <= 1280 && s.height <= 1280) {
                if (fallback == null
                        || (long) s.width * s.height > (long) fallback.width * fallback.height) {
                    fallback = s;
                }
                // 센서 해상도는 가로가 크므로, 비교를 위해 항상 큰 쪽 / 작은 쪽으로 비율을 구함
                double sensorRatio = (double) Math.max(s.width, s.height)
                        / Math.min(s.width, s.height);
                double ratioDiff = Math.abs(sensorRatio - targetRatio);
                // 가장 비율이 가까운 것들 중 해상도가 큰 것을 선호
                double score = ratioDiff * 100 - (double) s.width * s.height / 1000000.0;
                if (score < bestScore) {
                    bestScore = score;
                    best = s;
                }
            }
        }
        // If no size fits within 1280x1280, the first listed size is returned.
        return best != null ? best : (fallback != null ? fallback : sizes.get(0));
    }

    /** 지원되는 초점 모드 중 우선순위가 가장 높은 것을 설정. */
    private void applyFocusMode(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null || modes.isEmpty()) return;
        String[] preferred = new String[] {
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_MACRO
        };
        String chosen = null;
        // The first entry of preferred that the camera lists wins, so continuous modes beat
        // single-shot AUTO and MACRO.
        for (String p : preferred) {
            if (modes.contains(p)) { chosen = p; break; }
        }
        // With none of the four supported, the camera keeps its current focus mode.
        if (chosen == null) return;
        try {
            params.setFocusMode(chosen);
            Log.i(TAG, "초점 모드: " + chosen);
        } catch (Exception e) {
            Log.w(TAG, "초점 모드를 설정할 수 없습니다: " + chosen, e);
        }
    }

    private void startAutoRefocus() {
        if (camera == null) return;
        // Bound to the main looper, so each refocus runs on the UI thread alongside the lifecycle
        // callbacks that null camera.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop stops itself once a result is in or the camera has been released; each
                // openCamera call starts a new loop.
                if (finished || camera == null) return;
                try {
                    // A one-shot focus with an empty callback; exceptions, for example in a mode
                    // that refuses autoFocus, are swallowed so the loop keeps running.
                    camera.autoFocus((s, c) -> { });
                } catch (Exception ignored) {
                }
                // After the first run at 600 ms, it reschedules itself every 1200 ms.
                handler.postDelayed(this, 1200L);
            }
        }, 600L);
    }

    /** 탭한 지점으로 포커스 영역을 옮기고 즉시 오토포커스를 실행. */
    private void focusAt(float x, float y) {
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFocusModes();
            if (modes == null) return;
            // Tap focus needs a single-shot mode, and MACRO is chosen over AUTO when both exist; a
            // camera with neither keeps its mode but still gets the autoFocus call below.
            if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                    || modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                params.setFocusMode(modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)
                        ? Camera.Parameters.FOCUS_MODE_MACRO
                        : Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
            }
            if (params.getMaxNumFocusAreas() > 0) {
                // Camera.Area 좌표계: (-1000,-1000)~(1000,1000), 뷰 좌표로 근사 변환
                int centerX = (int) ((x / Math.max(1, preview.getWidth())) * 2000) - 1000;
                int centerY = (int) ((y / Math.max(1, preview.getHeight())) * 2000) - 1000;
                // The preview shows the sensor turned clockwise by displayRotation(), so the tap
                // is turned back counterclockwise into sensor axes, a quarter turn at a time.
                for (int turn = displayRotation(); turn > 0; turn -= 90) {
                    int sensorX = centerY;
                    centerY = -centerX;
                    centerX = sensorX;
                }
                // A 600x600 square around the point, clipped to ±1000, so a tap near an edge gets
                // a smaller area.
                Rect area = new Rect(
                        Math.max(-1000, centerX - 300), Math.max(-1000, centerY - 300),
                        Math.min(1000, centerX + 300), Math.min(1000, centerY + 300));
                List<Camera.Area> areas = new ArrayList<>();
                // 1000 is the highest weight a Camera.Area accepts.
                areas.add(new Camera.Area(area, 1000));
                params.setFocusAreas(areas);
                camera.setParameters(params);
            }
            // When the tap focus completes, applyFocusMode restores the preferred continuous mode,
            // so later frames keep refocusing.
            camera.autoFocus((success, cam) -> {
                if (finished) return;
                try {
                    Camera.Parameters p = cam.getParameters();
                    applyFocusMode(p);
                    cam.setParameters(p);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "탭 초점 실패", e);
        }
    }

    @SuppressWarnings("deprecation")
    private int displayRotation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front-facing camera the sum is negated modulo 360; for example, orientation
            // 270 at rotation 0 gives 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example for a sensor mounted at 90: display rotation 0 gives 90, rotation 90 gives 0,
        // and rotation 270 gives (90-270+360)%360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    private void onPreviewFrame(byte[] data, Camera c) {
        if (finished || decoding) return;
        long now = System.currentTimeMillis();
        if (now - lastDecodeAt < DECODE_INTERVAL_MS) return;
        lastDecodeAt = now;
        // The size is read back from the camera, so it matches what openCamera actually set.
        Camera.Size size = c.getParameters().getPreviewSize();
        if (size == null || data == null) return;
        // Set before the work and cleared in finally, so an exception never leaves later frames
        // blocked.
        decoding = true;
        try {
            int w = size.width;
            int h = size.height;

            // Y(휘도) 평면만 복사
            byte[] yuv = new byte[w * h];
            System.arraycopy(data, 0, yuv, 0, Math.min(yuv.length, data.length));

            Result result = decodeWithZxing(yuv, w, h);
            if (result != null && result.getText() != null && !result.getText().isEmpty()) {
                // finished is set before finishing so frames still in flight are ignored and only
                // the first text is returned.
                finished = true;
                Intent out = new Intent();
                out.putExtra(EXTRA_RESULT, result.getText());
                setResult(RESULT_OK, out);
                runOnUiThread(this::finish);
            }
        } catch (Exception e) {
            Log.w(TAG, "QR 해석 실패", e);
        } finally {
            decoding = false;
        }
    }

    /** ZXing QR 디코딩 (실패 시 null 반환) */
    private Result decodeWithZxing(byte[] yuv, int w, int h) {
        try {
            // The whole frame is the crop, without horizontal mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    yuv, w, h, 0, 0, w, h, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS,
                    Collections.singletonList(BarcodeFormat.QR_CODE));
            // Limits the search to QR codes and asks ZXing to spend more effort on each frame.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            QRCodeReader reader = new QRCodeReader();
            return reader.decode(bitmap, hints);
        } catch (Throwable t) {
            return null;
        }
    }

    /** width x height 픽셀 배열을 시계 방향으로 90도 회전. */
    private static int[] rotate90(int[] data, int width, int height) {
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) lands in row x, column height-1-y of an image that is height wide
                // and width tall; with width 3 and height 2, pixel (0,0) goes to index 1.
                out[x * height + (height - 1 - y)] = data[y * width + x];
            }
        }
        return out;
    }

    /** width x height 픽셀 배열을 180도 회전. */
    private static int[] rotate180(int[] data, int width, int height) {
        int total = width * height;
        int[] out = new int[total];
        for (int i = 0; i < total; i++) {
            // Reversing the flat array flips both axes at once, so the dimensions stay width x
            // height.
            out[i] = data[total - 1 - i];
        }
        return out;
    }

    /** width x height 픽셀 배열을 시계 방향으로 270도 회전. */
    private static int[] rotate270(int[] data, int width, int height) {
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) lands in row width-1-x, column y; with width 3 and height 2, pixel
                // (0,0) goes to index 4.
                out[(width - 1 - x) * height + y] = data[y * width + x];
            }
        }
        return out;
    }

    private void releaseCamera() {
        if (camera == null) return;
        try {
            // The callback is cleared first so no frame reaches onPreviewFrame during teardown;
            // release has its own try so it still runs if stopping fails.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            camera.release();
        } catch (Exception ignored) {
        }
        // camera becomes null in every case, which onResume, surfaceChanged and focusAt use to
        // tell whether a camera is open.
        camera = null;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** 화면 중앙에 사각 스캔 프레임과 반투명 어두운 마스크를 그리는 뷰. */
    private final class ScanFrameView extends View {
        private final Paint dim = new Paint();
        private final Paint border = new Paint();
        private final RectF box = new RectF();

        ScanFrameView(Context ctx) {
            super(ctx);
            // An alpha of 0x99 makes the mask about 60% opaque black.
            dim.setColor(0x99000000);
            dim.setStyle(Paint.Style.FILL);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(4 * ctx.getResources().getDisplayMetrics().density);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // Example: a 1080x1920 view gives side 734, left 173 and top 593.
            int side = (int) (Math.min(w, h) * 0.68f);
            float left = (w - side) / 2f;
            float top = (h - side) / 2f;
            box.set(left, top, left + side, top + side);
            // 프레임 바깥만 어둡게
            canvas.drawRect(0, 0, w, top, dim);
            canvas.drawRect(0, box.bottom, w, h, dim);
            canvas.drawRect(0, top, left, box.bottom, dim);
            canvas.drawRect(box.right, top, w, box.bottom, dim);
            canvas.drawRoundRect(box, 16, 16, border);
        }
    }
}
