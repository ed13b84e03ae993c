/*
 * Hands out one IIpcPref per preference file name from a process-wide cache, through a singleton
 * created when the class loads. The static block needs the application context to exist before
 * first use, and the default preference file name is derived from the package name saved there.
 */
package com.qihoo360.mobilesafe.ipcpref;

import android.content.Context;

import com.qihoo.magic.DockerApplication;

import java.io.File;
import java.util.HashMap;

public class IpcPrefManagerImpl implements IIpcPrefManager{
	private static final String TAG = "IpcPrefManager";
	private static IpcPrefManagerImpl sInstance;
	private static String sPackageName;
	private static File sfilesDir;

    private static final HashMap<String, IpcPrefImpl> SHARED_PREFS = new HashMap<String, IpcPrefImpl>();
    static {
        Context context = DockerApplication.getAppContext();
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
		sInstance = new IpcPrefManagerImpl();
		init(context);
	}

	public static IpcPrefManagerImpl getInstance() {
		return sInstance;
	}
	
	private IpcPrefManagerImpl(){}
	
	private static void init(Context context) {
	    sPackageName = context.getPackageName();
	}

	/**
	 * 获取需要进程间同步读取的SharedPreference
	 * @param name SharedPreference的文件名
	 */
	private static IIpcPref getIpcPrefInstance(String name) {
		// Locking the map makes lookup and insert one step, so concurrent callers with the same
		// name get one shared instance.
		synchronized (SHARED_PREFS) {
	        IpcPrefImpl pref = SHARED_PREFS.get(name);
			if (pref == null) {
			    pref = new IpcPrefImpl(null, name);
			    SHARED_PREFS.put(name, pref);
			}
			return pref;
		}
	}

	@Override
	public IIpcPref getSharedPreferences(String name) {
		return getIpcPrefInstance(name);
	}

	@Override
	public IIpcPref getDefaultSharedPreferences() {
		// For package a.b this yields a.b_preferences.
		String prefsName = sPackageName + "_preferences";
		return getSharedPreferences(prefsName);
	}
}
