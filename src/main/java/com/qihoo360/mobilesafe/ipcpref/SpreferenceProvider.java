/*
 * Serves preference files and binders to other processes through ContentProvider.call(): the
 * method name picks the action, arg names the preference file or the binder class, and the reply
 * Bundle carries the answer under KEY_BINDER or KEY_VALUE. An edit arrives as one Bundle with a
 * clear flag, a list of keys to remove and a map of values to put, all applied to one editor and
 * committed together. Binders are made once per class name and kept in a static map that every
 * call shares.
 */
package com.qihoo360.mobilesafe.ipcpref;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.qihoo360.mobilesafe.env.AppEnv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs in the app's main process and owns the preference files and the binders other processes
 * use: a process other than this one reads and writes prefs and gets binders through call().
 */
public class SpreferenceProvider extends ContentProvider {
	/** true in the process that hosts this provider, set before the Application starts there */
	public static boolean isProviderProcess = false;

	/**
	 * Built from the package name, so a client in another process must build the same string to
	 * reach this provider.
	 */
	static final String AUTHORITY = AppEnv.PACKAGE_NAME + ".ipcpref";
	static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	static final String METHOD_GET_BINDER = "getBinder";
	static final String METHOD_GET_ALL = "getAll";
	static final String METHOD_EDIT = "edit";

	static final String KEY_BINDER = "binder";
	static final String KEY_VALUE = "value";
	static final String KEY_CLEAR = "clear";
	static final String KEY_REMOVE = "remove";
	static final String KEY_PUT = "put";

	/**
	 * Shared by every thread that enters call(); each access is inside synchronized (BINDERS).
	 */
	private static final HashMap<String, IBinder> BINDERS = new HashMap<String, IBinder>();

	@Override
	public boolean onCreate() {
		isProviderProcess = true;
		return true;
	}

	private SharedPreferences prefs(String name) {
		return getContext().getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle result = new Bundle();
		if (METHOD_GET_BINDER.equals(method)) {
			result.putBinder(KEY_BINDER, getBinder(arg));
		} else if (METHOD_GET_ALL.equals(method)) {
			// getAll() is copied into a HashMap so that it can go into the reply Bundle as a
			// Serializable.
			result.putSerializable(KEY_VALUE, new HashMap<String, Object>(prefs(arg).getAll()));
		} else if (METHOD_EDIT.equals(method)) {
			SharedPreferences.Editor editor = prefs(arg).edit();
			// SharedPreferences applies clear() first at commit, whatever the call order, so a
			// request with clear set and a put for "a" leaves only "a" in the file.
			if (extras.getBoolean(KEY_CLEAR)) {
				editor.clear();
			}
			ArrayList<String> removes = extras.getStringArrayList(KEY_REMOVE);
			if (removes != null) {
				for (String key : removes) {
					editor.remove(key);
				}
			}
			@SuppressWarnings("unchecked")
			HashMap<String, Serializable> puts = (HashMap<String, Serializable>) extras.getSerializable(KEY_PUT);
			if (puts != null) {
				for (Map.Entry<String, Serializable> e : puts.entrySet()) {
					put(editor, e.getKey(), e.getValue());
				}
			}
			// KEY_VALUE holds commit()'s result, which is false when the write to disk failed.
			result.putBoolean(KEY_VALUE, editor.commit());
		} else {
			// An unknown method gets null, not an empty Bundle.
			return null;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static void put(SharedPreferences.Editor editor, String key, Object value) {
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Set) {
			editor.putStringSet(key, (Set<String>) value);
		}
	}

	/**
	 * One binder per class name, made on first request (the class needs a public no-argument
	 * constructor).
	 */
	private static IBinder getBinder(String className) {
		synchronized (BINDERS) {
			IBinder binder = BINDERS.get(className);
			if (binder == null) {
				try {
					// Any failure here, whether the class is missing, has no public no-argument
					// constructor or is not an IBinder, comes out as IllegalArgumentException.
					binder = (IBinder) Class.forName(className).newInstance();
				} catch (Exception e) {
					throw new IllegalArgumentException("no binder " + className, e);
				}
				BINDERS.put(className, binder);
			}
			return binder;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The remaining ContentProvider operations do nothing; only call() carries data.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
