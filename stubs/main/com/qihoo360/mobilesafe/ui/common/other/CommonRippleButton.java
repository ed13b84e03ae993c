// Stand-in for the common UI kit's button (com.qihoo360.mobilesafe.ui.common.other.CommonRippleButton):
// a plain Button whose drawing is clipped to a rounded rectangle of the radius set by
// setRoundRadius; no ripple animation.
package com.qihoo360.mobilesafe.ui.common.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class CommonRippleButton extends Button {
    private final Path mClip = new Path();
    private float mRoundRadius;

    public CommonRippleButton(Context context) {
        super(context);
    }

    /**
     * A negative defStyle means no default style.
     */
    public CommonRippleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle < 0 ? 0 : defStyle);
    }

    public void setRoundRadius(float radius) {
        mRoundRadius = radius;
        invalidate();
    }

    public float getRoundRadius() {
        return mRoundRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mRoundRadius <= 0) {
            super.draw(canvas);
            return;
        }
        mClip.reset();
        mClip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRoundRadius, mRoundRadius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
