/*
 * Draws a ring-style countdown on each onDraw from fixed style values and two changing ones, text
 * and progress. One shared Paint draws the disc, the unreached circle, the reached arc, the ball
 * and the text, in that order, and the text colour is kept in that paint between draws. setText
 * and setProgress store their value and invalidate, so the view redraws on the next frame.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.R;

/**
 * A round countdown: a centre disc with its text, a ring whose reached part follows the progress
 * (0 to 1, clockwise from the top) and a ball at the end of the reached part (R.styleable.RoundProgressbar).
 */
public class RoundProgressbar extends View {
    private final float strokeWidth;
    private final int reachedColor;
    private final int unreachedColor;
    private final int centerColor;
    private final float ballSize;
    private final int ballColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private String text;
    private float progress;

    public RoundProgressbar(Context context) {
        this(context, null);
    }

    public RoundProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressbar);
        // Defaults are scaled by density, so at density 2 the 6 dp stroke and 48 dp text become 12
        // and 96 pixels.
        strokeWidth = a.getDimension(R.styleable.RoundProgressbar_strokeWidth, 6 * density);
        reachedColor = a.getColor(R.styleable.RoundProgressbar_reachedColor, Color.WHITE);
        unreachedColor = a.getColor(R.styleable.RoundProgressbar_unreachedColor, 0x66FFFFFF);
        centerColor = a.getColor(R.styleable.RoundProgressbar_centerColor, Color.TRANSPARENT);
        paint.setTextSize(a.getDimension(R.styleable.RoundProgressbar_textSize, 48 * density));
        // The text colour is kept in the paint itself and put back there at the end of each
        // onDraw.
        paint.setColor(a.getColor(R.styleable.RoundProgressbar_textColor, Color.WHITE));
        ballSize = a.getDimension(R.styleable.RoundProgressbar_ballSize, 0);
        ballColor = a.getColor(R.styleable.RoundProgressbar_ballColor, Color.WHITE);
        text = a.getString(R.styleable.RoundProgressbar_centerText);
        a.recycle();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /** Progress from 0 to 1; a larger value counts as full. */
    public void setProgress(float progress) {
        // The value is clamped to the range, so -0.5 becomes 0 and 1.5 becomes 1.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius leaves room for half the thicker of stroke and ball, so neither is cut at the
        // edge: a 200 by 160 view with a 12 px stroke and a 20 px ball gives min(100, 80) - 10 =
        // 70.
        float radius = Math.min(cx, cy) - Math.max(strokeWidth, ballSize) / 2;
        // Saved because the same paint is recoloured for the shapes below.
        int textColor = paint.getColor();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(centerColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(unreachedColor);
        // The full unreached circle is drawn first, and the reached arc paints over it.
        canvas.drawCircle(cx, cy, radius, paint);
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(reachedColor);
        // Start -90 degrees is the top, and the sweep of 360 * progress runs clockwise: 0.25
        // sweeps 90 degrees to the right side.
        canvas.drawArc(ring, -90, 360 * progress, false, paint);
        paint.setStyle(Paint.Style.FILL);
        if (ballSize > 0) {
            // The ball sits at the arc's end: for progress 0.25 the angle is 0 radians, which puts
            // it at (cx + 70, cy) in the example above.
            double angle = Math.toRadians(360 * progress - 90);
            paint.setColor(ballColor);
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), ballSize / 2, paint);
        }
        paint.setColor(textColor);
        if (text != null) {
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so shifting the baseline by half of descent + ascent centres the
            // glyphs on cy: ascent -40 and descent 10 put the baseline at cy + 15.
            canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
