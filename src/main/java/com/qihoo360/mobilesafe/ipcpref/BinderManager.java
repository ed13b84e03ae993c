package com.qihoo360.mobilesafe.ipcpref;

import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.qihoo.magic.DockerApplication;

/**
 * Gets, from SpreferenceProvider's process, the binder of a given class.
 */
public class BinderManager {
	private static final String TAG = "BinderManager";

	/**
	 * @return the provider process's instance of c, or null when the provider can't be reached
	 */
	public static IBinder getBinder(Class<? extends IBinder> c) {
		try {
			Bundle result = DockerApplication.getAppContext().getContentResolver().call(
					SpreferenceProvider.CONTENT_URI, SpreferenceProvider.METHOD_GET_BINDER, c.getName(), null);
			return result != null ? result.getBinder(SpreferenceProvider.KEY_BINDER) : null;
		} catch (Exception e) {
			Log.e(TAG, "getBinder " + c.getName(), e);
			return null;
		}
	}
}
