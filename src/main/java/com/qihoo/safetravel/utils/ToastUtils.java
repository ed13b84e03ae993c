/*
 * Shows long-duration toasts from either a string resource id, resolved through the context's
 * resources, or ready text.
 */
package com.qihoo.safetravel.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context ctx, int msgId) {
        Toast.makeText(ctx, ctx.getResources().getString(msgId), Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context ctx, CharSequence msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }
}
