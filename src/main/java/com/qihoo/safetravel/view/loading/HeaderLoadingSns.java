/*
 * Draws the two-ball pull-to-refresh indicator in one of two modes, chosen by isScaleWithHeight.
 * In pull mode, the default, each call to onVisibleRectChanged nudges the two scale factors by how
 * far the visible top has moved from initPosition. onDraw then paints one frame built from those
 * factors and keeps stopping the timer. With the mode off, onDraw defers to the base, and the 78
 * prebuilt scale-and-rotate frames are used. refreshing starts the timer, and reset or hiding
 * stops it.
 */
package com.qihoo.safetravel.view.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.R;

/**
 * 拉动刷新的视觉效果View
 */
public class HeaderLoadingSns extends LoadingBaseSns {
    private static final int duration = 2000;

    /**
     * True from construction, so the view starts in pull mode.
     */
    private boolean isScaleWithHeight = true;
    /**
     * Pull-mode scale of the top ball. It can leave the 0..1 range between draws and is clamped
     * back in onDraw.
     */
    private float scaleTop;
    private float scaleDown;
    /**
     * The pull offset is measured from this value. It stays -1 until a visible rect is read.
     */
    private int initPosition = -1;//初始的y坐标
    private int actHeight;//当前高度
    /**
     * Last offset seen, capped at actHeight. It tells a growing pull from a shrinking one.
     */
    private int oldHeight;//老的高度

    protected float initscale = 1.0f;
    protected float scaleStep = 0.1f;

    public int radius = 10;
    public float margin = 2.0f;

    private float height = 0f;
    private float width = 0f;

    public HeaderLoadingSns(final Context context) {
        super(context, duration);
        initResource();
        initLoadingFrames();
    }

    public HeaderLoadingSns(final Context context, final AttributeSet attrs) {
        super(context, attrs, duration);
        initResource();
        initLoadingFrames();
    }

