// Stand-in for the analytics SDK (com.qihoo.sdk.report): a plain stand-in that writes each
// event to the log; nothing is sent.
package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class QHStatAgent {
    private static final String TAG = "QHStatAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> properties) {
        Log.d(TAG, "event " + eventId + " " + properties);
    }

    public static void onStatusEvent(Context context, String eventId, int status) {
        Log.d(TAG, "status " + eventId + "=" + status);
    }
}
