/*
 * Two small conversions for UI code: dp to pixels, and a bitmap to PNG bytes.
 */
package com.qihoo.magic.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class UIUtils {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest integer: 3 dp at density 1.5 gives 4.5
        // + 0.5, which is 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A null bitmap gives null.
     */
    public static byte[] bmp2PNGBytes(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