    public HeaderLoadingSns(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle, duration);
        initResource();
        initLoadingFrames();
    }

    void initResource() {
        radius = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_shape_radius_sns);
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_shape_margin_sns);
        width = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_width_sns);
        height = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_height_sns);
    }

    protected void initLoadingFrames() {
        Rect outRect = new Rect();
        // Read during construction. setScaleWithHeight(true) reads it again and replaces this
        // value.
        getGlobalVisibleRect(outRect);
        initPosition = outRect.top;

        //缩放阶段
        for (int i = 1; i <= 10; i++) {
            // Same 78-frame order as the footer view: 29 scale frames, 10 rotations of 18 degrees
            // each, the mirrored 29, then 10 more rotations.
            addFrame(createScaleFrames(initscale, (10 - i) * scaleStep));
        }
        for (int i = 1; i < 10; i++) {
            addFrame(createScaleFrames((10 - i) * scaleStep,
                    scaleStep * i));
        }
        for (int i = 1; i <= 10; i++) {
            addFrame(createScaleFrames(scaleStep * i, initscale));
        }

        //转圈阶段
        for (int i = 1; i <= 10; i++) {
            addFrame(createRotateFrames(i*18));
        }

        //缩放阶段
        for (int i = 1; i <= 10; i++) {
            addFrame(createScaleFrames((10 - i) * scaleStep, initscale));
        }
        for (int i = 1; i < 10; i++) {
            addFrame(createScaleFrames(scaleStep * i,
                    (10 - i) * scaleStep));
        }
        for (int i = 1; i <= 10; i++) {
            addFrame(createScaleFrames(initscale, scaleStep * i));
        }

        //转圈阶段
        for (int i = 1; i <= 10; i++) {
            addFrame(createRotateFrames(i*18));
        }

    }

    /**
     * 创建缩放效果
     * @param scaletop 上半部分小球的缩放因子
     * @param scaledown 下半部分小球的缩放因子
     */
    DrawFrame createScaleFrames(final float scaletop, final float scaledown) {
        return new DrawFrame() {
            @Override
            public void onDrawFrame(final Canvas cv, final Paint paint) {
                // 上球
                cv.save();
                // Balls are centred radius + margin/2 above and below the view middle. Each is
                // scaled about its own centre so it shrinks in place.
                cv.scale(scaletop,scaletop,width/2,height/2-margin/2-radius);
                cv.drawCircle(width/2,height/2-margin/2-radius,radius, paint);
                cv.restore();

                // 下球
                cv.save();
                cv.scale(scaledown,scaledown,width/2,height/2+margin/2+radius);
                cv.drawCircle(width/2, height/2+margin/2+radius, radius, paint);
                cv.restore();
            }
        };
    }

    /**
     * 创建旋转的效果
     * @param rotate 旋转角度
     */
    DrawFrame createRotateFrames(final float rotate) {
        return new DrawFrame() {
            @Override
            public void onDrawFrame(final Canvas cv, final Paint paint) {

                cv.save();
                // Rotating both balls about the view centre by up to 180 degrees swaps their
                // places, ending on the same picture as the unrotated layout.
                cv.rotate(rotate, width/2,height/2);
                cv.drawCircle(width/2,height/2-margin/2-radius,radius, paint);
                cv.restore();

                cv.save();
                cv.rotate(rotate, width/2,height/2);
                cv.drawCircle(width/2,height/2+margin/2+radius,radius, paint);
                cv.restore();

            }
        };
    }


    /**
     * 根据Y坐标来规律渐出渐进小球
     */
    @Override
    protected void onDraw(final Canvas cv) {
        if (isScaleWithHeight) {
            // In pull mode every draw stops the inherited timer unless getIsSuspend() reports
            // true. shouldTimer also answers false in this mode.
            if (!getIsSuspend()) {
                stopTimer();
            }

            // Both factors are clamped to 0..1 and stored back, because onVisibleRectChanged adds
            // and subtracts 0.05 without bounds.
            if (scaleTop > 1.0f) {
                scaleTop = 1.0f;
            }
            if (scaleTop < 0.0f) {
                scaleTop = 0.0f;
            }
            if (scaleDown > 1.0f) {
                scaleDown = 1.0f;
            }
            if (scaleDown < 0.0f) {
                scaleDown = 0.0f;
            }

            applyTheme();
            // A fresh frame is built from the current factors and drawn directly, without the
            // prebuilt list.
            createScaleFrames(scaleTop, scaleDown).onDrawFrame(cv, getPaint());
        } else {
            // Leaving pull mode zeroes the pull state so a later return starts from hidden balls.
            // Drawing is then left to the base.
            scaleTop = 0f;
            scaleDown = 0f;
            actHeight = 0;
            oldHeight = 0;
            super.onDraw(cv);
        }
    }

    public boolean isScaleWithHeight() {
        return isScaleWithHeight;
    }

    public void setScaleWithHeight(final boolean isScaleWithHeight) {
        // Turning the mode on re-reads the visible top as the new zero point. Turning it off
        // clears the factors and offsets, as onDraw does.
        this.isScaleWithHeight = isScaleWithHeight;
        if (isScaleWithHeight) {
            Rect outRect = new Rect();
            getGlobalVisibleRect(outRect);
            initPosition = outRect.top;
        } else {
            scaleTop = 0f;
            scaleDown = 0f;
            actHeight = 0;
            oldHeight = 0;
        }
    }

    /**
     * 根据可见区域相对初始位置的偏移更新小球的缩放因子
     */
    public void onVisibleRectChanged() {
        if (isScaleWithHeight) {
            Rect outRect = new Rect();
            getGlobalVisibleRect(outRect);
            actHeight = getMeasuredHeight();
            // Example: initPosition 100, measured height 60, oldHeight 0. A visible top of 110
            // gives offset 10, a growth within range, so scaleDown rises by 0.05 and oldHeight
            // becomes 10.
            int offset = outRect.top - initPosition;
            //偏移增大
            if (offset > oldHeight && offset <= actHeight) {
                // On a growing pull the bottom ball fills first. The top starts growing only once
                // scaleDown has reached 0.5.
                scaleDown += 0.05;
                if (scaleDown >= 0.5) {
                    scaleTop += 0.05;
                }
            } else if (offset < oldHeight && offset <= actHeight) {
                //偏移减小
                scaleTop -= 0.05;
                if (scaleTop <= 0.5) {
                    scaleDown -= 0.05;
                }
            } else {
                // Any other case, such as an unchanged offset or one past the measured height,
                // sets both balls to full when the offset is positive and leaves them unchanged
                // otherwise.
                if (offset > 0) {
                    scaleTop = 1f;
                    scaleDown = 1f;
                }
            }

            // The stored offset is capped at actHeight, so an offset of 80 with a height of 60
            // stores 60.
            oldHeight = offset > actHeight ? actHeight : offset;

            // Requests a redraw so onDraw uses the new factors.
            invalidate();
        }
    }

    public void refreshing() {
        // While isScaleWithHeight is true, shouldTimer still answers false and onDraw stops the
        // timer again unless it is suspended.
        startTimer();
    }

    public void reset() {
        stopTimer();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible starts nothing here. Only hiding stops the timer, and refreshing() is
        // what starts it.
        if (View.GONE == visibility || View.INVISIBLE == visibility) {
            stopTimer();
        }
    }

    @Override
    protected boolean shouldTimer() {
        // 下拉刷新的时候不执行计时器
        return isScaleWithHeight ? false : super.shouldTimer();
    }
}
