/*
 * Classifies installed packages for callers: system or updated-system flags, user apps
 * (launchable, or exposing an activity in a module-settings category, and in both cases not
 * system), this app itself, membership in a fixed package list whose first three entries form a
 * "core" group, and a per-package flag table. It also reads the enabled state of the
 * SafeMainActivity component and looks up whether a package is installed and its version code.
 * Failed lookups come back as false, -1 or 0 instead of exceptions.
 */
package com.qihoo.magic.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;
import android.util.Log;

import com.qihoo.magic.Env;
import com.qihoo.safetravel.avtivity.SafeMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageUtils {
    private static final String TAG = PackageUtils.class.getSimpleName();

    /**
     * Order matters: isGoogleCoreService checks only indices 0 to 2 and isGoogleOtherService
     * indices 3 and up, so inserting an entry before index 3 moves a package between groups.
     */
    private static final String[] GOOGLESERVICE = new String[]{
            "com.google.android.gsf",             //Google Services Framework
            "com.google.android.gms",             //Google Play services
            "com.google.android.gsf.login",       //Google Account Manager
            "com.google.android.backuptransport",
            "com.google.android.backup",
            "com.google.android.configupdater",
            "com.google.android.syncadapters.contacts",
            "com.google.android.feedback",
            "com.google.android.onetimeinitializer",
            "com.google.android.partnersetup",
            "com.google.android.setupwizard",
            "com.google.android.syncadapters.calendar",
            "com.android.vending",                //Google Play
            "com.google.android.play.games",
            "com.google.android.wearable.app",       //Android Wear for google follow
            "com.google.android.wearable.app.cn",    //Android Wear for china follow
    };

    /**
     * Public and mutable; isOtherSDKService returns the stored value, and the only entry maps to
     * false, so it answers false for every package unless true is stored for one.
     */
    public static HashMap<String, Boolean> mGameSdk;

    static {
        mGameSdk = new HashMap<>();
        mGameSdk.put("com.meizu.gamecenter.service", false);  //meizu game center fusion
    }

    public static boolean isSystemApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static boolean isSystemUpdateApp(PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }

    /**
     * A launchable package counts as a user app when it is neither system nor updated-system.
     * Otherwise it must resolve an ACTION_MAIN activity in the module-settings category within its
     * own package and also pass both flag checks.
     */
    public static boolean isUserApp(PackageInfo pInfo, Context context) {

        if (null != context.getPackageManager().getLaunchIntentForPackage(pInfo.packageName)) {
            return !isSystemApp(pInfo) && !isSystemUpdateApp(pInfo);
        }

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory("de.robv.android.xposed.category.MODULE_SETTINGS");
        mainIntent.setPackage(pInfo.packageName);
        List<ResolveInfo> result = context.getPackageManager()
                .queryIntentActivities(mainIntent, 0);

        return (null != result && result.size() > 0) && !isSystemApp(pInfo) && !isSystemUpdateApp(pInfo);

    }

    public static boolean isSelf(PackageInfo pInfo, Context context) {
        // Compared ignoring case against this app's own package name.
        return pInfo.packageName.equalsIgnoreCase(context.getPackageName());
    }

    /**
     * Linear, case-insensitive search of the whole list; a null pkg matches nothing and returns
     * false.
     */
    public static boolean isGoogleFramework(String pkg) {
        boolean ret = false;
        for (int i = 0; i < GOOGLESERVICE.length; i++) {
            if (GOOGLESERVICE[i].equalsIgnoreCase(pkg)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static boolean isGoogleFramework(PackageInfo pInfo) {
        boolean ret = false;
        for (int i = 0; i < GOOGLESERVICE.length; i++) {
            if (GOOGLESERVICE[i].equalsIgnoreCase(pInfo.packageName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static boolean isGoogleCoreService(PackageInfo pInfo) {
        boolean ret = false;
        // The bound 3 covers exactly the first three list entries.
        for (int i = 0; i < 3; i++) {
            if (GOOGLESERVICE[i].equalsIgnoreCase(pInfo.packageName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static boolean isGoogleOtherService(PackageInfo pInfo) {
        boolean ret = false;
        // Scans from the last entry down to index 3, the complement of the range used by
        // isGoogleCoreService.
        for (int i = GOOGLESERVICE.length - 1; i >= 3; i--) {
            if (GOOGLESERVICE[i].equalsIgnoreCase(pInfo.packageName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /*
    * 其他特殊第三方依赖服务
    * */
    public static boolean isOtherSDKService(PackageInfo pInfo) {
        Boolean gameSdk = mGameSdk.get(pInfo.packageName);
        return gameSdk != null ? gameSdk.booleanValue() : false;
    }

    public static boolean isMagicAssistant(String pkgName) {
        return "com.magic.assistant".equals(pkgName);
    }

    /**
     * Returns null for a null list rather than an empty list; duplicate names are kept in input
     * order.
     */
    public static ArrayList<String> parsePackageName(@Nullable List<PackageInfo> list){
        ArrayList<String> pkgNames = null;

        if(list != null){
            pkgNames = new ArrayList<>(list.size());

            for(PackageInfo info: list){
                pkgNames.add(info.packageName);
            }
        }

        return pkgNames;
    }


    /**
     * Returns a PackageManager component-state constant; on exception it returns 0, the same value
     * as COMPONENT_ENABLED_STATE_DEFAULT, so a failure reads as the default state.
     */
    public static int getShortcutEntryEnabled(Context context) {
        int enabled;
        try {

            ComponentName componentName = new ComponentName(context.getPackageName(), SafeMainActivity.class.getName());

            enabled = context.getPackageManager().getComponentEnabledSetting(componentName);


        } catch (Exception e) {

            if (Env.DEBUG_LOG) {
                Log.i(TAG, "activiate shortcut entry activity failed", e);
            }

            enabled = 0;
        }
        return enabled;
    }
    /**
     * Any lookup exception, such as the package not being found, leaves pkgInfo null and yields
     * false.
     */
    public static boolean isPkgInstalled(Context context,String pkgName) {
		if(context.getPackageManager()!=null){
			PackageInfo pkgInfo = null;
			try{
				pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			}catch(Exception e){}
			if(pkgInfo!=null){
				return true;
			}
		}
    	return false;
    }
    
    /**
     * Returns -1 when the package is not installed or the lookup throws.
     */
    public static int getPkgVersionCode(Context context,String pkgName){
    	if(context.getPackageManager()!=null){
			PackageInfo pkgInfo = null;
			try{
				pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			}catch(Exception e){}
    		if(pkgInfo != null){
    			return pkgInfo.versionCode;
    		}
    	}
    	return -1;
    }
}
