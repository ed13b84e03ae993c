/*
 * Keeps the channel id and an SDK channel string in preferences obtained through Pref. The id
 * lives in the default store, opened with a null name, where -1 means unset. The string lives in
 * the separate sdk_apk_info store, where an empty string means unset.
 */
package com.qihoo.magic.channel;

import android.content.Context;

import com.qihoo360.mobilesafe.ipcpref.Pref;

public class ChannelPrefs {
    private static final String KEY_QH_CID = "qh_cid";
    /**
     * Returns -1 when nothing is stored; ChannelReaderV3 treats -1 as a miss and falls through to
     * its next source.
     */
    public static int getChannelFromPref() {
        return Pref.getSharedPreferences(null).getInt(KEY_QH_CID, -1);
    }

    /**
     * commit() writes synchronously and only then returns.
     */
    public static void setChannelToPref(Context context, int cid) {
        Pref.getSharedPreferences(null).edit().putInt(KEY_QH_CID, cid).commit();
    }

    // slot for sdk
    private static final String SDK_APK_INFO = "sdk_apk_info";
    private static final String SDK_APK_CHANNEL = "sdk_apk_channel";
    public static String loadApkChannel(Context context) {
        return Pref.getSharedPreferences(SDK_APK_INFO).getString(SDK_APK_CHANNEL, "");
    }

    public static void saveApkChannel(Context context, String channelValue) {
        Pref.getSharedPreferences(SDK_APK_INFO).edit().putString(SDK_APK_CHANNEL, channelValue).commit();
    }

}
