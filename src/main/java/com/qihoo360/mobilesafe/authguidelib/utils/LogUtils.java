package com.qihoo360.mobilesafe.authguidelib.utils;

import android.util.Log;

import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;

public class LogUtils {

    /** Debug builds only. */
    public static void logDebug(String tag, String msg) {
        if (SdkEnv.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
