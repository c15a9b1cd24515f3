package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One background thread with room for one waiting task. Work it can't take is refused with
 * RejectedExecutionException (the default abort policy).
 */
public final class WarmUpExecutor extends ThreadPoolExecutor {
    public WarmUpExecutor() {
        super(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
                r -> new Thread(r, "WebViewWarmUp"));
    }
}
