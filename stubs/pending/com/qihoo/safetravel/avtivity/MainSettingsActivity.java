// Placeholder for the first-commit MainSettingsActivity (src/main/java, not built yet: see README)
// so that SafeMainActivity compiles and the intent it starts shows. An empty screen with the
// first-commit start; it goes when the real MainSettingsActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class MainSettingsActivity extends Activity {

    synchronized public static void start(Context context) {
        context.startActivity(new Intent(context, MainSettingsActivity.class));
    }
}
