/*
 * Screen size, dp-to-pixel conversion and status bar height, all read from the context's
 * resources.
 */
package com.qihoo.safetravel.utils;

import android.content.Context;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2Px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5, cast to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The system's status bar height, or 0 where the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the framework has no dimen of that name.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
