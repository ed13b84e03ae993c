// Stand-in for the common UI kit's helper (com.qihoo360.mobilesafe.ui.common.other.CommonUIUtils):
// dp to pixels with the context's display density, the one member its callers use.
package com.qihoo360.mobilesafe.ui.common.other;

import android.content.Context;

public class CommonUIUtils {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
