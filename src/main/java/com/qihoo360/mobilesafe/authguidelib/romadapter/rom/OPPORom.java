/*
 * Adapts the permission-guide flow to one vendor ROM family by branching on the ROM version
 * string. isAdapted must run first: it reads the ROM name and version, picks a report code and, on
 * 3.0–3.2, probes which safety-center activities resolve, storing their package and class names in
 * fields. The static romVersion and reportHitcode it sets are then read by the nested
 * AuthQueryUtil.init, which builds the static maps that startAuthGuide, isActivityJumpSupported
 * and queryAuthStatus consult. Status is read from AppOps, the safety-center content provider or
 * the bpm.xml file and saved through AuthGuidePrefWrapper. autoOpenAuth adds this package to
 * bpm.xml and reads the file back to confirm.
 */
package com.qihoo360.mobilesafe.authguidelib.romadapter.rom;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.qihoo360.mobilesafe.authguidelib.entity.DefaultStatusEntity;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePref;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePrefWrapper;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.PermissionUtils;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.RomUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OPPORom extends Rom {

	/**
	 * Static and null until isAdapted runs, and shared with AuthQueryUtil.init. Nearly every
	 * method calls startsWith on it, so calling them before isAdapted throws a
	 * NullPointerException.
	 */
	private static String romVersion;
	private String romName;
	/**
	 * Stays 0 unless isAdapted takes the 3.x branch (set to 2) or the 2.1-or-later branch (set to
	 * 1). Only case 12 of startAuthGuide reads it.
	 */
	private int mCurrentColorOsVersion;

	//Activity 名称常量
	private static final String LAUNCHER_PACKAGE_NAME = "com.oppo.launcher";
	private static final String SHORTCUT_SETTINGS_ACTIVITY_NAME = LAUNCHER_PACKAGE_NAME
			+ ".shortcut.ShortcutSettingsActivity";
	private static final String SAFECENTER_PACKAGE_NAME = "com.coloros.safecenter";
	private static final String COLOR_SAFECENTER_PACKAGE_NAME = "com.color.safecenter";
	private static final String PERMISSION_MANAGER_ACTIVITY_NAME = SAFECENTER_PACKAGE_NAME
			+ ".permission.PermissionManagerActivity";
	private static final String FLOAT_WINDOW_LIST_CLASS_NAME = ".permission.floatwindow.FloatWindowListActivity";

	private static final String SYS_FLOAT_WINDOW_LIST_CLASS_NAME = ".sysfloatwindow.FloatWindowListActivity";
	private static final String STARTUP_APP_LIST_ACTIVITY_NAME = SAFECENTER_PACKAGE_NAME
			+ ".startupapp.StartupAppListActivity";
	private static final String PERMISSION_STARTUP_APP_LIST_ACTIVITY_NAME = SAFECENTER_PACKAGE_NAME
			+ ".permission.startup.StartupAppListActivity";
	private static final String POWER_CONSUMPTION_ACTIVITY_NAME = "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
	private static final String POWER_APPS_BGSETTING_ACTIVITY_NAME = "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting";
	private static final String INSTALLED_APP_DETAILS_ACTIVITY_NAME = "com.android.settings.applications.InstalledAppDetails";
	private static final String NOTIFICATION_MANAGER_PACKAGE_NAME = "com.coloros.notificationmanager";
	private static final String APP_DETAIL_PREFERENCE_ACTIVITY_NAME = NOTIFICATION_MANAGER_PACKAGE_NAME
			+ ".AppDetailPreferenceActivity";

	private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
	private static final String OPPO_GUARDELF_PACKAGE_NAME = "com.coloros.oppoguardelf";

	private static final String PERMISSION_TOP_ACTIVITY_NAME = "com.coloros.privacypermissionsentry.PermissionTopActivity";

	private static final int COLOROS_VERSION_V2 = 1;

	private static final int COLOROS_VERSION_V3 = 2;

	/**
	 * Passed to PermissionUtils.checkOp in queryAuthStatus. A result of 3 there is treated as "not
	 * known", and the stored status is kept.
	 */
	private static final int FLOAT_WINDOW_OP_CODE = 24;

	/**
	 * Set by isAdapted from the version prefix. AuthQueryUtil.init also uses it to pick which
	 * caller-supplied default-status entries to apply, so it must be set before init.
	 */
	private static int reportHitcode = 0; //统计的机型,0:默认值
	private static String versionOta = "";  //ro.build.version.ota 的值

	/**
	 * Oppo 需要添加的参数
	 */
	private String mNormalAuthActivityPackageNameV3 = "";
	/**
	 * Filled only by the 3.0–3.2 branch of isAdapted, and only when a candidate activity resolves.
	 * Otherwise these stay empty strings and are passed as-is to RomUtils.isLegalToJump.
	 */
	private String mNormalAuthActivityClassNameV3 = "";
	private String mAutoStartActivityPackageNameV2 = "";
	private String mAutoStartActivityClassNameV2 = "";
	private String mAutoStartActivityPackageNameV3 = "";
	private String mAutoStartActivityClassNameV3 = "";
	private String mFloatActivityPackageNameV3 = "";
	private String mFloatActivityClassNameV3 = "";

	/**
	 * Starts true and is only ever set to false, never back to true. Once one call has marked the
	 * ROM unadapted, later calls also return false.
	 */
	private boolean isAdapted = true;



	@Override
	public boolean isAdapted() {
		// The pair's first element is the ROM name and its second the version. Both are cast to
		// String, and the version must be non-null for the startsWith checks below.
		Pair romInfo = RomUtils.getRomNameVersionPair();
		romName = (String) romInfo.first;
		romVersion = (String) romInfo.second;
		// Any exception from the property read or from the PackageManager probes lands in the
		// catch, which marks the ROM unadapted.
		try {
			versionOta = RomUtils.getSystemProperty("ro.build.version.ota");
			// This is prefix matching, so "3.2.1" takes this branch and later gets report code
			// 403, while "3.10" would also match "3.1".
			if (romVersion.startsWith("3.0") ||romVersion.startsWith("3.1") || romVersion.startsWith("3.2")) {
				mCurrentColorOsVersion = COLOROS_VERSION_V3;
				PackageManager pm = SdkEnv.context.getPackageManager();
				Intent normalAuthIntentV3 = new Intent();
				normalAuthIntentV3.setClassName(SAFECENTER_PACKAGE_NAME, PERMISSION_MANAGER_ACTIVITY_NAME);
				Intent normalAuthIntentV3Color = new Intent();
				normalAuthIntentV3Color.setClassName(COLOR_SAFECENTER_PACKAGE_NAME, PERMISSION_MANAGER_ACTIVITY_NAME);
				// The COLOR_SAFECENTER package is tried before the SAFECENTER one. If neither
				// resolves, both normal-auth fields stay empty, and openNormalAuthSetting falls
				// back to the app-details page.
				if(pm.resolveActivity(normalAuthIntentV3Color, 0) != null){
					mNormalAuthActivityPackageNameV3 = COLOR_SAFECENTER_PACKAGE_NAME;
					mNormalAuthActivityClassNameV3 = PERMISSION_MANAGER_ACTIVITY_NAME;
				}else if(pm.resolveActivity(normalAuthIntentV3, 0) != null){
					mNormalAuthActivityPackageNameV3 = SAFECENTER_PACKAGE_NAME;
					mNormalAuthActivityClassNameV3 = PERMISSION_MANAGER_ACTIVITY_NAME;
				}
				mAutoStartActivityPackageNameV3 = SAFECENTER_PACKAGE_NAME;
				Intent autoStartActivityIntentV3Color = new Intent();
				// Both auto-start candidates live in SAFECENTER_PACKAGE_NAME and differ only in
				// class. The startupapp class is preferred over the permission.startup one.
				autoStartActivityIntentV3Color.setClassName(mAutoStartActivityPackageNameV3, STARTUP_APP_LIST_ACTIVITY_NAME);
				Intent autoStartActivityIntentV3 = new Intent();
				autoStartActivityIntentV3.setClassName(mAutoStartActivityPackageNameV3, PERMISSION_STARTUP_APP_LIST_ACTIVITY_NAME);
				if(pm.resolveActivity(autoStartActivityIntentV3Color, 0) != null){
					mAutoStartActivityClassNameV3 = STARTUP_APP_LIST_ACTIVITY_NAME;
				}else if(pm.resolveActivity(autoStartActivityIntentV3, 0) != null){
					mAutoStartActivityClassNameV3 = PERMISSION_STARTUP_APP_LIST_ACTIVITY_NAME;
				}
				Intent floatIntentV3Color = new Intent();
				floatIntentV3Color.setClassName(COLOR_SAFECENTER_PACKAGE_NAME,
						(COLOR_SAFECENTER_PACKAGE_NAME + FLOAT_WINDOW_LIST_CLASS_NAME));
				Intent floatIntentV3 = new Intent();
				floatIntentV3.setClassName(SAFECENTER_PACKAGE_NAME,
						(SAFECENTER_PACKAGE_NAME + FLOAT_WINDOW_LIST_CLASS_NAME));
				Intent floatIntentV3Sys = new Intent();
				floatIntentV3Sys.setClassName(SAFECENTER_PACKAGE_NAME,
						(SAFECENTER_PACKAGE_NAME + SYS_FLOAT_WINDOW_LIST_CLASS_NAME));
				// The probe order sets the preference: the color package's float list first, then
				// the safety center's float list, then its system float list. The first one that
				// resolves wins.
				if (pm.resolveActivity(floatIntentV3Color, 0) != null) {
					mFloatActivityPackageNameV3 = COLOR_SAFECENTER_PACKAGE_NAME;
					mFloatActivityClassNameV3 = (COLOR_SAFECENTER_PACKAGE_NAME + FLOAT_WINDOW_LIST_CLASS_NAME);
				} else if (pm.resolveActivity(floatIntentV3, 0) != null){
					mFloatActivityPackageNameV3 = SAFECENTER_PACKAGE_NAME;
					mFloatActivityClassNameV3 = (SAFECENTER_PACKAGE_NAME + FLOAT_WINDOW_LIST_CLASS_NAME);
				}else if (pm.resolveActivity(floatIntentV3Sys, 0) != null) {
					mFloatActivityPackageNameV3 = SAFECENTER_PACKAGE_NAME;
					mFloatActivityClassNameV3 = (SAFECENTER_PACKAGE_NAME + SYS_FLOAT_WINDOW_LIST_CLASS_NAME);
				}
				if (romVersion.startsWith("3.0")) {
					reportHitcode = 401;
				} else if (romVersion.startsWith("3.1")){
					reportHitcode = 402;
				} else if (romVersion.startsWith("3.2")) {
					reportHitcode = 403;
				}
			}else if(romVersion.startsWith("5.0")){
				reportHitcode = 404;
			}else if(romVersion.startsWith("5.1")){
				reportHitcode = 405;
			} else if (RomUtils.isUpperThanVersion(romVersion, "2.1") ||
					romVersion.contains("2.1")) {
				// ROMs at 2.1 or later that match none of the prefixes above are tagged V2 but
				// still reported as not adapted. Older versions fall to the final else.
				mCurrentColorOsVersion = COLOROS_VERSION_V2;
				isAdapted = false;
			} else {
				isAdapted = false;
			}
		}catch (Exception e) {
			LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
			isAdapted = false;
		}

		// Returns the cumulative flag rather than a fresh result, so a value set to false earlier
		// is never reset here.
		return isAdapted;
	}

	@Override
	public String getName() {
		return romName;
	}

	@Override
	public String getVersion() {
		return romVersion;
	}

	@Override
	public int getReportHitCode() {
		return reportHitcode;
	}

	@Override
	public Boolean autoOpenAuth() {
		LogUtils.logDebug(SdkEnv.TAG, "autoOpenAuth");
		// Delegates to the bpm.xml write. The Boolean is true only when this package was newly
		// added and then confirmed by reading the file back.
		return changeProtectedSwitch();
	}

	@Override
	public boolean startAuthGuide(int authCode) {
		LogUtils.logDebug(SdkEnv.TAG, "OPPORom.startAuthGuide()");
		// Each branch launches a screen and tells SdkEnv.uiProxy which tip key to show. Any
		// exception, such as startActivity failing, is logged and the method returns false.
		try {
			switch (authCode) {
			case 11: { //自启动
				// On 5.x the app-details page is opened with a 5.x tip. Other versions go through
				// openAutoStartManagementActivityV3, which chooses between the auto-start list and
				// the permission top page.
				if(romVersion.startsWith("5.0")||romVersion.startsWith("5.1")){
					openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_autostart_5");
					return true;
				}else{
					openAutoStartManagementActivityV3(authCode);
				}
				return true;
			}
			case 5: { //悬浮窗
				if(romVersion.startsWith("5.0")||romVersion.startsWith("5.1")){
					openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_float_windows_5");
					return true;
				}else {
					openFloatManage(authCode);
				}
				return true;
			}
			case 12: { //后台运行
				if(romVersion.startsWith("5.0")||romVersion.startsWith("5.1")){
					openPowerAppsBgSettingV3(authCode, "authguide_float_tip_oppo_background_5");
					return true;
				}
				// Outside 5.x this branch works only when isAdapted set the 3.x tag. Any other
				// version returns false without launching anything.
				if (mCurrentColorOsVersion == COLOROS_VERSION_V3) {
					openPowerAppsBgSettingV3(authCode, "authguide_float_tip_oppo_background");
					return true;
				}
				return false;
			}
			case 28: { //允许通知
				if(romVersion.startsWith("5.0")||romVersion.startsWith("5.1")){
					openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_allow_notification_v31");
				} else if (!romVersion.startsWith("3.0") && !romVersion.startsWith("3.1") && !romVersion.startsWith("3.2")){
					openAllowNotificationActivity(authCode);
				} else {
					openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_allow_notification_v31");
				}
				return true;
			}
			case 43: //读写sd卡权限
				openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_read_and_write_sdcard_auth");
				return true;
			case 44: //写sd卡权限
				openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_read_and_write_sdcard_auth");
				return true;
			case 26: { //桌面快捷方式
				// On versions other than 3.x and 5.x no shortcut page is opened, yet the method
				// still returns true.
				if (romVersion.startsWith("5.0") || romVersion.startsWith("5.1")) {
					openShortcutSettingsActivity(authCode, "authguide_float_tip_oppo_launcher_shortcut");
					return true;
				} else if (romVersion.startsWith("3.0") || romVersion.startsWith("3.1") || romVersion.startsWith("3.2")) {
					openShortcutSettingsActivity(authCode, "authguide_float_tip_oppo_launcher_shortcutv3");
					return true;
				}
				return true;
			}
			case 24: //使用情况访问权限
				return super.startGuideSpecialAuth(authCode, "authguide_float_tip_oppo_usage");
			case 27: //通知使用权限
				return super.startGuideSpecialAuth(authCode, "authguide_float_tip_oppo_read_app_msg");
			case 82://COLOROS V3.0锁屏应用
				// The lock-screen step only produces a UI jump on 3.0. Other versions report
				// false.
				if (romVersion.startsWith("3.0")) {
					openCleanLockActivity(authCode);
					return true;
				}
				return false;
			case 83: {//二次起跳权限
				// On 5.x this uses app details, and on 3.2 the permission top page. Other versions
				// launch nothing but still return true.
				if(romVersion.startsWith("5.0") || romVersion.startsWith("5.1")) {
					openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_secondary_launch_5");
					return true;
				} else if (romVersion.startsWith("3.2")) {
					openSecondaryLaunchActivityv32(authCode);
					return true;
				}
				return true;
			}
			default: {
				// Codes whose permission index is -1 are treated as unsupported and return false.
				// Every other code is sent to the permission-manager page, or to app details if
				// that page cannot be reached.
				if (AuthQueryUtil.authCodePermIndexMap.get(authCode) != -1) {
					openNormalAuthSetting(authCode);
					return true;
				}
				return false;
			}
			}
		} catch (Exception e) {
			LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean isActivityJumpSupported(int authCode) {
		try {
			if (AuthQueryUtil.authCodePermIndexMap.containsKey(authCode)) {
				PackageManager pm = SdkEnv.context.getPackageManager();
				Intent intent = new Intent();
				if (authCode == 11) {
					if(romVersion.startsWith("5.0")||romVersion.startsWith("5.1")) { //如果为5.0或5.1用如下
						intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
					}else{
						// A resolvable auto-start page short-circuits to true only outside 3.0 and
						// 3.1. On those two versions support depends on whether the permission top
						// page resolves, which mirrors what openAutoStartManagementActivityV3
						// launches.
						boolean jumpLeagal = RomUtils.isLegalToJump(mAutoStartActivityPackageNameV3, mAutoStartActivityClassNameV3);
						if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
						if(jumpLeagal && !romVersion.startsWith("3.0") && !romVersion.startsWith("3.1")){
							return true;
						}
						intent.setClassName(SAFECENTER_PACKAGE_NAME, PERMISSION_TOP_ACTIVITY_NAME);
					}
				} else if (authCode == 82) {
					return romVersion.startsWith("3.0");
				} else if (authCode == 28) {
					// The notification-manager page is tested only on versions outside 3.x and
					// 5.x, matching case 28 of startAuthGuide.
					if(!romVersion.startsWith("3.0") && !romVersion.startsWith("3.1") && !romVersion.startsWith("3.2") && !romVersion.startsWith("5.0") && !romVersion.startsWith("5.1")) {
						intent.setClassName(NOTIFICATION_MANAGER_PACKAGE_NAME, APP_DETAIL_PREFERENCE_ACTIVITY_NAME);
					} else {
						intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
					}
				} else if (authCode == 27) {
					return super.noticationListenerJumpSupported();
				} else if (authCode == 24) {
					return super.usageAccessJumpSupported();
				} else if(authCode == 83) {
					// On versions other than 5.x and 3.2 no component is set, so the final check
					// returns false even though startAuthGuide returns true for 83.
					if(romVersion.startsWith("5.0") || romVersion.startsWith("5.1")) { //如果版本为5.0，5.1用如下
						intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
					}else if(romVersion.startsWith("3.2")){
						intent.setClassName(SAFECENTER_PACKAGE_NAME, PERMISSION_TOP_ACTIVITY_NAME);
					}
				} else if (12 == authCode) {
					// If the background-settings page passes the probe, that is enough. Otherwise
					// support depends on whether the power-consumption page, which
					// openPowerAppsActivityUpAndroidM opens, resolves.
					boolean jumpLeagal = RomUtils.isLegalToJump(OPPO_GUARDELF_PACKAGE_NAME, POWER_APPS_BGSETTING_ACTIVITY_NAME);
					if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
					if(jumpLeagal) {
						return true;
					}
					intent.setClassName(OPPO_GUARDELF_PACKAGE_NAME, POWER_CONSUMPTION_ACTIVITY_NAME);
				} else if (5 == authCode) {
					if(romVersion.startsWith("5.0")||romVersion.startsWith("5.1")){
						intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
					}else{
						boolean jumpLeagal = RomUtils.isLegalToJump(mFloatActivityPackageNameV3, mFloatActivityClassNameV3);
						if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
						// On 3.0–3.2 the float list is never reported directly. The answer comes
						// from the permission top page, matching openFloatManage.
						if(jumpLeagal && !romVersion.startsWith("3.0") && !romVersion.startsWith("3.1") && !romVersion.startsWith("3.2")){
							return true;
						}
						intent.setClassName(SAFECENTER_PACKAGE_NAME, PERMISSION_TOP_ACTIVITY_NAME);
					}
				} else if(authCode == 26) {
					if(romVersion.startsWith("3.0") || romVersion.startsWith("3.1") || romVersion.startsWith("3.2") || romVersion.startsWith("5.0") || romVersion.startsWith("5.1")) {
						intent.setClassName(LAUNCHER_PACKAGE_NAME, SHORTCUT_SETTINGS_ACTIVITY_NAME);
					}
				} else if (authCode == 43 || authCode == 44) {
					// Below API 23 the storage codes are never reported as jumpable.
					if (Build.VERSION.SDK_INT < 23) {
						return false;
					}
					intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
				} else if (AuthQueryUtil.authCodePermIndexMap.containsKey(authCode) && AuthQueryUtil.authCodePermIndexMap.get(authCode) != -1 &&
						AuthGuidePref.getAuthStatus(authCode) != 6) {
					boolean jumpLeagal = RomUtils.isLegalToJump(mNormalAuthActivityPackageNameV3, mNormalAuthActivityClassNameV3);
					if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
					if (jumpLeagal) {
						return true;
					}
					intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
				}
				// The null-component check stops an empty intent from being resolved. It covers
				// every branch above that set no class name.
				return intent.getComponent() != null && pm.resolveActivity(intent, 0) != null;
			}
		} catch (Exception e) {
			if(SdkEnv.DEBUG) LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean checkDefaultAuthStatus(int authCode) {
		// True only for codes given a default by AuthQueryUtil.init, either built in or supplied
		// by the caller for the current report code.
		return AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode);
	}

	@Override
	public int getDefaultAuthStatus(int authCode) {
		// Codes with no default get 3.
		return AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode) ? AuthQueryUtil.defaultAuthStatusMap.get(authCode) : 3;
	}

	@Override
	public int queryAuthStatus(int authCode) {
		// The stored status is the fallback value. Branches that cannot read a fresh status return
		// or re-store it unchanged.
		int authStatus = AuthGuidePref.getAuthStatus(authCode);
		// On API 23+ with version 3.1, 3.2 or 5.0, any code with a non-empty entry in the
		// inherited codePermMap is queried through the runtime-permission path. This takes
		// priority over every per-code branch below.
		if (Build.VERSION.SDK_INT >= 23 && (romVersion.startsWith("3.1") || romVersion.startsWith("3.2") || romVersion.startsWith("5.0")) && !TextUtils.isEmpty((String) codePermMap.get(authCode))) {
			authStatus = super.querySpecialAuthStatus(authCode);
			AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, authStatus);
			return authStatus;
		} else if (authCode == 43 || authCode == 44) {
			authStatus = super.querySpecialAuthStatus(authCode);
			// Codes 43 and 44 share one result, so both are updated together whichever of them was
			// asked about.
			AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(43, authStatus);
			AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(44, authStatus);
			return authStatus;
		} else if (authCode == 5) {
			// If AppOps answers 3, the branch falls through and the previously stored value is
			// re-saved at the end.
			int afAuthStatus = PermissionUtils.checkOp(SdkEnv.context, FLOAT_WINDOW_OP_CODE);
			if (afAuthStatus != 3) {
				AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, afAuthStatus);
				return afAuthStatus;
			}
		} else if (11 == authCode) {
			// Auto-start has no queryable source here. The stored status is returned without being
			// written again.
			return authStatus;
		} else if (authCode == 28) {
			int notificationAuthStatus = super.querySpecialAuthStatus(authCode);
			if (notificationAuthStatus != 3) {
				AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, notificationAuthStatus);
				return notificationAuthStatus;
			}
		} else if (authCode == 6 || authCode == 82 || authCode == 7 || authCode == 8 || authCode == 10
				|| authCode == 15 || authCode == 25 || authCode == 26) {
			// These codes return whatever is stored, without any query or update.
			return authStatus;
		} else if (12 == authCode) { //后台运行
			// checkBgfrozen answers 1 when this package name appears in bpm.xml and 2 when it does
			// not. A 3 (file unreadable) keeps the stored status.
			int hangupAuthStatus = AuthQueryUtil.checkBgfrozen();
			if (hangupAuthStatus != 3) {
				AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, hangupAuthStatus);
				authStatus = hangupAuthStatus;
			}
			return authStatus;
		} else if (authCode == 24 || authCode == 27 || authCode == 66 || authCode == 71) {//特殊权限
			// The status is not returned here. It is saved by the shared update after the chain.
			authStatus = super.querySpecialAuthStatus(authCode);
		} else if (AuthQueryUtil.authCodePermIndexMap.containsKey(authCode) && AuthQueryUtil.authCodePermIndexMap.get(authCode) != -1) {
			int index = AuthQueryUtil.authCodePermIndexMap.get(authCode);
			// The trust check returns at once. Otherwise accept, reject and prompt are tested in
			// that order, and the first set bit picks 1, 2 or 8. If no bit is set, the stored
			// status is kept.
			if (AuthQueryUtil.checkPermTrust(index)) {
				AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, 1);
				return 1;
			} else if (AuthQueryUtil.checkPermAccept(index)) {
				authStatus = 1;
			} else if (AuthQueryUtil.checkPermReject(index)) {
				authStatus = 2;
			} else if (AuthQueryUtil.checkPermPrompt(index)) {
				authStatus = 8;
			}
		}
		// Reached by the special-permission and bit-mask branches, and by float or notification
		// queries that returned 3.
		AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, authStatus);
		return authStatus;
	}

	@Override
	public boolean isAuthCodeRequestSupported(int authCode) {
		// On 3.1, 3.2 and 5.0 every code is accepted. On other versions only 66, 71, 43 and 44
		// are.
		return romVersion.startsWith("3.1") || romVersion.startsWith("3.2") || romVersion.startsWith("5.0") ||
				authCode == 66 || authCode == 71 || authCode == 44 || authCode == 43;
	}

	@Override
	public void init(List<DefaultStatusEntity> defaultAuthMaps) {
		// Rebuilds the static maps from the current romVersion and reportHitcode, so isAdapted
		// must have run already.
		AuthQueryUtil.init(defaultAuthMaps);
		for (Map.Entry<Integer, Integer> entry : AuthQueryUtil.authCodePermIndexMap.entrySet()) {
			int authCode = entry.getKey();
			// An index of -1 forces stored status 6 on every call. Other codes are seeded with 3
			// only while their stored status is still 0, so a status set earlier is kept.
			if (entry.getValue() == -1) {
				AuthGuidePref.setAuthStatus(authCode, 6);
			} else {
				if (AuthGuidePref.getAuthStatus(authCode) == 0) {
					AuthGuidePref.setAuthStatus(authCode, 3);
				}
			}
		}
	}

	@Override
	public void processAuthAsRoot() {
		// This ROM performs no privileged auth changes. The call only logs.
		LogUtils.logDebug(SdkEnv.TAG, "OPPORom.processAuthAsRoot() do nothing");
	}

	/**
	 * 打开【自启动权限管理】Activity(V2)
	 * @param authCode : V2 对应的authCode
	 */
	private void openAutoStartManagementActivityV2(int authCode) {
		LogUtils.logDebug(SdkEnv.TAG, "openAutoStartManagementActivityV2()");
		if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "activity class name " + mAutoStartActivityClassNameV2);
		// With no package name nothing is launched and the UI proxy is not notified.
		if (TextUtils.isEmpty(mAutoStartActivityPackageNameV2)) {
			LogUtils.logDebug(SdkEnv.TAG, "current auth not adapted and will not start activity");
		} else {
			Intent intent = new Intent();
			intent.setClassName(mAutoStartActivityPackageNameV2, mAutoStartActivityClassNameV2);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SdkEnv.context.startActivity(intent);
			SdkEnv.uiProxy.onUIJump(2, authCode,  "authguide_float_tip_oppo_autostart");
		}
	}
	/**
	 * 打开【二次启动】权限引导页面(v3.2)
	 * @param authCode
	 */
	private void openSecondaryLaunchActivityv32(int authCode) {
		LogUtils.logDebug(SdkEnv.TAG, "openSecondaryLaunchActivityv32()");
		Intent intent = new Intent();
		// Opens the permission top page directly without a resolve probe. A missing activity makes
		// startActivity throw, and startAuthGuide catches that.
		intent.setClassName(SAFECENTER_PACKAGE_NAME,PERMISSION_TOP_ACTIVITY_NAME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkEnv.context.startActivity(intent);
		SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_oppo_secondary_launch_32");
	}

	/**
	 * 打开【自启动权限管理】Activity(V3)
	 * @param authCode : V3 对应的authCode
	 */
	private void openAutoStartManagementActivityV3(int authCode) {
		LogUtils.logDebug(SdkEnv.TAG, "openAutoStartManagementActivityV3()");
		boolean jumpLeagal = RomUtils.isLegalToJump(mNormalAuthActivityPackageNameV3, mAutoStartActivityClassNameV3);
		if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
		// On 3.0 and 3.1 the permission top page is always used, whatever the probe returns.
		if(jumpLeagal && !romVersion.startsWith("3.0") && !romVersion.startsWith("3.1")) {
			Intent intent = new Intent();
			intent.setClassName(mAutoStartActivityPackageNameV3, mAutoStartActivityClassNameV3);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SdkEnv.context.startActivity(intent);
			SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_oppo_autostart");
		}else{
			openManagementActivityUpAndroidM(authCode, "authguide_float_tip_oppo_autostart_up_android_M");
		}
	}

	/**
	 * 打开权限列表中心页面
	 * @param authCode
	 * @param string : 提示文案
	 */
	private void openManagementActivityUpAndroidM(int authCode, String string) {
		LogUtils.logDebug(SdkEnv.TAG, "openManagementActivityUpAndroidM()");
        Intent intent = new Intent();
        // This is the shared fallback for auto-start and float guidance. Only the tip key differs
        // between callers.
        intent.setClassName(SAFECENTER_PACKAGE_NAME,PERMISSION_TOP_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode,string);
	}

	/**
	 * 打开【后台活动】设置页面，无法跳转时打开耗电管理页面
	 * @param authCode : V3 对应的authCode
	 */
	private void openPowerAppsBgSettingV3(int authCode, String string) {
		LogUtils.logDebug(SdkEnv.TAG, "openPowerAppsBgSettingV3()");
		// The background-settings page is preferred. When the probe fails, the power-consumption
		// list is opened with its own fixed tip, and the caller's tip key is not used.
		boolean jumpLeagal = RomUtils.isLegalToJump(OPPO_GUARDELF_PACKAGE_NAME, POWER_APPS_BGSETTING_ACTIVITY_NAME);
		if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
		if (jumpLeagal) {
			Intent intent = new Intent();
			intent.setClassName(OPPO_GUARDELF_PACKAGE_NAME, POWER_APPS_BGSETTING_ACTIVITY_NAME);
			// These extras tell the target screen which app to show: its label, its package name,
			// and the "others" group.
			intent.putExtra("title", SdkEnv.LABEL);
			intent.putExtra("pkgName", SdkEnv.PACKAGENAME);
			intent.putExtra("isDotVisible", true);
			intent.putExtra("group", "others");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SdkEnv.context.startActivity(intent);
			SdkEnv.uiProxy.onUIJump(2, authCode, string);
		}else{
			openPowerAppsActivityUpAndroidM(authCode);
		}
	}

	/**
	 * 打开耗电管理页面
	 * @param authCode
	 */
	private void openPowerAppsActivityUpAndroidM(int authCode) {
		LogUtils.logDebug(SdkEnv.TAG, "openPowerAppsActivityUpAndroidM()");
        Intent intent = new Intent();
        // Opened without a probe, so a missing activity throws into the catch in startAuthGuide.
        intent.setClassName(OPPO_GUARDELF_PACKAGE_NAME,POWER_CONSUMPTION_ACTIVITY_NAME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_oppo_background_up_android_M");
	}

	/**
	 * 打开【悬浮窗】管理页面
	 * @param authCode : V3 对应的authCode
	 */
	private void openFloatManage(int authCode) {
		LogUtils.logDebug(SdkEnv.TAG, "openFloatManage()");
		boolean jumpLeagal = RomUtils.isLegalToJump(mFloatActivityPackageNameV3, mFloatActivityClassNameV3);
		if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
		// On 3.0–3.2 this always falls back to the permission top page. The float list is launched
		// only on versions outside that range, when the probe passes.
		if(jumpLeagal && !romVersion.startsWith("3.0") && !romVersion.startsWith("3.1") && !romVersion.startsWith("3.2")) {
			Intent intent = new Intent();
			intent.setClassName(mFloatActivityPackageNameV3, mFloatActivityClassNameV3);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SdkEnv.context.startActivity(intent);
			if(mFloatActivityClassNameV3.equals(SAFECENTER_PACKAGE_NAME + SYS_FLOAT_WINDOW_LIST_CLASS_NAME)){
				//系统悬浮窗页面暂不提供单独引导
			}
			// The same tip key is sent whichever float list variant was opened, including the
			// system float list.
			SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_oppo_float_windows");
		}else{
			openManagementActivityUpAndroidM(authCode, "authguide_float_tip_oppo_float_windows_up_android_M");
		}
	}


	/**
	 * 打开选定权限组【权限设置】的界面，无法跳转时打开应用详情界面
	 * @param authCode
	 */
	private void openNormalAuthSetting(int authCode) {
		LogUtils.logDebug(SdkEnv.TAG, "openNormalAuthSetting()");
		boolean jumpLeagal = RomUtils.isLegalToJump(mNormalAuthActivityPackageNameV3, mNormalAuthActivityClassNameV3);
		if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "jumpLeagal:"+jumpLeagal);
		// The probe uses the package and class found by isAdapted. If both are empty, the
		// app-details page is opened instead with the up-Android-M tip.
		if(jumpLeagal){
			Intent intent = new Intent();
			intent.setClassName(mNormalAuthActivityPackageNameV3, mNormalAuthActivityClassNameV3);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SdkEnv.context.startActivity(intent);
			SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_oppo_normal_auth");
		}else{
			openApplicationDetailActivity(authCode, "authguide_float_tip_oppo_normal_auth_up_android_M");
		}
	}

	private void openShortcutSettingsActivity(int authCode, String customTip) {
		LogUtils.logDebug(SdkEnv.TAG, "openShortcutSettingsActivity()");
		Intent intent = new Intent();
		// Opened without a resolve probe. The caller passes a version-specific tip key.
		intent.setClassName(LAUNCHER_PACKAGE_NAME, SHORTCUT_SETTINGS_ACTIVITY_NAME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkEnv.context.startActivity(intent);
		SdkEnv.uiProxy.onUIJump(2, authCode, customTip);
	}

	/**
	 * 打开特定应用的详情界面
	 * @param authCode
	 * @param s
	 */
	private void openApplicationDetailActivity(int authCode, String s) {
		LogUtils.logDebug(SdkEnv.TAG, "openAllowNotification()");
		Intent intent = new Intent();
		intent.setClassName(SETTINGS_PACKAGE_NAME, INSTALLED_APP_DETAILS_ACTIVITY_NAME);
		// The "package" extra names this app for the settings details screen. The log tag above
		// does not match this method's name.
		intent.putExtra("package", SdkEnv.PACKAGENAME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkEnv.context.startActivity(intent);
		SdkEnv.uiProxy.onUIJump(2, authCode, s);
	}

	/**
	 * 打开允许通知管理的页面
	 * @param authCode
	 */
	private void openAllowNotificationActivity(int authCode) {
		Intent intent = new Intent();
		// ACTION_MAIN is set together with an explicit component. The app_name and pkg_name extras
		// name this app for the notification manager screen.
		intent.setAction(Intent.ACTION_MAIN);
		intent.setClassName(NOTIFICATION_MANAGER_PACKAGE_NAME, APP_DETAIL_PREFERENCE_ACTIVITY_NAME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_name", SdkEnv.LABEL);
		intent.putExtra("pkg_name", SdkEnv.PACKAGENAME);
		SdkEnv.context.startActivity(intent);
		SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_oppo_allow_notification");
	}

	/**
	 * V3.0锁屏锁定应用
	 * @param authCode
	 */ 
	private void openCleanLockActivity(int authCode){
		// No activity is started. Only the UI proxy is told, with code 4 and the lock-screen tip
		// key.
		SdkEnv.uiProxy.onUIJump(4, authCode, "letv_vivo_oppo_miui_clean_lock_v1");
	}

	/**
	 * Static helpers and maps shared by every OPPORom instance. The maps are null until init runs
	 * and are replaced in full on each call.
	 */
	static class AuthQueryUtil {

		/**
		 * Resolves to /data/data_bpm/bpm.xml on Android, the same file checkBgfrozen opens by its
		 * literal path.
		 */
		public static final String PROTECT_PATH = File.separator + "data" + File.separator
				+ "data_bpm" + File.separator + "bpm.xml";
		public static final String URI_FLOAT = "content://com.color.provider.SafeProvider/pp_float_window";
		public static final String URI_PERMISSION = "content://com.color.provider.SafeProvider/pp_permission";
		public static final String COLOMN_ALLOWED = "allowed";
		public static final String COLOMN_STATE = "state";
		public static final String COLOMN_TRUST = "trust";
		public static final String COLOMN_ACCEPT = "accept";
		public static final String COLOMN_REJECT = "reject";
		public static final String COLOMN_PROMPT = "prompt";

		/**
		 * Auth code to safety-center column name. An empty string means the code is not backed by
		 * a column.
		 */
		public static Map<Integer, String> authCodePermNameMap;
		/**
		 * Auth code to the bit position tested in the provider's accept, reject and prompt masks.
		 * A value of -1 marks the code unsupported on this ROM version; init stores such codes as
		 * status 6, and the routing methods then offer no jump.
		 */
		public static Map<Integer, Integer> authCodePermIndexMap;
		/**
		 * Auth code to default status. Version-specific entries are added first, then fixed ones,
		 * and finally any caller-supplied entries, which can overwrite either.
		 */
		public static Map<Integer, Integer> defaultAuthStatusMap;
		public static String[] SECURE_COLUMN_NAME = { "_id", "pkg_name",
				COLOMN_ACCEPT, COLOMN_REJECT, COLOMN_PROMPT, COLOMN_STATE,
				COLOMN_TRUST, "call", "read_call", "write_call",
				"read_contacts", "write_contacts", "read_sms", "read_mms",
				"send_sms", "send_mms", "write_sms", "write_mms",
				"change_gprs_state", "change_wifi_state", "change_bt_state",
				"gps_location", "camera", "record_audio", "change_nfc_state" };

		public static String[] OPPO_PERMISSION = {
				"android.permission.CALL_PHONE",
				"android.permission.READ_CALL_LOG",
				"android.permission.READ_CONTACTS",
				"android.permission.READ_SMS", "android.permission.SEND_SMS",
				"android.permission.SEND_MMS",
				"android.permission.CHANGE_NETWORK_STATE",
				"android.permission.CHANGE_WIFI_STATE",
				"android.permission.BLUETOOTH_ADMIN",
				"android.permission.ACCESS_FINE_LOCATION",
				"android.permission.CAMERA",
				"android.permission.RECORD_AUDIO", "android.permission.NFC",
				"android.permission.WRITE_CALL_LOG",
				"android.permission.WRITE_CONTACTS",
				"android.permission.WRITE_SMS", "android.permission.WRITE_MMS",
				"android.permission.READ_MMS" };

		public static void init(List<DefaultStatusEntity> defaultAuthMaps) {
			authCodePermNameMap = new HashMap<Integer, String>();
			authCodePermIndexMap = new HashMap<Integer, Integer>();
			defaultAuthStatusMap = new HashMap<>();
			authCodePermNameMap.put(1, "send_sms");
			authCodePermNameMap.put(2, "read_sms");
			authCodePermNameMap.put(3, "read_contacts");
			authCodePermNameMap.put(4, "read_call");
			authCodePermNameMap.put(5, "");
			authCodePermNameMap.put(6, "");
			authCodePermNameMap.put(7, "");
			authCodePermNameMap.put(8, "");
			authCodePermNameMap.put(9, "camera");
			authCodePermNameMap.put(10, "");
			authCodePermNameMap.put(11, "");
			authCodePermNameMap.put(12, "");
			authCodePermNameMap.put(13, "call");
			authCodePermNameMap.put(14, "send_mms");
			authCodePermNameMap.put(15, "");
			authCodePermNameMap.put(16, "read_mms");
			authCodePermNameMap.put(17, "write_contacts");
			authCodePermNameMap.put(18, "write_sms");
			authCodePermNameMap.put(19, "gps_location");
			authCodePermNameMap.put(20, "record_audio");
			authCodePermNameMap.put(21, "change_wifi_state");
			authCodePermNameMap.put(22, "change_bt_state");
			authCodePermNameMap.put(23, "write_mms");
			authCodePermNameMap.put(24, "usage_access");
			authCodePermNameMap.put(25, "");
			authCodePermNameMap.put(26, "");
			authCodePermNameMap.put(27, "");
			authCodePermNameMap.put(28, "");
			authCodePermNameMap.put(82, "");

			authCodePermIndexMap.put(1, 4);
			authCodePermIndexMap.put(2, 3);
			authCodePermIndexMap.put(3, 2);
			authCodePermIndexMap.put(4, 1);
			authCodePermIndexMap.put(5, 0);
			// Code 6 gets a real index, and a default of 5, only on 3.1, 3.2 and 5.0.
			if(romVersion.startsWith("3.1") || romVersion.startsWith("3.2") || romVersion.startsWith("5.0")) {
				authCodePermIndexMap.put(6, 1);
				defaultAuthStatusMap.put(6, 5);
			} else {
				authCodePermIndexMap.put(6, -1);
			}
			authCodePermIndexMap.put(7, -1);
			authCodePermIndexMap.put(8, -1);
			authCodePermIndexMap.put(9, 10);
			authCodePermIndexMap.put(10, -1);
			authCodePermIndexMap.put(11, 1);
			authCodePermIndexMap.put(12, 1);
			authCodePermIndexMap.put(13, 0);
			authCodePermIndexMap.put(14, 5);
			authCodePermIndexMap.put(15, -1);
			authCodePermIndexMap.put(16, 17);
			authCodePermIndexMap.put(17, 14);
			authCodePermIndexMap.put(18, 15);
			authCodePermIndexMap.put(19, 9);
			authCodePermIndexMap.put(20, 11);
			authCodePermIndexMap.put(21, 7);
			authCodePermIndexMap.put(22, 8);
			authCodePermIndexMap.put(23, 16);
			authCodePermIndexMap.put(24, 0);
			authCodePermIndexMap.put(25, -1);
			if (romVersion.startsWith("3.0") || romVersion.startsWith("3.1") || romVersion.startsWith("3.2")
					|| romVersion.startsWith("5.0")) {
				authCodePermIndexMap.put(26, 1);
				defaultAuthStatusMap.put(26, 5);
			} else {
				authCodePermIndexMap.put(26, -1);
			}
			authCodePermIndexMap.put(27, 0);
			authCodePermIndexMap.put(28, 1);
			authCodePermIndexMap.put(43, 1);
			authCodePermIndexMap.put(44, 1);
			// Code 82 is supported only on 3.0, which matches the lock-screen branches in
			// startAuthGuide and isActivityJumpSupported.
			if(romVersion.startsWith("3.0")){
				authCodePermIndexMap.put(82, 1);
			}else{
				authCodePermIndexMap.put(82, -1);
			}
			if(romVersion.startsWith("3.2") || romVersion.startsWith("5.0")) {
				authCodePermIndexMap.put(83, 1);
				defaultAuthStatusMap.put(83, 5);
			}else{
				authCodePermIndexMap.put(83, -1);
			}

			defaultAuthStatusMap.put(11, 5);
			defaultAuthStatusMap.put(9, 8);
			defaultAuthStatusMap.put(13, 8);
			defaultAuthStatusMap.put(28, 5);
			defaultAuthStatusMap.put(82, 5);

			// Only entries whose romId equals reportHitcode apply. For example, on "3.1" (code
			// 402) an entry with romId 402 and map {11: 1} replaces code 11's built-in default 5
			// with 1. When several entries match, they apply in list order and later values win.
			if (defaultAuthMaps != null) {
				for (DefaultStatusEntity status : defaultAuthMaps) {
					if (status.getRomId() == reportHitcode) {
						for (Map.Entry<Integer, Integer> stringIntegerEntry : status.getStatusMap().entrySet()) {
							int authCode = stringIntegerEntry.getKey();
							int defStatus = stringIntegerEntry.getValue();
							defaultAuthStatusMap.put(authCode, defStatus);
						}
					}
				}
			}
		}

		/**
		 * 查询安全中心中本应用对应行的指定列，未查到时返回空串
		 */
		private static String queryRawProvider(String uri, String column) {
			// Stays "" if the query fails, returns no cursor, or matches no row.
			String s = "";
			Cursor cursor = null;
			try {
				Uri uri_cursor = Uri.parse(uri);
				// Selects this app's row by package name. A null projection returns every column.
				cursor = SdkEnv.context.getContentResolver().query(uri_cursor, null, "pkg_name='" + SdkEnv.PACKAGENAME + "'", null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Every row is visited, so the value kept is the requested column from the
						// last row.
						do {
							s = cursor.getString(cursor.getColumnIndex(column));
						} while (cursor.moveToNext());
					} else {
						s = "";
					}
				}
			} catch (Exception e) {
				LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return s;
		}

		private static boolean checkPermTrust(int index) {
			String s = queryRawProvider(URI_PERMISSION, COLOMN_TRUST);
			if (!TextUtils.isEmpty(s)) {
				// Only the lowest bit of the trust value is tested. For example, "3" gives 3 & 1 =
				// 1, so it counts as trusted.
				return (Integer.valueOf(s) & 1) == 1;
			}
			return false;
		}

		private static boolean checkPermAccept(int index) {
			String s = queryRawProvider(URI_PERMISSION, COLOMN_ACCEPT);
			if (!TextUtils.isEmpty(s)) {
				// The bit at position index is tested. For example, accept "20" (binary 10100)
				// with index 4 gives (20 >> 4) & 1 = 1, so true; with index 3 it gives 0, so
				// false.
				return ((Integer.valueOf(s) >> index) & 1) == 1;
			}
			return false;
		}

		private static boolean checkPermReject(int index) {
			String s = queryRawProvider(URI_PERMISSION, COLOMN_REJECT);
			if (!TextUtils.isEmpty(s)) {
				return ((Integer.valueOf(s) >> index) & 1) == 1;
			}
			return false;
		}

		private static boolean checkPermPrompt(int index) {
			String s = queryRawProvider(URI_PERMISSION, COLOMN_PROMPT);
			if (!TextUtils.isEmpty(s)) {
				return ((Integer.valueOf(s) >> index) & 1) == 1;
			}
			return false;
		}

		/**
		 * 检测权限限制里的悬浮窗是否开启
		 */
		public static int checkFloat() {
			// Maps the stored allowed value as follows: 12 gives 1, 8 gives 2, 13 gives 6. Any
			// other value, or an empty result, gives 3.
			String s = queryRawProvider(URI_FLOAT, COLOMN_ALLOWED);
			if (!TextUtils.isEmpty(s)) {
				int allowed = Integer.valueOf(s);
				if (allowed == 12) {
					return 1;
				} else if (allowed == 8) {
					return 2;
				} else if (allowed == 13) {
					return 6;
				}
			}
			return 3;
		}

		public static List<String> getBgfrozenPackNameList() {
			// Set once the gs element is seen. Before that, all start tags are skipped.
			boolean containGs = false;
			InputStream is = null;
			List<String> bgfrozenPackNames = null;
			LogUtils.logDebug(SdkEnv.TAG, "getBgfrozenPackNameList");
			try {
				File file = new File(PROTECT_PATH);
				if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "file.canRead():" + file.canRead());
				// For an unreadable file no list is created, and the method ends with null.
				if (file.canRead()) {
					XmlPullParser parser = Xml.newPullParser();
					bgfrozenPackNames = new ArrayList<String>();
					is = new FileInputStream(file);
					parser.setInput(is, "UTF-8");
					int evt = parser.getEventType();
					while (evt != XmlPullParser.END_DOCUMENT) {
						switch (evt) {
							case XmlPullParser.START_TAG:
								// After gs, every start tag must be a p element with exactly one
								// attribute, named att. Any other shape returns null at once. For
								// example, <gs><p att="a"/><p att="b"/></gs> yields [a, b].
								if (!containGs) {
									if (parser.getName().equals("gs")) {
										containGs = true;
									}
								} else {
									if (parser.getName().equals("p")) {
										if (parser.getAttributeCount() != 1) {
											return null;
										}
										String attr = parser.getAttributeValue(null, "att");
										if (attr != null) {
											bgfrozenPackNames.add(attr);
										} else {
											return null;
										}
									} else {
										return null;
									}
								}
								break;
							case XmlPullParser.END_TAG:
								break;
						}
						// Text and end-tag events are passed over. Only start tags affect the
						// list.
						evt = parser.next();
					}
				}
			} catch (Exception e1) {
				LogUtils.logError(SdkEnv.TAG, e1.getMessage(), e1);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
			}
			if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "containGs:" + containGs);
			// If the gs tag is never found, the result is null even when the file was read. If the
			// parse fails after gs, the names gathered so far are returned.
			if (!containGs) {  //未找到gs标签即为失败
				bgfrozenPackNames = null;
			}
			return bgfrozenPackNames;
		}

		/**
		 * 检查本应用是否在 bpm.xml 中：1 已开启，2 未开启，3 无法读取
		 */
		public static int checkBgfrozen() {
			// 3 means no usable content: the file is missing, empty or unreadable.
			int state = 3;
			File autoStartFile = new File("/data/data_bpm/bpm.xml");
			try {
				byte[] bytes = readFileByte(autoStartFile);
				if (bytes == null || bytes.length == 0) {
					return state;
				}
				String content = new String(bytes);
				// Checks the raw file text for the package name instead of parsing the XML, so it
				// does not depend on the structure getBgfrozenPackNameList requires.
				return content.contains(SdkEnv.PACKAGENAME) ? 1 : 2;
			} catch (Exception e) {
				LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
			}
			return state;
		}

		/**
		 * 读取整个文件内容，失败时返回已读到的内容或 null
		 */
		private static byte[] readFileByte(File file) {
			FileChannel channel = null;
			FileInputStream fis = null;
			byte[] bytes = null;
			try {
				fis = new FileInputStream(file);
				channel = fis.getChannel();
				// Allocates a buffer for the whole file, with the channel size cast to int.
				bytes = new byte[(int) channel.size()];
				channel.read(ByteBuffer.wrap(bytes));
			} catch (FileNotFoundException e) {
				// When the file is missing, bytes stays null, so checkBgfrozen returns 3.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			return bytes;
		}

	}

	/**
	 * Returns true only when this package was missing from a readable bpm.xml, was written into
	 * it, and is seen again when the file is re-read. In that case status 12 is saved as 1.
	 */
	private Boolean changeProtectedSwitch() {
		LogUtils.logDebug(SdkEnv.TAG, "changeProtectedSwitch");
		InputStream is = null;
		try {
			List<String> bgfrozenPackNames = AuthQueryUtil.getBgfrozenPackNameList();
			// Starts true, so a null list (unreadable file or no gs tag) skips the write and ends
			// in false.
			boolean protectedOpen = true;
			if (bgfrozenPackNames != null) {
				protectedOpen = bgfrozenPackNames.contains(SdkEnv.PACKAGENAME);
				if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "protectedOpen:"+protectedOpen);
				// When the package is already listed, nothing is written and the method falls
				// through to false.
				if (!protectedOpen) {
					bgfrozenPackNames.add(SdkEnv.PACKAGENAME);
					// createXML replaces the whole file with the existing names plus this package.
					createXML(bgfrozenPackNames);
					// Re-reading the file confirms the write. If createXML could not write, the
					// new name is missing and the method returns false.
					List<String> writtenPackNames = AuthQueryUtil.getBgfrozenPackNameList();
					if (writtenPackNames == null || !writtenPackNames.contains(SdkEnv.PACKAGENAME)) {
						return false;
					}
					// Status 12 is marked open once the written list has been read back with this package.
					AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(12, 1);
					if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "authCode 12 open success!");
					return true;
				}
			}
		} catch (Exception e) {
			LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}


	/**
	 * 将包名列表写入 bpm.xml
	 * @param bgfrozenPackNames
	 */
	private void createXML(List<String> bgfrozenPackNames) {
		FileOutputStream os = null;
		try {
			File file = new File(AuthQueryUtil.PROTECT_PATH);
			XmlSerializer serializer = null;
			if(SdkEnv.DEBUG) LogUtils.logDebug(SdkEnv.TAG, "file.canWrite():"+file.canWrite());
			// If the file is not writable, nothing is written and no error is raised. The caller's
			// read-back is what catches this.
			if (file.canWrite()) {
				os = new FileOutputStream(file);
				serializer = Xml.newSerializer();
				serializer.setOutput(os, "utf-8");
				// Writes a UTF-8 XML declaration with standalone set to true.
				serializer.startDocument(null, true);
				serializer.startTag(null, "gs");
				// Writes one p element per name, in list order, inside a single gs root. This
				// matches the shape getBgfrozenPackNameList accepts.
				for (String packn : bgfrozenPackNames) {
					serializer.startTag(null, "p");
					serializer.attribute(null, "att", packn);
					serializer.endTag(null, "p");
				}
				serializer.endTag(null, "gs");
				serializer.endDocument();
			}
		} catch (Exception e) {
			LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
