package com.qihoo360.mobilesafe.authguidelib.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;

/**
 * The SDK's stored values: the last known status of each auth code (0 while none is stored).
 */
public class AuthGuidePref {
    private static final String PREF_NAME = "auth_guide";
    private static final String KEY_AUTH_STATUS = "auth_status_";

    static SharedPreferences getPref() {
        return SdkEnv.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getAuthStatus(int authCode) {
        return getPref().getInt(KEY_AUTH_STATUS + authCode, 0);
    }

    public static void setAuthStatus(int authCode, int status) {
        getPref().edit().putInt(KEY_AUTH_STATUS + authCode, status).apply();
    }
}
