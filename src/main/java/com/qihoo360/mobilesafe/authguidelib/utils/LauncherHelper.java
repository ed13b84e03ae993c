package com.qihoo360.mobilesafe.authguidelib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;

public class LauncherHelper {

    /**
     * The authority of the default launcher's settings provider (the one read under its
     * READ_SETTINGS permission, which holds the favorites table), or null when none is found.
     */
    public static String getAuthority(Context context) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo home = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        if (home == null || home.activityInfo == null) {
            return null;
        }
        try {
            PackageInfo info = pm.getPackageInfo(home.activityInfo.packageName, PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (provider.readPermission != null && provider.readPermission.endsWith(".permission.READ_SETTINGS")) {
                        return provider.authority;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return null;
    }
}
