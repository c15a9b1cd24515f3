/*
 * Runs one screen that sets the sync server, creates or restores an anonymous account, hands the
 * login to another installed channel of the app through view links, pairs new devices through a QR
 * approval session, and syncs journal data on a timer while visible. onCreate builds the views in
 * code, then fills them from the TokenStore. Network and crypto calls run on throwaway background
 * threads, and their results come back to the UI through the shared main-thread Handler. The
 * config, client and engine fields are rebuilt together whenever the server address changes.
 * Polling flags and session-id fields tie each QR or link exchange to the callbacks that may still
 * arrive for it. The live loop starts in onStart and stops in onStop.
 */
package com.cybenex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.List;

/**
 * In-app screen for the encrypted sync beta: server address, anonymous account, QR device
 * approval, cross-version linking, live sync and device management.
 */
public class SyncActivity extends Activity {

    private static final String TAG = "KJournalSync";
    /**
     * Preferences file that holds only the flag saying the beta warning dialog was accepted; once
     * it is true, maybeShowWarning returns at once on every later launch.
     */
    private static final String WARNING_PREFS = "kj_sync_warning";
    private static final String WARNING_SEEN = "seen";
    /**
     * Layout sizes in dp, turned into pixels by dp(); for example 16 at density 2.0 gives 32 px of
     * side padding.
     */
    private static final int SIDE_PADDING_DP = 16;
    private static final int CARD_PADDING_DP = 14;
    private static final int CARD_GAP_DP = 12;

    /**
     * Rebuilt in onCreate and applyServer together with client and syncEngine, so the engine
     * always wraps the client for the same server as the config.
     */
    private SyncConfig config;
    private TokenStore tokens;
    private SyncClient client;
    private JournalSyncEngine syncEngine;

    /**
     * Single shared status line for account, link and approval actions; each setStatus call
     * replaces the previous text, so the newest action's message wins.
     */
    private TextView statusView;
    private EditText serverInput;
    private EditText accountInput;
    private LinearLayout accountCard;
    private LinearLayout linkCard;
    private LinearLayout liveCard;

    private Button loginButton;
    private Button logoutButton;
    private Button rotateSecretButton;
    private Button copyAccountButton;
    private TextView accountIdView;

    /** 로그인 전에만 보이는 'QR 로 로그인' 카드. */
    private LinearLayout qrLoginCard;
    private Button liveSyncButton;
    private Switch liveAutoSwitch;
    private TextView liveStatusView;
    private TextView liveDetailView;
    private LinearLayout deviceList;
    /** 새 기기 로그인 허용 (QR 을 띄우는 쪽 = 기존 기기) UI. */
    private LinearLayout approvalCard;
    private LinearLayout approvalSection;
    private ImageView approvalQrImage;
    private TextView approvalVerifyView;
    private TextView approvalCountdown;
    /**
     * Id of the QR session currently on screen; pollApprovalOnce compares its captured id with
     * this field so callbacks from an older, cancelled session stop instead of acting on the new
     * one.
     */
    private String approvalSessionId;
    /**
     * Volatile because background threads clear it on a terminal status while main-thread
     * callbacks read it; it is also cleared by cancel and by onDestroy.
     */
    private volatile boolean approvalPolling;

    /**
     * Request codes that keep the camera-permission callback apart from the scanner result in
     * onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_CAMERA_FOR_QR = 4201;
    private static final int REQUEST_QR_SCAN = 4202;
    /** 버전간 연결(다른 버전으로 넘기기) — QR 대신 앱 사이 링크로 교환하는 방식. */
    private String linkSessionId;
    /**
     * Set and cleared only inside pollLinkResult, so a second call while a result loop is running
     * returns without starting another loop.
     */
    private boolean linkPolling;
    /** 링크로 받은 세션 중 결과를 기다리는 세션. */
    private String activeLinkSessionId;
    /**
     * Names of the slots in DekManager's named storage: one for the private key used while
     * receiving a QR or link approval, one for the key that seals this device's own DEK at
     * registration.
     */
    private static final String KEY_APPROVAL_KEY = "approval_private";
    private static final String KEY_SELF_WRAP_KEY = "self_wrap_key";
    /**
     * Written when this device claims a QR session; the result poll reloads the private key from
     * transient storage instead of reading approvalReceiverKey, and every failure path sets the
     * key field back to null.
     */
    private String approvalClaimSessionId;
    private byte[] approvalReceiverKey;

    /** 자동 동기화 설정과 임시 키 저장소 이름. */
    private static final String PREFS_SETTINGS = "kjournal_sync_settings";
    private static final String PREFS_TRANSIENT = "kjournal_sync_transient_keys";
    private static final String KEY_AUTO_ENABLED = "auto_enabled";
    /** 앱을 보고 있는 동안 자동 동기화를 도는 간격. */
    private static final long LIVE_INTERVAL_MS = 5_000L;
    /**
     * Handle on the loop thread so stopLiveLoop can interrupt it and wait for it; the field is set
     * to null on stop so the next start creates a fresh thread.
     */
    private volatile Thread liveLoopThread;
    /**
     * Loop condition for the live thread and the guard in startLiveLoop; while it is true, a
     * second start returns instead of spawning a second thread.
     */
    private volatile boolean liveLoopRunning;
    /** onStart 부터 onStop 까지(화면이 보이는 동안)만 true. */
    private boolean visible;
    /** 자동/수동 동기화가 겹치지 않게 한다. */
    private volatile boolean liveSyncRunning;
    /** 직전 동기화 결과 표시(앱이 보고 있는 동안 최신 상태). */
    private String lastSyncError;
    private String lastSyncMessage;
    /**
     * Wall-clock time of the last non-skipped successful sync; 0 means none yet, and setLiveStatus
     * then leaves the status line as it was.
     */
    private long lastSyncSuccessAt;

    private String currentSessionId;
    /**
     * Cleared in onDestroy together with approvalPolling.
     */
    private volatile boolean polling;

