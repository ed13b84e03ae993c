// Placeholder for the first-commit NewChatActivity (src/main/java, not built yet: it needs the map
// SDK, see README) so that QPushHandlerService and ContactMainActivity compile and the intent they
// make shows. An empty screen with the first-commit extra, getStartIntent and start; it goes when the
// real NewChatActivity builds.
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class NewChatActivity extends Activity {

    private static final String EXTRA_FAMILY_QID = "family_qid";

    public static Intent getStartIntent(Context context, String familyQid) {
        Intent intent = new Intent(context, NewChatActivity.class);
        intent.putExtra(EXTRA_FAMILY_QID, familyQid);
        return intent;
    }

    public static void start(Context context, String familyQid) {
        context.startActivity(getStartIntent(context, familyQid));
    }
}
