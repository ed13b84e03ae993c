// Stand-in for the update SDK's preferences (com.qihoo360.mobilesafe.update): a plain stand-in. No
// update server is asked, so no newer version is ever known; a run may write the keys below into
// the "update_prefs" file to play one (force_update makes it a forced update).
package com.qihoo360.mobilesafe.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;

public class UpdatePrefs {
    /** The application context the SDK keeps (set when the app has started). */
    public static Context mContext = DockerApplication.getAppContext();

    static SharedPreferences prefs() {
        return DockerApplication.getAppContext().getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
    }

    /** The newest version known, "" when none. */
    public static String getUpdateVersion() {
        return prefs().getString("update_version", "");
    }

    /** The version the user has been told about. */
    public static void setPromotedUpdateVersion(String version) {
        prefs().edit().putString("promoted_update_version", version).apply();
    }
}
