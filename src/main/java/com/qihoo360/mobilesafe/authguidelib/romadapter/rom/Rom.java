package com.qihoo360.mobilesafe.authguidelib.romadapter.rom;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.authguidelib.entity.DefaultStatusEntity;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.PermissionUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ROM's adapter: whether this device runs it, the status of each auth code there, and the
 * vendor screen that turns it on. Statuses: 0 nothing stored yet, 1 allowed, 2 denied, 3 unknown,
 * 4 allowed by default, 5 off by default, 6 not on this ROM, 8 asked each time.
 */
public abstract class Rom {
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /**
     * The platform permission behind each auth code that the app can ask for at run time; 66
     * (draw over other apps) and 71 (modify system settings) are granted on their own screens.
     */
    public static final Map<Integer, String> codePermMap = new HashMap<>();

    static {
        codePermMap.put(1, Manifest.permission.SEND_SMS);
        codePermMap.put(2, Manifest.permission.READ_SMS);
        codePermMap.put(3, Manifest.permission.READ_CONTACTS);
        codePermMap.put(4, Manifest.permission.READ_CALL_LOG);
        codePermMap.put(9, Manifest.permission.CAMERA);
        codePermMap.put(13, Manifest.permission.CALL_PHONE);
        codePermMap.put(17, Manifest.permission.WRITE_CONTACTS);
        codePermMap.put(19, Manifest.permission.ACCESS_FINE_LOCATION);
        codePermMap.put(20, Manifest.permission.RECORD_AUDIO);
        codePermMap.put(43, Manifest.permission.READ_EXTERNAL_STORAGE);
        codePermMap.put(44, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        codePermMap.put(66, Manifest.permission.SYSTEM_ALERT_WINDOW);
        codePermMap.put(71, Manifest.permission.WRITE_SETTINGS);
    }

    /** Builds the adapter's tables from the given default statuses (null: the built-in ones). */
    public abstract void init(List<DefaultStatusEntity> list);

    /** Reads the ROM's name and version; true when this adapter knows that version. */
    public abstract boolean isAdapted();

    public abstract boolean startAuthGuide(int authCode);

    public abstract boolean isActivityJumpSupported(int authCode);

    public abstract boolean checkDefaultAuthStatus(int authCode);

    public abstract int getDefaultAuthStatus(int authCode);

    public abstract int queryAuthStatus(int authCode);

    /** True when the code may be asked in the app (RequestPermissionActivity) on this ROM. */
    public abstract boolean isAuthCodeRequestSupported(int authCode);

    public abstract void processAuthAsRoot();

    public abstract String getName();

    public abstract String getVersion();

    public abstract int getReportHitCode();

    public abstract Boolean autoOpenAuth();

    /**
     * The platform's own answer for 24 (usage access), 27 (notification access), 28 (notifications
     * shown), 66, 71 and each code of codePermMap: 1 allowed, 2 denied, 3 when the platform cannot
     * tell. Static, since AuthGuider asks it on a ROM that has no adapter too.
     */
    public static int querySpecialAuthStatus(int authCode) {
        Context context = SdkEnv.context;
        try {
            if (authCode == 28) {
                return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 2;
            }
            if (authCode == 27) {
                String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
                return listeners != null && listeners.contains(SdkEnv.PACKAGENAME + "/") ? 1 : 2;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (authCode == 24 || authCode == 66 || authCode == 71)) {
                return 3;
            }
            if (authCode == 24) {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, PermissionUtils.getUid(context),
                        SdkEnv.PACKAGENAME) == AppOpsManager.MODE_ALLOWED ? 1 : 2;
            }
            if (authCode == 66) {
                return Settings.canDrawOverlays(context) ? 1 : 2;
            }
            if (authCode == 71) {
                return Settings.System.canWrite(context) ? 1 : 2;
            }
            String permission = codePermMap.get(authCode);
            if (!TextUtils.isEmpty(permission)) {
                return context.checkPermission(permission, Process.myPid(), Process.myUid())
                        == PackageManager.PERMISSION_GRANTED ? 1 : 2;
            }
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return 3;
    }

    /**
     * Opens the platform's screen for 24 (usage access) or 27 (notification access) and shows the
     * tip; false when the code has no such screen or it cannot be opened.
     */
    protected boolean startGuideSpecialAuth(int authCode, String tip) {
        if (authCode != 24 && authCode != 27) {
            return false;
        }
        try {
            Intent intent = new Intent(authCode == 24 ? Settings.ACTION_USAGE_ACCESS_SETTINGS
                    : ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SdkEnv.context.startActivity(intent);
            SdkEnv.uiProxy.onUIJump(2, authCode, tip);
            return true;
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return false;
    }

    protected boolean usageAccessJumpSupported() {
        return isActionSupported(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    }

    protected boolean noticationListenerJumpSupported() {
        return isActionSupported(ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

    private static boolean isActionSupported(String action) {
        return SdkEnv.context.getPackageManager().resolveActivity(new Intent(action), 0) != null;
    }
}
