// Placeholder for the first-commit OneKeyHelpEnterActivity (src/main/java, not built yet: it starts
// OneKeyHelpActivity, see README) so that SafeMainActivity compiles and the intent it starts shows.
// An empty screen with the first-commit start; it goes when the real OneKeyHelpEnterActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OneKeyHelpEnterActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, OneKeyHelpEnterActivity.class));
    }
}
