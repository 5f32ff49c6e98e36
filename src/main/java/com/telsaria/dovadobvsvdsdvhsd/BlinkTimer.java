/*
 * Calls a Runnable on the main looper over and over: start runs it at once, each run schedules the
 * next, and stop removes the pending one.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {

    private static final int PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a second start from running two interleaved chains.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
