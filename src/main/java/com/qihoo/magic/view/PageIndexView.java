/*
 * Draws a horizontal row of equal-sized dots as a page indicator, one dot per page, with the
 * current page's dot painted in a separate highlight colour. Dot count, both colours, dot diameter
 * and gap come from XML attributes read once in the constructor. onMeasure sizes the width to fit
 * the dots, and onDraw lays them out left to right using the same diameter and gap. The setters
 * redraw only when a value actually changes, and a change in count also triggers a new layout.
 */
package com.qihoo.magic.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.R;

public class PageIndexView extends View {
    protected int mPageCnt;
    protected int mCurPageIndex;
    protected final Paint mPaint = new Paint();
    protected final Paint mPaintCurPageIndex = new Paint();
    protected int mPageIndexWidth;
    protected int mPageIndexMarginWidth;

    public PageIndexView(Context context) {
        this(context, null);
    }

    public PageIndexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndexView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by their position in the PageIndexView styleable array, so the
        // indices here must follow that array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndexView, defStyleAttr, 0);
        mPageCnt = a.getInt(0,0);
        mPaint.setColor(a.getColor(1,Color.TRANSPARENT));
        mPaint.setAntiAlias(true);
        mPaintCurPageIndex.setColor(a.getColor(4,Color.WHITE));
        mPaintCurPageIndex.setAntiAlias(true);
        mPageIndexWidth = (int)a.getDimension(2,0);
        mPageIndexMarginWidth  = (int)a.getDimension(3,0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        // A single page, or none, asks for zero width so no indicator shows; e.g. 3 pages,
        // diameter 10, gap 5 gives 3*10 + 2*5 = 40.
        if(mPageCnt>1) {
            width = mPageCnt * mPageIndexWidth + (mPageCnt -1) * mPageIndexMarginWidth;
        }
        width = analyzeMeasuredDimen(width,widthMeasureSpec);

        // The wanted height is 0, so a nonzero height comes only from an EXACTLY spec, such as a
        // fixed dp value or match_parent.
        int height = 0;
        height = analyzeMeasuredDimen(height,heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Resolves a wanted size against a parent spec: UNSPECIFIED keeps the wanted size, EXACTLY
     * takes the spec size, and AT_MOST caps the wanted size at the spec size.
     */
    public int analyzeMeasuredDimen(int wantDimen, int spec){
        int dimen;
        int specMode = MeasureSpec.getMode(spec);
        int specSize = MeasureSpec.getSize(spec);

        switch (specMode){
            case MeasureSpec.UNSPECIFIED:

                dimen = wantDimen;
                break;

            case MeasureSpec.EXACTLY://布局文件使用match_parent或确定的dp

                dimen = specSize;
                break;

            case MeasureSpec.AT_MOST:

                dimen = Math.min(wantDimen , specSize);
                break;

            default:
                dimen = 0;
                break;
        }
        return dimen;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mPageCnt >1) {
            for (int i=0; i < mPageCnt; i++) {
                // Each dot's centre x is i*(diameter+gap) + diameter/2, so with diameter 10 and
                // gap 5 dot 1 centres at 20; integer halving truncates odd diameters. An index
                // outside 0..count-1 highlights no dot.
                canvas.drawCircle(i*(mPageIndexWidth +mPageIndexMarginWidth)+ mPageIndexWidth/2 , mPageIndexWidth/2, mPageIndexWidth/2, (i== mCurPageIndex)? mPaintCurPageIndex: mPaint);
            }
        }
    }

    public void setPageCnt(int pageCnt) {
        if (pageCnt != mPageCnt) {
            mPageCnt = pageCnt;
            // Width depends on the count, so the view needs a new measure pass as well as a
            // redraw.
            requestLayout();
            invalidate();
        }
    }

    public int getPageCnt() {
        return mPageCnt;
    }

    public void setCurPageIndex(int index) {
        if (mCurPageIndex != index) {
            mCurPageIndex = index;
            invalidate();
        }
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }
}
