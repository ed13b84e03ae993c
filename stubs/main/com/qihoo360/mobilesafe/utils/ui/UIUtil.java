// Stand-in for the mobile-safe base library's UI helper (com.qihoo360.mobilesafe.utils.ui.UIUtil):
// dp to pixels with the context's display density, the one member its callers use.
package com.qihoo360.mobilesafe.utils.ui;

import android.content.Context;

public class UIUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