    /**
     * Handler on the main looper; every view update from a background thread is posted through it,
     * because views may only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * visible is set before starting the loop, because onResyncAll checks it when it decides
     * whether to restart the loop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        startLiveLoop();
    }

    @Override
    protected void onStop() {
        // visible is cleared first so a full resync that finishes after this point does not
        // restart the loop; stopLiveLoop can block this call for up to 1.5 s while it joins the
        // thread.
        visible = false;
        stopLiveLoop();
        super.onStop();
    }

    private boolean warningAcknowledged() {
        // Defaults to false, so the warning appears on first launch and on each launch until it is
        // accepted.
        return getSharedPreferences(WARNING_PREFS, MODE_PRIVATE).getBoolean(WARNING_SEEN, false);
    }

    private void acknowledgeWarning() {
        getSharedPreferences(WARNING_PREFS, MODE_PRIVATE).edit().putBoolean(WARNING_SEEN, true).apply();
    }

    /**
     * The dialog cannot be dismissed by tapping outside; accepting stores the flag, while the
     * later button closes the screen without storing it, so the warning returns next time.
     */
    private void maybeShowWarning() {
        if (warningAcknowledged()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("기기간 동기화 주의")
                .setMessage("현재 기기간 동기화는 극도로 불안정합니다. 기록 손상 등의 문제는 책임지지 않으며 "
                        + "사용자가 항상 백업 등을 해야만 합니다. 사용하면서 모든 책임은 사용자에게 있습니다.")
                .setCancelable(false)
                .setPositiveButton("확인했습니다", (d, w) -> acknowledgeWarning())
                .setNegativeButton("나중에", (d, w) -> finish())
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tokens = new TokenStore.Prefs(this);
        String saved = tokens.baseUrl();
        // A missing or empty stored address falls back to the built-in default server.
        String base = (saved == null || saved.isEmpty()) ? "https://relay.example" : saved;
        config = new SyncConfig(
                base,
                "beta",
                appVersion(),
                true,
                base.startsWith("http://"));
        client = new SyncClient(config, tokens);
        syncEngine = new JournalSyncEngine(this, client, tokens);
        setContentView(buildLayout());
        refreshAccountState();
        loadInstance();
        maybeShowWarning();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 이미 열려 있는 화면에 새 링크가 들어오면 그 세션으로 이어간다.
        setIntent(intent);
        handleLinkIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Clearing the flags makes any pending pollApprovalOnce callback stop at its next check;
        // the live loop is already stopped by onStop.
        polling = false;
        approvalPolling = false;
        super.onDestroy();
    }

    /**
     * Builds the whole screen in code and assigns the view fields that refreshAccountState, the
     * approval flow and the live card later write to. Cards appear in the order they are created,
     * because card() appends each one to root.
     */
    private View buildLayout() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(themeColor(android.R.attr.colorBackground, Color.WHITE));
        // 상태바에 내용이 가려지지 않게 (시스템 창 영역만큼 패딩 부여).
        scroll.setFitsSystemWindows(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int side = dp(SIDE_PADDING_DP);
        root.setPadding(side, dp(12), side, dp(24));
        scroll.addView(root);

        TextView header = new TextView(this);
        header.setText("기기간 동기화");
        header.setTextSize(22);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(primaryTextColor());
        root.addView(header);

        TextView intro = new TextView(this);
        intro.setText("기록은 이 기기에서 암호화된 뒤 서버로 전송됩니다. 서버는 내용을 읽을 수 없습니다. "
                + "이메일이나 전화번호는 쓰지 않으며, 서버가 발급한 익명 계정 ID 로만 로그인합니다.");
        intro.setTextSize(13);
        intro.setTextColor(secondaryTextColor());
        intro.setPadding(0, dp(6), 0, dp(12));
        root.addView(intro);

        statusView = new TextView(this);
        statusView.setTextSize(13);
        // Accent colour from the theme, with a fixed blue fallback when the attribute cannot be
        // resolved.
        statusView.setTextColor(themeColor(android.R.attr.colorAccent, Color.parseColor("#1565C0")));
        statusView.setPadding(0, 0, 0, dp(12));
        root.addView(statusView);

        // 1) 서버 주소 (운영 서버 기본값, 바꾸려면 HTTPS 경고 후)
        LinearLayout serverCard = card(root, "서버 주소",
                "기본값은 운영 서버입니다. 직접 서버를 운영한다면(셀프호스팅) 주소를 바꾸세요. "
                + "HTTPS 가 아닌 주소는 경고 후에만 허용됩니다.");
        serverInput = input("https://relay.example", false);
        // Shows the address the current config was built from: either the stored one or the
        // default.
        serverInput.setText(config.baseUrl);
        serverCard.addView(serverInput);
        Button serverButton = button("주소 저장", false);
        serverButton.setOnClickListener(v -> onSaveServer());
        serverCard.addView(serverButton);
        Button defaultButton = button("운영 서버로 되돌리기", true);
        // Resets the field and applies the default with plaintext off, skipping onSaveServer's
        // confirmation dialog.
        defaultButton.setOnClickListener(v -> {
            serverInput.setText("https://relay.example");
            applyServer("https://relay.example", false);
        });
        serverCard.addView(defaultButton);

        // 2) 계정 (익명) — 계정 ID 복사/백업, 로그인, 새 계정 만들기
        accountCard = card(root, "계정",
                "서버가 익명 계정 ID 를 발급합니다. 이메일·전화번호는 쓰지 않습니다.\n"
                + "비밀번호는 없습니다. 이 기기에 저장된 기기 자격 증명이 계정 접근 수단입니다.\n"
                + "기기를 잃으면 데이터도 복구되지 않습니다.");
        accountIdView = new TextView(this);
        accountIdView.setTextSize(15);
        accountIdView.setTypeface(Typeface.MONOSPACE);
        accountIdView.setTextColor(primaryTextColor());
        accountIdView.setPadding(0, dp(8), 0, dp(8));
        accountIdView.setTextIsSelectable(true);
        accountCard.addView(accountIdView);
        copyAccountButton = button("계정 ID 복사", false);
        copyAccountButton.setOnClickListener(v -> onCopyAccountId());
        accountCard.addView(copyAccountButton);

        accountInput = input("계정 ID (예: kj-7f3a-9c21-bd40)", false);
        accountCard.addView(accountInput);
        // Re-evaluates the login button on every edit, using the same rule as refreshAccountState:
        // enabled only while logged out and with non-blank input.
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loginButton.setEnabled(!tokens.isLoggedIn() && s.toString().trim().length() > 0);
            }
        });
        loginButton = button("이 기기 자격 증명으로 다시 로그인", false);
        loginButton.setOnClickListener(v -> onLogin());
        accountCard.addView(loginButton);
        Button createButton = button("새 계정 만들기", true);
        createButton.setOnClickListener(v -> onCreateAccount());
        accountCard.addView(createButton);
        logoutButton = button("로그아웃", true);
        logoutButton.setOnClickListener(v -> onLogout());
        accountCard.addView(logoutButton);
        rotateSecretButton = button("기기 자격 증명 재발급", true);
        rotateSecretButton.setOnClickListener(v -> onRotateDeviceSecret());
        accountCard.addView(rotateSecretButton);

        // 3) 버전간 연결 — 같은 기기에 설치된 다른 버전(알파/베타/정식)과 계정을 연결.
        linkCard = card(root, "버전간 연결",
                "같은 기기에 설치된 다른 버전(알파·베타·정식)과 계정을 연결합니다. "
                + "기기간 연결과 같은 서버·암호화를 쓰며, QR 대신 앱 사이 링크로 정보를 넘깁니다. "
                + "자격증명은 X25519 로 봉인되어 링크에는 세션 정보만 담깁니다.");
        Button linkButton = button("다른 버전 앱으로 계정 넘기기", false);
        linkButton.setOnClickListener(v -> onStartLink());
        linkCard.addView(linkButton);
        // Handles a link that launched this screen. It runs during layout, after statusView
        // exists, so its status messages have a target. On a fresh instance pendingLinkSessionId
        // is still null, so a claimed link arriving here returns without action.
        handleLinkIntent(getIntent());

        // 4) 실시간 동기화 — 기록이 바뀌면 서버에 올리고, 다른 기기의 변경을 받아온다.
        // 앱이 화면에 보이는 동안만 주기적으로 동작한다.
        liveCard = card(root, "실시간 동기화",
            "기록이 바뀌면 자동으로 서버에 올리고, 다른 기기의 변경을 받아옵니다. 앱을 보고 있는 "
                + "동안 몇 초 간격으로 확인하며, 기록 내용은 이 기기에서 암호화된 뒤 전송됩니다"
                + "(서버는 내용을 볼 수 없습니다).");
        liveStatusView = new TextView(this);
        liveStatusView.setTextSize(13);
        liveStatusView.setTextColor(secondaryTextColor());
        liveStatusView.setText("아직 동기화한 적이 없습니다.");
        liveCard.addView(liveStatusView);
        liveDetailView = new TextView(this);
        liveDetailView.setTextSize(12);
        liveDetailView.setTextColor(secondaryTextColor());
        liveCard.addView(liveDetailView);
        liveSyncButton = button("지금 동기화", false);
        liveSyncButton.setOnClickListener(v -> onManualSync());
        liveCard.addView(liveSyncButton);

        LinearLayout autoRow = new LinearLayout(this);
        autoRow.setOrientation(LinearLayout.HORIZONTAL);
        autoRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView autoLabel = new TextView(this);
        autoLabel.setText("자동 동기화");
        autoLabel.setTextSize(13);
        LinearLayout.LayoutParams autoLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        autoLabel.setLayoutParams(autoLp);
        autoRow.addView(autoLabel);
        liveAutoSwitch = new Switch(this);
        // Auto sync defaults to on when the setting has never been stored.
        liveAutoSwitch.setChecked(settingsPrefs().getBoolean(KEY_AUTO_ENABLED, true));
        // Turning the switch on persists the setting and starts the loop. Turning it off only
        // persists it: the loop thread keeps running, but each runSyncOnce(false) then returns
        // early, until onStop ends the thread.
        liveAutoSwitch.setOnCheckedChangeListener((v, checked) -> {
            settingsPrefs().edit().putBoolean(KEY_AUTO_ENABLED, checked).apply();
            if (checked) {
                startLiveLoop();
            }
        });
        autoRow.addView(liveAutoSwitch);
        liveCard.addView(autoRow);

        Button resyncButton = button("전체 다시 받기", true);
        resyncButton.setOnClickListener(v -> onResyncAll());
        liveCard.addView(resyncButton);

        // 5) 새 기기 로그인 허용 — 이 기기는 로그인돼 있고 새 기기를 받아들이는 쪽
        approvalCard = card(root, "새 기기 로그인 허용",
                "새 기기에서 'QR 로 로그인'을 연 뒤 아래 QR 을 스캔하면 그 기기가 계정에 추가됩니다. "
                + "두 기기에 같은 확인 코드가 표시되면 [허용]을 누르세요. "
                + "서버와 이 기기는 암호화 키만 주고받으며 기록 내용은 볼 수 없습니다.");
        Button startApprovalButton = button("QR 코드 만들기", false);
        startApprovalButton.setOnClickListener(v -> onStartApproval());
        approvalCard.addView(startApprovalButton);
        // Hidden until onStartApproval has a session to show; hideApprovalQr hides it again.
        approvalSection = new LinearLayout(this);
        approvalSection.setOrientation(LinearLayout.VERTICAL);
        approvalSection.setGravity(Gravity.CENTER_HORIZONTAL);
        approvalSection.setVisibility(View.GONE);
        approvalQrImage = new ImageView(this);
        approvalQrImage.setAdjustViewBounds(true);
        approvalSection.addView(approvalQrImage);
        approvalVerifyView = new TextView(this);
        approvalVerifyView.setTextSize(15);
        approvalVerifyView.setTypeface(Typeface.DEFAULT_BOLD);
        approvalVerifyView.setTextColor(primaryTextColor());
        approvalVerifyView.setPadding(0, dp(8), 0, 0);
        approvalSection.addView(approvalVerifyView);
        approvalCountdown = new TextView(this);
        approvalCountdown.setTextSize(13);
        approvalCountdown.setTextColor(secondaryTextColor());
        approvalCountdown.setPadding(0, dp(8), 0, 0);
        approvalSection.addView(approvalCountdown);
        Button cancelApprovalButton = button("취소", true);
        cancelApprovalButton.setOnClickListener(v -> onCancelApproval());
        approvalSection.addView(cancelApprovalButton);
        approvalCard.addView(approvalSection);

        // 6) QR 로 로그인 — 로그인 전에만 보임

        qrLoginCard = card(root, "QR 로 로그인",
                "이미 쓰고 있는 기기에서 '새 기기 로그인 허용'을 눌러 표시된 QR 을 스캔하세요.\n"
                + "계정 ID 나 비밀번호를 입력하지 않아도 됩니다.");
        Button approvalClaimButton = button("QR 로 로그인", false);
        approvalClaimButton.setOnClickListener(v -> onScanApprovalQr());
        qrLoginCard.addView(approvalClaimButton);

        // 7) 기기 관리 — 로그인된 뒤에만 보임
        deviceCard = card(root, "기기 관리", "이 계정에 연결된 기기 목록입니다. 폐기한 기기는 더 이상 동기화할 수 없습니다.");
        Button refreshDevicesButton = button("기기 목록 새로고침", false);
        refreshDevicesButton.setOnClickListener(v -> loadDevices());
        deviceCard.addView(refreshDevicesButton);
        deviceList = new LinearLayout(this);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        deviceList.setPadding(0, dp(8), 0, 0);
        deviceCard.addView(deviceList);

        return scroll;
    }

    private LinearLayout deviceCard;

    /**
     * Creates a padded vertical container with a bold title and an optional smaller description
     * (skipped when description is null), appends it to root with a top margin, and returns it so
     * the caller can add its own controls below the text.
     */
    private LinearLayout card(LinearLayout root, String title, String description) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(cardColor());
        int pad = dp(CARD_PADDING_DP);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(CARD_GAP_DP);
        card.setLayoutParams(lp);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(primaryTextColor());
        card.addView(titleView);

        if (description != null) {
            TextView descView = new TextView(this);
            descView.setText(description);
            descView.setTextSize(12);
            descView.setTextColor(secondaryTextColor());
            descView.setPadding(0, dp(4), 0, dp(8));
            card.addView(descView);
        }
        root.addView(card);
        return card;
    }

    /**
     * The password flag picks a masked text input type; every caller in this screen passes false.
     */
    private EditText input(String hint, boolean password) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setTextSize(14);
        edit.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        edit.setPadding(0, dp(6), 0, dp(6));
        return edit;
    }

    /**
     * Secondary buttons take the card background colour so they blend into the card, while primary
     * ones keep the platform's default button style.
     */
    private Button button(String label, boolean secondary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        if (secondary) {
            button.setBackgroundColor(cardColor());
        }
        return button;
    }


    /** 현재 테마에서 해당 속성의 실제 색상을 구한다. 구하지 못하면 fallback 을 돌려준다. */
    private int themeColor(int attr, int fallback) {
        android.util.TypedValue tv = new android.util.TypedValue();
        // 색 리소스를 가리키면 리소스에서 색을 읽는다.
        if (getTheme().resolveAttribute(attr, tv, true) && tv.resourceId != 0) {
            try {
                return getResources().getColor(tv.resourceId, getTheme());
            } catch (Exception ignored) {
                // 아래 일반 해결로 폴백
            }
        }
        if (getTheme().resolveAttribute(attr, tv, true)) {
            // TypedValue marks literal colours with types between TYPE_FIRST_COLOR_INT and
            // TYPE_LAST_COLOR_INT; other types, such as a string, are not treated as colours.
            if (tv.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT
                    && tv.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
        }
        return fallback;
    }

    /** 현재 테마의 기본 글자색 (라이트=검정 계열, 다크=흰색 계열). */
    private int primaryTextColor() {
        return themeColor(android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** 현재 테마의 보조 글자색 (회색 계열, 두 테마 모두 보이게). */
    private int secondaryTextColor() {
        return themeColor(android.R.attr.textColorSecondary, Color.DKGRAY);
    }

    /** 카드 배경색 — 다크 모드는 어두운 색, 라이트 모드는 밝은 회색. */
    private int cardColor() {
        // Reads the night-mode bits of the current configuration, so the card colour follows the
        // system dark-mode setting rather than the theme attributes.
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        return dark ? Color.parseColor("#1C2025") : Color.parseColor("#F7F7F7");
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; for example 14 dp at density 2.75 is
     * 38.5 and rounds to 39.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Must run on the main thread; background code reaches it only through main.post.
     */
    private void setStatus(String status) {
        statusView.setText(status);
    }

    // ------------------------------------------------------------------ actions

    private void refreshAccountState() {
        String accountId = tokens.accountId();
        boolean loggedIn = tokens.isLoggedIn();
        if (accountId != null && !accountId.isEmpty()) {
            accountIdView.setText(accountId);
            copyAccountButton.setEnabled(true);
        } else {
            accountIdView.setText("아직 계정이 없습니다. 아래에서 새 계정을 만들거나, "
                    + "이미 쓰는 기기에서 QR 로 로그인하세요.");
            copyAccountButton.setEnabled(false);
        }
        accountInput.setText(accountId == null ? "" : accountId);
        // Setting the input text above also fires the TextWatcher; this line applies the same rule
        // again once the new text is in place.
        loginButton.setEnabled(!loggedIn && accountInput.getText().toString().trim().length() > 0);
        setVisible(logoutButton, loggedIn);
        setVisible(rotateSecretButton, loggedIn);
        setVisible(liveCard, true);
        setVisible(linkCard, loggedIn);
        setVisible(deviceCard, loggedIn);
        setVisible(approvalCard, loggedIn);
        setVisible(qrLoginCard, !loggedIn);
    }

    /**
     * GONE removes the view from the layout instead of leaving an empty gap.
     */
    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fetches server metadata on a background thread and builds a multi-line status. A warning
     * line is added when the server reports it can decrypt data, and a note when it is closed to
     * new registrations. On failure the status shows the exception's user message.
     */
    private void loadInstance() {
        background(() -> {
            try {
                SyncModels.InstanceInfo info = client.instance();
                StringBuilder message = new StringBuilder();
                message.append("서버: ").append(info.name).append(" ").append(info.version)
                        .append(" (").append(info.environment).append(")\n");
                message.append("암호 방식: ").append(info.encryptionScheme);
                if (info.serverCanDecrypt) {
                    message.append("\n경고: 이 서버는 복호화가 가능하다고 보고합니다.");
                }
                if (!info.registrationOpen) {
                    message.append("\n이 서버는 신규 가입을 받지 않습니다.");
                }
                main.post(() -> setStatus(message.toString()));
            } catch (SyncException error) {
                main.post(() -> setStatus("서버 확인 실패: " + error.userMessage()));
            }
        });
    }

    private void onSaveServer() {
        String url = serverInput.getText().toString().trim();
        if (url.isEmpty()) {
            toast("서버 주소를 입력하세요.");
            return;
        }
        if (!url.startsWith("https://") && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle("HTTPS 가 아닙니다")
                    .setMessage("이 주소는 암호화되지 않은 HTTP 입니다. 같은 네트워크의 다른 사람이 "
                            + "통신을 볼 수 있습니다. 계속할까요?")
                    .setPositiveButton("계속", (d, w) -> applyServer(url, true))
                    .setNegativeButton("취소", null)
                    .show();
        } else {
            applyServer(url, false);
        }
    }

    /**
     * Applies a new server address and wipes the old server's state when the address differs.
     */
    private void applyServer(String url, boolean allowPlaintext) {
        // 서버가 바뀌면 이전 서버의 계정/세션은 더 이상 유효하지 않다.
        String previous = tokens.baseUrl();
        // An exact string match decides whether the server changed. A null previous address, or
        // one that differs only by a trailing slash, counts as a change and wipes the stored
        // account.
        boolean serverChanged = !(previous != null && previous.equals(url));
        if (serverChanged) {
            // clearAll removes tokens and the account id, unlike logout, which calls clearTokens
            // and keeps the account id.
            tokens.clearAll();
            // 옛 서버의 변경분 커서도 새 서버에는 무의미하다.
            new SyncState(this).clearCursor();
        }
        tokens.saveBaseUrl(url);
        // Rebuilds config, client and engine together; the live loop picks up the new engine
        // through the field on its next run.
        config = new SyncConfig(url, "beta", appVersion(), true, allowPlaintext);
        client = new SyncClient(config, tokens);
        // 동기화 엔진도 새 서버의 클라이언트를 쓰게 한다.
        syncEngine = new JournalSyncEngine(this, client, tokens);
        setStatus(serverChanged
                ? "서버 주소를 저장했습니다. 서버가 바뀌어 계정을 다시 만들어야 합니다: " + url
                : "서버 주소를 저장했습니다: " + url);
        refreshAccountState();
        loadInstance();
    }

    /**
     * Copies the stored id, not the input field's text, so an unsaved edit in the field is never
     * copied.
     */
    private void onCopyAccountId() {
        String accountId = tokens.accountId();
        if (accountId == null || accountId.isEmpty()) {
            toast("복사할 계정 ID 가 없습니다.");
            return;
        }
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("KJournal 계정 ID", accountId));
        toast("계정 ID 를 복사했습니다. 안전한 곳에 보관하세요.");
    }

    /**
     * Confirms first because the account has no password; the dialog's button calls
     * createAccountNow.
     */
    private void onCreateAccount() {
        new AlertDialog.Builder(this)
                .setTitle("새 계정 만들기")
                .setMessage("비밀번호가 없습니다. 이 기기에 저장된 기기 자격 증명만이 계정 접근 수단입니다.\n"
                        + "기기를 잃으면 데이터도 복구되지 않습니다.\n\n계속할까요?")
                .setPositiveButton("만들기", (d, w) -> createAccountNow())
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * On a background thread: makes sure a DEK exists, seals it for this device, registers, stores
     * tokens and the device secret, then updates the UI on the main thread.
     */
    private void createAccountNow() {
        setStatus("계정을 만드는 중입니다…");
        background(() -> {
            try {
                // 기록암호키(DEK)를 이 기기 전용 봉투로 봉인해 함께 등록한다.
                // DEK 가 아직 없으면 여기서 만들어 저장한다.
                String wrappedDek = null;
                try {
                    // Reuses an existing DEK; only when none is stored is a new one generated and
                    // persisted before sealing.
                    byte[] dek = DekManager.load(this);
                    if (dek == null) {
                        dek = DekManager.generateDek();
                        DekManager.save(this, dek);
                    }
                    // A new key pair is made for each registration; the DEK is sealed to its
                    // public key and the private half is kept in the self-wrap transient slot.
                    byte[] privateKey = PairingCrypto.generatePrivateKey();
                    PairingCrypto.SealedDek wrapped = PairingCrypto.sealPayload(dek,
                            PairingCrypto.publicKeyBase64(privateKey));
                    wrappedDek = wrapped.sealed;
                    saveTransientKey(KEY_SELF_WRAP_KEY, privateKey);
                } catch (Exception ignored) {
                    // 준비에 실패해도 계정 생성은 진행한다 — DEK 등록만 생략.
                }
                // wrappedDek is null when preparation failed, and registration then goes ahead
                // without a wrapped key.
                SyncModels.TokenEnvelope envelope = client.register(
                        deviceFingerprint(), deviceName(), wrappedDek);
                // An expiry that cannot be parsed is stored as 0.
                tokens.save(envelope.tokens.accessToken, envelope.tokens.refreshToken,
                        SyncTime.parseToMillisOr(envelope.tokens.expiresAt, 0), envelope.accountId);
                // Holds the failure reason or null; it is passed on so showAccountCreated reports
                // a missing credential instead of a plain success.
                String deviceSecretError = saveDeviceSecret(envelope.deviceSecret);
                main.post(() -> {
                    refreshAccountState();
                    showAccountCreated(envelope.accountId, deviceSecretError);
                });
            } catch (SyncException error) {
                main.post(() -> setStatus("계정 생성 실패: " + error.userMessage()));
            }
        });
    }

    /**
     * 계정 생성 직후 — 기기 자격 증명이 저장되지 못한 경우를 조용히 넘기지 않는다.
     * 이 자격 증명이 없으면 이 기기로 다시 로그인할 수 없다.
     */
    private void showAccountCreated(String accountId, String deviceSecretError) {
        if (deviceSecretError != null) {
            setStatus("계정은 만들어졌지만 기기 자격 증명을 저장하지 못했습니다.");
            new AlertDialog.Builder(this)
                    .setTitle("기기 자격 증명을 저장하지 못했습니다")
                    .setMessage("이 기기를 벗어나면 계정에 다시 접근할 수 없습니다.\n\n"
                            + deviceSecretError)
                    .setPositiveButton("닫기", null)
                    .show();
            return;
        }
        if (accountId != null && !accountId.isEmpty()) {
            setStatus("계정을 만들었습니다.");
            // 계정 ID 는 다른 기기에서 로그인할 때 필요하다 — 꼭 안내할 것.
            new AlertDialog.Builder(this)
                    .setTitle("계정 ID 를 꼭 백업하세요")
                    .setMessage("다른 기기에서 로그인할 때 이 계정 ID 가 필요합니다.\n"
                            + "기기 자격 증명은 보안을 위해 화면에 표시하지 않고 이 기기 안에만 저장했습니다.\n"
                            + "기기를 잃으면 데이터도 복구되지 않습니다.\n\n" + accountId)
                    .setPositiveButton("복사", (d, w) -> {
                        ClipboardManager c =
                                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        c.setPrimaryClip(ClipData.newPlainText("KJournal 계정 ID", accountId));
                        toast("계정 ID 를 복사했습니다.");
                    })
                    .setNegativeButton("닫기", null)
                    .show();
        } else {
            setStatus("계정을 만들었습니다.");
        }
    }

    /**
     * Logs in again with the device secret stored on this device. A blank input falls back to the
     * stored account id. Without a stored secret the method stops with a toast that points to QR
     * login.
     */
    private void onLogin() {
        String accountId = accountInput.getText().toString().trim();
        if (accountId.isEmpty()) {
            accountId = tokens.accountId();
            if (accountId == null || accountId.isEmpty()) {
                toast("계정 ID 를 입력하세요.");
                return;
            }
        }
        String deviceSecret = loadDeviceSecret();
        if (deviceSecret == null || deviceSecret.isEmpty()) {
            // 비밀번호가 없으므로 이 기기에 자격 증명이 없으면 이메일 등으로 복구할 방법이 없다.
            toast("이 기기에는 자격 증명이 없습니다. 이미 쓰는 기기에서 만든 QR 을 'QR 로 로그인'으로 스캔하세요.");
            return;
        }
        setStatus("로그인하는 중입니다…");
        // A final copy of accountId so the lambda can capture it; the variable above is reassigned
        // and cannot be captured.
        String acc = accountId;
        background(() -> {
            try {
                SyncModels.TokenEnvelope envelope = client.authenticateDevice(
                        acc, deviceSecret, deviceFingerprint(), deviceName());
                tokens.save(envelope.tokens.accessToken, envelope.tokens.refreshToken,
                        SyncTime.parseToMillisOr(envelope.tokens.expiresAt, 0),
                        envelope.accountId != null ? envelope.accountId : acc);
                main.post(() -> {
                    refreshAccountState();
                    setStatus("로그인했습니다. 기기 상태: "
                            + deviceStatusText(envelope.device.status));
                });
            } catch (SyncException error) {
                main.post(() -> setStatus("로그인 실패: " + error.userMessage()));
            }
        });
    }

    /**
     * The refresh token is read before the dialog opens. The server logout is attempted only when
     * a token exists, and its failure is ignored. Only tokens are cleared locally, so the account
     * id and device secret stay for a later login.
     */
    private void onLogout() {
        String refreshToken = tokens.refreshToken();
        new AlertDialog.Builder(this)
                .setTitle("로그아웃")
                .setMessage("이 기기에서 로그아웃합니다. 계정 ID 와 기기 자격 증명은 남겨 둡니다.")
                .setPositiveButton("로그아웃", (d, w) ->
                        background(() -> {
                            if (refreshToken != null) {
                                try {
                                    client.logout(refreshToken);
                                } catch (SyncException ignored) {
                                    // 서버에서 실패해도 로컬 로그아웃은 진행한다.
                                }
                            }
                            tokens.clearTokens();
                            main.post(() -> {
                                refreshAccountState();
                                setStatus("로그아웃했습니다.");
                            });
                        }))
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * Asks the server for a new device secret and stores it locally; the UI text says the old
     * value stops working at once, so a failed local save leaves this device without a usable
     * secret, and the status reports that case.
     */
    private void onRotateDeviceSecret() {
        if (!tokens.isLoggedIn()) {
            toast("먼저 로그인하세요.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("기기 자격 증명 재발급")
                .setMessage("재발급하면 이 기기에만 새 값이 저장됩니다. 다른 기기는 영향받지 않습니다. "
                        + "이전 값은 즉시 무효가 됩니다.\n계속할까요?")
                .setPositiveButton("재발급", (d, w) -> {
                    setStatus("기기 자격 증명을 재발급하는 중입니다…");
                    background(() -> {
                        try {
                            String saveError = saveDeviceSecret(client.rotateDeviceSecret().deviceSecret);
                            main.post(() -> {
                                if (saveError != null) {
                                    setStatus("재발급했지만 저장하지 못했습니다: " + saveError);
                                } else {
                                    setStatus("새 자격 증명을 발급해 이 기기에 저장했습니다. "
                                            + "이전 값은 즉시 무효가 되었습니다.");
                                }
                            });
                        } catch (SyncException error) {
                            main.post(() -> setStatus("재발급 실패: " + error.userMessage()));
                        }
                    });
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /** 기기 자격 증명을 기기 보안 저장소에 저장한다. 실패 시 사유를 돌려준다(null=성공). */
    private String saveDeviceSecret(String deviceSecret) {
        if (deviceSecret == null || deviceSecret.isEmpty()) {
            return "서버 응답에 device_secret 이 없습니다.";
        }
        try {
            SyncState.saveDeviceSecret(this, deviceSecret);
            return null;
        } catch (Exception error) {
            // Exceptions without a message fall back to toString, so the reason is never null on
            // failure.
            return error.getMessage() != null ? error.getMessage() : error.toString();
        }
    }

    /** 서버가 발급한 토큰을 claim 응답에서 꺼내 TokenStore 에 넣는다. */
    private boolean savePendingClaimTokens(SyncModels.ApprovalClaim claim) {
        if (claim == null || claim.tokens == null) {
            return false;
        }
        String accessToken = claim.tokens.accessToken;
        if (accessToken == null || accessToken.isEmpty()) {
            return false;
        }
        String accountId = claim.accountId != null && !claim.accountId.isEmpty()
                ? claim.accountId : tokens.accountId();
        tokens.save(accessToken, claim.tokens.refreshToken,
                SyncTime.parseToMillisOr(claim.tokens.expiresAt, 0), accountId);
        return true;
    }

    /** 이 기기에 저장된 기기 자격 증명을 읽는다(없으면 null). */
    private String loadDeviceSecret() {
        try {
            return SyncState.loadDeviceSecret(this);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * 이 기기를 링크 세션으로 묶고, 다른 채널(알파↔베타↔정식) 앱을
     * 프로그램으로 열어 핸드오프를 시작한다(사용자가 상대 앱을 직접 실행할 필요 없음).
     */
    private void onStartLink() {
        if (!tokens.isLoggedIn()) {
            setStatus("먼저 이 앱에서 로그인하세요.");
            return;
        }
        setStatus("연결 세션을 만드는 중입니다…");
        background(() -> {
            try {
                // The second argument is the session lifetime requested from the server; the same
                // value is used for QR sessions.
                SyncModels.ApprovalSession approval = client.createApproval("KJournal 베타", 300);
                linkSessionId = approval.sessionId;
                // 세션 정보를 링크에 담아 양쪽이 같은 세션을 확인한다.
                String link = LinkHandoff.buildLinkUri(LinkHandoff.encodeOffer(
                    approval.sessionId, approval.pairingCode, "",
                    config.baseUrl, String.valueOf(SyncTime.parseToMillisOr(approval.expiresAt, 0))));
                // Set before the other app is opened, so a claimed link that comes back quickly
                // already finds the pending id.
                pendingLinkSessionId = approval.sessionId;
                main.post(() -> {
                    setStatus("링크를 전달했습니다. 받는 앱이 연결되는 중입니다…");
                    try {
                        Intent openOther = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String pkg = otherVersionPackage();
                        if (pkg != null) {
                            openOther.setPackage(pkg);
                            startActivity(openOther);
                        } else {
                            toast("연결할 다른 버전 앱이 설치되어 있지 않습니다.");
                        }
                    } catch (Exception e) {
                        // 상대 앱을 열 수 없으면 로그를 남기고 알린다.
                        Log.w(TAG, "다른 버전 앱 실행 실패", e);
                        toast("다른 버전 앱을 열지 못했습니다.");
                    }
                });
            } catch (SyncException error) {
                main.post(() -> setStatus("버전간 연결 실패: " + error.userMessage()));
            } catch (Exception error) {
                main.post(() -> setStatus("버전간 연결 실패: " + error.getMessage()));
            }
        });
    }

    /**
     * Holds the session this app offered over a link; handleLinkIntent clears it when the matching
     * claimed link arrives, so a repeated claimed link is ignored.
     */
    private String pendingLinkSessionId;

    /** 오퍼를 보낸 쪽 — 받는 앱이 claim 한 세션을 승인하고 자격증명 봉투를 넘긴다. */
    private void approveOnClaimed(String sessionId) {
        setStatus("받는 앱을 승인하는 중입니다…");
        background(() -> {
            try {
                SyncModels.ApprovalStatus st = client.getApproval(sessionId);
                // Without the receiver's public key nothing can be sealed, so the exchange ends
                // here with a status message.
                if (st.device == null || st.device.receiverPublicKey == null
                        || st.device.receiverPublicKey.isEmpty()) {
                    main.post(() -> setStatus("버전간 연결 실패: 받는 앱의 공개키를 찾지 못했습니다."));
                    return;
                }
                PairingCrypto.SealedDek sealed = sealCredentials(st.device.receiverPublicKey);
                client.approveApproval(sessionId, sealed.senderPublicKeyB64, sealed.sealed, st.device.verifyCode);
                main.post(() -> setStatus("계정 정보를 넘겼습니다. 받는 앱에서 확인하세요."));
                // 돌아가는 링크: 받은 쪽이 승인 직후 결과를 가져가게 한다.
                launchOtherVersion(LinkHandoff.buildLinkedUri(sessionId));
            } catch (SyncException error) {
                main.post(() -> setStatus("버전간 연결 실패: " + error.userMessage()));
            } catch (Exception error) {
                main.post(() -> setStatus("버전간 연결 실패: " + error.getMessage()));
            }
        });
    }

    /** 다른 버전 앱을 패키지로 지정해 링크를 연다. 없으면 안내한다. */
    private void launchOtherVersion(String uri) {
        String pkg = otherVersionPackage();
        if (pkg == null) {
            toast("연결할 다른 버전 앱이 설치되어 있지 않습니다.");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setPackage(pkg));
        } catch (Exception e) {
            Log.w(TAG, "다른 버전 앱 실행 실패: " + pkg, e);
            toast("다른 버전 앱을 열지 못했습니다.");
        }
    }

    /** 설치 확인 중 어떤 예외가 나도 미설치로 본다 — 확인 중 죽지 않게. */
    private String otherVersionPackage() {
        return LinkHandoff.otherVersionPackage(getPackageName(), pkg -> {
            try {
                getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "패키지 미설치/조회 실패: " + pkg, e);
                return false;
            }
        });
    }

    /** 새로 열렸거나 onNewIntent 로 들어온 링크 인텐트를 처리한다(연결/봉투/결과). */
    private void handleLinkIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        LinkHandoff.Request req = LinkHandoff.parse(intent.getData().toString());
        if (req == null) {
            return;
        }
        if (req.isClaimed()) {
            // 이 앱이 보낸 세션을 받은 쪽이 claim 했을 때만 → 그 세션을 승인한다.
            String pending = pendingLinkSessionId;
            // Acts only when the claimed session matches the one this instance offered; links for
            // other sessions are dropped.
            if (pending == null || req.sessionId == null || !pending.equals(req.sessionId)) {
                return;
            }
            pendingLinkSessionId = null;
            approveOnClaimed(req.sessionId);
            return;
        }
        // A link that is neither claimed nor a sealed offer is the sender's return link.
        if (!req.isSeal()) {
            // 돌아가는 링크 — 이 세션의 결과를 기다리는 중이면 결과 폴링을 이어간다.
            if (req.sessionId.equals(activeLinkSessionId)) {
                setStatus("승인을 확인하는 중입니다…");
                resumeLinkPoll(req.sessionId);
            } else {
                setStatus("계정 정보를 넘겼습니다. 받는 앱에서 확인하세요.");
            }
            return;
        }
        // 링크는 다른 앱도 보낼 수 있으므로, 사용자가 받겠다고 해야만 claim 해 로그인을 바꾼다.
        new AlertDialog.Builder(this)
                .setTitle("다른 버전 앱의 계정을 받을까요?")
                .setMessage("받으면 이 앱의 로그인과 기록암호키가 링크를 보낸 앱의 계정으로 바뀝니다. "
                        + "다른 버전 앱에서 직접 '다른 버전 앱으로 계정 넘기기'를 누른 경우에만 받으세요.")
                .setPositiveButton("받기", (d, w) -> {
                    setStatus("계정 정보를 받는 중입니다…");
                    background(() -> {
                        try {
                            byte[] priv = PairingCrypto.generatePrivateKey();
                            String pubB64 = PairingCrypto.publicKeyBase64(priv);
                            SyncModels.ApprovalClaim claim = client.claimApproval(
                                req.pairingCode, deviceFingerprint(), deviceName(), "beta", appVersion(), pubB64);
                            // The key is saved only after a successful claim, so a failed claim
                            // leaves no transient key behind.
                            saveTransientKey(KEY_APPROVAL_KEY, priv);
                            activeLinkSessionId = claim.sessionId;
                            // 받는 쪽도 토큰을 즉시 저장한 뒤, 보낸 앱을 claimed 링크로 연다.
                            if (!savePendingClaimTokens(claim)) {
                                main.post(() -> setStatus("버전간 연결 실패: 로그인 토큰을 받지 못했습니다."));
                                return;
                            }
                            // The claimed link tells the sender app to approve; it is posted to
                            // the main thread because it starts an activity and may show a toast.
                            main.post(() -> launchOtherVersion(LinkHandoff.buildClaimedUri(claim.sessionId)));
                        } catch (SyncException error) {
                            main.post(() -> setStatus("버전간 연결 실패: " + error.userMessage()));
                            return;
                        } catch (Exception error) {
                            main.post(() -> setStatus("버전간 연결 실패: " + error.getMessage()));
                            return;
                        }
                        // Reached only when the claim and token save succeeded; the catch blocks
                        // and the token failure return earlier.
                        pollLinkResult(activeLinkSessionId);
                    });
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /** 받은 쪽: 승인 결과를 폴링해 자격증명 봉투를 열어 토큰을 저장한다. */
    private void pollLinkResult(String sessionId) {
        if (linkPolling) return;
        linkPolling = true;
        background(() -> {
            try {
                byte[] priv = loadTransientKey(KEY_APPROVAL_KEY);
                if (priv == null) {
                    main.post(() -> setStatus("버전간 연결 실패: 이 기기의 승인 키가 없습니다."));
                    return;
                }
                SyncModels.ApprovalResult r = null;
                // At most 60 requests spaced 3000 ms apart, about 180 s of waiting plus request
                // time.
                for (int i = 0; i < 60; i++) { // 최대 약 3분
                    r = client.getApprovalResult(sessionId);
                    if (r != null && "approved".equals(r.status)) {
                        break;
                    }
                    if (r != null && ("rejected".equals(r.status) || "expired".equals(r.status))) {
                        final String st = r.status;
                        main.post(() -> setStatus("버전간 연결 실패: "
                            + ("rejected".equals(st) ? "상대 앱이 거절했습니다." : "세션이 만료되었습니다.")));
                        return;
                    }
                    Thread.sleep(3000);
                }
                // Reached when the loop ends. It continues only for an approved result with a
                // payload; running out of attempts, or an approval without a payload, falls
                // through to the failure message.
                if (r != null && "approved".equals(r.status) && r.sealedPayload != null) {
                    byte[] plain = PairingCrypto.openDek(r.sealedPayload, priv);
                    // The opened bytes are UTF-8 text that LinkHandoff parses into account id,
                    // tokens, expiry and an optional DEK.
                    LinkHandoff.Credentials creds = LinkHandoff.parseCredentials(
                            new String(plain, "UTF-8"));
                    tokens.save(creds.accessToken, creds.refreshToken,
                            SyncTime.parseToMillisOr(creds.expiresAt, 0), creds.accountId);
                    if (creds.dek != null && !creds.dek.isEmpty()) {
                        // A key that does not decode or is not 32 bytes throws, and the link is
                        // reported as failed instead of connected.
                        DekManager.save(this, Base64Url.decode(creds.dek));
                    }
                    // The transient key is removed only on success; the failure paths leave it in
                    // storage.
                    clearTransientKey(KEY_APPROVAL_KEY);
                    activeLinkSessionId = null;
                    main.post(() -> {
                        refreshAccountState();
                        loadDevices();
                        setStatus("연결되었습니다. 계정 ID: " + creds.accountId);
                    });
                    return;
                }
                main.post(() -> setStatus("버전간 연결 실패: 상대 앱의 승인을 받지 못했습니다."));
            } catch (SyncException error) {
                main.post(() -> setStatus("버전간 연결 실패: " + error.userMessage()));
            } catch (Exception error) {
                main.post(() -> setStatus("버전간 연결 실패: " + error.getMessage()));
            } finally {
                linkPolling = false;
            }
        });
    }

    /** 돌아가는 링크를 받았을 때 결과 폴링을 시작한다(이미 폴링 중이면 그대로 둔다). */
    private void resumeLinkPoll(String sessionId) {
        pollLinkResult(sessionId);
    }

    /** 보내는 쪽: 토큰 + 계정 ID(+ 기록암호키)를 받는 쪽 공개키로 봉인한다. */
    private PairingCrypto.SealedDek sealCredentials(String receiverPublicKeyB64) throws Exception {
        String accountId = tokens.accountId();
        String accessToken = tokens.accessToken();
        String refreshToken = tokens.refreshToken();
        if (accountId == null || accessToken == null || refreshToken == null) {
            throw new SyncException(0, null, "로그인 정보가 없습니다.");
        }
        // 이 기기에 기록암호키가 있으면 함께 넘긴다.
        byte[] dek = DekManager.load(this);
        String payload = LinkHandoff.encodeCredentials(accountId, accessToken, refreshToken,
                tokens.expiresAtMillis(), dek);
        return PairingCrypto.sealPayload(payload.getBytes("UTF-8"), receiverPublicKeyB64);
    }

    // ------------------------------------------------------------- 새 기기 로그인 허용 (QR 을 띄우는 쪽)

    private LinearLayout dialogForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        form.setPadding(pad, dp(8), pad, dp(8));
        return form;
    }

    /** 다이얼로그에 쓰일 입력칸(EditText)을 만든다. */
    private EditText dialogInput(LinearLayout form, String hint, boolean password) {
        EditText edit = input(hint, password);
        form.addView(edit);
        return edit;
    }

    /** QR 승인 세션을 만들고 QR 코드를 화면에 띄운다. 로그인된 기기만 쓸 수 있다. */
    private void onStartApproval() {
        if (!tokens.isLoggedIn()) {
            setStatus("이미 쓰고 있는 기기로 로그인되어 있어야 합니다.");
            return;
        }
        setStatus("QR 코드를 만드는 중입니다…");
        background(() -> {
            try {
                SyncModels.ApprovalSession session = client.createApproval(deviceName(), 300);
                approvalSessionId = session.sessionId;
                Bitmap qr = QrCode.encode(session.qrPayload, dp(260));
                String verifyCode = ApprovalPayload.parseVerifyCode(session.qrPayload);
                main.post(() -> {
                    if (qr != null) {
                        approvalQrImage.setImageBitmap(qr);
                    } else {
                        // QR 이미지 생성이 실패해도 막다른 길이 되지 않게 — 코드를 직접 입력할 안내를 띄운다.
                        approvalQrImage.setImageDrawable(null);
                        toast("QR 이미지를 만들지 못했습니다. 아래 코드를 새 기기에 직접 입력하세요.");
                    }
                    approvalVerifyView.setText(verifyCode != null
                            ? "확인 코드: " + verifyCode : "");
                    approvalSection.setVisibility(View.VISIBLE);
                    setStatus("새 기기가 스캔하기를 기다리는 중입니다…");
                    // QR 이 떠 있는 동안은 스크린샷·화면 녹화를 막는다.
                    getWindow().addFlags(
                            android.view.WindowManager.LayoutParams.FLAG_SECURE);
                    startApprovalPolling(session.sessionId, session.expiresAt);
                });
            } catch (SyncException error) {
                main.post(() -> setStatus("QR 생성 실패: " + error.userMessage()));
            }
        });
    }

    /** 세션 상태를 폴링하며 카운트다운/claimed/만료를 반영한다. */
    private void startApprovalPolling(String sessionId, String expiresAt) {
        approvalPolling = true;
        long expiresAtMs = SyncTime.parseToMillisOr(expiresAt, 0);
        pollApprovalOnce(sessionId, expiresAtMs);
    }

    /**
     * Each round waits 2 s on the main thread, checks that polling is still on for this exact
     * session, updates the countdown, then queries the server on a background thread. Only a
     * non-terminal status schedules the next round after the response, so a chain never has two
     * requests in flight.
     */
    private void pollApprovalOnce(String sessionId, long expiresAtMs) {
        if (!approvalPolling) return;
        main.postDelayed(() -> {
            // A check left over from a cancelled QR must not poll (and end) the one shown now.
            if (!approvalPolling || !sessionId.equals(approvalSessionId)) return;
            updateApprovalCountdown(expiresAtMs);
            background(() -> {
                try {
                    SyncModels.ApprovalStatus status = client.getApproval(sessionId);
                    // A claimed session with device details stops polling and asks the user to
                    // compare codes; a claimed status without device details keeps polling.
                    if ("claimed".equals(status.status) && status.device != null) {
                        approvalPolling = false;
                        main.post(() -> confirmApproval(sessionId, status.device));
                    } else if ("approved".equals(status.status)) {
                        approvalPolling = false;
                        main.post(() -> {
                            hideApprovalQr();
                            setStatus("새 기기를 허용했습니다.");
                            loadDevices();
                        });
                    } else if ("expired".equals(status.status) || "cancelled".equals(status.status)
                            || "rejected".equals(status.status)) {
                        approvalPolling = false;
                        main.post(() -> {
                            hideApprovalQr();
                            setStatus("QR 유효 시간이 지났습니다. 다시 만들어 주세요.");
                        });
                    } else {
                        main.post(() -> pollApprovalOnce(sessionId, expiresAtMs));
                    }
                } catch (SyncException error) {
                    approvalPolling = false;
                    main.post(() -> setStatus("승인 확인 실패: " + error.userMessage()));
                }
            });
        }, 2000);
    }

    /** 새 기기가 스캔했다 — 확인 코드를 이 화면에서 직접 대조시킨다. */
    private void confirmApproval(String sessionId, SyncModels.ApprovalPendingDevice device) {
        String message = "아래 기기가 이 계정에 로그인하려고 합니다.\n"
                + "이름: " + device.name + "\n"
                + "플랫폼: " + device.platform + "\n"
                + "버전: " + (device.appVersion != null ? device.appVersion : "-") + "\n\n"
                + "확인 코드: " + device.verifyCode + "\n"
                + "새 기기 화면의 코드와 같아야 합니다. 다르면 [거부]를 누르세요.";
        new AlertDialog.Builder(this)
                .setTitle("이 기기를 허용할까요?")
                .setMessage(message)
                .setPositiveButton("허용", (d, w) -> onApprove(sessionId, device))
                .setNegativeButton("거부", (d, w) -> onReject(sessionId))
                .setCancelable(false)
                .show();
    }

    /**
     * 새 기기에 기록암호키(DEK)를 공개키로 봉인해 넘겨 로그인을 완성한다.
     * 이 기기에 DEK 가 없으면 안내만 하고 세션은 그대로 둔다.
     */
    private void onApprove(String sessionId, SyncModels.ApprovalPendingDevice device) {
        setStatus("새 기기로 키를 전달하는 중입니다…");
        background(() -> {
            try {
                byte[] dek = DekManager.load(this);
                if (dek == null) {
                    // 넘길 키가 없으면 세션을 거부하지 않고 안내만 한다.
                    main.post(() -> setStatus("이 기기에 저장된 키가 없습니다. 다시 로그인하세요."));
                    return;
                }
                PairingCrypto.SealedDek sealed = PairingCrypto.sealPayload(dek, device.receiverPublicKey);
                client.approveApproval(sessionId, sealed.senderPublicKeyB64, sealed.sealed, device.verifyCode);
                main.post(() -> {
                    hideApprovalQr();
                    setStatus("새 기기를 허용했습니다.");
                    loadDevices();
                });
            } catch (Exception error) {
                main.post(() -> setStatus("승인 실패: " + error.getMessage()));
            }
        });
    }

    /**
     * Sends the rejection on a background thread; if the request fails, the QR is still hidden
     * locally.
     */
    private void onReject(String sessionId) {
        background(() -> {
            try {
                client.rejectApproval(sessionId, "user rejected");
            } catch (SyncException ignored) {
                // 거부 신호 전달 실패여도 로컬은 닫는다.
            }
            main.post(() -> {
                hideApprovalQr();
                setStatus("새 기기 로그인을 거부했습니다.");
            });
        });
    }

    /**
     * The flag is cleared first so any pending poll callback exits; the session id is captured
     * before the UI resets, and the server cancel is best-effort on a background thread.
     */
    private void onCancelApproval() {
        approvalPolling = false;
        String sessionId = approvalSessionId;
        hideApprovalQr();
        setStatus("QR 코드를 취소했습니다.");
        if (sessionId != null) {
            background(() -> {
                try {
                    client.cancelApproval(sessionId);
                } catch (SyncException ignored) {
                    // 취소 전달은 실패해도 무시한다.
                }
            });
        }
    }

    /**
     * Hides the QR section and clears the verify text; clearing FLAG_SECURE lets the screen be
     * captured again.
     */
    private void hideApprovalQr() {
        approvalSection.setVisibility(View.GONE);
        approvalVerifyView.setText("");
        getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Shows minutes and seconds left. A non-positive expiry leaves the field blank, and a past
     * expiry shows the expired text. For example, 125,400 ms left gives 125 s, shown as 2 min 5 s.
     */
    private void updateApprovalCountdown(long expiresAtMs) {
        if (expiresAtMs <= 0) {
            approvalCountdown.setText("");
            return;
        }
        long remainingMs = expiresAtMs - System.currentTimeMillis();
        if (remainingMs <= 0) {
            approvalCountdown.setText("만료됨");
            return;
        }
        long totalSeconds = remainingMs / 1000;
        approvalCountdown.setText("남은 시간: "
                + (totalSeconds / 60) + "분 " + (totalSeconds % 60) + "초");
    }

    // -------------------- QR 로 로그인 (새 기기 쪽) --------------------

    private void onScanApprovalQr() {
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startQrScan();
        } else {
            requestPermissions(new String[] {android.Manifest.permission.CAMERA},
                    REQUEST_CAMERA_FOR_QR);
        }
    }

    /**
     * If the scanner activity cannot be started, the manual paste dialog opens instead, so QR
     * login stays possible without a camera.
     */
    private void startQrScan() {
        // 스캐너를 열 수 없으면 QR 내용을 직접 입력받는다.
        try {
            startActivityForResult(new Intent(this, QrScanActivity.class), REQUEST_QR_SCAN);
        } catch (Exception e) {
            showManualQrInput();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_FOR_QR) {
            // An empty results array, as when the request is cancelled, counts as denied and leads
            // to manual input.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (granted) {
                startQrScan();
            } else {
                showManualQrInput();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner returns its text in the qr_result extra; a cancelled scan, a missing extra
        // or empty content all fall back to manual input.
        if (requestCode == REQUEST_QR_SCAN) {
            if (resultCode == RESULT_OK && data != null) {
                String content = data.getStringExtra("qr_result");
                if (content != null && !content.isEmpty()) {
                    onClaimApproval(content);
                    return;
                }
            }
            showManualQrInput();
        }
    }

    /** 카메라 권한이 없거나 스캐너를 열 수 없을 때 QR 내용을 직접 붙여넣는 대체 입력. */
    private void showManualQrInput() {
        LinearLayout form = dialogForm();
        EditText qrInput = dialogInput(form, "QR 내용 (kjlogin://…)", false);
        new AlertDialog.Builder(this)
                .setTitle("QR 로 로그인")
                .setMessage("카메라를 쓸 수 없습니다. 기존 기기의 QR 화면에 표시된 내용을 직접 입력하세요.")
                .setView(form)
                .setPositiveButton("로그인", (d, w) ->
                        onClaimApproval(qrInput.getText().toString()))
                .setNegativeButton("취소", null)
                .show();
    }

    /** 스캔한 QR 을 디코드해 승인 세션을 claim 하고, 세션키를 저장한 뒤 승인 결과 폴링을 시작한다. */
    private void onClaimApproval(String qrContent) {
        ApprovalPayload payload = ApprovalPayload.parse(qrContent);
        if (payload == null) {
            setStatus("이 QR 은 로그인용이 아닙니다. 기존 기기의 '새 기기 로그인 허용' 화면에서 만든 QR 을 사용하세요.");
            return;
        }
        setStatus("기기를 등록하는 중입니다…");
        background(() -> {
            try {
                byte[] privateKey = PairingCrypto.generatePrivateKey();
                String publicKeyB64 = PairingCrypto.publicKeyBase64(privateKey);
                SyncModels.ApprovalClaim claim = client.claimApproval(
                        payload.pairingCode, deviceFingerprint(), deviceName(),
                        "beta", appVersion(), publicKeyB64);
                approvalReceiverKey = privateKey;
                saveTransientKey(KEY_APPROVAL_KEY, privateKey);
                approvalClaimSessionId = claim.sessionId;
                // claim 응답의 device_secret 을 저장한다 — 이 자격 증명이 없으면
                // 이 기기로 다시 로그인할 수 없다.
                String saveError;
                if (claim.deviceSecret != null && !claim.deviceSecret.isEmpty()) {
                    saveError = saveDeviceSecret(claim.deviceSecret);
                } else {
                    saveError = "승인 응답에 기기 자격 증명이 없습니다.";
                }
                // 토큰을 먼저 저장한 뒤, 자격 증명 저장에 실패했으면 실패로 알린다.
                if (!savePendingClaimTokens(claim)) {
                    main.post(() -> setStatus("QR 로그인 실패: 로그인 토큰을 받지 못했습니다."));
                    return;
                }
                if (saveError != null) {
                    main.post(() -> setStatus("QR 로그인 실패: " + saveError));
                    return;
                }
                main.post(() -> {
                    setStatus("기존 기기에서 허용을 누르기를 기다리는 중입니다…");
                    // claim 직후 양쪽에 같은 코드가 떠야 한다 — 사용자가 이 화면에서 직접 대조한다.
                    showVerifyCode(claim);
                });
                // Called on the background thread; pollApprovalResult only posts a delayed task to
                // the main handler, so it returns at once.
                pollApprovalResult(claim.sessionId, SyncTime.parseToMillisOr(claim.expiresAt, 0));
            } catch (SyncException error) {
                approvalReceiverKey = null;
                clearTransientKey(KEY_APPROVAL_KEY);
                main.post(() -> setStatus("QR 로그인 실패: " + error.userMessage()));
            }
        });
    }

    /**
     * Shows the approver's device name and the verify code; the dialog cannot be dismissed by
     * tapping outside it, so the user has to acknowledge the code.
     */
    private void showVerifyCode(SyncModels.ApprovalClaim claim) {
        new AlertDialog.Builder(this)
                .setTitle("이 코드가 기존 기기 화면과 같은지 확인하세요")
                .setMessage("승인 기기: " + claim.approverDeviceName + "\n\n"
                        + claim.verifyCode + "\n\n"
                        + "다르면 즉시 취소하세요.")
                .setPositiveButton("확인", null)
                .setCancelable(false)
                .show();
    }

    /** 승인 결과를 폴링해 계정 ID 를 받고, DEK 와 계정 ID 를 저장한다. */
    private void pollApprovalResult(String sessionId, long expiresAtMs) {
        main.postDelayed(() -> {
            background(() -> {
                try {
                    if (expiresAtMs > 0 && System.currentTimeMillis() > expiresAtMs) {
                        approvalReceiverKey = null;
                        clearTransientKey(KEY_APPROVAL_KEY);
                        main.post(() -> setStatus("QR 유효 시간이 지났습니다. 기존 기기에서 다시 만들어 주세요."));
                        return;
                    }
                    SyncModels.ApprovalResult result = client.getApprovalResult(sessionId);
                    if ("approved".equals(result.status)) {
                        // An approval with no sealed payload or no account id cannot finish the
                        // login, so the key is discarded.
                        if (result.sealedPayload == null || result.accountId == null) {
                            approvalReceiverKey = null;
                            clearTransientKey(KEY_APPROVAL_KEY);
                            main.post(() -> setStatus("승인 결과에 키가 없습니다."));
                            return;
                        }
                        // Reloaded from transient storage; if the key is gone, the flow stops
                        // without clearing anything.
                        byte[] privateKey = loadTransientKey(KEY_APPROVAL_KEY);
                        if (privateKey == null) {
                            main.post(() -> setStatus("로그인 상태가 초기화되었습니다. 다시 시도하세요."));
                            return;
                        }
                        byte[] dek = PairingCrypto.openDek(result.sealedPayload, privateKey);
                        DekManager.save(this, dek);
                        // Keeps the tokens saved at claim time and replaces only the account id
                        // with the approved one.
                        tokens.save(tokens.accessToken(), tokens.refreshToken(),
                                tokens.expiresAtMillis(), result.accountId);
                        approvalReceiverKey = null;
                        clearTransientKey(KEY_APPROVAL_KEY);
                        main.post(() -> {
                            refreshAccountState();
                            loadDevices();
                            setStatus("로그인했습니다. 계정 ID: " + result.accountId);
                        });
                    } else if ("rejected".equals(result.status) || "revoked".equals(result.status)) {
                        approvalReceiverKey = null;
                        clearTransientKey(KEY_APPROVAL_KEY);
                        main.post(() -> setStatus("기존 기기에서 로그인을 거부했습니다."));
                    } else if ("expired".equals(result.status)) {
                        approvalReceiverKey = null;
                        clearTransientKey(KEY_APPROVAL_KEY);
                        main.post(() -> setStatus("QR 유효 시간이 지났습니다. 기존 기기에서 다시 만들어 주세요."));
                    } else {
                        main.post(() -> pollApprovalResult(sessionId, expiresAtMs));
                    }
                } catch (Exception error) {
                    approvalReceiverKey = null;
                    clearTransientKey(KEY_APPROVAL_KEY);
                    main.post(() -> setStatus("QR 로그인 실패: " + error.getMessage()));
                }
            });
        }, 2000);
    }


    // ----------------------------------------------- 설정 · 임시 키
    /** 자동 동기화 설정 저장소. */
    private SharedPreferences settingsPrefs() {
        return getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
    }

    /** 교환 중 쓰는 임시 비밀값을 저장한다. */
    private void saveTransientKey(String name, byte[] material) {
        DekManager.saveNamed(this, name, material);
    }

    /** 임시 비밀값을 읽는다(없으면 null). */
    private byte[] loadTransientKey(String name) {
        return DekManager.loadNamed(this, name);
    }

    private void clearTransientKey(String name) {
        DekManager.clearNamed(this, name);
    }

    // -------------------- 실시간 동기화 (보고 있는 동안 주기적으로 요청) --------------------

    /**
     * 보고 있는 동안만 도는 자동 동기화 루프를 켠다. Activity 가 화면에 붙을 때(onStart)
     * 호출되고, 화면에서 빠질 때(onStop) 멈춘다.
     */
    private void startLiveLoop() {
        if (liveLoopRunning) {
            return;
        }
        if (!settingsPrefs().getBoolean(KEY_AUTO_ENABLED, true)) {
            return;
        }
        liveLoopRunning = true;
        liveLoopThread = new Thread(() -> {
            while (liveLoopRunning) {
                runSyncOnce(false);
                try {
                    Thread.sleep(LIVE_INTERVAL_MS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }, "kj-sync-live");
        liveLoopThread.start();
    }

    /** 자동 동기화 루프를 멈춘다(Activity 가 화면에서 빠질 때 호출). */
    private void stopLiveLoop() {
        liveLoopRunning = false;
        Thread thread = liveLoopThread;
        liveLoopThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Manual runs ignore the auto-sync setting, but still skip if another run holds
     * liveSyncRunning.
     */
    private void onManualSync() {
        background(() -> runSyncOnce(true));
    }

    /**
     * 자동 동기화 루프를 멈추고 전체를 다시 받는다. 끝나면 자동 동기화가 켜져 있고 화면이
     * 보이는 동안에만 루프를 다시 시작한다.
     */
    private void onResyncAll() {
        stopLiveLoop();
        background(() -> {
            try {
                main.post(() -> setLiveStatus("전체 다시 받는 중…", null, false));
                try {
                    applySyncResult(syncEngine.sync(true));
                } catch (Exception error) {
                    applySyncError(error);
                } catch (Throwable fatal) {
                    // 치명적 오류도 상태줄에 사유를 남기고 로그로 기록한다.
                    Log.e(TAG, "전체 다시 받기 중 치명적 오류", fatal);
                    // Fatal errors become a RuntimeException whose message is the class name plus
                    // any message; for example an error with no message shows only its simple
                    // class name.
                    applySyncError(new RuntimeException(fatal.getClass().getSimpleName()
                            + (fatal.getMessage() == null ? "" : ": " + fatal.getMessage())));
                }
            } finally {
                if (settingsPrefs().getBoolean(KEY_AUTO_ENABLED, true)) {
                    main.post(() -> {
                        if (visible) startLiveLoop();
                    });
                }
            }
        });
    }

    /** 동기화 한 회를 돌리고 결과를 실시간 카드에 반영한다. */
    private void runSyncOnce(boolean manual) {
        if (liveSyncRunning) {
            return;
        }
        if (!manual && !settingsPrefs().getBoolean(KEY_AUTO_ENABLED, true)) {
            return;
        }
        liveSyncRunning = true;
        try {
            main.post(() -> setLiveStatus("동기화하는 중입니다…", null, false));
            applySyncResult(syncEngine.sync(false));
        } catch (Exception error) {
            applySyncError(error);
        } catch (Throwable fatal) {
            Log.e(TAG, "동기화 중 치명적 오류", fatal);
            applySyncError(new RuntimeException(fatal.getClass().getSimpleName()
                    + (fatal.getMessage() == null ? "" : ": " + fatal.getMessage())));
        } finally {
            liveSyncRunning = false;
        }
    }

    /**
     * A skipped result shows the engine's message and leaves the success time unchanged. Otherwise
     * the time is recorded, the error cleared, and the summary posted with a null status so the
     * status line shows the time since the last sync.
     */
    private void applySyncResult(JournalSyncEngine.Result result) {
        if (result.skipped) {
            main.post(() -> setLiveStatus(result.message, null, false));
            return;
        }
        lastSyncSuccessAt = System.currentTimeMillis();
        lastSyncError = null;
        String summary = summarise(result);
        lastSyncMessage = summary;
        main.post(() -> setLiveStatus(null, summary, false));
    }

    /**
     * Falls back to a generic failure text when the exception has no message, and shows it in the
     * error colour.
     */
    private void applySyncError(Exception error) {
        String message = error.getMessage() == null ? "동기화 실패" : error.getMessage();
        lastSyncError = message;
        main.post(() -> setLiveStatus("동기화 실패: " + message, null, true));
    }

    /**
     * Joins non-zero pushed, pulled and conflict counts with a dot separator; for example pushed
     * 3, pulled 0 and conflicts 1 gives "올림 3 · 충돌 1". When pushed and pulled are both 0, it
     * returns the no-changes text without reporting conflicts.
     */
    private String summarise(JournalSyncEngine.Result result) {
        if (result.pushed == 0 && result.pulled == 0) {
            return "변경 없음";
        }
        StringBuilder out = new StringBuilder();
        if (result.pushed > 0) {
            out.append("올림 ").append(result.pushed);
        }
        if (result.pulled > 0) {
            if (out.length() > 0) out.append(" · ");
            out.append("받음 ").append(result.pulled);
        }
        if (result.conflicts > 0) {
            if (out.length() > 0) out.append(" · ");
            out.append("충돌 ").append(result.conflicts);
        }
        return out.toString();
    }

    /** 실시간 카드의 상태 줄을 갱신한다. statusText 가 null 이면 직전 성공 시각을 보여준다. */
    private void setLiveStatus(String statusText, String detail, boolean isError) {
        if (liveStatusView == null) {
            return;
        }
        if (statusText != null) {
            liveStatusView.setText(statusText);
            liveStatusView.setTextColor(isError ? themeColor(android.R.attr.colorError,
                    Color.parseColor("#C62828")) : secondaryTextColor());
        } else if (lastSyncSuccessAt > 0) {
            long ago = (System.currentTimeMillis() - lastSyncSuccessAt) / 1000;
            String when = ago < 5 ? "방금 전"
                    : ago < 60 ? (ago + "초 전")
                    : ago < 3600 ? (ago / 60 + "분 전") : (ago / 3600 + "시간 전");
            liveStatusView.setText("마지막 동기화: " + when);
            liveStatusView.setTextColor(secondaryTextColor());
        }
        if (liveDetailView != null) {
            liveDetailView.setText(detail == null ? "" : detail);
        }
    }

    // ----------------------------------------------------------------- devices

    private void loadDevices() {
        if (!tokens.isLoggedIn()) {
            deviceList.removeAllViews();
            return;
        }
        background(() -> {
            try {
                SyncModels.DeviceList list = client.listDevices();
                main.post(() -> renderDevices(list.devices));
            } catch (SyncException error) {
                main.post(() -> {
                    deviceList.removeAllViews();
                    TextView errorView = new TextView(this);
                    errorView.setTextSize(13);
                    errorView.setTextColor(Color.parseColor("#C62828"));
                    errorView.setText("기기 목록을 불러오지 못했습니다: " + error.userMessage());
                    deviceList.addView(errorView);
                    if ("device_pending".equals(error.getErrorCode())) {
                        setStatus("기기 승인이 필요합니다. 위에서 QR 코드를 만드세요.");
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the list from scratch. An empty list shows a placeholder row; otherwise each device
     * gets a name, status and metadata column, plus a revoke button bound to that device.
     */
    private void renderDevices(List<SyncModels.Device> devices) {
        deviceList.removeAllViews();
        if (devices.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setTextSize(13);
            empty.setTextColor(secondaryTextColor());
            empty.setText("연결된 기기가 없습니다.");
            deviceList.addView(empty);
            return;
        }
        for (SyncModels.Device device : devices) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            text.setLayoutParams(textLp);
            TextView name = new TextView(this);
            name.setTextSize(14);
            name.setTextColor(primaryTextColor());
            name.setText(device.name + " (" + device.platform + ", "
                    + deviceStatusText(device.status) + ")");
            text.addView(name);
            TextView meta = new TextView(this);
            meta.setTextSize(11);
            meta.setTextColor(secondaryTextColor());
            meta.setText("앱 " + device.appChannel
                    + (device.appVersion != null ? " " + device.appVersion : "")
                    + " · 등록 " + device.createdAt);
            text.addView(meta);
            row.addView(text);

            Button revoke = button("폐기", true);
            revoke.setTextSize(12);
            revoke.setOnClickListener(v -> confirmRevoke(device));
            row.addView(revoke);
            deviceList.addView(row);
        }
    }

    /**
     * After confirmation the device is revoked on a background thread, and the list is reloaded so
     * the revoked device's new status appears.
     */
    private void confirmRevoke(SyncModels.Device device) {
        new AlertDialog.Builder(this)
                .setTitle("기기 폐기")
                .setMessage("\"" + device.name + "\" 기기를 폐기할까요?\n"
                        + "이 기기는 더 이상 동기화할 수 없습니다.")
                .setPositiveButton("폐기", (d, w) ->
                        background(() -> {
                            try {
                                client.revokeDevice(device.id);
                                main.post(() -> {
                                    setStatus("기기를 폐기했습니다.");
                                    loadDevices();
                                });
                            } catch (SyncException error) {
                                main.post(() -> setStatus("기기 폐기 실패: " + error.userMessage()));
                            }
                        }))
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * Maps the known status values to labels; unknown values are shown as they are, and null shows
     * as unknown.
     */
    private String deviceStatusText(String status) {
        if (status == null) {
            return "알 수 없음";
        }
        switch (status) {
            case "active": return "활성";
            case "pending": return "승인 대기";
            case "revoked": return "폐기됨";
            default: return status;
        }
    }

    // ------------------------------------------------------------------ helpers

    private String deviceFingerprint() {
        SharedPreferences prefs = getSharedPreferences("kjournal_sync_device", MODE_PRIVATE);
        String existing = prefs.getString("fingerprint", null);
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        // 같은 앱/기기에서 안정적으로 유지되는 식별자.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = (androidId == null ? "unknown" : androidId) + "|" + getPackageName();
        String fingerprint;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            fingerprint = Base64Url.toHex(digest.digest(seed.getBytes("UTF-8")));
        } catch (Exception error) {
            // If hashing fails, the seed's Java hashCode in hex is used instead, which still gives
            // a stable value for the same seed.
            fingerprint = Long.toHexString(seed.hashCode());
        }
        prefs.edit().putString("fingerprint", fingerprint).apply();
        return fingerprint;
    }

    /**
     * Uses the device model as the visible device name, with a generic label when the model is
     * empty.
     */
    private String deviceName() {
        String model = Build.MODEL;
        return model == null || model.isEmpty() ? "Android 기기" : model;
    }

    /**
     * Returns versionName, or null when the lookup fails; that null is passed on to SyncConfig and
     * to claims.
     */
    private String appVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception error) {
            return null;
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a new unpooled thread for each task, so tasks from separate calls can run at the same
     * time; shared fields are coordinated only by the flags above.
     */
    private void background(Runnable task) {
        new Thread(task, "kj-sync").start();
    }

    /** 이 화면을 여는 인텐트를 만든다. */
    public static Intent intent(Context context) {
        return new Intent(context, SyncActivity.class);
    }
}
