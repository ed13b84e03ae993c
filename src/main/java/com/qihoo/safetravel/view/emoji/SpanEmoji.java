/*
 * The span builds its drawable only on the first getDrawable call and keeps it, so the resources
 * are read and the bounds set once per span.
 */
package com.qihoo.safetravel.view.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws the characters it covers as one emoji image, sizePx square, on the text's baseline; a
 * non-zero prefixDrawableRes is drawn under the image.
 */
public class SpanEmoji extends DynamicDrawableSpan {
    private final Context context;
    private final int resId;
    private final int sizePx;
    private final int prefixDrawableRes;
    /**
     * Null until the first getDrawable call, then reused for every draw and measure.
     */
    private Drawable drawable;

    public SpanEmoji(Context context, int resId, int sizePx, int prefixDrawableRes) {
        super(DynamicDrawableSpan.ALIGN_BASELINE);
        this.context = context;
        this.resId = resId;
        this.sizePx = sizePx;
        this.prefixDrawableRes = prefixDrawableRes;
    }

    @Override
    public Drawable getDrawable() {
        if (drawable == null) {
            drawable = context.getResources().getDrawable(resId);
            if (prefixDrawableRes != 0) {
                // The prefix is layer 0, so it is drawn first with the emoji on top, and both
                // layers fill the same bounds.
                drawable = new LayerDrawable(new Drawable[] {context.getResources().getDrawable(prefixDrawableRes), drawable});
            }
            // DynamicDrawableSpan measures the span from these bounds, so a sizePx of 24 reserves
            // a 24 by 24 box.
            drawable.setBounds(0, 0, sizePx, sizePx);
        }
        return drawable;
    }
}
