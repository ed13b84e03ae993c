/*
 * Wraps android.util.Log: log() writes at info level under "apm", debug() writes at debug level
 * with the source in front of the message.
 */
package com.ralnevan.mobile;

import android.util.Log;

/**
 * The monitor's log lines.
 */
public class ApmLog {
    private static final String TAG = "apm";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String tag, String source, String message) {
        Log.d(tag, source + ": " + message);
    }
}
