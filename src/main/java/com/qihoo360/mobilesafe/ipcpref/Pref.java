/*
 * Static shortcuts that fetch an IIpcPref from IpcPrefManagerImpl.getInstance() on every call and
 * forward to it, holding nothing themselves. Each setter opens an editor, makes one change and
 * commits it at once, so every call is a separate write.
 */
package com.qihoo360.mobilesafe.ipcpref;

/**
 * Static face of IpcPrefManagerImpl. The get/set/remove shortcuts work on the default file.
 */
public class Pref {

	/**
	 * @param name file name; null means the default file
	 */
	public static IIpcPref getSharedPreferences(String name) {
		if (name == null) {
			return getDefaultSharedPreferences();
		}
		return IpcPrefManagerImpl.getInstance().getSharedPreferences(name);
	}

	public static IIpcPref getDefaultSharedPreferences() {
		return IpcPrefManagerImpl.getInstance().getDefaultSharedPreferences();
	}

	public static String getString(String key, String defValue) {
		return getDefaultSharedPreferences().getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return getDefaultSharedPreferences().getInt(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getDefaultSharedPreferences().getBoolean(key, defValue);
	}

	public static void setString(String key, String value) {
		// Setting three keys this way makes three commits; an editor from
		// getDefaultSharedPreferences().edit() can carry several changes into one commit.
		getDefaultSharedPreferences().edit().putString(key, value).commit();
	}

	public static void setInt(String key, int value) {
		getDefaultSharedPreferences().edit().putInt(key, value).commit();
	}

	public static void setBoolean(String key, boolean value) {
		getDefaultSharedPreferences().edit().putBoolean(key, value).commit();
	}

	public static void remove(String key) {
		getDefaultSharedPreferences().edit().remove(key).commit();
	}
}
