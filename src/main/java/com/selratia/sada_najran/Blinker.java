package com.selratia.sada_najran;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed period, from start() until stop(). */
public class Blinker {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Each run reposts itself after the tick, so the period counts from the end of a tick.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking now; a second start does not add a second loop. */
    public void start() {
        // Dropping a pending loop first keeps a second start from running two loops.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
