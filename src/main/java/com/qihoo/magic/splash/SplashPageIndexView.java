/*
 * Draws the splash screen's page dots: one circle per page, painted with the current-page paint at
 * mCurPageIndex. A single page draws nothing. Page count, sizes and paints come from
 * PageIndexView.
 */
package com.qihoo.magic.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.qihoo.magic.view.PageIndexView;

public class SplashPageIndexView extends PageIndexView {
    public SplashPageIndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashPageIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashPageIndexView(Context context) {
        super(context);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCnt > 1) {
            final float h = canvas.getHeight();
            
            for (int i=0; i< mPageCnt; i++) {
                // Each dot's diameter equals the canvas height, and the centers step by
                // mPageIndexWidth + mPageIndexMarginWidth. With height 20, width 20 and margin 10,
                // the centers fall at x = 10, 40 and 70.
                canvas.drawCircle(
                        h/2 + i*(mPageIndexWidth+mPageIndexMarginWidth),
                        h/2,
                        h/2,
                        i == mCurPageIndex ? mPaintCurPageIndex : mPaint);
            }
        }
    }
}
