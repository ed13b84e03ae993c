// Stand-in for the update SDK's screen (com.qihoo360.mobilesafe.update): a plain stand-in that shows
// the version the SDK knows of (none unless a run sets one in UpdatePrefs' file); it downloads and
// installs nothing.
package com.qihoo360.mobilesafe.update;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

public class UpdateScreen extends Activity {

    /** True only when a run has set a forced update. */
    public static boolean isForceUpdate() {
        return UpdatePrefs.prefs().getBoolean("force_update", false) && !TextUtils.isEmpty(UpdatePrefs.getUpdateVersion());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        String version = UpdatePrefs.getUpdateVersion();
        text.setText(TextUtils.isEmpty(version) ? "已是最新版本" : "发现新版本 " + version);
        setContentView(text);
    }
}
