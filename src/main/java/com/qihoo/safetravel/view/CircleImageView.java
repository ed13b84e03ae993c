/*
 * Draws an image view clipped to a circle: measurement is forced square, and the clip and border
 * paths are circles centred in the view.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * 圆形头像
 */
public class CircleImageView extends AbsRoundImageView {

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.initAttrs(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sides take the larger measured edge, so 80x120 becomes 120x120.
        int maxEdge = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(maxEdge, maxEdge);
    }

    @Override
    protected void initRoundPath() {
        roundPath.reset();
        int w = getWidth();
        int h = getHeight();
        // The smaller side sets the radius, so the circle fits inside the view even if the final
        // size is not square.
        float radius = (float) (Math.min(w, h) * 0.5);
        roundPath.addCircle(w * 0.5F, h * 0.5F, radius, Path.Direction.CW);
    }

    @Override
    protected void initBorderPath() {
        borderPath.reset();
        float halfBorderWidth = borderWidth * 0.5F;
        int w = getWidth();
        int h = getHeight();
        float radius = (float) (Math.min(w, h) * 0.5);
        // The radius is pulled in by half the border width, so a 100-pixel view with a 4-pixel
        // border gets a radius of 48.
        borderPath.addCircle(w * 0.5F, h * 0.5F, radius - halfBorderWidth, Path.Direction.CW);
    }

}
