package com.qihoo360.mobilesafe.authguidelib.romadapter.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;

import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

public class PermissionUtils {

    public static int getUid(Context context) {
        return context.getApplicationInfo().uid;
    }

    /**
     * The app's mode for an AppOps operation given by its number (24: draw over other apps): 1
     * allowed, 2 ignored or refused, 3 when the platform has no answer (default mode, or no such
     * call).
     */
    public static int checkOp(Context context, int op) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // the operation-number form is hidden from apps
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(appOps, op, getUid(context), context.getPackageName());
            if (mode instanceof Integer) {
                if ((Integer) mode == AppOpsManager.MODE_ALLOWED) {
                    return 1;
                }
                if ((Integer) mode == AppOpsManager.MODE_IGNORED || (Integer) mode == AppOpsManager.MODE_ERRORED) {
                    return 2;
                }
            }
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return 3;
    }

    /** Asks the system for the permissions (API 23 and above); the answer comes to the activity. */
    public static void invokeRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
