// Placeholder for the first-commit FamilySetActivity (src/main/java, not built yet: it needs the
// common UI kit's list rows, see README) so that ContactMainActivity compiles and the intent it makes
// shows. An empty screen with the first-commit gotoFamilySetActivity; it goes when the real
// FamilySetActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FamilySetActivity extends Activity {

	public static void gotoFamilySetActivity(String qid, String name, Context context) {
		Intent intent = new Intent(context, FamilySetActivity.class);
		intent.putExtra("qid", qid);
		intent.putExtra("name", name);
		context.startActivity(intent);
	}
}
