package com.qihoo360.mobilesafe.authguidelib.romadapter.utils;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo.magic.utils.DeviceUtils;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

/**
 * Which ROM the device runs, from its system properties and Build fields (the app's DeviceUtils
 * reads the vendors' version properties).
 */
public class RomUtils {
    public static final String ROM_EMUI = "EMUI";
    public static final String ROM_COLOROS = "ColorOS";
    public static final String ROM_FUNTOUCH = "Funtouch";
    public static final String ROM_QIKU = "QIKU";
    public static final String ROM_NOKIA = "Nokia";

    /**
     * The ROM's name (one of the ROM_ names, or "Android" on any other) and its version as the
     * adapters read it: "EmotionUI_4.1" gives "4.1", "V3.0.0" gives "3.0.0", a QIKU phone's UI
     * version such as "QIKU UI:V2.0" gives "V2.0", and a Nokia build gives its incremental version
     * ("00CN_1_34E").
     */
    public static Pair<String, String> getRomNameVersionPair() {
        String version = DeviceUtils.getHuaweiRomVersionName();
        if (!TextUtils.isEmpty(version)) {
            return Pair.create(ROM_EMUI, version.substring(version.indexOf('_') + 1));
        }
        version = DeviceUtils.getOPPORomVersionName();
        if (!TextUtils.isEmpty(version)) {
            return Pair.create(ROM_COLOROS, version.startsWith("V") ? version.substring(1) : version);
        }
        version = DeviceUtils.getVIVORomVersionName();
        if (!TextUtils.isEmpty(version)) {
            return Pair.create(ROM_FUNTOUCH, version);
        }
        if (DeviceUtils.isQiku()) {
            version = getSystemProperty("ro.build.uiversion");
            return Pair.create(ROM_QIKU, version.substring(version.lastIndexOf(':') + 1));
        }
        if (ROM_NOKIA.equalsIgnoreCase(Build.BRAND)) {
            return Pair.create(ROM_NOKIA, Build.VERSION.INCREMENTAL);
        }
        return Pair.create("Android", Build.VERSION.RELEASE);
    }

    /** The system property's value, "" when it is not set or cannot be read. */
    public static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) clazz.getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * True when the dotted version is above the base one, part by part as numbers ("3.10" is
     * above "3.2"). A part that is not a number throws NumberFormatException.
     */
    public static boolean isUpperThanVersion(String version, String base) {
        String[] parts = version.split("\\.");
        String[] baseParts = base.split("\\.");
        for (int i = 0; i < Math.max(parts.length, baseParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int basePart = i < baseParts.length ? Integer.parseInt(baseParts[i]) : 0;
            if (part != basePart) {
                return part > basePart;
            }
        }
        return false;
    }

    /** True when the activity is installed and other apps may start it. */
    public static boolean isLegalToJump(String packageName, String className) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        ResolveInfo info = SdkEnv.context.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null && info.activityInfo.exported;
    }
}
