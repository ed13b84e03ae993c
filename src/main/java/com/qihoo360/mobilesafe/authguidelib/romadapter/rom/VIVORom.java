/*
 * Adapts a permission-guide SDK to one Android ROM family. It detects the ROM version, opens the
 * matching system settings page for each auth code, and reads permission state back. isAdapted
 * turns the version string into the static prefix, isLite30 and reportHitcode, and init,
 * startAuthGuide, isActivityJumpSupported and queryAuthStatus all branch on them, so isAdapted
 * must run first. init then builds the static maps in AuthQueryUtil and seeds AuthGuidePref.
 * queryAuthStatus gets state from ROM content providers, a permission system service called by
 * reflection, or the base class, and stores results through AuthGuidePrefWrapper.
 */
package com.qihoo360.mobilesafe.authguidelib.romadapter.rom;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo360.mobilesafe.authguidelib.entity.DefaultStatusEntity;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePref;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePrefWrapper;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.RomUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LauncherHelper;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * prefix, isLite30, reportHitcode and the AuthQueryUtil maps are static, so every instance in the
 * process sees the values left by the last isAdapted and init calls.
 */
public class VIVORom extends Rom {

    /**
     * Filled by isAdapted from RomUtils.getRomNameVersionPair and returned by getName; null until
     * isAdapted runs.
     */
    private String romName;

    /**
     * Full version string; its first three characters become prefix, and getVersion returns it
     * unchanged.
     */
    private String romVersion;

    /**
     * Starts true and is only ever set to false, so once isAdapted fails on an instance, later
     * calls on that instance also return false.
     */
    private boolean isAdapted = true;

    /**
     * Chosen from prefix in isAdapted (301 to 306) and 0 until a prefix matches; init uses it to
     * pick which DefaultStatusEntity overrides apply, and getReportHitCode returns it.
     */
    private static int reportHitcode = 0;

    /**
     * First three characters of romVersion, e.g. "3.1" for "3.1.2", and empty until isAdapted
     * runs; every version branch compares it with equals, so an empty or unlisted prefix falls
     * through to the else cases.
     */
    private static String prefix = "";

    /**
     * True only when the display-id system property equals the exact Lite string; wherever it is
     * tested before the prefix checks in a condition chain, it wins over them.
     */
    private static boolean isLite30 = false;

    private static final String SECURE_PACKAGE_NAME = "com.iqoo.secure";

    private static final String LAUNCHER2_PACKAGE_NAME = "com.bbk.launcher2";

    private static final String ABE_PACKAGE_NAME = "com.vivo.abe";

    private static final String ADD_WHITE_LIST_ACTIVITY_NAME = SECURE_PACKAGE_NAME + ".ui.phoneoptimize.AddWhiteListActivity";

    private static final String SECURE_MAIN_ACTIVITY_NAME = SECURE_PACKAGE_NAME + ".MainActivity";

    private static final String SOFT_PERMISSION_DETAIL_ACTIVITY_NAME =
            "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity";

    private static final String PURVIEW_TAB_ACTIVITY_NAME = "com.vivo.permissionmanager.activity.PurviewTabActivity";

    private static final String PURVIEW_ACTIVITY_NAME = LAUNCHER2_PACKAGE_NAME + ".installshortcut.PurviewActivity";

    private static final String SAFEGUARD_SOFT_PERMISSION_DETAIL_ACTIVITY_NAME = SECURE_PACKAGE_NAME + ".safeguard.SoftPermissionDetailActivity";

    private static final String EXCESSIVE_POWER_MANAGER_ACTIVITY_NAME = "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity";

    private static final String STARTUP_MANAGER_ACTIVITY_NAME = "com.vivo.appfilter.activity.StartupManagerActivity";

    private static final String STARTUP_MANAGER_ACTIVITYROM30_ACTIVITY_NAME = "com.vivo.appfilter.activity.StartupManagerActivityRom30";

    private static final String STATUSBAR_SETTING_ACTIVITY_NAME = "com.vivo.systemui.statusbar.notification.settings.StatusbarSettingActivity";

    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";

    private static final String INSTALLED_APP_DETAILS_ACTIVITY_NAME = "com.android.settings.applications.InstalledAppDetails";

    private static final String APP_FILTER_MANAGER_PACKAGE_NAME = "com.vivo.appfilter";

    /**
     * Column read from the launcher favorites provider in getShortCutPermissionList;
     * queryShortCutPermission looks only at its low four bits.
     */
    private static final String DATABASE_PERMISSION_COLUMN = "shortcutPermission";

    private static final String PERMISSION_MANAGER_PACKAGE_NAME = "com.vivo.permissionmanager";

    private static final String SYSTEMUI_PACKAGE_NAME = "com.android.systemui";

    @Override
    public void init(List<DefaultStatusEntity> defaultStatusList) {
        // AuthQueryUtil.init reads prefix, isLite30 and reportHitcode, so isAdapted must already
        // have run for codes 7 and 83 and the override list to come out right.
        AuthQueryUtil.init(defaultStatusList);
        // 权限ID为-1表示功能不可用，标记为6；其余未知状态设为3
        for (Map.Entry<Integer, Integer> entry : AuthQueryUtil.authCodePermIdMap.entrySet()) {
            int authCode = entry.getKey();
            if (entry.getValue() == -1) {
                AuthGuidePref.setAuthStatus(authCode, 6);
            } else {
                int status = AuthGuidePref.getAuthStatus(authCode);
                // Only a stored 0 is replaced, so a repeat init keeps statuses already recorded;
                // e.g. code 8 maps to -1 and is forced to 6 each time, while code 1 stored as 2
                // stays 2.
                if (status == 0) {
                    AuthGuidePref.setAuthStatus(authCode, 3);
                }
            }
        }
    }

