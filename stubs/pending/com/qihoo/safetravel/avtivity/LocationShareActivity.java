// Placeholder for LocationShareActivity, which SafeMainActivity starts (live share with no family
// yet) and which the tree does not hold yet: an empty screen, so that SafeMainActivity compiles and
// the intent it starts shows. It goes when the SOS / live share / reminders screens write the real one.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;

public class LocationShareActivity extends Activity {
}
