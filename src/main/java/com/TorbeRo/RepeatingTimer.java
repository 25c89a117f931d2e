/*
 * Wraps a task so that each run reposts itself on the handler after intervalMillis while running
 * stays true. stop clears the flag and removes any pending post.
 */
package com.TorbeRo;

import android.os.Handler;

/** Runs a task on the main thread every interval while running. */
final class RepeatingTimer {

    /**
     * Bound to the looper of the thread that constructs the timer.
     */
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    RepeatingTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
