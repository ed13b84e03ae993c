// Placeholder for the first-commit LocationRealSendActivity (src/main/java, not built yet: see
// README) so that SafeMainActivity compiles and the intent it starts shows. An empty screen with the
// first-commit jumpLocationRealSendActivity; it goes when the real LocationRealSendActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LocationRealSendActivity extends Activity {

    public static void jumpLocationRealSendActivity(Context context, String qid, String iconPath) {
        Intent intent = new Intent(context, LocationRealSendActivity.class);
        intent.putExtra("qid", qid);
        intent.putExtra("iconPath", iconPath);
        context.startActivity(intent);
    }
}
