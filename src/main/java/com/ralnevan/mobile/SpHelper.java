/*
 * Opens the "apm" file on every call. putString uses apply(), which updates memory at once and
 * writes to disk in the background, so a getString right after it sees the new value.
 */
package com.ralnevan.mobile;

import android.content.Context;

/**
 * The monitor's own preferences file.
 */
public class SpHelper {
    private static final String PREF_NAME = "apm";

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
