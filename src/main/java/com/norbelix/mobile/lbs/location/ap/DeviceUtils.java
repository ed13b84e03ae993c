/*
 * Derives a device identifier by MD5-hashing the IMEI, Android ID and serial number, and keeps it
 * both in a static field and in default shared preferences under "verify_Id". getVerifyId checks
 * the memory cache first, then preferences, and only then computes the value through getDeviceM2.
 * The lookup helpers catch their own errors, so one unavailable source does not stop the others.
 */
package com.norbelix.mobile.lbs.location.ap;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class DeviceUtils {
	
	/**
	 * Process-wide cache; empty means not yet resolved, so a call with a null context leaves it
	 * empty and a later call tries again.
	 */
	private static String verifyId = "";

	@SuppressLint("NewApi")
	public static String getVerifyId(Context context){
		if(!TextUtils.isEmpty(verifyId)){
			return verifyId;
		}
		
		if (context == null) {
			return "";
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceId = preferences.getString("verify_Id", "");
		if (!TextUtils.isEmpty(deviceId)) {
			verifyId = deviceId;
			return deviceId;
		} else {
			deviceId = getDeviceM2(context);
			verifyId = deviceId;
			// apply, which writes asynchronously, exists from API 9; older releases fall back to
			// the synchronous commit.
			if(Build.VERSION.SDK_INT >= 9 ){
				preferences.edit().putString("verify_Id", deviceId).apply();
			} else {
				preferences.edit().putString("verify_Id", deviceId).commit();
			}
			return deviceId;
		}
	}

	public static String getDeviceM2(Context context) {
		if(context == null) return "";
		
		// The three parts are joined with no separator, and string concatenation turns a null
		// Android ID into the text "null".
		String uuid = getImei(context) + getAndroidId(context) + getSerialNumber();
		return md5(uuid);
	}
	
	public static final String getImei(Context context) {
		String udid = "";
		if(null != context){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(null != tm){
				try {
					// Returns "" when the context or the telephony service is missing, when the id
					// is empty, or when the lookup throws.
					if(!TextUtils.isEmpty( tm.getDeviceId())){
						udid = tm.getDeviceId();
					}
				} catch (Exception e) {
					Log.e("DeviceUtils", e.getMessage());
				}
			}
		}
		return udid;
	}
	
	public static String getAndroidId(Context context) {
		try {
			ContentResolver contentResolver = context.getContentResolver();
			String androidId = Settings.System.getString(contentResolver,
					Settings.Secure.ANDROID_ID);
			return androidId;
		} catch (Throwable e) {
			return "";
		}
	}

	private static String getSerialNumber(){
		String serial = null;
		try {
		    // Reads the "ro.serialno" system property by reflection on SystemProperties.get(key,
		    // default). Because get is static, invoke ignores the receiver c. Any failure leaves
		    // the result as "".
		    Class<?> c = Class.forName("android.os.SystemProperties");
		    Method get = null;
		    if(c != null){
		    	get = c.getMethod("get", String.class, String.class);
		    }
		    if(get != null){
		    	serial = (String) get.invoke(c, "ro.serialno", "");
		    }
		} catch (Exception e) {
			Log.e("DeviceUtils", e.getMessage());
		}	
		if(null == serial){
			serial = "";
		}
		return serial;
	}
	
	public static String md5(String param) {
		String md5Str = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			digest.update(param.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer("");
			for (int i = 0; i < messageDigest.length; i++) {
				int b = messageDigest[i];
				// Java bytes are signed, so adding 256 maps -1 to 255 and -16 to 240.
				if (b < 0)
					b += 256;
				// Values below 16 get a leading zero so that every byte yields two hex digits: 10
				// becomes "0a", and the 16-byte digest gives 32 characters.
				if (b < 16)
					hexString.append("0");
				hexString.append(Integer.toHexString(b));
			}
			md5Str = hexString.toString();
		} catch (Exception e) {
		}
		// Null is returned when hashing throws, for example for a null param.
		return md5Str;
	}
}
