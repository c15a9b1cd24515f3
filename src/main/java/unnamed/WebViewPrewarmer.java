package unnamed;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads paywall URLs ahead of time, one at a time, in WebViews on the main thread. A URL waits in
 * {@code queue}, is loading while in {@code warming}, and is in {@code warmed} once its page has
 * finished; the warmed WebViews are kept until memory runs low.
 */
public final class WebViewPrewarmer {
    public static final WebViewPrewarmer INSTANCE = new WebViewPrewarmer();

    public final ArrayQueue queue = new ArrayQueue();
    public final Map<String, WebView> warming = new ConcurrentHashMap<>();
    private final Map<String, WebView> warmedViews = new ConcurrentHashMap<>();
    public final Set<String> warmed = warmedViews.keySet();
    /** Application context, set on the first prewarm. */
    public volatile Context context;
    /** Drops the warmed WebViews when memory runs low or the app goes to the background. */
    public final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            if (level >= TRIM_MEMORY_BACKGROUND) onLowMemory();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            // Called on the main thread, where the WebViews live.
            for (WebView view : warmedViews.values()) view.destroy();
            warmedViews.clear();
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebViewPrewarmer() {
    }

    /** Starts loading the next queued URL on the main thread unless one is still loading. */
    public void processQueue() {
        mainHandler.post(this::loadNext);
    }

    private void loadNext() {
        if (!warming.isEmpty() || context == null) return;
        String url = queue.pollFirst();
        if (url == null) return;
        WebView view = new WebView(context);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView finished, String finishedUrl) {
                // Redirects can finish more than once; only the first moves the URL.
                if (warming.remove(url) == null) return;
                warmedViews.put(url, finished);
                loadNext();
            }
        });
        warming.put(url, view);
        view.loadUrl(url);
    }
}
