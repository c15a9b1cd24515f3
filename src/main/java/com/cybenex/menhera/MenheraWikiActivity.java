/*
 * Shows a screen that links a menhera.network account through an in-app OAuth login, then
 * downloads wiki data into local files. Layout is built once in onCreate; updateStatus then reads
 * the token fields in prefs to set the status text and enable the buttons. Login stores a PKCE
 * verifier and state, loads the authorize page in the WebView, and catches the redirect to swap
 * the code for tokens. Network work runs on new threads via background, and results return through
 * ui. A successful sync writes cache files and restarts the app so the data is read again.
 */
package com.cybenex.menhera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenheraWikiActivity extends Activity {

    /**
     * Wrapper for a block of work, so one lambda can go to a new thread in background or to the
     * main thread in ui.
     */
    private interface Body { void run(); }

    private SharedPreferences prefs;
    /**
     * Set once in onCreate from the night-mode bits of the configuration; col picks its light or
     * dark value from this flag.
     */
    private boolean nightMode;
    /**
     * Written by ensureFreshToken on whatever thread called token(), and cleared on a successful
     * refresh; syncAll reads it after its own token() call to explain an empty sync.
     */
    private String refreshError;

    private LinearLayout root;
    private TextView status;
    private TextView detail;
    private Button syncButton;
    private Button connectButton;
    private Button disconnectButton;
    /**
     * One WebView used only for the login page; startLogin shows it and handleRedirect hides it
     * again.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = MenheraPrefs.get(this);
        nightMode = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setFitsSystemWindows(true);

        page.addView(buildHeader());

        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(28);
        root.setPadding(p, p, p, p);
        root.setBackgroundColor(col(0xFFFAF8FF, 0xFF0F1419));
        scroll.addView(root);
        // Height 0 with weight 1 makes the scroll area fill all the space left below the header.
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(page);

        // buildBody must run after root exists and before updateStatus, because updateStatus
        // returns early while status is null and sets up the buttons that buildBody creates.
        buildBody();
        updateStatus();

        // An optional "query" extra triggers an immediate lookup, but only when it is non-blank
        // and a token is stored; otherwise the page just shows its status.
        String intentQuery = getIntent() != null ? getIntent().getStringExtra("query") : null;
        if (intentQuery != null && !intentQuery.trim().isEmpty() && hasToken()) {
            openWiki(intentQuery.trim());
        }
    }

    private View buildHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int hp = dp(20);
        header.setPadding(hp, dp(14), hp, dp(14));
        header.setBackgroundColor(col(0xFFFAF8FF, 0xFF0F1419));

        TextView back = new TextView(this);
        back.setText("←");
        back.setTextSize(22);
        back.setTextColor(col(0xFF1A1B20, 0xFFE8EAED));
        back.setPadding(dp(20), dp(8), dp(20), dp(8));
        back.setOnClickListener(v -> finish());
        header.addView(back);

        TextView title = new TextView(this);
        title.setText("menhera.network 위키");
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(col(0xFF1A1B20, 0xFFE8EAED));
        header.addView(title);
        return header;
    }

    private void buildBody() {
        addTitle("menhera.network 위키");
        addBody("menhera.network의 물질·제품 데이터를 KJournal로 가져와 검색과 경험 기록에 함께 사용합니다. "
                + "로그인은 menhera.network OAuth 2.0(PKCE)으로 이루어지며, 가져온 항목은 맨헤라 네트워크 출처로 표시됩니다.");
        // Empty placeholder; updateStatus fills it in later and keeps it current.
        status = addBody("");
        status.setTextColor(col(0xFF6E7488, 0xFF9AA7B4));
        addDivider();

        addTitle("연결");
        addBody("계정을 연결하면 위키 데이터를 읽을 수 있습니다. 토큰은 이 기기에만 저장됩니다.");
        LinearLayout conRow = new LinearLayout(this);
        conRow.setOrientation(LinearLayout.HORIZONTAL);
        connectButton = addButton(conRow, "로그인");
        connectButton.setOnClickListener(v -> startLogin());
        connectButton.setLayoutParams(weighted(1f));
        disconnectButton = addButton(conRow, "로그아웃");
        // Clearing tokens and then calling updateStatus disables the logout and sync buttons right
        // away.
        disconnectButton.setOnClickListener(v -> {
            MenheraPrefs.clearTokens(this);
            updateStatus();
            toast("로그아웃했습니다.");
        });
        disconnectButton.setLayoutParams(weighted(1f));
        root.addView(conRow);
        addDivider();

        addTitle("위키 데이터 동기화");
        addBody("menhera.network의 성분과 제품을 내려받아 KJournal 물질 목록에 더합니다. "
                + "이미 KJournal에 있는 성분은 건너뜁니다.");
        syncButton = addButton(root, "전체 동기화");
        syncButton.setOnClickListener(v -> syncAll());

        detail = addBody("");
        detail.setTextColor(col(0xFF1A1B20, 0xFFE8EAED));

        // Placed last with a fixed 480dp height and kept hidden until a login starts.
        web = new WebView(this);
        web.setVisibility(View.GONE);
        root.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(480)));
    }

    private TextView addTitle(String s) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(17);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextColor(col(0xFF1A1B20, 0xFFE8EAED));
        v.setPadding(0, dp(6), 0, dp(2));
        root.addView(v);
        return v;
    }

    private TextView addBody(String s) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(15);
        v.setTextColor(col(0xFF6E7488, 0xFF9AA7B4));
        v.setLineSpacing(dp(4), 1.0f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(v, lp);
        return v;
    }

    /**
     * The parent may be root or a row; for row buttons the caller then replaces these params with
     * weighted(1f) so the two buttons share the width.
     */
    private Button addButton(LinearLayout parent, String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(col(0xFFFFFFFF, 0xFF0F1419));
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dp(20));
        bg.setColor(col(0xFF2A4174, 0xFF8FB4FF));
        b.setBackground(bg);
        int bp = dp(24);
        b.setPadding(bp, bp, bp, bp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        lp.rightMargin = dp(6);
        parent.addView(b, lp);
        return b;
    }

    private void addDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(col(0xFFE3E1EA, 0xFF2A3644));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.topMargin = dp(18);
        lp.bottomMargin = dp(18);
        root.addView(divider, lp);
    }

    /**
     * Works out three states from prefs: no token, expired, or connected. An expiresAt of 0 counts
     * as not expired, and no countdown is shown. Example: with 1,830,000 ms left, 1,830,000 /
     * 60000 gives 30 minutes.
     */
    private void updateStatus() {
        if (status == null) return;
        String token = prefs.getString("access_token", null);
        String subject = prefs.getString("subject", null);
        long expiresAt = prefs.getLong("expires_at", 0);
        boolean expired = token != null && expiresAt > 0 && expiresAt <= System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();
        if (token == null) sb.append("상태: 연결되지 않음");
        else if (expired) sb.append("상태: 만료됨 — 다시 로그인하세요");
        else sb.append("상태: 연결됨");
        if (token != null && subject != null) sb.append(" (").append(subject).append(")");
        if (token != null && !expired && expiresAt > 0) {
            long minutes = Math.max(0, (expiresAt - System.currentTimeMillis()) / 60000);
            sb.append("\n토큰 만료까지 약 ").append(minutes).append("분");
        }
        status.setText(sb.toString());

        if (connectButton != null) {
            connectButton.setText(token == null || expired ? "로그인" : "다시 로그인");
        }
        if (disconnectButton != null) disconnectButton.setEnabled(token != null);
        // Logout needs any stored token, but sync needs one that has not expired.
        if (syncButton != null) syncButton.setEnabled(token != null && !expired);
    }

    // ──────────── OAuth 로그인 ────────────

    private void startLogin() {
        // The verifier and state are saved before the page loads so that handleRedirect can read
        // them back after the redirect.
        String verifier = MenheraOAuth.newCodeVerifier();
        String state = MenheraOAuth.urlSafeBase64(randomState());
        prefs.edit()
                .putString("pkce_verifier", verifier)
                .putString("oauth_state", state)
                .apply();
        String url = MenheraOAuth.authorizeUrl(MenheraPrefs.base(this),
                MenheraPrefs.clientId(this), MenheraPrefs.redirect(this),
                MenheraPrefs.scope(this), state, verifier);

        web.setVisibility(View.VISIBLE);
        // JavaScript and DOM storage are turned on for the authorize page.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        final String redirectPrefix = MenheraPrefs.redirect(this);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
                // Any navigation whose URL starts with the configured redirect is handled here and
                // never loaded (returns true); every other URL loads as normal.
                if (overrideUrl != null && overrideUrl.startsWith(redirectPrefix)) {
                    handleRedirect(overrideUrl);
                    return true;
                }
                return false;
            }
        });
        web.loadUrl(url);
        toast("menhera.network 로그인/승인을 진행하세요.");
    }

    /**
     * Checks run in order: an error parameter hides the WebView and stops; a missing code stops
     * while the page stays visible; state is only compared when a stored value exists.
     */
    private void handleRedirect(String url) {
        Uri u = Uri.parse(url);
        String oauthError = u.getQueryParameter("error");
        if (oauthError != null) {
            String desc = u.getQueryParameter("error_description");
            toast("OAuth 오류: " + oauthError + (desc != null ? " (" + desc + ")" : ""));
            web.setVisibility(View.GONE);
            return;
        }
        String code = u.getQueryParameter("code");
        String state = u.getQueryParameter("state");
        String expectedState = prefs.getString("oauth_state", null);
        if (code == null) {
            toast("code 가 없습니다.");
            return;
        }
        if (expectedState != null && !expectedState.equals(state)) {
            toast("state 불일치로 중단합니다.");
            return;
        }
        // These values are read on the main thread and captured as finals for the worker lambda.
        final String verifier = prefs.getString("pkce_verifier", null);
        final String clientId = MenheraPrefs.clientId(this);
        final String redirect = MenheraPrefs.redirect(this);
        final String base = MenheraPrefs.base(this);
        web.setVisibility(View.GONE);
        toast("토큰 교환 중…");
        // The token exchange runs on a worker thread; the saving and UI updates are posted back to
        // the main thread through ui.
        background(() -> {
            MenheraOAuth.TokenResult tokens = MenheraOAuth.exchangeAuthorizationCode(
                    base, clientId, redirect, code, verifier);
            ui(() -> {
                if (tokens.accessToken != null) {
                    prefs.edit()
                            .putString("access_token", tokens.accessToken)
                            .putString("refresh_token", tokens.refreshToken)
                            .putLong("expires_at", tokens.expiresAt)
                            .apply();
                    toast("로그인 완료");
                    updateStatus();
                    // A new login starts a full sync right away.
                    syncAll();
                } else {
                    toast("토큰 교환 실패: " + tokens.error
                            + (tokens.errorDescription != null ? " (" + tokens.errorDescription + ")" : ""));
                    updateStatus();
                }
            });
        });
    }

    /**
     * 18 random bytes from SecureRandom, which startLogin encodes with urlSafeBase64 to make the
     * state value.
     */
    private byte[] randomState() {
        byte[] bytes = new byte[18];
        new java.security.SecureRandom().nextBytes(bytes);
        return bytes;
    }

    // ──────────── 위키 열람 ────────────

    private void openWiki(String name) {
        if (!hasToken()) {
            toast("먼저 로그인하세요.");
            return;
        }
        // setBusy only shades the detail text and does not disable buttons, so repeated taps can
        // start overlapping lookups.
        setBusy(true);
        background(() -> {
            // token() is called inside the worker, so any refresh call runs off the main thread.
            // quoteValue escapes the name for the double-quoted where clause: for a"b the clause
            // becomes name_ko="a\"b".
            MenheraApi.QueryResult r = MenheraApi.cargoQuery(MenheraPrefs.base(this), token(),
                    "substances", "name_ko,name_en,summary",
                    "name_ko=\"" + quoteValue(name) + "\"", 1);
            ui(() -> {
                setBusy(false);
                if (r.error != null) {
                    detail.setText("오류: " + r.error);
                    return;
                }
                if (r.rows.isEmpty()) {
                    detail.setText("menhera.network에 '" + name + "' 항목이 없습니다.");
                    return;
                }
                // Only the first row is used; the query limit is 1 anyway.
                MenheraApi.CargoRow row = r.rows.get(0);
                detail.setText("■ " + nz(MenheraApi.field(row, "name_ko"))
                        + " (" + nz(MenheraApi.field(row, "name_en")) + ")\n"
                        + nz(MenheraApi.field(row, "summary")));
            });
        });
    }

    // ──────────── 전체 동기화 ────────────

    private void syncAll() {
        if (!hasToken()) {
            toast("먼저 로그인하세요.");
            return;
        }
        final String base = MenheraPrefs.base(this);
        setBusy(true);
        detail.setText("전체 동기화 중…");
        // The built-in names, lowercased, are passed to MenheraMapper.sync so it can skip entries
        // already present.
        final Set<String> existing = loadExistingNames();
        background(() -> {
            // token() is called inside the worker, so any refresh call runs off the main thread.
            // The token is read before warn is captured, so warn shows any failure from this refresh.
            final String token = token();
            final String warn = refreshError;
            MenheraMapper.SyncResult result = MenheraMapper.sync(base, token, existing);
            // Saved is true only when there are items and the cache write succeeded. With a count
            // of 0, writeCache is never called and the old cache file stays as it was. The review
            // file is written only after a successful save.
            final boolean saved = result.count > 0 && writeCache(result.items);
            if (saved) writeReview(result.review);
            ui(() -> {
                setBusy(false);
                if (!saved) {
                    // The failure reason is chosen in order: the sync's own error, then the
                    // refresh message captured earlier, then a default saying nothing new was
                    // found.
                    String why = result.error != null ? result.error
                            : (warn != null ? warn : "새로 가져올 항목이 없습니다.");
                    detail.setText("동기화 실패: " + why);
                    return;
                }
                detail.setText("성분 + 제품 " + result.count + "개를 동기화했습니다.\n"
                        + "목록을 새로 고치는 중…"
                        + (result.note != null ? "\n(" + result.note + ")" : ""));
                relaunchSoon();
            });
        });
    }

    /** 데이터를 다시 읽도록 앱을 재시작한다. */
    private void relaunchSoon() {
        try {
            final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch == null) return;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                try { startActivity(launch); } catch (Throwable ignored) {}
                try { finishAffinity(); } catch (Throwable ignored) {}
                android.os.Process.killProcess(android.os.Process.myPid());
            }, 900L);
        } catch (Throwable ignored) {
        }
    }

    /** KJournal 내장 물질 이름(소문자)을 읽어 중복을 판단한다. */
    private Set<String> loadExistingNames() {
        Set<String> names = new HashSet<>();
        try {
            InputStream in = getAssets().open("Substances.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
            br.close();
            JSONArray substances = new JSONObject(sb.toString()).optJSONArray("substances");
            if (substances == null) return names;
            for (int i = 0; i < substances.length(); i++) {
                JSONObject s = substances.optJSONObject(i);
                if (s == null) continue;
                String name = s.optString("name", "");
                if (!name.isEmpty()) names.add(name.toLowerCase(Locale.ROOT));
                JSONArray alias = s.optJSONArray("commonNames");
                if (alias != null) {
                    for (int j = 0; j < alias.length(); j++) {
                        String a = alias.optString(j, "");
                        if (!a.isEmpty()) names.add(a.toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    /**
     * Overwrites the private cache file and calls MenheraSource.invalidate only after the write,
     * so the next read picks up the new data. Any exception returns false, and the stream is
     * always closed in finally.
     */
    private boolean writeCache(JSONArray items) {
        java.io.FileOutputStream out = null;
        try {
            out = openFileOutput("menhera_substances.json", Context.MODE_PRIVATE);
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            MenheraSource.invalidate();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** 동기화 검토 목록을 파일로 저장한다. */
    private void writeReview(JSONArray review) {
        java.io.FileOutputStream out = null;
        try {
            out = openFileOutput("menhera_review.json", Context.MODE_PRIVATE);
            out.write(review.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            MenheraSource.invalidate();
        } catch (Exception ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // ──────────── 공통 ────────────

    private boolean hasToken() { return MenheraPrefs.hasToken(this); }

    /**
     * Refreshes when the expiry is less than 60 s away. Example: 45,000 ms left is below 60,000,
     * so it refreshes. An expiresAt of 0 always refreshes. The stored access token is returned
     * whether or not the refresh worked, or "" if none is stored.
     */
    private String token() {
        long expiresAt = prefs.getLong("expires_at", 0);
        if (expiresAt < System.currentTimeMillis() + 60_000) ensureFreshToken();
        return prefs.getString("access_token", "");
    }

    private void ensureFreshToken() {
        String refresh = prefs.getString("refresh_token", null);
        String clientId = MenheraPrefs.clientId(this);
        // Without a refresh token and client id, no request is made; only the message is set.
        if (refresh == null || refresh.isEmpty() || clientId == null || clientId.isEmpty()) {
            refreshError = "갱신 토큰이 없습니다. 다시 로그인하세요.";
            return;
        }
        try {
            MenheraOAuth.TokenResult fresh = MenheraOAuth.refreshAccessToken(
                    MenheraPrefs.base(this), clientId, refresh);
            if (fresh != null && fresh.accessToken != null) {
                // The new refresh token is stored exactly as returned, replacing the old one.
                prefs.edit()
                        .putString("access_token", fresh.accessToken)
                        .putString("refresh_token", fresh.refreshToken)
                        .putLong("expires_at", fresh.expiresAt)
                        .apply();
                refreshError = null;
            } else {
                refreshError = "토큰 갱신 실패"
                        + (fresh != null && fresh.error != null ? ": " + fresh.error : "")
                        + ". 다시 로그인하세요.";
            }
        } catch (Exception e) {
            refreshError = "토큰 갱신 오류: " + e.getMessage();
        }
    }

    /**
     * Only the background of detail changes; it has no other effect.
     */
    private void setBusy(boolean busy) {
        if (detail != null) {
            detail.setBackgroundColor(busy
                    ? col(0x11000000, 0x22FFFFFF) : Color.TRANSPARENT);
        }
    }

    /**
     * Each call starts a new thread named "menhera-net", and nothing orders these threads against
     * each other.
     */
    private void background(Body body) { new Thread(body::run, "menhera-net").start(); }

    private void ui(Body body) { runOnUiThread(body::run); }

    /**
     * Null becomes "-" for display; any other value goes through MenheraApi.decode.
     */
    private static String nz(String s) {
        return s == null ? "-" : MenheraApi.decode(s);
    }

    /** Cargo where 절의 큰따옴표 문자열 안에 넣을 값을 이스케이프한다. */
    private static String quoteValue(String s) {
        // Backslashes are doubled before quotes are escaped, so a backslash added for a quote is
        // not doubled again: a\" becomes a\\\".
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A width of 0 with a weight lets LinearLayout split the row by weight.
     */
    private LinearLayout.LayoutParams weighted(float weight) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    /** 라이트/다크 모드 대응 색상 계산. */
    private int col(int light, int dark) {
        return nightMode ? dark : light;
    }

    /**
     * Converts dp to pixels and rounds: at a density of 2.0, dp(28) gives 56.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