    @Override
    public boolean isAdapted() {
        // The name and version are stored before any check, so getName and getVersion return them
        // even when the version turns out not to be adapted.
        Pair<String, String> nameAndVersion = RomUtils.getRomNameVersionPair();
        romName = nameAndVersion.first;
        romVersion = nameAndVersion.second;
        try {
            String values = RomUtils.getSystemProperty("ro.vivo.os.build.display.id");
            if (!TextUtils.isEmpty(values)) {
                if (values.equals("Funtouch OS_3.0 Lite")) {
                    // Set independently of the prefix checks below and never reset here, so being
                    // the Lite build alone does not make the ROM adapted.
                    isLite30 = true;
                }
            }
            if (!TextUtils.isEmpty(romVersion)) {
                // Trace: "3.1.2" gives prefix "3.1" and hit code 304; "10.0" gives "10.", which
                // matches no branch; "2" is too short. Each non-match, like an empty version, sets
                // isAdapted to false.
                if (romVersion.length() >= 3) {
                    prefix = romVersion.substring(0, 3);
                    if (SdkEnv.DEBUG) {
                        LogUtils.logDebug(SdkEnv.TAG, "romVersion:" + prefix);
                    }
                    if ("2.5".equals(prefix)) {
                        reportHitcode = 301;
                    } else if ("2.6".equals(prefix)) {
                        reportHitcode = 302;
                    } else if ("3.0".equals(prefix)) {
                        reportHitcode = 303;
                    } else if ("3.1".equals(prefix)) {
                        reportHitcode = 304;
                    } else if ("3.2".equals(prefix)) {
                        reportHitcode = 305;
                    } else if ("4.0".equals(prefix)) {
                        reportHitcode = 306;
                    } else {
                        isAdapted = false;
                    }
                } else {
                    isAdapted = false;
                }
            } else {
                isAdapted = false;
            }
        } catch (Exception e) {
            // Any exception from the property read or the parsing counts as not adapted instead of
            // propagating to the caller.
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            isAdapted = false;
        }
        return isAdapted;
    }

