/*
 * Gives out request codes from one counter that starts at 1000, so the first code is 1001;
 * AtomicInteger keeps codes distinct even when called from several threads.
 */
package cloud.lornevia.quranabdullahaljuhani;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no two PendingIntents of the app share.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
