/*
 * Keeps one background Handler on a HandlerThread named "apm" and posts delayed tasks to it.
 * postDelayed calls prepare first, so callers need no setup step, and a thread that has died is
 * replaced by a new one.
 */
package com.ralnevan.mobile;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs the monitor's periodic tasks on its own worker thread.
 */
public class TaskScheduler {
    /**
     * Shared by every caller, and only read or replaced inside the two synchronized methods.
     */
    private static Handler sHandler;

    /** Starts the worker thread unless it is running. */
    public static synchronized void prepare() {
        if (sHandler == null || !sHandler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("apm");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
    }

    public static synchronized void postDelayed(Runnable task, long delayMillis) {
        prepare();
        sHandler.postDelayed(task, delayMillis);
    }
}
