/*
 * Drives the wiki screen under Robolectric against a local WikiServerStub, whose base URL each
 * setUp writes into MenheraPrefs. The tests cover opening from the main screen, handling of the
 * login redirect, logout, a full sync into the app's files, the per-query summary, and refreshing
 * a token before a sync. Controls are reached by their label text through find and collect.
 * waitFor runs the main looper while the screen's network work runs on other threads. loggedIn
 * logs in and waits for the first sync to fail against an empty wiki, then fills the server's
 * tables, so only later syncs see data.
 */
package com.cybenex.menhera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.cybenex.stubs.WikiServerStub;
import com.isaakhanimann.journal.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The wiki screen's jobs, run against the wiki server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MenheraWikiActivityTest {
    /**
     * These are the column names of the substances table. Each row passed to wiki.table is a flat
     * array of alternating column name and value, so the rows in loggedIn set only a few of these
     * columns.
     */
    static final String SUBSTANCES = "name_ko,name_en,class_psychoactive,class_chemical,class_group,summary,"
            + "effects_summary,tolerance,tolerance_half,tolerance_baseline,addiction,withdrawal,lethal_dose,"
            + "legal_status,hazards,dosage_summary,harm_reduction,pw_url,review_status,ai_generated,reviewer,review_date";

    private Application app;
    private WikiServerStub wiki;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server gets the default client id and redirect, and that redirect is the URL the
        // tests later hand back through shouldOverrideUrlLoading.
        wiki = new WikiServerStub(MenheraPrefs.DEFAULT_CLIENT_ID, MenheraPrefs.DEFAULT_REDIRECT);
        // commit writes synchronously, so the "base" key is in place before any activity in the
        // test is built.
        MenheraPrefs.get(app).edit().putString("base", wiki.base()).commit();
    }

    @After
    public void tearDown() {
        // A fresh server per test means each test starts with no wiki tables until loggedIn adds
        // them.
        wiki.close();
    }

    @Test
    public void opensFromLauncherWithStatusLine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the main screen's wiki button only records an intent, so the next step builds
        // the wiki activity from that exact intent rather than from one the test made itself.
        button(main, "위키").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(MenheraWikiActivity.class, started).setup().get();
        // With no token stored, the status line reads as not connected and the full-sync button
        // stays disabled.
        assertTrue(texts(a).contains("상태: 연결되지 않음"));
        assertFalse(button(a, "전체 동기화").isEnabled());
    }

    @Test
    public void logsInRefusesBadRedirectsAndLogsOut() throws Exception {
        Activity a = open(null);
        button(a, "로그인").performClick();
        // The login button loads the authorize URL into an embedded WebView, and the test drives
        // that view's client by hand.
        WebView web = find(a.getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String back = redirect(shadowOf(web).getLastLoadedUrl());
        // Replacing "state=" with "state=x" alters only the state value and keeps the code, so
        // only the state check can reject this URL.
        assertTrue(client.shouldOverrideUrlLoading(web, back.replace("state=", "state=x")));
        assertEquals("state 불일치로 중단합니다.", ShadowToast.getTextOfLatestToast());
        // An error parameter on the redirect shows its code in a toast, hides the WebView and
        // stores no token.
        assertTrue(client.shouldOverrideUrlLoading(web, MenheraPrefs.DEFAULT_REDIRECT + "?error=access_denied"));
        assertEquals("OAuth 오류: access_denied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(MenheraPrefs.hasToken(a));
        // A URL that is not the redirect returns false, which leaves the WebView to load it
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(web, wiki.base() + "/wiki/Main_Page"));

        assertTrue(client.shouldOverrideUrlLoading(web, back));
        waitFor(a, "동기화 실패"); // a login starts a sync, and the wiki has no tables yet
        assertTrue(texts(a).contains("상태: 연결됨"));
        SharedPreferences p = MenheraPrefs.get(a);
        assertNotNull(p.getString("refresh_token", null));
        // The stored expiry must lie more than 3,000,000 ms (50 minutes) past now, so it is kept
        // as an absolute epoch-millisecond time.
        assertTrue(p.getLong("expires_at", 0) > System.currentTimeMillis() + 3_000_000);

        button(a, "로그아웃").performClick();
        // Logging out switches the status line back and removes the token.
        assertTrue(texts(a).contains("상태: 연결되지 않음"));
        assertFalse(MenheraPrefs.hasToken(a));
    }

    @Test
    public void fullSyncWritesWikiFilesAndRelaunches() throws Exception {
        Activity a = loggedIn();
        button(a, "전체 동기화").performClick();
        // The message counts substances and products together: the one substance plus two products
        // gives 3.
        waitFor(a, "성분 + 제품 3개를 동기화했습니다.");
        JSONArray items = new JSONArray(read("menhera_substances.json"));
        // The count also shows that a substance row with no dosage or interaction rows does not
        // become an item.
        assertEquals(3, items.length()); // 카페인 (Caffeine) is in Substances.json
        JSONObject sub = items.getJSONObject(0);
        assertEquals("로라제팜", sub.getString("name"));
        // The route_dosage row with route_key ORAL becomes the roas entry named "oral", and its
        // dose_common_max of 2.5 becomes dose.commonMax.
        JSONObject oral = sub.getJSONArray("roas").getJSONObject(0);
        assertEquals("oral", oral.getString("name"));
        assertEquals(2.5, oral.getJSONObject("dose").getDouble("commonMax"), 0);
        // The interaction row with risk 위험 is placed under interactions.dangerous as the other
        // substance and the note joined by a dash.
        assertEquals("알코올 — 호흡 억제", sub.getJSONObject("interactions").getJSONArray("dangerous").getString(0));
        JSONObject product = items.getJSONObject(1);
        assertEquals("아티반정", product.getString("name"));
        // A product's component line starts with the substance, its strength and its role in
        // parentheses.
        assertTrue(product.getJSONArray("components").getString(0).startsWith("로라제팜 - 1mg (주성분)"));
        // Without a main-role ingredient there is no amount per tablet, so the doses stay in mg.
        JSONObject unmarked = items.getJSONObject(2).getJSONArray("roas").getJSONObject(0).getJSONObject("dose");
        assertEquals("mg", unmarked.getString("units"));
        assertEquals(2.5, unmarked.getDouble("commonMax"), 0);
        assertTrue(read("menhera_review.json").contains("\"reviewer\":\"검토자\""));
        // The product has no review cells of its own, so it takes its main substance's review.
        JSONArray review = new JSONArray(read("menhera_review.json"));
        JSONObject productReview = null;
        // This scans every review entry for the product's own row instead of relying on the
        // entries' order.
        for (int i = 0; i < review.length(); i++) {
            if ("아티반정".equals(review.getJSONObject(i).getString("name"))) productReview = review.getJSONObject(i);
        }
        assertEquals("검토자", productReview.getString("reviewer"));

        // After a second of looper time, the screen starts MainActivity and kills its own process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void queryExtraShowsSummaryOrNone() throws Exception {
        loggedIn();
        // The query is given with spaces around it and still matches, so it is trimmed. A match
        // shows the Korean name, the English name and the summary.
        waitFor(open(" 로라제팜 "), "■ 로라제팜 (Lorazepam)\n벤조디아제핀 계열 \"항불안제\"");
        // A name with no matching wiki entry gets a not-found line that repeats the query.
        waitFor(open("없는약"), "menhera.network에 '없는약' 항목이 없습니다.");
    }

    @Test
    public void tokenNearExpiryIsRefreshedBeforeSync() throws Exception {
        Activity a = loggedIn();
        SharedPreferences p = MenheraPrefs.get(a);
        String access = p.getString("access_token", null);
        String refresh = p.getString("refresh_token", null);
        // Putting the expiry 45 seconds ahead is close enough that the sync must refresh first.
        // After the sync, both tokens have changed and the expiry is pushed out again.
        p.edit().putLong("expires_at", System.currentTimeMillis() + 45_000).commit();
        button(a, "전체 동기화").performClick();
        waitFor(a, "3개를 동기화했습니다.");
        assertNotEquals(access, p.getString("access_token", null));
        assertNotEquals(refresh, p.getString("refresh_token", null));
        assertTrue(p.getLong("expires_at", 0) > System.currentTimeMillis() + 3_000_000);
    }

    /** Opens the screen logged in through the login flow, then loads the wiki's tables. */
    private Activity loggedIn() throws Exception {
        Activity a = open(null);
        button(a, "로그인").performClick();
        WebView web = find(a.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(shadowOf(web).getLastLoadedUrl()));
        // Waiting for the failed sync that login starts ensures the tables added next are seen
        // only by the following sync.
        waitFor(a, "동기화 실패");
        // The caffeine row has names only. fullSyncWritesWikiFilesAndRelaunches counts on it not
        // appearing in the output.
        wiki.table("substances", SUBSTANCES,
                new String[]{"name_ko", "로라제팜", "name_en", "Lorazepam", "summary", "벤조디아제핀 계열 \"항불안제\"",
                        "review_status", "검토 완료", "reviewer", "검토자"},
                new String[]{"name_ko", "카페인", "name_en", "Caffeine"});
        wiki.table("route_dosage", "owner,owner_type,route,route_key,dose_threshold,dose_light_min,dose_light_max,"
                        + "dose_common_min,dose_common_max,dose_strong_min,dose_strong_max,dose_heavy_min,dose_heavy_max,"
                        + "dose_units,onset_min,onset_max,onset_units,comeup_min,comeup_max,comeup_units,peak_min,peak_max,"
                        + "peak_units,offset_min,offset_max,offset_units,total_min,total_max,total_units,after_effects,notes",
                new String[]{"owner", "로라제팜", "route_key", "ORAL", "dose_common_min", "1", "dose_common_max", "2.5",
                        "dose_units", "mg"});
        wiki.table("interactions", "owner,owner_type,interacts_with,risk,note",
                new String[]{"owner", "로라제팜", "interacts_with", "알코올", "risk", "위험", "note", "호흡 억제"});
        wiki.table("products", "name_ko,name_en,manufacturer,dosage_form,route,initial_dose,country,rx_status,"
                        + "controlled_schedule,source_url,summary,ai_generated,review_status,reviewer,review_date",
                new String[]{"name_ko", "아티반정", "dosage_form", "정제", "route", "경구"},
                new String[]{"name_ko", "로라제팜정", "dosage_form", "정제", "route", "경구"});
        // One ingredient row has role 주성분 and the other has no role, which gives the two product
        // cases the full-sync test checks.
        wiki.table("ingredients", "product,substance,substance_en,role,strengths,strength_value,strength_unit,"
                        + "pharm_class,duration,tmax,half_life,adverse_effects,overdose_risks,dependence_risk",
                new String[]{"product", "아티반정", "substance", "로라제팜", "role", "주성분", "strengths", "1mg"},
                new String[]{"product", "로라제팜정", "substance", "로라제팜", "strengths", "1mg"});
        return a;
    }

    /** The wiki screen as the launcher opens it, or with a "query" extra. */
    private Activity open(String query) {
        Intent i = new Intent(app, MenheraWikiActivity.class);
        // When query is null, the intent carries no extra, just as when the launcher opens the
        // screen.
        if (query != null) i.putExtra("query", query);
        return Robolectric.buildActivity(MenheraWikiActivity.class, i).setup().get();
    }

    /** Where the authorize page sends the browser (the stand-in approves at once). */
    static String redirect(String authorizeUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        // Turning off redirect following makes the 302 come back as is, so its Location header,
        // the callback URL carrying code and state, can be returned instead of fetched.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Runs the main looper until the screen shows text, while the network threads work. */
    private static void waitFor(Activity a, String text) throws InterruptedException {
        // The loop runs at most 300 rounds of 20 ms, about 6 seconds. Each round runs the tasks
        // the network threads have posted to the main looper, then checks the screen.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (texts(a).contains(text)) return;
            Thread.sleep(20);
        }
        // On timeout, the failure message includes every text on screen to show what appeared
        // instead.
        fail("never shown: " + text + "\nscreen: " + texts(a));
    }

    private static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Button extends TextView, so button labels are collected too. Texts are joined with
        // newlines, so a match can span adjacent views.
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static Button button(Activity a, String label) {
        Button b = find(a.getWindow().getDecorView(), Button.class, label);
        assertNotNull(label, b);
        return b;
    }

    private static <T extends View> T find(View v, Class<T> type, String... label) {
        // The search is depth-first and returns the first match. An empty label accepts any view
        // of the type. A label is only passed together with Button, whose text is compared through
        // contentEquals.
        if (type.isInstance(v) && (label.length == 0 || label[0].contentEquals(((TextView) v).getText()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, label);
                if (t != null) return t;
            }
        }
        return null;
    }

    private String read(String file) throws Exception {
        // This reads a file the screen wrote into the app's files directory and decodes it as
        // UTF-8.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), "UTF-8");
    }
}
