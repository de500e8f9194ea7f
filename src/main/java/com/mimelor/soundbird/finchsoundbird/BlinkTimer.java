package com.mimelor.soundbird.finchsoundbird;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(), e.g. to blink a
 * view.
 */
public class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer does nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
