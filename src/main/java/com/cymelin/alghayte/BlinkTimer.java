/*
 * Repeats a Runnable on the main looper every 500 ms by having each run post itself again; start
 * and stop begin and break that chain.
 */
package com.cymelin.alghayte;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start until stop.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposted after the tick returns, so the gap is the tick's own time plus 500 ms.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a timer that runs already goes on as it is. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start, not at once.
            handler.postDelayed(repeat, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the callback breaks the self-posting chain, and the cleared flag lets a later
        // start begin it again.
        handler.removeCallbacks(repeat);
    }
}
