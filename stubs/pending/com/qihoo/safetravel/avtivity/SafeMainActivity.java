// Placeholder for the first-commit SafeMainActivity (src/main/java, not built yet: see README)
// so that EnterActivity and SplashActivity compile and the intent they start shows. An empty
// screen; it goes when the real SafeMainActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;

public class SafeMainActivity extends Activity {
}
