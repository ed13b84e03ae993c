/*
 * Gives AbsRoundImageView a rounded rectangle for both paths, built from four corner radii that
 * are read once in the constructor.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.qihoo.magic.R;

/**
 * Image with rounded corners: each corner's radius from R.styleable.RoundImageView (leftTopRadius,
 * rightTopRadius, rightBottomRadius, leftBottomRadius), the border as in AbsRoundImageView.
 */
public class RoundedImageView extends AbsRoundImageView {
    /**
     * Holds an x and y radius pair for each corner, in the order Path.addRoundRect reads them:
     * top-left, top-right, bottom-right, bottom-left.
     */
    private final float[] radii = new float[8];

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        int[] corners = {R.styleable.RoundImageView_leftTopRadius, R.styleable.RoundImageView_rightTopRadius,
                R.styleable.RoundImageView_rightBottomRadius, R.styleable.RoundImageView_leftBottomRadius};
        for (int i = 0; i < corners.length; i++) {
            // Each corner gets the same x and y radius, so an 8 px leftTopRadius sets radii[0] and
            // radii[1] to 8.
            radii[2 * i] = radii[2 * i + 1] = a.getDimension(corners[i], 0);
        }
        a.recycle();
    }

    @Override
    protected void initRoundPath() {
        roundPath.reset();
        roundPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
    }

    @Override
    protected void initBorderPath() {
        borderPath.reset();
        // A stroke is centred on its path, so insetting by half the width keeps it inside the
        // view: borderWidth 4 gives the rect (2, 2, w - 2, h - 2) and a stroke covering 0 to 4.
        float half = borderWidth * 0.5F;
        borderPath.addRoundRect(new RectF(half, half, getWidth() - half, getHeight() - half), radii, Path.Direction.CW);
    }
}
