/*
 * Base for image views clipped to a shape. Subclasses fill roundPath and borderPath; this class
 * rebuilds both on every size change, draws the image clipped to one, and strokes the border along
 * the other. A subclass constructor calls initAttrs to load the border settings; without that call
 * the border width stays 0 and no border is drawn.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.qihoo.magic.R;

/**
 * An image drawn inside roundPath, with a border of round_borderWidth and round_borderColor
 * (R.styleable.AbsRoundImageView) along borderPath. Subclasses shape both paths for the view's size.
 */
public abstract class AbsRoundImageView extends ImageView {
    protected final Path roundPath = new Path();
    protected final Path borderPath = new Path();
    protected float borderWidth;
    protected int borderColor = Color.WHITE;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbsRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Attributes that are left out keep width 0 and colour white.
     */
    protected void initAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AbsRoundImageView);
        borderWidth = a.getDimension(R.styleable.AbsRoundImageView_round_borderWidth, 0);
        borderColor = a.getColor(R.styleable.AbsRoundImageView_round_borderColor, borderColor);
        a.recycle();
    }

    protected abstract void initRoundPath();

    protected abstract void initBorderPath();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both paths depend on getWidth and getHeight, so they are rebuilt here; before the first
        // size change they are empty.
        initRoundPath();
        initBorderPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(roundPath);
        super.onDraw(canvas);
        // The border is drawn after restore, so the stroke is not cut by the clip.
        canvas.restore();
        if (borderWidth > 0) {
            // The paint is set up on every draw, so changes a subclass makes to borderWidth or
            // borderColor show on the next draw.
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            canvas.drawPath(borderPath, borderPaint);
        }
    }
}
