/*
 * Draws an indeterminate spinner: a round-capped arc whose start advances 5 degrees per frame
 * while its sweep cycles between 40 and 260 degrees. onDraw draws the arc, steps a four-state
 * machine and invalidates itself, so each frame schedules the next. The arc bounds are computed
 * once, on the first draw, from the view size and stroke width.
 */
package com.qihoo.magic.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo360.mobilesafe.ui.common.other.CommonUIUtils;

/**
 * 自定义Dialog的加载转动效果。
 */
public class CommonProgressWheel extends View {

    private Paint mPaint;
    private RectF mRect;

    private int mStrockColor;
    private int mStrokWidth;

    private int mState;         // 当前状态
    private int mStartAngle;    // 起始角度
    private int mSweepAngle;    // 弧度

    /**
     * Frames spent in the current waiting state; reset to 0 whenever a wait ends.
     */
    private int mWaitingCount;

    private static final int LOADING_SPEED = 5;
    private static final int ANGLE_SMALL = 40;
    private static final int ANGLE_BIG = 260;

    private static final int WAITING_COUNT = 20;

    private static final int STATE_WATING_SMALL = 1;
    private static final int STATE_WATING_BIG = 2;
    private static final int STATE_BIG_TO_SMALL = 3;
    private static final int STATE_SMALL_TO_BIG = 4;

    public CommonProgressWheel(Context context) {
        this(context, null);
    }

    public CommonProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Defaults are a 4dp stroke and a resource color. A width set after the first draw changes
        // the stroke but not the already-computed inset.
        mStrokWidth = CommonUIUtils.dip2px(getContext(), 4.0F);
        mStrockColor = getResources().getColor(R.color.common_font_color_15);

        mSweepAngle = ANGLE_SMALL;      // 起始画ANGLE_SMALL度
        mState = STATE_WATING_SMALL;    // 初始状态
    }

    public void setWheelColor(int color) {
        mStrockColor = color;
    }

    public void setWheelWidth(int strokeWidth) {
        mStrokWidth = strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mRect == null) {
            // Insets by half the stroke so the stroke stays inside the view. For example, an 8px
            // stroke gives half 4, so left and top are 5 and right and bottom are width-6 and
            // height-6.
            int width = mStrokWidth >> 1;
            int height = width;
            mRect = new RectF(width + 1, height + 1, getWidth() - width - 2, getHeight() - height - 2);
        }

        mPaint.setColor(mStrockColor);
        mPaint.setStrokeWidth(mStrokWidth);

        // The start advances in every state, so the arc keeps rotating while its length changes.
        mStartAngle += LOADING_SPEED;

        canvas.drawArc(mRect, mStartAngle, mSweepAngle, false, mPaint);

        // The cycle holds the small arc for 20 frames, grows it by 5 per frame to 260, holds the
        // big arc for 20 frames, then shrinks it back to 40.
        switch (mState) {
            case STATE_WATING_SMALL:
                mWaitingCount++;
                if (mWaitingCount == WAITING_COUNT) {
                    mWaitingCount = 0;
                    mState = STATE_SMALL_TO_BIG;
                }
                break;
            case STATE_SMALL_TO_BIG:
                mSweepAngle += LOADING_SPEED;
                if (mSweepAngle >= ANGLE_BIG) {
                    mSweepAngle = ANGLE_BIG;
                    mState = STATE_WATING_BIG;
                }
                break;
            case STATE_WATING_BIG:
                mWaitingCount++;
                if (mWaitingCount == WAITING_COUNT) {
                    mWaitingCount = 0;
                    // Moves the start to the arc's far end and negates the sweep, so the same arc
                    // is drawn backwards from its head. Growing the negative sweep then shrinks
                    // the arc from its tail. For example, start 100 with sweep 260 becomes start
                    // 360 with sweep -260.
                    mStartAngle += mSweepAngle;
                    mSweepAngle = -mSweepAngle;
                    mState = STATE_BIG_TO_SMALL;
                }
                break;
            case STATE_BIG_TO_SMALL:
                mSweepAngle += LOADING_SPEED;
                // At -40 the sweep flips to +40 and the start moves back 40, covering the same
                // degrees drawn forward. Start s with sweep -40 spans s-40..s, and so does start
                // s-40 with sweep 40. Since 220 is a multiple of 5, the sweep lands on -40
                // exactly.
                if (mSweepAngle >= -ANGLE_SMALL) {
                    mSweepAngle = ANGLE_SMALL;
                    mStartAngle -= mSweepAngle;
                    mState = STATE_WATING_SMALL;
                }
                break;
        }
        // Schedules the next frame, so the animation continues for as long as the view keeps being
        // drawn.
        this.invalidate();
    }
}
