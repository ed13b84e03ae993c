/*
 * Adapts the auth-guide flow to one ROM family, recognised by a version string starting with
 * "00CN". isAdapted reads the ROM name and version and sets the static report hit code. init
 * builds static tables of applicable auth codes and default statuses, then seeds stored statuses.
 * startAuthGuide opens a settings or power-saver screen, or a base-class special guide, for an
 * auth code; isActivityJumpSupported checks that the same target resolves. Per-rom overrides in
 * init are matched against the hit code, so isAdapted has to run first; otherwise only entries
 * with rom id 0 match.
 */
package com.qihoo360.mobilesafe.authguidelib.romadapter.rom;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo360.mobilesafe.authguidelib.entity.DefaultStatusEntity;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePref;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePrefWrapper;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.RomUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NOKIARom extends Rom {
	private static final String TAG = SdkEnv.TAG;

	// 适配性
	private boolean isAdapted = true;

	/**
	 * romName and romVersion stay empty until isAdapted fills them, and getName and getVersion
	 * return them as they are.
	 */
	private String romName = "";
	private String romVersion = "";
	private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
	private static final String POWERSAVING_G3_PACKAGE_NAME = "com.evenwell.powersaving.g3";
	private static final String POWER_SAVER_EXCEPTION_ACTIVITY_NAME = "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity";
	private static final String INSTALLED_APP_DETAILS_ACTIVITY_NAME = "com.android.settings.applications.InstalledAppDetails";

	/**
	 * Static, so it is shared by every instance; it stays 0 until an isAdapted call matches, and a
	 * later failed call does not reset it.
	 */
	private static int reportHitcode = 0;

	@Override
	public void init(List<DefaultStatusEntity> excMap) {
		// AuthQueryUtil.init replaces both tables on each call, so earlier overrides are dropped.
		AuthQueryUtil.init(excMap);
		for (Map.Entry<Integer, Integer> entry : AuthQueryUtil.authCodePermItemMap
				.entrySet()) {
			int authCode = entry.getKey();
			int needAuth = entry.getValue();
			// -1 marks an auth code that does not apply to this rom
			if (needAuth == -1) {
				AuthGuidePref.setAuthStatus(authCode, 6);
			} else {
				// Only a status still at 0 is seeded with 3, so a status stored by earlier runs
				// survives. For example, code 5 maps to -1 and is always set to 6, while code 1
				// with stored 0 becomes 3.
				if (AuthGuidePref.getAuthStatus(authCode) == 0) {
					AuthGuidePref.setAuthStatus(authCode, 3);
				}
			}
		}
	}

	@Override
	public Boolean autoOpenAuth() {
		return false;
	}

	/**
	 * Both tables are null until init runs, so each lookup below depends on init having been
	 * called.
	 */
	static class AuthQueryUtil {
		public static Map<Integer, Integer> authCodePermItemMap;
		public static Map<Integer, Integer> defaultAuthStatusMap;

		public static void init(List<DefaultStatusEntity> excMap) {
			authCodePermItemMap = new HashMap<Integer, Integer>();
			authCodePermItemMap.put(1, 1);
			authCodePermItemMap.put(2, 1);
			authCodePermItemMap.put(3, 1);
			authCodePermItemMap.put(4, 1);
			authCodePermItemMap.put(5, -1);
			authCodePermItemMap.put(6, -1);
			authCodePermItemMap.put(7, -1);
			authCodePermItemMap.put(8, -1);
			authCodePermItemMap.put(9, 1);
			authCodePermItemMap.put(10, -1);
			authCodePermItemMap.put(11, 1);
			authCodePermItemMap.put(12, 1);
			authCodePermItemMap.put(13, 1);
			authCodePermItemMap.put(14, 1);
			authCodePermItemMap.put(15, 1);
			authCodePermItemMap.put(16, 1);
			authCodePermItemMap.put(17, 1);
			authCodePermItemMap.put(18, 1);
			authCodePermItemMap.put(19, 1);
			authCodePermItemMap.put(20, 1);
			authCodePermItemMap.put(21, 1);
			authCodePermItemMap.put(22, 1);
			authCodePermItemMap.put(23, 1);
			authCodePermItemMap.put(24, 1);
			authCodePermItemMap.put(25, -1);
			authCodePermItemMap.put(26, -1);
			authCodePermItemMap.put(27, 1);
			authCodePermItemMap.put(28, -1);
			authCodePermItemMap.put(43, 1);
			authCodePermItemMap.put(44, 1);
			authCodePermItemMap.put(82, -1);
			authCodePermItemMap.put(83, -1);

			defaultAuthStatusMap = new HashMap<Integer, Integer>();
			defaultAuthStatusMap.put(11, 4);
			defaultAuthStatusMap.put(12, 5);
			defaultAuthStatusMap.put(1, 5);
			defaultAuthStatusMap.put(2, 5);
			defaultAuthStatusMap.put(18, 5);
			defaultAuthStatusMap.put(9, 5);
			defaultAuthStatusMap.put(4, 5);
			defaultAuthStatusMap.put(13, 5);
			defaultAuthStatusMap.put(15, 5);
			defaultAuthStatusMap.put(20, 5);
			defaultAuthStatusMap.put(22, 4);
			defaultAuthStatusMap.put(21, 4);
			defaultAuthStatusMap.put(19, 5);
			defaultAuthStatusMap.put(3, 5);
			defaultAuthStatusMap.put(17, 5);
			defaultAuthStatusMap.put(14, 5);
			defaultAuthStatusMap.put(16, 5);
			defaultAuthStatusMap.put(23, 5);

			// With no override list, only the built-in defaults are used.
			if (excMap == null) {
				return;
			}

			// Overrides for this rom take precedence over the built-in defaults
			for (DefaultStatusEntity entity : excMap) {
				// Entries for other rom ids are skipped. A matching entry can replace a default or
				// add a code that has none, and a later matching entry wins for the same code.
				if (entity.getRomId() != reportHitcode) {
					continue;
				}
				Iterator<Map.Entry<Integer, Integer>> it = entity.getStatusMap()
						.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, Integer> entry = it.next();
					int authCode = entry.getKey();
					int defaultStatus = entry.getValue();
					defaultAuthStatusMap.put(authCode, defaultStatus);
				}
			}
		}
	}

	@Override
	public boolean isAdapted() {
		Pair<String, String> nameVersionPair = RomUtils.getRomNameVersionPair();
		romName = nameVersionPair.first;
		romVersion = nameVersionPair.second;
		if (SdkEnv.DEBUG) {
			LogUtils.logDebug(TAG, "romName:" + romName);
			LogUtils.logDebug(TAG, "romVersion:" + romVersion);
		}

		// TextUtils.isEmpty guards against both null and empty. A version such as "00CN..." sets
		// hit code 1101; any other value marks the rom unadapted.
		if (!TextUtils.isEmpty(romVersion) && romVersion.startsWith("00CN")) {
			reportHitcode = 1101;
		} else {
			isAdapted = false;
		}
		return isAdapted;
	}

	@Override
	public boolean startAuthGuide(int authType) {
		LogUtils.logDebug(TAG, "NOKIARom.startAuthGuide()");
		try {
			// Codes 24 and 27 go to the base-class special guide. Codes 11, 43 and 44 open the app
			// details screen with their own tips, and 12 opens the power-saver exception screen.
			// Any other code opens app details only if it is listed with a value other than -1.
			// For example, 9 returns true, 10 returns false because it maps to -1, and an unlisted
			// code such as 30 also returns false.
			switch (authType) {
			case 24:
				return super.startGuideSpecialAuth(authType,
						"authguide_float_tip_nokia_usage");
			case 27:
				return super.startGuideSpecialAuth(authType,
						"authguide_float_tip_nokia_notification");
			case 11:
				openAppDetailActivity(authType,
						"authguide_float_tip_nokia_autostart");
				return true;
			case 43:
				openAppDetailActivity(authType,
						"authguide_float_tip_nokia_read_and_write_sdcard_auth");
				return true;
			case 44:
				openAppDetailActivity(authType,
						"authguide_float_tip_nokia_read_and_write_sdcard_auth");
				return true;
				
			case 12:
				openPowerActivity(authType);
				return true;
			default:
				if (AuthQueryUtil.authCodePermItemMap.containsKey(authType)) {
					int appOpsCode = AuthQueryUtil.authCodePermItemMap
							.get(authType);
					if (appOpsCode == -1) {
						return false;
					}
					openAppDetailActivity(authType,
							"authguide_float_tip_nokia_normal_auth");
					return true;
				}
			}
		} catch (Exception e) {
			// An exception from startActivity, for example when the target activity is missing,
			// ends here and reports false.
			LogUtils.logError(TAG, e.getMessage(), e);
			return false;
		}
		return false;
	}

	private void openPowerActivity(int authCode) {
		Intent it = new Intent();
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setClassName(POWERSAVING_G3_PACKAGE_NAME,
				POWER_SAVER_EXCEPTION_ACTIVITY_NAME);
		SdkEnv.context.startActivity(it);
		// Runs only after startActivity returns, so the tip is not shown if the launch throws.
		SdkEnv.uiProxy.onUIJump(2, authCode,
				"authguide_float_tip_meizu_power_management");
	}

	private void openAppDetailActivity(int authCode, String jumpWinGuideTips) {
		LogUtils.logDebug(TAG, "openAppDetailActivity()");
		Intent it = new Intent();
		it.setClassName(SETTINGS_PACKAGE_NAME,
				INSTALLED_APP_DETAILS_ACTIVITY_NAME);
		// The "package" extra tells the details screen which app to show.
		it.putExtra("package", SdkEnv.PACKAGENAME);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkEnv.context.startActivity(it);

		SdkEnv.uiProxy.onUIJump(2, authCode,
				jumpWinGuideTips);
	}

	@Override
	public int queryAuthStatus(int authCode) {
		// Starts from the stored status. Codes outside 24, 27, 28, 43 and 44 are returned without
		// being queried again.
		int authStatus = AuthGuidePref.getAuthStatus(authCode);
		if (authCode == 44
				|| authCode == 43) {
			// 43 and 44 share one status
			authStatus = super.querySpecialAuthStatus(authCode);
			AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(
					43, authStatus);
			AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(
					44, authStatus);
		} else if (authCode == 24
				|| authCode == 27) {
			authStatus = super.querySpecialAuthStatus(authCode);
			AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(
					authCode, authStatus);
		} else if (authCode == 28) {
			int newStatus = super.querySpecialAuthStatus(authCode);
			// A result of 3 is ignored for code 28, and the stored status is kept.
			if (newStatus != 3) {
				authStatus = newStatus;
				AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(
						authCode, authStatus);
			}
		}
		return authStatus;
	}

	@Override
	public boolean isActivityJumpSupported(int authId) {
		try {
			// An unlisted code has no target and is never jumpable.
			if (!AuthQueryUtil.authCodePermItemMap.containsKey(authId)) {
				return false;
			}
			PackageManager packageManager = SdkEnv.context.getPackageManager();
			Intent it = new Intent();
			if (authId == 11) {
				it.setClassName(SETTINGS_PACKAGE_NAME,
						INSTALLED_APP_DETAILS_ACTIVITY_NAME);
			} else if (authId == 12) {
				it.setClassName(POWERSAVING_G3_PACKAGE_NAME,
						POWER_SAVER_EXCEPTION_ACTIVITY_NAME);
			} else if (authId == 24) {
				return super.usageAccessJumpSupported();
			} else if (authId == 27) {
				return super.noticationListenerJumpSupported();
			} else if (authId == 44 || authId == 43) {
				it.setClassName(SETTINGS_PACKAGE_NAME,
						INSTALLED_APP_DETAILS_ACTIVITY_NAME);
			} else if (authId == 82) {
				return false;
			} else {
				// The component is set only for an applicable code whose stored status is not 6.
				// Otherwise it stays null and the check below returns false.
				int appOpsCode = AuthQueryUtil.authCodePermItemMap.get(authId);
				if (appOpsCode != -1
						&& AuthGuidePref.getAuthStatus(authId) != 6) {
					it.setClassName(SETTINGS_PACKAGE_NAME,
							INSTALLED_APP_DETAILS_ACTIVITY_NAME);
				}
			}
			// resolveActivity returning null means no installed activity matches the intent.
			if (it.getComponent() == null
					|| packageManager.resolveActivity(it, 0) == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			if (SdkEnv.DEBUG) {
				LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
			}
		}
		return false;
	}

	@Override
	public boolean isAuthCodeRequestSupported(int code) {
        // Only these four codes are accepted; 66 and 71 do not appear in the permission table.
        return code == 66
                || code == 71
				||code == 44
				||code == 43;
	}

	@Override
	public boolean checkDefaultAuthStatus(int authCode) {
		return AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode);
	}

	@Override
	public int getDefaultAuthStatus(int authCode) {
		// A code with no default falls back to 3. For example, 11 gives 4, while 24 gives 3
		// because it has no entry.
		if (AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode)) {
			return AuthQueryUtil.defaultAuthStatusMap.get(authCode);
		}
		return 3;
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
		// Returns 1101 after a matching isAdapted call and 0 before one.
		return reportHitcode;
	}

	@Override
	public void processAuthAsRoot() {
	}
}
