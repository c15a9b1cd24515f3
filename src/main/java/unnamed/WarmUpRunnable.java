package unnamed;

import android.content.Context;
import android.os.Process;
import android.util.Log;
import android.webkit.WebSettings;

/**
 * Loads the WebView implementation for the context off the main thread, so the first paywall finds it
 * ready. Runs at the given thread priority; once done it lets the executor's idle thread end.
 */
public final class WarmUpRunnable implements Runnable {
    private final Context context;
    private final WarmUpExecutor executor;
    private final byte priority;

    public WarmUpRunnable(Context context, WarmUpExecutor executor, byte priority) {
        this.context = context;
        this.executor = executor;
        this.priority = priority;
    }

    @Override
    public void run() {
        Process.setThreadPriority(priority);
        try {
            // Asking for the default user agent loads the WebView provider.
            WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            // No WebView installed or it is being updated: the paywall loads it later itself.
            Log.w("[Purchases]", "Paywalls V2 WebView warm-up failed: " + e);
        } finally {
            // Warm-up runs once per process, so the thread need not wait for more work.
            executor.allowCoreThreadTimeOut(true);
        }
    }
}
