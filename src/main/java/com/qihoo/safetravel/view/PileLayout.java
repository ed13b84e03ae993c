/*
 * Overlapping flow layout. onMeasure measures every child and runs place without laying out to get
 * the size; onLayout runs the same place with layout on, so children land where they were counted.
 * Each child starts pileWidth left of the previous child's right edge, and rows wrap by the
 * available width.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.magic.R;

/**
 * Lays its children out in rows, each child overlapping the one before it by pileWidth; a child
 * that does not fit starts the next row, vertivalSpace below (R.styleable.PileLayout).
 */
public class PileLayout extends ViewGroup {
    private final int vertivalSpace;
    private final int pileWidth;

    public PileLayout(Context context) {
        this(context, null);
    }

    public PileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PileLayout);
        vertivalSpace = a.getDimensionPixelSize(R.styleable.PileLayout_PileLayout_vertivalSpace, 0);
        pileWidth = a.getDimensionPixelSize(R.styleable.PileLayout_PileLayout_pileWidth, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, everything stays on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec);
        // place reads the measured sizes, so the children are measured first.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int[] size = place(maxWidth, false);
        setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(r - l, true);
    }

    /** Places (or only measures) the children within maxWidth; returns the width and height used. */
    private int[] place(int maxWidth, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > left padding test keeps at least one child per row, so a child wider than
            // the space still sits alone on its row. For example, with no padding, maxWidth 300,
            // children 100 wide and pileWidth 20, children start at x 0, 80 and 160; the fourth,
            // at 240, would end at 340, so it wraps.
            if (x > getPaddingLeft() && x + w + getPaddingRight() > maxWidth) {
                x = getPaddingLeft();
                y += rowHeight + vertivalSpace;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            // The used width is the right edge of the widest row, which is 260 for the first row
            // in that example.
            width = Math.max(width, x + w + getPaddingRight());
            rowHeight = Math.max(rowHeight, h);
            // Subtracting pileWidth makes the next child overlap this one; the last child's
            // overlap is not counted in the width.
            x += w - pileWidth;
        }
        // The height is the last row's bottom plus the bottom padding; with no visible children it
        // is just the vertical padding.
        return new int[] {width, y + rowHeight + getPaddingBottom()};
    }
}
