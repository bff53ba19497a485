/*
 * Reruns a task on the main looper through one runnable that reposts itself after each run; start
 * and stop only add or remove that single pending post.
 */
package com.bradator.gurinewsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop.
 */
final class RepeatingTask {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler( Looper.getMainLooper() );
    private final Runnable repeat;

    RepeatingTask( final Runnable task ) {
        repeat = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed( this, PERIOD_MILLIS );
            }
        };
    }

    void start() {
        // Removing first means a repeated start never leaves two chains running, and the first run
        // comes one period later, not at once.
        handler.removeCallbacks( repeat );
        handler.postDelayed( repeat, PERIOD_MILLIS );
    }

    void stop() {
        handler.removeCallbacks( repeat );
    }
}
