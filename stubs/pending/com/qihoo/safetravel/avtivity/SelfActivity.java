// Placeholder for the first-commit SelfActivity (src/main/java, not built yet: see README) so that
// SafeMainActivity compiles and the intent it starts shows. An empty screen with the first-commit
// gotoSelfActivity; it goes when the real SelfActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SelfActivity extends Activity {

    public static void gotoSelfActivity(Context context) {
        context.startActivity(new Intent(context, SelfActivity.class));
    }
}
