// Placeholder for the first-commit OneKeyHelpActivity (src/main/java, not built yet: see README) so
// that SafeMainActivity compiles and the intent it starts shows. An empty screen; it goes when the
// real OneKeyHelpActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;

public class OneKeyHelpActivity extends Activity {
}
