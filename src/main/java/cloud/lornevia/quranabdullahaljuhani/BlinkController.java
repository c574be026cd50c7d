/*
 * Calls the given Runnable every 500 ms on the main looper between start and stop, by posting a
 * tick that reposts itself while the started flag holds; stop clears the flag and drops the
 * pending post.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while started.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean started;

    private final Runnable tick = new Runnable() {
        public void run() {
            // A false flag ends the chain here, so a tick that still runs posts nothing further.
            if (started) {
                blink.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /**
     * A second start while started keeps the one beat.
     */
    public void start() {
        if (!started) {
            started = true;
            // The first blink comes 500 ms after start, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
