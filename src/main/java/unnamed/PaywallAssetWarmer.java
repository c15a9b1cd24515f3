package unnamed;

import android.app.Application;

import java.util.List;

/** Gets paywall assets ready before the first paywall is shown. */
public interface PaywallAssetWarmer {
    /** Starts the process-wide WebView warm-up. */
    void a(Application application);

    /** Prewarms the given paywall URLs (Strings) in WebViews. */
    void b(Application application, List urls);
}
