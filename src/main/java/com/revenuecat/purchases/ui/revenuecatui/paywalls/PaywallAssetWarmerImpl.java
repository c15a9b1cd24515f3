/*
 * Starts a one-time background warm-up for WebView-based paywalls and queues https page URLs for
 * prewarming. Method a flips a shared started flag and hands a runnable to a shared executor; if
 * the executor refuses the task, it resets the flag. Method b checks each URL, attaches the
 * application context and its component callbacks to the shared prewarmer, and queues URLs that
 * are not yet warmed, warming or queued. It then asks the prewarmer to process its queue.
 */
package com.revenuecat.purchases.ui.revenuecatui.paywalls;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ArrayQueue;
import unnamed.PaywallAssetWarmer;
import unnamed.StringCompare;
import unnamed.StringSearch;
import unnamed.WarmUpExecutor;
import unnamed.WarmUpRunnable;
import unnamed.WebViewPrewarmer;
import unnamed.WebViewWarmUp;

public final class PaywallAssetWarmerImpl implements PaywallAssetWarmer {
    @Override
    public final void a(Application application) {
        WarmUpExecutor warmUpExecutor = WebViewWarmUp.executor;
        AtomicBoolean warmUpStarted = WebViewWarmUp.started;
        // compareAndSet lets only the first caller through, so repeated or concurrent calls return
        // without scheduling a second warm-up.
        if (!warmUpStarted.compareAndSet(false, true)) {
            return;
        }
        Context applicationContext = application.getApplicationContext();
        try {
            warmUpExecutor.execute(new WarmUpRunnable(applicationContext, warmUpExecutor, (byte) 12));
        } catch (RejectedExecutionException e) {
            // Clearing the flag after a rejection lets a later call to a try the warm-up again.
            warmUpStarted.set(false);
            Log.w("[Purchases]", "Paywalls V2 WebView startup could not be triggered: " + e);
        }
    }

    @Override
    public final void b(Application application, List urls) {
        for (String rawUrl : (List<String>) urls) {
            WebViewPrewarmer prewarmer = WebViewPrewarmer.INSTANCE;
            ArrayQueue queue = prewarmer.queue;
            // Only https URLs with a host and no template markers can be prewarmed
            boolean valid = false;
            // Any URL containing "{{" is rejected before it is parsed, so template placeholders
            // never reach the prewarmer.
            if (!StringSearch.contains(rawUrl, "{{", false)) {
                Uri uri = Uri.parse(rawUrl);
                if (StringCompare.textEquals(uri.getScheme(), "https", true)) {
                    String host = uri.getHost();
                    if (host != null && !StringSearch.isBlank(host)) {
                        valid = true;
                    }
                }
            }
            if (!valid) {
                Log.d("[Purchases]", "Paywalls V2 web_view not prewarmed: URL must be https with no '{{' markers: '" + rawUrl + "'");
            } else {
                Context applicationContext = application.getApplicationContext();
                // Callbacks are registered only while no context is stored yet, so later calls do
                // not register them a second time.
                if (prewarmer.context == null) {
                    applicationContext.registerComponentCallbacks(prewarmer.componentCallbacks);
                }
                prewarmer.context = applicationContext;
                // The duplicate check covers the warmed set, the in-progress map and the pending
                // queue, so each URL is queued at most once.
                if (prewarmer.warmed.contains(rawUrl) || prewarmer.warming.containsKey(rawUrl) || queue.contains(rawUrl)) {
                    Log.d("[Purchases]", "Paywalls V2 web_view already warmed or warming this URL; skipping.");
                } else {
                    queue.addLast(rawUrl);
                }
                // Runs for every valid URL, including one skipped as a duplicate.
                prewarmer.processQueue();
            }
        }
    }
}
