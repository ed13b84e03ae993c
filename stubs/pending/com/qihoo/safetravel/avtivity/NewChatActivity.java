// Placeholder for the first-commit NewChatActivity (src/main/java, not built yet: it needs the map
// SDK, see README) so that QPushHandlerService compiles and the intent it makes shows. An empty
// screen with the first-commit extra and getStartIntent; it goes when the real NewChatActivity builds.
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
}
