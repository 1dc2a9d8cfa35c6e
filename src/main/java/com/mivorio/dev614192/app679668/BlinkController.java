/*
 * Repeats one tick on the main thread's Handler. start removes any queued run before posting, so
 * calling it twice never runs two loops, and stop removes the pending post.
 */
package com.mivorio.dev614192.app679668;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped (the blinking time of a paused track).
 */
public final class BlinkController {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                // The tick runs before the repost, so the first tick comes 500 ms after start and
                // each later one 500 ms after the previous.
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