    @Override
    public boolean startAuthGuide(int authCode) {
        boolean status = false;
        LogUtils.logDebug(SdkEnv.TAG, "VIVORom.startAuthGuide()");
        try {
            // status turns false only when a case returns false, a base-class guide for 24 or 27
            // returns false, the default case finds stored status 6, or a launch throws, for
            // instance ActivityNotFoundException from startActivity, which the catch below turns
            // into false.
            status = true;
            switch (authCode) {
                case 43:
                case 44:
                    // 读写存储卡权限
                    openAppDetailsActivity(authCode, "authguide_float_tip_vivo_read_and_write_sdcard_auth");
                    break;
                // isLite30 sits in the first condition, so a Lite device takes the security main
                // page whatever its prefix; a prefix outside all three lists returns false.
                case 5:
                    // 悬浮窗
                    if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
                        openSecureMainActivity(authCode, "authguide_float_tip_vivo_float_windows_v2");
                    } else if ("3.0".equals(prefix)) {
                        openNormalAuthSetting(authCode, "authguide_float_tip_vivo_float_windows_v3v4");
                    } else if ("3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                        openNormalAuthSettingV3V4(authCode, "authguide_float_tip_vivo_float_windows_v3v4");
                    } else {
                        return false;
                    }
                    break;
                // 3.2 and 4.0 use the permission manager detail page; every other prefix, Lite
                // included, opens the launcher page, and only non-Lite 3.1 gets its own tip.
                case 26:
                    // 桌面快捷方式
                    if ("3.2".equals(prefix) || "4.0".equals(prefix)) {
                        openNormalAuthSettingV3V4(authCode, "authguide_float_tip_short_cut_v32v4");
                    } else if ("3.1".equals(prefix) && !isLite30) {
                        openShortCutActivity(authCode, "authguide_float_tip_short_cut_v31");
                    } else {
                        openShortCutActivity(authCode, "authguide_float_tip_short_cut");
                    }
                    break;
                case 24:
                    // The base class opens the page itself and its boolean result becomes the
                    // return value, unlike the other cases.
                    status = super.startGuideSpecialAuth(authCode, "authguide_float_tip_vivo_usage");
                    break;
                case 27:
                    status = super.startGuideSpecialAuth(authCode, "authguide_float_tip_vivo_notification");
                    break;
                // 4.0 and 3.0/3.1 share the app details page with different tips; only 3.2 goes to
                // the status bar settings page.
                case 28:
                    // 允许通知
                    if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
                        openAllowNotificationActivity(authCode, "authguide_float_tip_vivo_allow_notification_V2");
                    } else if ("3.0".equals(prefix) || "3.1".equals(prefix)) {
                        openAllowNotificationActivity(authCode, "authguide_float_tip_vivo_allow_notification_V3");
                    } else if ("3.2".equals(prefix)) {
                        openAllowNotificationActivityV32(authCode, "authguide_float_tip_vivo_allow_notification_V32");
                    } else if ("4.0".equals(prefix)) {
                        openAllowNotificationActivity(authCode, "authguide_float_tip_vivo_allow_notification_V3");
                    }
                    break;
                case 12:
                    openBackgroundHighConsumption(authCode);
                    break;

                // Same version split as code 5, except 3.1, 3.2 and 4.0 open the permission
                // manager tab page instead of the detail page.
                case 11:
                    // 自启动
                    if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
                        openSecureMainActivity(authCode, "authguide_float_tip_vivo_autostart_v2");
                    } else if ("3.0".equals(prefix)) {
                        openNormalAuthSetting(authCode, "authguide_float_tip_vivo_autostart_v3v4");
                    } else if ("3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                        openPurviewTabActivity(authCode, "authguide_float_tip_vivo_autostart_v3v4");
                    } else {
                        return false;
                    }
                    break;
                case 7:
                    // 权限管理
                    if (!isLite30 && "3.1".equals(prefix)) {
                        // Matches init, which maps code 7 to -1 on non-Lite 3.1 and so stores
                        // status 6 for it.
                        return false;
                    } else if ("3.0".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                        openPurviewTabActivity(authCode, "authguide_float_tip_app_info_v32");
                    } else {
                        openSecureMainActivity(authCode, "authguide_float_tip_app_info");
                    }
                    break;
                // Only 2.5 uses the security main page; Lite and 3.0 to 4.0 open the newer startup
                // manager page that isActivityJumpSupported checks for code 83.
                case 83:
                    // 关联启动
                    if ("2.5".equals(prefix)) {
                        openSecureMainActivity(authCode, "authguide_float_tip_vivo_secondary_launchv25");
                    } else if (isLite30 || "3.0".equals(prefix) || "3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                        openSecondaryLauchV32V4(authCode, "authguide_float_tip_vivo_secondary_launch");
                    }
                    break;
                case 82:
                    openCleanLockActivity(authCode);
                    break;
                default:
                    // Status 6 is what VIVORom.init stores for codes whose permission ID is -1, so
                    // those codes are refused here instead of opening a page.
                    if (AuthGuidePref.getAuthStatus(authCode) != 6) {
                        if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
                            openNormalAuthSetting(authCode, "authguide_float_tip_vivo_normal_auth_v2");
                        } else if ("3.0".equals(prefix)) {
                            openNormalAuthSetting(authCode, "authguide_float_tip_vivo_normal_auth_v3");
                        } else if ("3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                            openNormalAuthSettingV3V4(authCode, "authguide_float_tip_vivo_normal_auth_v3v4");
                        }
                    } else {
                        status = false;
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            status = false;
        }
        return status;
    }

    /**
     * 判断i管家中的权限详情页是否可以打开
     */
    private boolean normalAuthJumpJudgeV30() {
        // Resolves the security app's permission detail page with no flags; openNormalAuthSetting
        // and isActivityJumpSupported use the result to prefer this page over the permission
        // manager's detail page.
        PackageManager pm = SdkEnv.context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(SECURE_PACKAGE_NAME, SAFEGUARD_SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
        if (pm.resolveActivity(intent, 0) == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isActivityJumpSupported(int authCode) {
        // Mirrors startAuthGuide's page choice: each branch sets the component that would be
        // launched and the check at the end resolves it. A branch that sets nothing, such as an
        // unlisted prefix or a code without a branch, leaves status false.
        boolean status = false;
        try {
            PackageManager pm = SdkEnv.context.getPackageManager();
            Intent intent = new Intent();
            if (authCode == 11) {
                if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
                    intent.setClassName(SECURE_PACKAGE_NAME, SECURE_MAIN_ACTIVITY_NAME);
                } else if ("3.0".equals(prefix)) {
                    // On 3.0 the security app's detail page wins when it resolves, matching
                    // openNormalAuthSetting; otherwise the permission manager page is resolved
                    // instead.
                    if (normalAuthJumpJudgeV30()) {
                        return true;
                    }
                    intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
                } else if ("3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                    intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, PURVIEW_TAB_ACTIVITY_NAME);
                }
            } else if (authCode == 83) {
                if ("2.5".equals(prefix)) {
                    intent.setClassName(SECURE_PACKAGE_NAME, SECURE_MAIN_ACTIVITY_NAME);
                } else if (isLite30 || "3.0".equals(prefix) || "3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                    intent.setClassName(APP_FILTER_MANAGER_PACKAGE_NAME, STARTUP_MANAGER_ACTIVITYROM30_ACTIVITY_NAME);
                }
            } else if (authCode == 5) {
                if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
                    intent.setClassName(SECURE_PACKAGE_NAME, SECURE_MAIN_ACTIVITY_NAME);
                } else if ("3.0".equals(prefix)) {
                    if (normalAuthJumpJudgeV30()) {
                        return true;
                    }
                    intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
                } else if ("3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                    intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
                }
            } else if (authCode == 12) {
                intent.setClassName(ABE_PACKAGE_NAME, EXCESSIVE_POWER_MANAGER_ACTIVITY_NAME);
            } else if (authCode == 7) {
                if (!isLite30 && "3.1".equals(prefix)) {
                    return false;
                } else if ("3.0".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                    intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, PURVIEW_TAB_ACTIVITY_NAME);
                } else {
                    intent.setClassName(SECURE_PACKAGE_NAME, SECURE_MAIN_ACTIVITY_NAME);
                }
            } else if (authCode == 43 || authCode == 44) {
                // Only prefix 4.0 sets a component for 43 and 44, so every other prefix reports
                // false for these codes.
                if ("4.0".equals(prefix)) {
                    intent.setClassName(SECURE_PACKAGE_NAME, SECURE_MAIN_ACTIVITY_NAME);
                }
            } else if (authCode == 26) {
                if ("3.2".equals(prefix) || "4.0".equals(prefix)) {
                    intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
                } else {
                    intent.setClassName(LAUNCHER2_PACKAGE_NAME, PURVIEW_ACTIVITY_NAME);
                }
            } else if (authCode == 24) {
                return super.usageAccessJumpSupported();
            } else if (authCode == 27) {
                return super.noticationListenerJumpSupported();
            } else if (authCode == 28) {
                if ("3.2".equals(prefix)) {
                    intent.setClassName(SYSTEMUI_PACKAGE_NAME, STATUSBAR_SETTING_ACTIVITY_NAME);
                } else {
                    intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
                }
            } else if (authCode == 82) {
                if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
                    intent.setClassName(SECURE_PACKAGE_NAME, ADD_WHITE_LIST_ACTIVITY_NAME);
                } else {
                    // Newer ROMs show a tip instead of a page in openCleanLockActivity, so there
                    // is nothing to resolve and the jump counts as supported.
                    return true;
                }
            } else if (AuthQueryUtil.authCodePermIdMap.containsKey(authCode)) {
                int permissionId = AuthQueryUtil.authCodePermIdMap.get(authCode);
                if (permissionId != -1) {
                    if (AuthGuidePref.getAuthStatus(authCode) != 6) {
                        // && binds tighter than ||, so this holds for non-Lite 3.1, for 3.2 and
                        // for 4.0; Lite devices, 2.x and 3.0 take the else branch with its
                        // security-app check first.
                        if (!isLite30 && "3.1".equals(prefix) || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                            intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
                        } else {
                            if (normalAuthJumpJudgeV30()) {
                                return true;
                            }
                            intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
                        }
                    }
                }
            }
            // getComponent stays null when no branch set a class name; otherwise resolveActivity
            // with flags 0 decides whether the page exists on this device.
            if (intent.getComponent() != null) {
                if (pm.resolveActivity(intent, 0) != null) {
                    status = true;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged only in debug builds, and the method then reports false.
            if (SdkEnv.DEBUG) {
                LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            }
        }
        return status;
    }

    @Override
    public boolean checkDefaultAuthStatus(int authCode) {
        // True when init registered a default for this code, either a built-in one or one from a
        // DefaultStatusEntity whose romId matched.
        return AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode);
    }

    @Override
    public int getDefaultAuthStatus(int authCode) {
        // Codes without a default fall back to 3; e.g. code 2 has no built-in default and returns
        // 3 unless an override list supplied one.
        if (AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode)) {
            return AuthQueryUtil.defaultAuthStatusMap.get(authCode);
        } else {
            return 3;
        }
    }

    @Override
    public Boolean autoOpenAuth() {
        return false;
    }

    @Override
    public int queryAuthStatus(int authCode) {
        // Starts from the cached status, so branches that return early or get no answer still
        // report the last known value.
        int status = AuthGuidePref.getAuthStatus(authCode);
        // Tested first, so on 4.0 with API 23 or higher any code with a non-empty entry in
        // Rom.codePermMap is answered by the base class before the per-code branches below.
        if ("4.0".equals(prefix) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty((String) Rom.codePermMap.get(authCode))) {
            status = super.querySpecialAuthStatus(authCode);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, status);
        } else if (authCode == 43 || authCode == 44) {
            status = super.querySpecialAuthStatus(authCode);
            // 43 and 44 are written together from one query, so the two cached entries always get
            // the same value here.
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(43, status);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(44, status);
        } else if (authCode == 11) {
            int autoStartStatus = AuthQueryUtil.getAutoStartStatus();
            // 3 from the first provider means no answer, so the second provider is tried; if it
            // also yields 3 nothing is written and the cached status is returned.
            if (autoStartStatus == 3) {
                autoStartStatus = AuthQueryUtil.getAutoStartStatusV2();
            }
            if (autoStartStatus != 3) {
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, autoStartStatus);
                status = autoStartStatus;
            }
        } else if (authCode == 5) {
            int floatStatus = AuthQueryUtil.checkFloat();
            if (floatStatus != 3) {
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, floatStatus);
                status = floatStatus;
            }
        } else if (authCode == 28) {
            // A 3 from the base class is not stored; instead the cached status is written back
            // unchanged, which still runs the related-params update.
            int specialStatus = super.querySpecialAuthStatus(authCode);
            if (specialStatus != 3) {
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, specialStatus);
                return specialStatus;
            }
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, status);
        } else if (authCode == 12 || authCode == 25 || authCode == 7) {
            return status;
        } else if (authCode == 26) {
            int shortCutStatus = queryShortCutPermission(SdkEnv.context.getPackageName());
            if (shortCutStatus != 3) {
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, shortCutStatus);
                status = shortCutStatus;
            }
        } else if (authCode == 8 || authCode == 10) {
            return status;
        } else if (authCode == 24 || authCode == 27 || authCode == 66 || authCode == 71) {
            status = super.querySpecialAuthStatus(authCode);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, status);
        } else if (authCode == 82) {
            return status;
        } else {
            if (AuthQueryUtil.authCodePermIdMap.containsKey(authCode) && AuthQueryUtil.authCodePermIdMap.get(authCode) != -1) {
                // Being on the service's trusted-app list overrides any per-permission result and
                // stores 1.
                if (AuthQueryUtil.checkTrustFromVPMService()) {
                    AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, 1);
                    return 1;
                }
                // A failed service call returns 0, which equals none of the V31 values, so under
                // the listed prefixes the cached status is kept.
                int vpmStatus = AuthQueryUtil.getAuthStatus(authCode);
                // The listed prefixes use the V31 result values. A result matching none of the
                // values leaves the cached status, which is then written back.
                if ("2.5".equals(prefix) || "2.6".equals(prefix) || "3.0".equals(prefix) || "3.1".equals(prefix)
                        || "3.2".equals(prefix) || "4.0".equals(prefix)) {
                    // GRANTED_V31, DENIED_V31 and WARNING_V31 (1, 2, 3) become 1, 2 and 8.
                    if (vpmStatus == AuthQueryUtil.GRANTED_V31) {
                        status = 1;
                    } else if (vpmStatus == AuthQueryUtil.DENIED_V31) {
                        status = 2;
                    } else if (vpmStatus == AuthQueryUtil.WARNING_V31) {
                        status = 8;
                    }
                } else {
                    // Reached only when prefix is outside the six values isAdapted accepts, which
                    // uses the older result values with INITIAL mapped to 5.
                    if (vpmStatus == AuthQueryUtil.GRANTED) {
                        status = 1;
                    } else if (vpmStatus == AuthQueryUtil.DENIED) {
                        status = 2;
                    } else if (vpmStatus == AuthQueryUtil.INITIAL) {
                        status = 5;
                    } else if (vpmStatus == AuthQueryUtil.WARNING) {
                        status = 8;
                    }
                }
            }
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, status);
        }
        return status;
    }

    private int queryShortCutPermission(String packageName) {
        // 3 is kept unless a launcher row decides; the launch intent is only null-checked in
        // getShortCutPermissionList, so a package without a launcher entry yields an empty list
        // and 3.
        int permission = 3;
        try {
            Intent intent = SdkEnv.context.getPackageManager().getLaunchIntentForPackage(packageName);
            PackageManager pm = SdkEnv.context.getPackageManager();
            // The title to match is the label of SdkEnv.PACKAGENAME, while the launch intent comes
            // from the packageName argument.
            String appName = pm.getApplicationInfo(SdkEnv.PACKAGENAME, 0).loadLabel(pm).toString();
            List<Integer> permissions = getShortCutPermissionList(SdkEnv.context, appName, intent);
            if (permissions == null || permissions.size() <= 0) {
                // When no favorite row carries the app label, a fixed fallback title is tried
                // once.
                permissions = getShortCutPermissionList(SdkEnv.context, " 360卫士", intent);
            }
            if (permissions != null && permissions.size() > 0) {
                for (Integer ip : permissions) {
                    // Only the low four bits count. The first row whose flag is 0, 1 or 2 decides,
                    // as 1, 2 or 8; e.g. 0x21 masks to 1 and gives 2, while 0x05 masks to 5 and
                    // the loop moves to the next row.
                    int p = ip & 0x0F;
                    if (p == 0) {
                        permission = 1;
                        break;
                    } else if (p == 1) {
                        permission = 2;
                        break;
                    } else if (p == 2) {
                        permission = 8;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including a package name not found for the label lookup, leaves the
            // result at 3.
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return permission;
    }

    private List<Integer> getShortCutPermissionList(Context context, String title, Intent intent) {
        // Never returns null: the list is empty when intent or context is null, and otherwise
        // holds the rows read before any failure.
        List<Integer> permissions = new ArrayList<Integer>();
        if (intent == null || context == null) {
            return permissions;
        }
        Cursor c = null;
        try {
            String selection = null;
            String[] selectionArgs = null;
            // An empty title leaves both selection and arguments null, so the query returns the
            // column for every favorite row.
            if (!TextUtils.isEmpty(title)) {
                selection = String.format("title=?");
            }
            if (!TextUtils.isEmpty(title)) {
                selectionArgs = new String[]{title};
            }
            // The authority comes from LauncherHelper, so the provider queried depends on the
            // launcher it reports.
            String uri = "content://" + LauncherHelper.getAuthority(context) + "/" + "favorites?notify=true";
            c = context.getContentResolver().query(
                    Uri.parse(uri),
                    new String[]{DATABASE_PERMISSION_COLUMN},
                    selection,
                    selectionArgs,
                    null);
            if (c != null) {
                int permission_index = c.getColumnIndex(DATABASE_PERMISSION_COLUMN);
                while (c.moveToNext()) {
                    permissions.add(c.getInt(permission_index));
                }
            }
        } catch (Throwable e) {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        } finally {
            // The cursor is closed in finally whatever happened in the query, and a failing close
            // is only logged.
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable e) {
                    LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
                }
            }
        }
        return permissions;
    }
    /**
     * 以下是与vivo系统相关的一些方法
     */
    static class AuthQueryUtil {
        /**
         * Provider table read by getAutoStartStatus and checkBgStart, both filtered by pkgname;
         * they use the presence of a row, not a column value.
         */
        public static final String URI_FORBID_BG_START_LIST = "content://com.iqoo.secure.provider.secureprovider/forbidbgstartappslist";

        public static final String COLOMN_ID = "_id";

        /**
         * checkFloat reads URI_FLOAT with column currentlmode first and URI_FLOAT_V2 with column
         * currentmode only when the first gives nothing.
         */
        public static final String URI_FLOAT = "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp";

        public static final String URI_FLOAT_V2 = "content://com.vivo.permissionmanager.provider.permission/float_window_apps";

        public static final String COLOMN_CURRENTLMODE = "currentlmode";

        public static final String COLOMN_CURRENTMODE = "currentmode";

        /**
         * Values of getPermissionResult used for prefixes outside the six adapted ones;
         * queryAuthStatus maps GRANTED, DENIED, INITIAL and WARNING to 1, 2, 5 and 8.
         */
        public static final int GRANTED = 0;

        public static final int DENIED = -1;

        public static final int WARNING = 1;

        public static final int INITIAL = 4;

        public static final int MAX_VALUE = 5;

        public static final int PERMISSION_FLAG = 0x0F;//对应的是只取掩码的后四位

        /**
         * Also the value getPermissionStatusFromVPMService returns when its reflective call fails.
         */
        public static final int UNKNOWN = 0;

        /**
         * Values used for the six adapted prefixes; the V31 values below overlap the older ones
         * numerically, so they are only meaningful under the right prefix branch.
         */
        public static final int GRANTED_V31 = 1;

        public static final int DENIED_V31 = 2;

        public static final int WARNING_V31 = 3;

        public static final int UNKNOWN_V31 = 0;

        /**
         * key: 授权code
         * value 权限ID(对应VPM的权限服务) -1表示功能不可用
         */
        public static Map<Integer, Integer> authCodePermIdMap;

        /**
         * Default status per auth code, read by checkDefaultAuthStatus and getDefaultAuthStatus;
         * init fills it with built-in values, then the matching DefaultStatusEntity entries
         * overwrite them.
         */
        public static Map<Integer, Integer> defaultAuthStatusMap;

        public static void init(List<DefaultStatusEntity> defaultStatusList) {

            // Both maps are replaced on every call, so entries from an earlier init never linger.
            authCodePermIdMap = new HashMap<Integer, Integer>();
            defaultAuthStatusMap = new HashMap<Integer, Integer>();

            // Codes 8, 10 and 25 map to -1 unconditionally, and codes 7 and 83 depend on the
            // version checks below; VIVORom.init stores status 6 for every -1 entry.
            authCodePermIdMap.put(1, 0);
            authCodePermIdMap.put(2, 4);
            authCodePermIdMap.put(3, 8);
            authCodePermIdMap.put(4, 10);
            authCodePermIdMap.put(5, 1);
            authCodePermIdMap.put(6, 13);
            authCodePermIdMap.put(8, -1);
            authCodePermIdMap.put(9, 14);
            authCodePermIdMap.put(10, -1);
            authCodePermIdMap.put(11, 1);
            authCodePermIdMap.put(12, 1);
            authCodePermIdMap.put(13, 2);
            authCodePermIdMap.put(14, 1);
            authCodePermIdMap.put(15, 3);
            authCodePermIdMap.put(16, 4);
            authCodePermIdMap.put(17, 9);
            authCodePermIdMap.put(18, 5);
            authCodePermIdMap.put(19, 12);
            authCodePermIdMap.put(20, 16);
            authCodePermIdMap.put(21, 18);
            authCodePermIdMap.put(22, 19);
            authCodePermIdMap.put(23, 5);
            authCodePermIdMap.put(24, 100);
            authCodePermIdMap.put(25, -1);
            authCodePermIdMap.put(26, 1);
            authCodePermIdMap.put(27, 1);
            authCodePermIdMap.put(28, 1);
            authCodePermIdMap.put(43, 1);
            authCodePermIdMap.put(44, 1);
            authCodePermIdMap.put(82, 1);

            // 83 gets permission ID 1 and default 5 only on the listed prefixes or Lite; on
            // non-Lite 2.6, or with an empty prefix, it maps to -1 and has no default.
            if ("2.5".equals(prefix) || isLite30 || "3.0".equals(prefix) || "3.1".equals(prefix) || "3.2".equals(prefix)
                    || "4.0".equals(prefix)) {
                authCodePermIdMap.put(83, 1);
                defaultAuthStatusMap.put(83, 5);
            } else {
                authCodePermIdMap.put(83, -1);
            }

            // Only non-Lite 3.1 maps 7 to -1 and gives it no default, matching startAuthGuide
            // refusing code 7 there; every other prefix, an empty one included, gets ID 1 and
            // default 4.
            if (isLite30 || !"3.1".equals(prefix)) {
                authCodePermIdMap.put(7, 1);
                defaultAuthStatusMap.put(7, 4);
            } else {
                authCodePermIdMap.put(7, -1);
            }

            defaultAuthStatusMap.put(4, 5);
            defaultAuthStatusMap.put(1, 5);
            defaultAuthStatusMap.put(28, 5);
            defaultAuthStatusMap.put(5, 5);
            defaultAuthStatusMap.put(26, 5);
            defaultAuthStatusMap.put(82, 5);

            // Only entities whose romId equals reportHitcode apply, and a later matching entity
            // overwrites an earlier one key by key; since reportHitcode is 0 before a prefix
            // match, an entity with romId 0 would apply then.
            if (null != defaultStatusList) {
                for (DefaultStatusEntity entity : defaultStatusList) {
                    if (entity.getRomId() == reportHitcode) {
                        Map<Integer, Integer> statusMap = entity.getStatusMap();
                        for (Map.Entry<Integer, Integer> entry : statusMap.entrySet()) {
                            int authCode = entry.getKey();
                            int defaultStatus = entry.getValue();
                            defaultAuthStatusMap.put(authCode, defaultStatus);
                        }
                    }
                }
            }
        }

        /**
         * 根据VPM查询权限的状态
         *
         * @param permissionId VPM中定义的权限ID
         */
        private static int getPermissionStatusFromVPMService(int permissionId) {
            // Calls getAppPermission(String) on the named system service with this SDK's package,
            // then getPermissionResult(int) on the returned object; getDeclaredMethod finds only
            // methods the runtime class itself declares. Any failure, including a null service, is
            // logged and gives UNKNOWN.
            int status = UNKNOWN;
            try {
                Object instance;
                Object ownerInfo;
                Method methodGetService;
                Method methodGetAppPermission;
                instance = SdkEnv.context.getSystemService("vivo_permission_service");
                methodGetService = instance.getClass().getDeclaredMethod("getAppPermission",
                        new Class[]{String.class});
                ownerInfo = methodGetService.invoke(instance, new Object[]{SdkEnv.PACKAGENAME});

                methodGetAppPermission = ownerInfo.getClass().getDeclaredMethod("getPermissionResult", new Class[]{int.class});
                status = (Integer) methodGetAppPermission.invoke(ownerInfo, permissionId);
            } catch (Exception e) {
                LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            }
            return status;
        }

        /**
         * 使用VPM的接口查询信任应用列表
         */
        private static Boolean checkTrustFromVPMService() {
            // Returns true at the first entry whose reflective getPackageName equals the context's
            // package name; an empty list or any reflective failure gives false.
            try {
                Object object = SdkEnv.context.getSystemService("vivo_permission_service");
                Method getTrustedAppList = object.getClass().getDeclaredMethod("getTrustedAppList");
                List apps = (List) getTrustedAppList.invoke(object);
                for (int i = 0; i < apps.size(); i++) {
                    Method methodu = apps.get(i).getClass().getDeclaredMethod("getPackageName");
                    String packageName = (String) methodu.invoke(apps.get(i));
                    if (packageName.equals(SdkEnv.context.getPackageName()))
                        return true;
                }
            } catch (Exception e) {
                LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            }
            return false;
        }

        /**
         * 获取权限状态
         */
        public static int getAuthStatus(int authCode) {
            // Returns 0 when the code is not mapped or maps to -1, except code 5, which then goes
            // to checkFloat; otherwise the raw service value comes back for queryAuthStatus to
            // translate.
            int status = 0;
            if (authCodePermIdMap.containsKey(authCode)) {
                int permissionId = authCodePermIdMap.get(authCode);
                if (permissionId != -1)
                    status = getPermissionStatusFromVPMService(permissionId);
                else if (authCode == 5) {
                    status = checkFloat();
                    return status;
                }
            }
            return status;
        }

        /**
         * @return 1 允许自启动,2 禁止自启动,3 未知
         */
        private static int getAutoStartStatus() {
            // A non-null cursor decides: any row for this package gives 1, no rows give 2; a null
            // cursor or an exception keeps 3, which makes queryAuthStatus try
            // getAutoStartStatusV2.
            int status = 3;//未知(跳转设置界面处理)
            try {
                Uri uri = Uri.parse(URI_FORBID_BG_START_LIST);
                ContentResolver cr = SdkEnv.context.getContentResolver();
                Cursor cursor = cr.query(uri, null, "pkgname=?",
                        new String[]{SdkEnv.context.getPackageName()}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        status = 1;
                    } else {
                        status = 2;
                    }
                }
            } catch (Exception e) {
                LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            }
            return status;
        }

        /**
         * @return 1 允许自启动,2 禁止自启动,3 未知
         */
        private static int getAutoStartStatusV2() {
            int currentState = 3;

            String pkg = SdkEnv.context.getPackageName();
            String urlString = "content://com.vivo.permissionmanager.provider.permission/bg_start_up_apps";
            String[] selectionArgs = new String[]{"currentstate"};
            Cursor cursor = null;
            try {
                // The array passed as projection holds the single column currentstate. Only the
                // first row counts: 1 gives 2 and any other value gives 1, e.g. 0 gives 1; no
                // rows, a null cursor or a failure keeps 3.
                cursor = SdkEnv.context.getContentResolver().query(Uri.parse(urlString),
                        selectionArgs, "pkgname=?", new String[]{pkg},
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int ret = cursor.getInt(0);
                    currentState = ret == 1 ? 2 : 1;
                }
            } catch (Exception e) {
                LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            }
            return currentState;
        }

        /**
         * 通过原始URI查询状态信息
         *
         * @param urlString    URI
         * @param columnString 表列名
         * @return URI对应的库中列的状态
         */
        private static String queryRawProvider(String urlString, String columnString) {
            // Walks every matching row and keeps the column value of the last one; no rows, a null
            // cursor or a failure returns the empty string.
            String temp = "";
            Cursor cursor;
            try {
                Uri url = Uri.parse(urlString);
                cursor = SdkEnv.context.getContentResolver().query(url, null, "pkgname=?", new String[]{SdkEnv.PACKAGENAME}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        temp = cursor.getString(cursor.getColumnIndex(columnString));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            }
            return temp;
        }


        /**
         * 通过provider查询悬浮窗权限
         *
         * @return 返回悬浮窗的权限（状态）
         */
        private static int checkFloat() {
            // Flag "0" gives 1, "1" gives 2 and any other number gives 3; empty results from both
            // URIs also give 3, which queryAuthStatus treats as no answer and does not store.
            int status;
            int flag = 0;
            String str = queryRawProvider(URI_FLOAT, COLOMN_CURRENTLMODE);
            if (TextUtils.isEmpty(str)) {//查询不到，再查询新的悬浮窗URI
                str = queryRawProvider(URI_FLOAT_V2, COLOMN_CURRENTMODE);
            }
            if (TextUtils.isEmpty(str)) {
                status = 3;//未知(跳转设置界面处理)
                return status;
            }
            //vivo定义的 权限标记,根据标记的值判断权限状态
            flag = Integer.valueOf(str);
            switch (flag) {
                case 0:
                    status = 1;
                    break;
                case 1:
                    status = 2;
                    break;
                default:
                    status = 3;
                    break;
            }
            return status;
        }

        /**
         * 查询禁止后台启动列表
         *
         * @return 不在列表中返回2，否则返回1
         */
        private static int checkBgStart() {
            // A provider failure also yields the empty string from queryRawProvider and therefore
            // gives 2, the same as not being listed.
            int status;
            String temp = queryRawProvider(URI_FORBID_BG_START_LIST, COLOMN_ID);
            if (TextUtils.isEmpty(temp)) {
                status = 2;
            } else {
                status = 1;
            }
            return status;
        }
    }

    @Override
    public int getReportHitCode() {
        // 0 until isAdapted has matched a prefix; static, so all instances report the same code.
        return reportHitcode;
    }

    /**
     * As in the other open helpers, startActivity runs before onUIJump, so if the launch throws no
     * tip is shown and startAuthGuide catches the exception and returns false.
     */
    private void openAllowNotificationActivityV32(int authCode, String tip) {
        Intent intent = new Intent();
        intent.setClassName(SYSTEMUI_PACKAGE_NAME, STATUSBAR_SETTING_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    /**
     * Shares the app details page with the storage cases 43 and 44; only the tip key differs.
     */
    private void openAllowNotificationActivity(int authCode, String tip) {
        openAppDetailsActivity(authCode, tip);
    }

    /**
     * Opens the older startup manager activity, where openSecondaryLauchV32V4 opens the Rom30
     * variant of the same app filter package.
     */
    private void openSecondaryLauchV25(int authCode, String tip) {
        LogUtils.logDebug(SdkEnv.TAG, "openSecondaryLauchV25()");
        Intent intent1 = new Intent();
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.setClassName(APP_FILTER_MANAGER_PACKAGE_NAME, STARTUP_MANAGER_ACTIVITY_NAME);
        SdkEnv.context.startActivity(intent1);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    /**
     * The target matches what isActivityJumpSupported resolves for code 83 on Lite and on 3.0 to
     * 4.0.
     */
    private void openSecondaryLauchV32V4(int authCode, String tip) {
        LogUtils.logDebug(SdkEnv.TAG, "openSecondaryLauchV32V4()");
        Intent intent1 = new Intent();
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.setClassName(APP_FILTER_MANAGER_PACKAGE_NAME, STARTUP_MANAGER_ACTIVITYROM30_ACTIVITY_NAME);
        SdkEnv.context.startActivity(intent1);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    /**
     * The same launcher page that isActivityJumpSupported resolves for code 26 outside 3.2 and
     * 4.0.
     */
    private void openShortCutActivity(int authCode, String tip) {
        LogUtils.logDebug(SdkEnv.TAG, "openShortCutActivity()");
        Intent i1 = new Intent();
        i1.setClassName(LAUNCHER2_PACKAGE_NAME, PURVIEW_ACTIVITY_NAME);
        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(i1);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    /**
     * Passes this SDK's package and label as extras packagename and title, so the detail page
     * concerns this app rather than opening generically.
     */
    private void openNormalAuthSettingV3V4(int authCode, String tip) {
        LogUtils.logDebug(SdkEnv.TAG, "openNormalAuthSettingV3V4()");
        Intent intentn3 = new Intent();
        intentn3.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
        intentn3.putExtra("packagename", SdkEnv.PACKAGENAME);
        intentn3.putExtra("title", SdkEnv.LABEL);
        intentn3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intentn3);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    private void openNormalAuthSetting(int authCode, String tip) {
        LogUtils.logDebug(SdkEnv.TAG, "openNormalAuthSetting()");
        Intent intentn = new Intent();
        // Re-resolves the security app page at launch time, so the choice follows the same test
        // isActivityJumpSupported makes for 3.0.
        if (normalAuthJumpJudgeV30()) {
            intentn.setClassName(SECURE_PACKAGE_NAME, SAFEGUARD_SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
        } else {
            intentn.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, SOFT_PERMISSION_DETAIL_ACTIVITY_NAME);
        }
        intentn.putExtra("packagename", SdkEnv.PACKAGENAME);
        intentn.putExtra("title", SdkEnv.LABEL);
        intentn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intentn);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    private void openCleanLockActivity(int authCode) {
        LogUtils.logDebug(SdkEnv.TAG, "openCleanLockActivity()");
        // 2.x and Lite get the whitelist page; other prefixes get no activity, only onUIJump with
        // type 4 and a fixed flag string, which is why isActivityJumpSupported reports true for 82
        // there.
        if ("2.5".equals(prefix) || "2.6".equals(prefix) || isLite30) {
            Intent intent = new Intent();
            intent.setClassName(SECURE_PACKAGE_NAME, ADD_WHITE_LIST_ACTIVITY_NAME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SdkEnv.context.startActivity(intent);
            SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_clean_clock");
        } else {
            String flag = "letv_vivo_oppo_miui_clean_lock_v1";
            SdkEnv.uiProxy.onUIJump(4, authCode, flag);
        }
    }

    /**
     * No extras are passed, unlike openNormalAuthSettingV3V4, so the page is not pointed at this
     * app.
     */
    private void openPurviewTabActivity(int authCode, String tip) {
        LogUtils.logDebug(SdkEnv.TAG, "openPurviewTabActivity()");
        Intent intent = new Intent();
        intent.setClassName(PERMISSION_MANAGER_PACKAGE_NAME, PURVIEW_TAB_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    /**
     * Opens the security app's main page with no extras; it serves the 2.x and Lite paths of
     * several codes.
     */
    private void openSecureMainActivity(int authCode, String tip) {
        LogUtils.logDebug(SdkEnv.TAG, "openSecureMainActivity()");
        Intent intent = new Intent();
        intent.setClassName(SECURE_PACKAGE_NAME, SECURE_MAIN_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    /**
     * The tip key is fixed rather than passed in; isActivityJumpSupported resolves the same
     * component for code 12 on every prefix.
     */
    private void openBackgroundHighConsumption(int authCode) {
        LogUtils.logDebug(SdkEnv.TAG, "openBackgroundHighConsumption()");
        Intent intent = new Intent();
        intent.setClassName(ABE_PACKAGE_NAME, EXCESSIVE_POWER_MANAGER_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_vivo_background");
    }

    /**
     * The package goes in the extra named package, while the permission manager pages use
     * packagename.
     */
    private void openAppDetailsActivity(int authCode, String tip) {
        Intent i4 = new Intent();
        i4.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
        i4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i4.putExtra("package", SdkEnv.PACKAGENAME);
        SdkEnv.context.startActivity(i4);
        SdkEnv.uiProxy.onUIJump(2, authCode, tip);
    }

    /**
     * Opens the whitelist page used by openCleanLockActivity on older ROMs, but with an empty tip
     * key.
     */
    private void openPhoneoptimizeAddWhiteListActivity(int authCode) {
        LogUtils.logDebug(SdkEnv.TAG, "openAutoStartManagementActivity()");
        Intent intent = new Intent();
        intent.setClassName(SECURE_PACKAGE_NAME, ADD_WHITE_LIST_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, "");
    }

    @Override
    public String getName() {
        // null until isAdapted has run on this instance.
        return romName;
    }

    @Override
    public String getVersion() {
        // The full version string, not the three-character prefix; null until isAdapted has run.
        return romVersion;
    }

    @Override
    public boolean isAuthCodeRequestSupported(int authCode) {
        // True for every code on prefix 4.0; on any other prefix only codes 66 and 71.
        if ("4.0".equals(prefix) || authCode == 66 || authCode == 71) {
            return true;
        }
        return false;
    }

    @Override
    public void processAuthAsRoot() {
        //do nothing
    }
}
