/*
 * Adapts the permission-guide flow to Huawei EMUI devices. isAdapted reads the ROM version string
 * and fills the static version tag and report code, and init then builds AuthQueryUtil's tables
 * from that tag, so isAdapted has to run before init. startAuthGuide opens a system or settings
 * screen for an auth code and reports the jump through SdkEnv.uiProxy. isActivityJumpSupported
 * checks beforehand whether that screen resolves. queryAuthStatus refreshes the status stored in
 * AuthGuidePref from live checks where it can, and otherwise returns the stored value.
 */
package com.qihoo360.mobilesafe.authguidelib.romadapter.rom;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo360.mobilesafe.authguidelib.entity.DefaultStatusEntity;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePref;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePrefWrapper;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.PermissionUtils;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.RomUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMUIRom extends Rom {

    /**
     * Version tags are compared only for equality and are not ordered: EMUI_VERSION_3 is 3 while
     * EMUI_VERSION_8 is 4, so a check like "mCurrentVer >= EMUI_VERSION_4" would not mean a newer
     * ROM.
     */
    private static final int EMUI_VERSION_4 = 1;
    private static final int EMUI_VERSION_5 = 2;
    private static final int EMUI_VERSION_8 = 4;
    /**
     * Static and shared by every instance and by AuthQueryUtil. It stays 0 until isAdapted matches
     * a version, and with 0 every version-specific branch below falls through to its fallback or
     * does nothing.
     */
    private static int mCurrentVer = 0;
    private static final int EMUI_VERSION_3 = 3;

    /**
     * Fully qualified activity names used with setClassName; each is paired with
     * SYSTEM_MANAGER_PACKAGE_NAME or SETTINGS_PACKAGE_NAME where it is used.
     */
    private static final String PROTECT_ACTIVITY_NAME = "com.huawei.systemmanager.optimize.process.ProtectActivity";
    private static final String BOOT_START_ACTIVITY_NAME = "com.huawei.systemmanager.optimize.bootstart.BootStartActivity";
    private static final String ADD_VIEW_MONITOR_ACTIVITY_NAME = "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity";
    private static final String INSTALLED_APP_DETAILS_ACTIVITY_NAME = "com.android.settings.applications.InstalledAppDetails";
    private static final String PERMISSION_MANAGER_ACTIVITY_NAME = "com.huawei.permissionmanager.ui.MainActivity";
    private static final String STARTUP_NORMAL_APP_LIST_ACTIVITY_NAME = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
    private static final String SYSTEM_MANAGER_PACKAGE_NAME = "com.huawei.systemmanager";
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String STARTUP_APP_CONTROL_ACTIVITY_NAME = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";

    /**
     * App-op code passed to PermissionUtils.checkOp when auth code 5 is queried.
     */
    private static final int FLOAT_WINDOW_OP_CODE = 24;

    /**
     * Values that getOps can return for the shortcut item; anything else, including getOps' own -1
     * failure result, counts as unknown.
     */
    private static final int SHORTCUT_MODE_ALLOWED = 1;
    private static final int SHORTCUT_MODE_DISABLED = 2;
    private static final int SHORTCUT_MODE_UNKOWN = -1;
    /**
     * Permission item passed to the reflective selection query in queryShortCutPermission.
     */
    private static final int PERMISSION_EDIT_SHORTCUT = 16777216;
    /**
     * Filled only by isAdapted, so getName and getVersion return null before it has run.
     */
    private String romName;
    private String romVersion;
    /**
     * Static report code picked by isAdapted (201 to 206), 0 when no version matched;
     * AuthQueryUtil.init also uses it to select the server-supplied default status overrides.
     */
    private static int reportHitcode = 0;

    /**
     * Starts true and is only ever set to false by isAdapted, so a failed match on this instance
     * is not undone by a later call.
     */
    private boolean isAdapted = true;

    /**
     * Rebuilds the lookup tables, then seeds the stored status of every code: codes marked -1 are
     * forced to status 6 every time, while other codes are set to 3 only if the stored value is
     * still 0, so statuses already recorded survive a repeat init.
     */
    @Override
    public void init(List<DefaultStatusEntity> list) {
        AuthQueryUtil.init(list);
        for (Map.Entry<Integer, Integer> integerIntegerEntry : AuthQueryUtil.authCodePermItemMap.entrySet()) {
            int authCode = integerIntegerEntry.getKey();
            if (integerIntegerEntry.getValue() == -1) {
                AuthGuidePref.setAuthStatus(authCode, 6);
            } else if (AuthGuidePref.getAuthStatus(authCode) == 0) {
                AuthGuidePref.setAuthStatus(authCode, 3);
            }
        }
    }

    /**
     * Decides support from the first three characters of the ROM version, using plain string
     * comparison.
     */
    @Override
    public boolean isAdapted() {
        Pair<String, String> romNameVersionPair = RomUtils.getRomNameVersionPair();
        romName = romNameVersionPair.first;
        romVersion = romNameVersionPair.second;
        try {
            // A version shorter than three characters, such as "4", is rejected here before
            // substring can throw.
            if (!TextUtils.isEmpty(romVersion) && romVersion.length() >= "3.0".length()) {
                // Example: "5.1.2" becomes "5.1" and matches the EMUI 5 tag with report code 204,
                // while "4.1.1" becomes "4.1".
                String version = romVersion.substring(0, "3.0".length());
                // Lexicographic range check: "4.1" passes because "4.0" <= "4.1" < "5.0". A
                // two-digit major such as "10.0" gives "10.", which fails this check and every
                // equality check below, so it is not adapted.
                if ("4.0".compareTo(version) <= 0 && "5.0".compareTo(version) > 0) {
                    LogUtils.logDebug(SdkEnv.TAG, "EMUI Rom version >= 4.0");
                    mCurrentVer = EMUI_VERSION_4;
                    reportHitcode = 201;
                } else if (version.equals("5.0")) {
                    LogUtils.logDebug(SdkEnv.TAG, "EMUI Rom version == 5.0");
                    mCurrentVer = EMUI_VERSION_5;
                    reportHitcode = 202;
                } else if (version.equals("5.1")) {
                    LogUtils.logDebug(SdkEnv.TAG, "EMUI Rom version == 5.1");
                    mCurrentVer = EMUI_VERSION_5;
                    reportHitcode = 204;
                } else if (version.equals("8.0")) {
                    LogUtils.logDebug(SdkEnv.TAG, "EMUI Rom version == 8.0");
                    mCurrentVer = EMUI_VERSION_8;
                    reportHitcode = 205;
                } else if (version.equals("8.1")) {
                    LogUtils.logDebug(SdkEnv.TAG, "EMUI Rom version == 8.1");
                    mCurrentVer = EMUI_VERSION_8;
                    reportHitcode = 206;
                } else if ("3.1".compareTo(version) == 0) {
                    LogUtils.logDebug(SdkEnv.TAG, "EMUI Rom version 3.1");
                    mCurrentVer = EMUI_VERSION_3;
                    reportHitcode = 203;
                } else {
                    isAdapted = false;
                }
            } else {
                isAdapted = false;
            }
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            isAdapted = false;
        }

        return isAdapted;
    }

    /**
     * Opens the system manager's protect screen, then sends a tip key chosen by version. On the
     * EMUI 8 tag the key stays empty, though startAuthGuide never calls this on that tag.
     */
    private void openBackgroundProtectActivity(int authCode) {
        LogUtils.logDebug(SdkEnv.TAG, "openBackgroundProtectActivity()");
        Intent intent = new Intent();
        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, PROTECT_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        String strFloatTips = "";
        if (mCurrentVer == EMUI_VERSION_5) {
            strFloatTips = "authguide_float_tip_huawei_protect_app_v5";
        } else if (mCurrentVer == EMUI_VERSION_4 || mCurrentVer == EMUI_VERSION_3) {
            strFloatTips = "authguide_float_tip_huawei_protect_app_v4";
        }

        SdkEnv.uiProxy.onUIJump(2, authCode, strFloatTips);
    }

    /**
     * Opens the settings app-details screen for this package via the "package" extra. Despite its
     * name it serves many auth codes, with the tip key passed in telling them apart.
     */
    private void openAllowNotification(int authCode, String string) {
        LogUtils.logDebug(SdkEnv.TAG, "openAllowNotification()");
        Intent intent = new Intent();
        intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
        intent.putExtra("package", SdkEnv.PACKAGENAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, string);
    }

    /**
     * Used only by the default branch of startAuthGuide on the EMUI 3 tag, where it opens the
     * system manager's permission screen.
     */
    private void openNormalAuthSetting(int authCode, String voiceStringId) {
        LogUtils.logDebug(SdkEnv.TAG, "openNormalAuthSetting()");
        Intent intent = new Intent();
        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, PERMISSION_MANAGER_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, voiceStringId);
    }

    /**
     * Maps the raw selection to a status: 1 stays 1, 2 stays 2, and anything else, such as -1 from
     * a failed reflective call, becomes 3.
     */
    public int queryShortCutPermission() {
        try {
            int result = getOps(PERMISSION_EDIT_SHORTCUT);
            if (SHORTCUT_MODE_ALLOWED == result) {
                return 1;
            }
            if (SHORTCUT_MODE_DISABLED == result) {
                return 2;
            }
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        // Status 3 here is what queryAuthStatus treats as "keep the stored status".
        return 3;
    }

    // Asks Huawei's permission manager for the selection of the given permission item via reflection.
    public int getOps(int item) {
        // Calls a static method found by reflection (null receiver) with the item, this app's uid,
        // the current pid and a null string. Any lookup or invocation failure is logged and yields
        // -1.
        try {
            Class<?> clazz = Class.forName("com.huawei.hsm.permission.StubController");
            Method m = clazz.getDeclaredMethod("holdForGetPermissionSelection", int.class,
                    int.class, int.class, String.class);
            Object obj = m.invoke(null, item, PermissionUtils.
                    getUid(SdkEnv.context.getApplicationContext()), Process.myPid(), null);
            // A null or non-Integer return also falls through to -1.
            if (null != obj && obj instanceof Integer) {
                return (Integer) obj;
            }
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Returns true when a screen was opened or a guide was handed off, and false when the code or
     * the current version tag has no route. An exception, for example from startActivity when the
     * activity is missing, is logged and yields false.
     */
    @Override
    public boolean startAuthGuide(int authCode) {
        boolean result = false;
        LogUtils.logDebug(SdkEnv.TAG, "EMUIRom.startAuthGuide()");
        try {
            switch (authCode) {
                case 5:
                    openFloatWindowActivity(authCode);
                    result = true;
                    break;
                // Codes 24 and 27 go through the base class's special-auth guide with a
                // Huawei-specific tip key.
                case 24:
                    result = super.startGuideSpecialAuth(authCode, "authguide_float_tip_huawei_usage_operation1");
                    break;
                case 27:
                    result = super.startGuideSpecialAuth(authCode, "authguide_float_tip_huawei_notification");
                    break;
                // On the 0 tag (no version matched) neither branch runs, so result stays false.
                case 28:
                    if (mCurrentVer == EMUI_VERSION_4 || mCurrentVer == EMUI_VERSION_5 || mCurrentVer == EMUI_VERSION_8) {
                        openAllowNotification(authCode, "authguide_float_tip_huawei_allow_notification_V4_V5");
                        result = true;
                    } else if (mCurrentVer == EMUI_VERSION_3) {
                        openAllowNotification(authCode, "authguide_float_tip_huawei_allow_notification_V3");
                        result = true;
                    }
                    break;
                // Codes 43, 44, 26 and 7 all land on the app-details screen, with differing tip
                // keys.
                case 43:
                    openAllowNotification(authCode, "authguide_float_tip_huawei_read_and_write_sdcard_auth");
                    result = true;
                    break;
                case 44:
                    openAllowNotification(authCode, "authguide_float_tip_huawei_read_and_write_sdcard_auth");
                    result = true;
                    break;
                case 26:
                    openAllowNotification(authCode, "authguide_float_tip_huawei_normal_auth_v4_v5_v8");
                    result = true;
                    break;
                case 7:
                    openAllowNotification(authCode, "authguide_float_tip_huawei_normal_auth_v4_v5_v8");
                    result = true;
                    break;
                // Each version tag has its own auto-start screen: BootStart for 3,
                // StartupAppControl for 8, and the normal startup list for 4, 5 and the 0 tag.
                case 11:
                    if (mCurrentVer == EMUI_VERSION_3) {
                        openAutoStartActivityV3(authCode);
                    } else if (mCurrentVer == EMUI_VERSION_8) {
                        openAutoStartActivityV8(authCode);
                    } else {
                        openAutoStartActivityV4V5(authCode, "authguide_float_tip_huawei_autostart");
                    }
                    result = true;
                    break;
                // On the EMUI 8 tag there is no protect screen, matching the -1 entry
                // AuthQueryUtil gives code 12 on that tag.
                case 12:
                    if (mCurrentVer != EMUI_VERSION_8) {
                        openBackgroundProtectActivity(authCode);
                        result = true;
                    }
                    break;
                case 82:
                    openCleanLockActivity(authCode);
                    result = true;
                    break;
                // The screen opens only on the EMUI 5 tag, but result is set to true on every tag.
                case 83:
                    if (mCurrentVer == EMUI_VERSION_5) {
                        openAutoStartActivityV4V5(authCode, "authguide_float_tip_huawei_secondary_launch");
                    }
                    result = true;
                    break;
                // Any other code is guided only if the table marks it with a value other than -1.
                // On the 0 tag nothing opens even though result becomes true.
                default:
                    if (AuthQueryUtil.authCodePermItemMap.containsKey(authCode)
                            && AuthQueryUtil.authCodePermItemMap.get(authCode) != -1) {
                        if (mCurrentVer == EMUI_VERSION_4 || mCurrentVer == EMUI_VERSION_5 || mCurrentVer == EMUI_VERSION_8) {
                            openAllowNotification(authCode, "authguide_float_tip_huawei_normal_auth_v4_v5_v8");
                        } else if (mCurrentVer == EMUI_VERSION_3) {
                            openNormalAuthSetting(authCode, "authguide_float_tip_huawei_normal_auth_v3");
                        }
                        result = true;
                    }
                    break;
            }
            return result;
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Answers whether startAuthGuide's target is reachable: it builds the same component the guide
     * would start and asks PackageManager to resolve it. Codes absent from authCodePermItemMap are
     * never supported.
     */
    @Override
    public boolean isActivityJumpSupported(int authCode) {
        try {
            if (AuthQueryUtil.authCodePermItemMap.containsKey(authCode)) {
                PackageManager packageManager = SdkEnv.context.getPackageManager();
                Intent intent = new Intent();
                // These component choices must stay in step with the switch in startAuthGuide, or
                // the check will approve a screen the guide does not open.
                if (authCode == 11) {
                    if (mCurrentVer == EMUI_VERSION_3) {
                        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, BOOT_START_ACTIVITY_NAME);
                    } else if (mCurrentVer == EMUI_VERSION_8) {
                        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, STARTUP_APP_CONTROL_ACTIVITY_NAME);
                    } else {
                        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, STARTUP_NORMAL_APP_LIST_ACTIVITY_NAME);
                    }
                } else if (authCode == 83) {
                    if (mCurrentVer == EMUI_VERSION_5) {
                        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, STARTUP_NORMAL_APP_LIST_ACTIVITY_NAME);
                    } else {
                        return false;
                    }
                } else if (authCode == 5) {
                    intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, ADD_VIEW_MONITOR_ACTIVITY_NAME);
                } else if (authCode == 12) {
                    if (mCurrentVer == EMUI_VERSION_8) {
                        return false;
                    } else {
                        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, PROTECT_ACTIVITY_NAME);
                    }

                } else if (authCode == 24) {
                    // Codes 24 and 27 defer entirely to the base class checks.
                    return super.usageAccessJumpSupported();
                } else if (authCode == 27) {
                    return super.noticationListenerJumpSupported();
                } else if (authCode == 28) {
                    if (mCurrentVer == EMUI_VERSION_3 || mCurrentVer == EMUI_VERSION_4 || mCurrentVer == EMUI_VERSION_5 || mCurrentVer == EMUI_VERSION_8) {
                        intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
                    }
                } else if (authCode == 82) {
                    // Code 82 starts no activity; openCleanLockActivity only posts a uiProxy jump,
                    // so there is nothing to resolve.
                    return true;
                } else if (AuthQueryUtil.authCodePermItemMap.containsKey(authCode) && AuthQueryUtil.authCodePermItemMap.get(authCode) != -1) {
                    if (AuthGuidePref.getAuthStatus(authCode) == 6) {
                        return false;
                    }
                    if (mCurrentVer == EMUI_VERSION_4 || mCurrentVer == EMUI_VERSION_5 || mCurrentVer == EMUI_VERSION_8) {
                        intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
                    } else if (mCurrentVer == EMUI_VERSION_3) {
                        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, PERMISSION_MANAGER_ACTIVITY_NAME);
                    }
                } else {
                    return false;
                }
                // Reached with no component when code 28 or a generic code runs on the 0 tag;
                // reporting false avoids resolving an empty intent.
                if (intent.getComponent() == null) {
                    return false;
                }
                // resolveActivity with flags 0 returns null when the target package or activity is
                // not installed.
                return packageManager.resolveActivity(intent, 0) != null;
            } else {
                return false;
            }
        } catch (Exception ex) {
            if (SdkEnv.DEBUG) {
                LogUtils.logError(SdkEnv.TAG, ex.getMessage(), ex);
            }
            return false;
        }
    }

    /**
     * Opens the system manager's add-view monitor screen for auth code 5 and sends the
     * float-window tip.
     */
    private void openFloatWindowActivity(int authCode) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, ADD_VIEW_MONITOR_ACTIVITY_NAME);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_huawei_float_windows");
    }

    /**
     * Auto-start screen for the 4, 5 and 0 tags, also reused for code 83 on EMUI 5 with a
     * different tip key.
     */
    private void openAutoStartActivityV4V5(int authCode, String string) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, STARTUP_NORMAL_APP_LIST_ACTIVITY_NAME);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, string);
    }

    /**
     * Auto-start screen for the EMUI 8 tag, with its own tip key.
     */
    private void openAutoStartActivityV8(int authCode) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, STARTUP_APP_CONTROL_ACTIVITY_NAME);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_huawei_autostart_v8");
    }

    /**
     * Auto-start screen for the EMUI 3 tag; it shares the tip key with the 4 and 5 screen.
     */
    private void openAutoStartActivityV3(int authCode) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(SYSTEM_MANAGER_PACKAGE_NAME, BOOT_START_ACTIVITY_NAME);
        SdkEnv.context.startActivity(intent);

        SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_huawei_autostart");
    }

    /**
     * Starts no activity itself and only reports a jump of kind 4 to uiProxy, whereas the other
     * helpers report kind 2 after startActivity. The 3 and 4 tags get one key, and 5, 8 and 0 the
     * other.
     */
    private void openCleanLockActivity(int authCode) {
        if (mCurrentVer == EMUI_VERSION_3 || mCurrentVer == EMUI_VERSION_4) {
            SdkEnv.uiProxy.onUIJump(4, authCode, "huawei_clean_lock_v2");
        } else {
            SdkEnv.uiProxy.onUIJump(4, authCode, "huawei_clean_lock_v1");

        }
    }

    /**
     * True for any code that has a default, whether built in or supplied through the list given to
     * init.
     */
    @Override
    public boolean checkDefaultAuthStatus(int authCode) {
        return AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode);
    }

    /**
     * Codes without a default fall back to 3.
     */
    @Override
    public int getDefaultAuthStatus(int authCode) {
        if (AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode)) {
            return AuthQueryUtil.defaultAuthStatusMap.get(authCode);
        }
        return 3;
    }

    /**
     * Picks a live source by code, in priority order. Each live branch writes its result back
     * through AuthGuidePrefWrapper, and codes without a live source return the stored status
     * unchanged.
     */
    @Override
    public int queryAuthStatus(int authCode) {
        int curStatus = AuthGuidePref.getAuthStatus(authCode);
        int status = curStatus;
        // On API 23 and higher, any code with a non-empty entry in the base class's codePermMap is
        // answered here, so that code never reaches the branches below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!TextUtils.isEmpty(Rom.codePermMap.get(authCode)))) {
            status = super.querySpecialAuthStatus(authCode);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, status);
            return status;
        } else if (authCode == 43
                || authCode == 44) {
            // Codes 43 and 44 share one result: querying either one stores the same status under
            // both.
            status = super.querySpecialAuthStatus(authCode);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(43, status);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(44, status);
            return status;
        } else if (authCode == 24 || authCode == 27) {
            // Codes 24 and 27 always take the base class result and store it, even when it is 3.
            status = super.querySpecialAuthStatus(authCode);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, status);
            return status;
        } else if (authCode == 5) {
            // For code 5, a checkOp result of 3 leaves the stored status untouched and unwritten;
            // any other value replaces it.
            int res = PermissionUtils.checkOp(SdkEnv.context, FLOAT_WINDOW_OP_CODE);
            if (res == 3) {
                return curStatus;
            } else {
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, res);
                return res;
            }
        } else if (authCode == 28) {
            // Same keep-on-3 rule as code 5, but using the base class query.
            int result = super.querySpecialAuthStatus(authCode);
            if (result == 3) {
                return curStatus;
            } else {
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, result);
                return result;
            }
        } else if (authCode == 26) {
            // Code 26 is queried live only where the table enables it (EMUI 4, 5 and 8 tags);
            // otherwise it drops to the stored status.
            if (AuthQueryUtil.authCodePermItemMap.containsKey(authCode) && AuthQueryUtil.authCodePermItemMap.get(authCode) != -1) {
                int result = queryShortCutPermission();
                if (result == 3) {
                    return curStatus;
                } else {
                    AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, result);
                    return result;
                }
            }
        }
        // Stored status for every code not handled above, or for 26 when it is disabled.
        return status;
    }

    /**
     * Every code is reported as requestable on this ROM, including codes absent from
     * authCodePermItemMap.
     */
    @Override
    public boolean isAuthCodeRequestSupported(int authCode) {
        return true;
    }

    @Override
    public void processAuthAsRoot() {

    }

    @Override
    public String getName() {
        return romName;
    }

    @Override
    public String getVersion() {
        return romVersion;
    }

    /**
     * Static value, so it reflects the last isAdapted call on any instance, and is 0 if none
     * matched.
     */
    @Override
    public int getReportHitCode() {
        return reportHitcode;
    }


    @Override
    public Boolean autoOpenAuth() {
        return false;
    }

    /**
     * Static lookup tables built by init: authCodePermItemMap lists the handled auth codes with -1
     * marking ones disabled on this version tag, and defaultAuthStatusMap gives default statuses.
     */
    static class AuthQueryUtil {
        /**
         * Null until init runs; every method of the outer class that reads it would throw before
         * then, and most of them catch and return false.
         */
        public static Map<Integer, Integer> authCodePermItemMap;
        public static Map<Integer, Integer> defaultAuthStatusMap;

        /**
         * Reads mCurrentVer and reportHitcode, so the results depend on isAdapted having run. Each
         * call replaces both maps with fresh ones rather than merging into them.
         */
        public static void init(List<DefaultStatusEntity> list) {
            authCodePermItemMap = new HashMap<>();
            defaultAuthStatusMap = new HashMap<>();
            authCodePermItemMap.put(1, 1);
            authCodePermItemMap.put(2, 1);
            authCodePermItemMap.put(3, 1);
            authCodePermItemMap.put(4, 1);
            authCodePermItemMap.put(5, 1);
            authCodePermItemMap.put(6, 1);
            authCodePermItemMap.put(8, -1);
            authCodePermItemMap.put(9, 1);
            authCodePermItemMap.put(10, -1);
            authCodePermItemMap.put(11, 1);

            // Code 12 is disabled on the EMUI 8 tag, which matches startAuthGuide and
            // isActivityJumpSupported refusing it there.
            if (mCurrentVer == EMUI_VERSION_8) {
                authCodePermItemMap.put(12, -1);
            } else {
                authCodePermItemMap.put(12, 1);
            }

            authCodePermItemMap.put(13, 1);
            authCodePermItemMap.put(14, 1);
            authCodePermItemMap.put(15, -1);
            authCodePermItemMap.put(16, 1);
            authCodePermItemMap.put(17, 1);
            authCodePermItemMap.put(18, -1);
            authCodePermItemMap.put(19, 1);
            authCodePermItemMap.put(20, 1);
            authCodePermItemMap.put(21, 1);
            authCodePermItemMap.put(22, 1);
            authCodePermItemMap.put(23, -1);
            authCodePermItemMap.put(24, 1);
            authCodePermItemMap.put(25, -1);
            authCodePermItemMap.put(27, 1);
            authCodePermItemMap.put(28, 1);
            authCodePermItemMap.put(43, 1);
            authCodePermItemMap.put(44, 1);
            // Codes 26 and 7: both enabled on the 5 and 8 tags, only 26 on the 4 tag, and neither
            // on 3 or 0. Default entries exist only where a code is enabled.
            if (mCurrentVer == EMUI_VERSION_5 || mCurrentVer == EMUI_VERSION_8) {
                authCodePermItemMap.put(26, 1);
                authCodePermItemMap.put(7, 1);
                defaultAuthStatusMap.put(26, 5);
                defaultAuthStatusMap.put(7, 4);

            } else if (mCurrentVer == EMUI_VERSION_4) {
                authCodePermItemMap.put(26, 1);
                defaultAuthStatusMap.put(26, 5);
                authCodePermItemMap.put(7, -1);
            } else {
                authCodePermItemMap.put(26, -1);
                authCodePermItemMap.put(7, -1);
            }
            authCodePermItemMap.put(82, 1);
            // Code 83 is enabled with a default only on the EMUI 5 tag.
            if (mCurrentVer == EMUI_VERSION_5) {
                authCodePermItemMap.put(83, 1);
                defaultAuthStatusMap.put(83, 5);
            } else {
                authCodePermItemMap.put(83, -1);
            }
            // Built-in defaults. Codes 8, 10, 15, 18, 23, 24, 25, 27, 43 and 44 get none unless
            // the list supplies one.
            defaultAuthStatusMap.put(1, 8);
            defaultAuthStatusMap.put(2, 8);
            defaultAuthStatusMap.put(3, 8);
            defaultAuthStatusMap.put(4, 8);
            defaultAuthStatusMap.put(5, 5);
            defaultAuthStatusMap.put(6, 4);
            defaultAuthStatusMap.put(9, 8);
            defaultAuthStatusMap.put(11, 5);
            defaultAuthStatusMap.put(12, 5);
            defaultAuthStatusMap.put(13, 8);
            defaultAuthStatusMap.put(14, 8);
            defaultAuthStatusMap.put(16, 8);
            defaultAuthStatusMap.put(17, 8);
            defaultAuthStatusMap.put(19, 8);
            defaultAuthStatusMap.put(20, 8);
            defaultAuthStatusMap.put(21, 8);
            defaultAuthStatusMap.put(22, 8);
            defaultAuthStatusMap.put(28, 4);
            defaultAuthStatusMap.put(82, 5);


            // A null list keeps only the built-in defaults.
            if (null != list) {
                for (DefaultStatusEntity entity : list) {
                    // Only entries whose rom id equals the current report code apply. Example: on
                    // "5.1" the code is 204, so an entity with rom id 204 mapping 11 to 3 replaces
                    // code 11's built-in 5 with 3.
                    if (entity.getRomId() == reportHitcode) {
                        Map<Integer, Integer> map = entity.getStatusMap();
                        for (Map.Entry<Integer, Integer> dataEntry : map.entrySet()) {
                            int authCode = dataEntry.getKey();
                            int defaultStatus = dataEntry.getValue();
                            // Overrides replace built-in values and may add codes absent from
                            // authCodePermItemMap. When several matching entities share a code,
                            // the last one in the list wins.
                            defaultAuthStatusMap.put(authCode, defaultStatus);
                        }
                    }

                }
            }
        }
    }
}
