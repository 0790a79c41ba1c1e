/*
 * Keeps one self-posting Runnable on the main looper's queue, which start adds and stop removes,
 * so the task always runs on the main thread.
 */
package net.mivorio.dev459376.app637025;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start until stop; the episode screens
 * blink their time text with it while playback is not running.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next run is posted only after the task returns, so runs are 500 ms apart plus
            // the task's own time, and removing tick breaks the chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task at once and then every interval. Starting again while running restarts the
     * interval, so there is never more than one series.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * No run comes after this until the next start.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
