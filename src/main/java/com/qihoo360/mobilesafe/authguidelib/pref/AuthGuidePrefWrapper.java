package com.qihoo360.mobilesafe.authguidelib.pref;

/**
 * Stored values around a request: the status found by a query, and whether RequestPermissionActivity
 * is up (AuthGuider starts one request at a time and queues the others).
 */
public class AuthGuidePrefWrapper {
    private static final String KEY_ACTIVITY_SHOW = "request_activity_show";
    private static final String KEY_ACTIVITY_SHOWING_CODE = "request_activity_showing_code";
    private static final String KEY_PERM_GROUP_DIALOG_LAST_SHOW = "perm_group_dialog_last_show_";

    public static void updateAuthStatusAndUpdateRelatedParams(int authCode, int status) {
        AuthGuidePref.setAuthStatus(authCode, status);
    }

    public static void setActivityShow() {
        AuthGuidePref.getPref().edit().putBoolean(KEY_ACTIVITY_SHOW, true).apply();
    }

    public static boolean isActivityShow() {
        return AuthGuidePref.getPref().getBoolean(KEY_ACTIVITY_SHOW, false);
    }

    public static void setRequestActivityShowingCode(int authCode) {
        AuthGuidePref.getPref().edit().putInt(KEY_ACTIVITY_SHOWING_CODE, authCode).apply();
    }

    public static void setRequestActivityDestory() {
        AuthGuidePref.getPref().edit().putBoolean(KEY_ACTIVITY_SHOW, false).putInt(KEY_ACTIVITY_SHOWING_CODE, 0).apply();
    }

    /** When the system's request dialog for the permission group was last shown. */
    public static void setRequestPermGroupDialogLastShow(String permGroup, long time) {
        AuthGuidePref.getPref().edit().putLong(KEY_PERM_GROUP_DIALOG_LAST_SHOW + permGroup, time).apply();
    }
}
