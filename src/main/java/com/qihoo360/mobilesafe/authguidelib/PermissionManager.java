/*
 * Decides whether a calling uid may use the SDK by comparing the MD5 of each of its packages'
 * signing certificates with the allowed hashes loaded by QHSDKContext, and throws
 * SecurityException when none match.
 */
package com.qihoo360.mobilesafe.authguidelib;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.qihoo.safetravel.encrypt.MD5Util;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;

import java.util.List;

public class PermissionManager {
	private final static boolean DEBUG = SdkEnv.DEBUG;

	private final static String TAG = DEBUG ? "PermissionManager" : PermissionManager.class.getSimpleName();
	private static PackageManager sPm;
	/**
	 * Caches the last approved package name joined to its uid; for example, "a.b" and 10086 give
	 * "a.b10086", so a repeat call for that pair skips the signature check.
	 */
	private static String sLastAllowPackage = "";
	private static String sSDKAuthorizationCodeAllow;
	private static String sSDKAuthorizationCodeAllowDebug = null;


	public static void checkPermission(int sourceUid) {
        if (sPm == null) {
            sPm = QHSDKContext.getContext().getPackageManager();
        }
        // In DEBUG builds every uid passes, after the PackageManager has been cached.
        if (DEBUG) {
			return;
		}

		String[] pkgNames = sPm.getPackagesForUid(sourceUid);
		if (pkgNames != null && pkgNames.length > 0) {
			for (String pkgName : pkgNames) {
				if (sLastAllowPackage.equals(pkgName + sourceUid)) {
					return;
				}

				List signaturs = QHSDKContext.getSignMd5();
				if (checkSignatures(sPm, pkgName, signaturs)) {
					sLastAllowPackage = pkgName + sourceUid;
					return;
				}
			}
		}


		// Reached when the uid has no packages, or when none of its packages carries an allowed
		// signature hash.
		throw new SecurityException(sourceUid + " is forbidden access Qihoo360!");
	}


	private static boolean checkSignatures(PackageManager pm, String pkgName, List<String> mdvalues) {
		try {
			Signature[] signs = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
			if (signs == null) return false;
			boolean hasGotCorrectAllowCode = false;
			String md5 = "";
			for (Signature sign : signs) {
				String signMd5 = MD5Util.getMD5(sign.toByteArray());
				// Matching ignores case. The break leaves only this inner loop, so later
				// signatures are still hashed but cannot reset the flag.
				for (String sdkAuthorizationCodeAllow : mdvalues) {
					md5 = signMd5;
					if (sdkAuthorizationCodeAllow.equalsIgnoreCase(signMd5)) {
						hasGotCorrectAllowCode = true;
						break;
					}
				}
			}

			if (!hasGotCorrectAllowCode) {
				Log.e(TAG, "check permission failed at " + pkgName + " " + md5);
			}
			return hasGotCorrectAllowCode;
		} catch (Throwable t) {
			if (SdkEnv.DEBUG) {
				Log.e(TAG, "check permission failed at " + pkgName);
			}
			return false;
		}
	}
}
