package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Process-wide state of the WebView warm-up: its executor and whether it has been started. */
public final class WebViewWarmUp {
    public static final WarmUpExecutor executor = new WarmUpExecutor();
    public static final AtomicBoolean started = new AtomicBoolean(false);

    private WebViewWarmUp() {
    }
}
