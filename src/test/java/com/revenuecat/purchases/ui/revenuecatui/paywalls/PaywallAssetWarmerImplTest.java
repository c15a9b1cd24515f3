/*
 * Checks the paywall warm-up against static state shared through WebViewWarmUp and
 * WebViewPrewarmer, reading the outcome from the log tag "[Purchases]". The first test blocks the
 * warm-up executor's thread and fills its queue, and expects the first warmer.a call to be refused
 * and logged. Once the executor drains, it expects two further calls to add only one task between
 * them. The second test passes a list to warmer.b and expects one WebView load for the repeated
 * https URL and one skip message for each of the other entries.
 */
package com.revenuecat.purchases.ui.revenuecatui.paywalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.WarmUpExecutor;
import unnamed.WebViewPrewarmer;
import unnamed.WebViewWarmUp;

@RunWith(RobolectricTestRunner.class)
public class PaywallAssetWarmerImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PaywallAssetWarmerImpl warmer = new PaywallAssetWarmerImpl();

    @Test(timeout = 20000)
    public void warmUpStartsOnceAndAgainAfterRejection() throws Exception {
        WarmUpExecutor executor = WebViewWarmUp.executor;
        CountDownLatch gate = new CountDownLatch(1);
        // This task holds the executor's thread until the gate opens.
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        while (executor.getActiveCount() == 0) Thread.sleep(5);
        executor.execute(() -> { }); // the thread is busy and the queue full
        warmer.a(app);
        // The refused call must leave started false and log one message.
        assertFalse(WebViewWarmUp.started.get());
        assertTrue(ShadowLog.getLogsForTag("[Purchases]").get(0).msg.startsWith("Paywalls V2 WebView startup could not be triggered"));
        gate.countDown();
        while (executor.getCompletedTaskCount() < 2) Thread.sleep(5);
        warmer.a(app);
        warmer.a(app);
        while (executor.getCompletedTaskCount() < 3) Thread.sleep(5);
        assertTrue(WebViewWarmUp.started.get());
        // Three tasks in all: the blocker, the filler and a single warm-up for the two calls. The
        // refused call added none.
        assertEquals(3, executor.getTaskCount());
        assertEquals(1, ShadowLog.getLogsForTag("[Purchases]").size()); // the warm-up itself did not fail
    }

    @Test
    public void prewarmsHttpsUrlsOnceAndSkipsOthers() {
        String ok = "https://paywall.example/p";
        List<String> bad = Arrays.asList("http://paywall.example/p", "https://paywall.example/{{locale}}", "https:no-host");
        List<String> urls = new ArrayList<>(Arrays.asList(ok, ok));
        urls.addAll(bad);
        warmer.b(app, urls);
        // Order follows the input. The second copy of the https URL logs the skip first, then each
        // rejected URL logs in list order.
        List<String> expected = new ArrayList<>(Collections.singletonList("Paywalls V2 web_view already warmed or warming this URL; skipping."));
        for (String u : bad) expected.add("Paywalls V2 web_view not prewarmed: URL must be https with no '{{' markers: '" + u + "'");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[Purchases]")) logged.add(item.msg);
        assertEquals(expected, logged);

        // The WebView is looked up only after the main looper has run its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        WebViewPrewarmer prewarmer = WebViewPrewarmer.INSTANCE;
        assertEquals(Collections.singleton(ok), prewarmer.warming.keySet());
        WebView view = prewarmer.warming.get(ok);
        assertEquals(ok, shadowOf(view).getLastLoadedUrl());
        // Reporting the load as finished must move the URL from warming to warmed.
        shadowOf(view).getWebViewClient().onPageFinished(view, ok);
        assertEquals(Collections.singleton(ok), prewarmer.warmed);
        assertTrue(prewarmer.warming.isEmpty());
    }
}
