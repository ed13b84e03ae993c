/*
 * Draws the pull-to-refresh header indicator as two dots stacked vertically around the centre of a
 * box. The box size, dot radius and gap come from dimension resources. While isScaleWithHeight is
 * true, onDraw stops the base animation and draws both dots at scaleTop and scaleDown, which the
 * onVisibleRectChanged methods derive from how far the header has been pulled. With that mode off,
 * onDraw falls back to the base class, which cycles through the 78 frames built by
 * initLoadingFrames: alternating scale phases and half turns. Because of this,
 * setScaleWithHeight(false) has to come before refreshing, or the next draw stops the timer that
 * refreshing starts.
 */
package com.qihoo.safetravel.view.pullrefreshview.skin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.R;

public class SkinHeaderLoading extends SkinLoadingBase {
    /**
     * Passed to the base as the animation period. With 78 frames, each frame lasts about 25.6 ms
     * (2000 / 78).
     */
    private static final int duration = 2000;//ms
    private static boolean isDebug = false;
    private int actHeight;
    private int oldHeight;
    private float scaleDown;
    private float scaleTop;
    private boolean isScaleWithHeight = true;
    /**
     * Screen y of the view's top when pull tracking began; onVisibleRectChanged measures the pull
     * distance from it.
     */
    private int initPosition = -1;


    protected float initscale = 1.0f;
    /**
     * Ten steps of 0.1 cover the full range from 0 up to initscale.
     */
    protected float scaleStep = 0.1f;//缩放的步长
    public int radius = 10;
    public float margin = 2.0f;


    private float height = 0, width = 0;
    /**
     * When positive, onVisibleRectChanged(int) uses this instead of the measured height as the
     * full-pull distance.
     */
    int mParentHeight = 0;


    public SkinHeaderLoading(Context context) {
        super(context, duration);
        initResource();
        initLoadingFrames();

    }

    public SkinHeaderLoading(Context context, AttributeSet attrs) {
        super(context, attrs, duration);
        initResource();
        initLoadingFrames();
    }

    public SkinHeaderLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, duration);
        initResource();
        initLoadingFrames();
    }

    public void initResource() {
        radius = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_shape_radius_sns);
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_shape_margin_sns);
        width = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_width_sns);
        height = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_height_sns);
    }


    public void initLoadingFrames() {

        // Records the starting top position at construction; setScaleWithHeight(true) records it
        // again later.
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        initPosition = rect.top;

        DrawFrame currentFrame;

        //上点保持，下点缩小

        for (int i = 1; i <= 10; i++) {

            // Ten frames: the top dot stays full size while the bottom dot shrinks from about 0.9
            // to 0.
            currentFrame = createScaleFrames(initscale, (10 - i) * scaleStep);
            addFrame(currentFrame);
        }
        //---------------------------------------------
        //上点缩小，下点放大


        for (int i = 1; i < 10; i++) {

            // Nine frames: the top dot shrinks from 0.9 to 0.1 while the bottom grows from 0.1 to
            // 0.9, so the dots trade sizes.
            currentFrame = createScaleFrames((10 - i) * scaleStep, i * scaleStep);
            addFrame(currentFrame);
        }
        //--------------------------------------------
        // 上点放大，下点保持

        for (int i = 1; i <= 10; i++) {

            // The top dot grows from 0.1 to 1.0 with the bottom dot full size. The same ten frames
            // also go into the base's separate scale frame list.
            currentFrame = createScaleFrames(i * scaleStep, initscale);
            addFrame(currentFrame);

            addScaleFrame(createScaleFrames(i * scaleStep, initscale));

        }

        //--------------------------------------------
        // 上下两个点旋转
        for (int i = 1; i <= 10; i++) {
            // Ten frames turn both dots from 18 to 180 degrees about the box centre. At 180
            // degrees the two full-size dots have swapped places, so the last frame looks
            // unrotated and the next phase starts without a jump.
            currentFrame = createRotateFrames(i * 18);
            addFrame(currentFrame);
        }

        //----------------------------------------------
        // 上点缩小，下点保持
        for (int i = 1; i <= 10; i++) {

            // The second half mirrors the first with the dots' roles swapped and ends in another
            // half turn of two full dots, which the first phase's opening frame follows.
            currentFrame = createScaleFrames((10 - i) * scaleStep, initscale);
            addFrame(currentFrame);
        }
        //------------------------------------------
        // 上点放大，下点缩小
        for (int i = 1; i < 10; i++) {

            currentFrame = createScaleFrames(i * scaleStep, (10 - i) * scaleStep);
            addFrame(currentFrame);
        }
        //---------------------------------------
        //上点保持，下点放大

        for (int i = 1; i <= 10; i++) {

            currentFrame = createScaleFrames(initscale, i * scaleStep);
            addFrame(currentFrame);
        }
        //--------------------------------------
        // 两个小点旋转

        for (int i = 1; i <= 10; i++) {
            currentFrame = createRotateFrames(i * 18);
            addFrame(currentFrame);

        }
    }


    /**
     * Each dot is scaled about its own centre, so it shrinks or grows in place. The top centre
     * sits radius + margin/2 above the box centre. For example, height 40, radius 10 and margin 2
     * put the centres at y 9 and y 31, leaving 2 px between the dots' edges.
     */
    public void scaleFrameDrawFrame(Canvas canvas, Paint paint, float scaletop, float scaledown) {
        canvas.save();
        //上面的小点
        canvas.scale(scaletop, scaletop, width / 2, height / 2 - margin / 2 - radius);

        canvas.drawCircle(width / 2, height / 2 - margin / 2 - radius, radius, paint);

        canvas.restore();

        canvas.save();

        //下面的小点
        canvas.scale(scaledown, scaledown, width / 2, height / 2 + margin / 2 + radius);
        canvas.drawCircle(width / 2, height / 2 + margin / 2 + radius, radius, paint);
        canvas.restore();
    }


    DrawFrame createScaleFrames(final float scaletop, final float scaledown) {
        return new DrawFrame() {
            @Override
            public void onDrawFrame(Canvas canvas, Paint paint) {
                scaleFrameDrawFrame(canvas, paint, scaletop, scaledown);
            }
        };
    }

    DrawFrame createRotateFrames(final float rotate) {
        return new DrawFrame() {
            @Override
            public void onDrawFrame(Canvas canvas, Paint paint) {

                // Both dots rotate about the box centre rather than their own centres, so they
                // orbit each other.
                canvas.save();
                canvas.rotate(rotate, width / 2, height / 2);
                canvas.drawCircle(width / 2, height / 2 - margin / 2 - radius, radius, paint);
                canvas.restore();

                canvas.save();
                canvas.rotate(rotate, width / 2, height / 2);
                canvas.drawCircle(width / 2, height / 2 + margin / 2 + radius, radius, paint);
                canvas.restore();
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In pull mode, with getIsSuspend returning false, every draw stops the animation. The
        // stored scales are then clamped to 0..1 in place and drawn.
        if (isScaleWithHeight) {
            if (!getIsSuspend()) {
                stopTimer();
            }
            if (scaleTop > 1) {
                scaleTop = 1;
            }
            if (scaleTop < 0) {
                scaleTop = 0;
            }
            if (scaleDown > 1) {
                scaleDown = 1;
            }
            if (scaleDown < 0) {
                scaleDown = 0;
            }
            scaleFrameDrawFrame(canvas, getPaint(), scaleTop, scaleDown);
        } else {
            // Animation mode discards any pull progress, so the next pull starts from zero, and
            // the base draws the current frame.
            scaleTop = 0;
            scaleDown = 0;
            actHeight = 0;
            oldHeight = 0;
            super.onDraw(canvas);
        }
    }

    public void setScaleWithHeight(boolean isWithHeight) {
        isScaleWithHeight = isWithHeight;
        if (isScaleWithHeight) {
            // Entering pull mode re-records the top position, so the pull distance is measured
            // from where the view sits now.
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            initPosition = rect.top;
        } else {
            scaleTop = 0;
            scaleDown = 0;
            actHeight = 0;
            oldHeight = 0;
        }
    }


    public void onVisibleRectChanged() {
        setVisibility(View.VISIBLE);
        if (isScaleWithHeight) {
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            actHeight = getMeasuredHeight();
            // The pull distance is how far the view's top has moved from initPosition.
            int tempHeight = rect.top - initPosition;
            // Moving down within the view height grows the bottom dot by 0.05 per call, and the
            // top dot as well once the bottom reaches 0.5. After about ten downward calls,
            // scaleDown reaches 0.5 and scaleTop starts growing too.
            if (tempHeight > oldHeight && tempHeight <= actHeight) {
                scaleDown += 0.05;
                if (scaleDown >= 0.5) {
                    scaleTop += 0.05;
                }
            } else if (tempHeight < oldHeight && tempHeight <= actHeight) {

                // Moving up reverses the order: the top dot shrinks first, and the bottom dot
                // shrinks only once the top is at or below 0.5.
                scaleTop -= 0.05;
                if (scaleTop <= 0.5) {
                    scaleDown -= 0.05;
                }

            } else if (tempHeight > 0) {
                // Any other positive distance, such as one beyond the view height or one unchanged
                // from the last call, shows both dots full size.
                scaleTop = 1;
                scaleDown = 1;
            }
            // Capping keeps oldHeight within the view height, so coming back from an overshoot
            // counts as moving up.
            if (tempHeight > actHeight) {
                tempHeight = actHeight;
            }
            oldHeight = tempHeight;
            invalidate();
        }
    }

    public void setParentHeight(int height) {
        mParentHeight = height;
    }

    public void onVisibleRectChanged(int y) {
        setVisibility(View.VISIBLE);
        if (isScaleWithHeight) {
            // The full-pull distance is the parent height if one is set, otherwise the measured
            // height, which is also cached in actHeight.
            int tempHeight = mParentHeight > 0 ? mParentHeight : (actHeight = getMeasuredHeight());

            // Both dots use the same ratio. With parent height 120, y 60 gives 0.5 and y 150 is
            // capped at 1. Negative ratios are clamped to 0 later in onDraw. A zero height divides
            // as float, so a positive y gives Infinity, which is then capped at 1.
            scaleDown = (float) y / tempHeight;

            if (scaleDown > 1) {
                scaleDown = 1;
            }
            scaleTop = scaleDown;
            invalidate();
        }
    }


    /**
     * Starts the frame loop. It keeps running only if pull mode was turned off first, because a
     * draw in pull mode stops it.
     */
    public void refreshing() {
        setVisibility(View.VISIBLE);
        startTimer();
    }


    public void reset() {
        stopTimer();

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the view, whether invisible or gone, stops the animation.
        if (View.INVISIBLE == visibility || View.GONE == visibility) {
            stopTimer();
        } else {
            if (isScaleWithHeight) {
            } else {

            }
        }
    }


    @Override
    protected boolean shouldTimer() {

        // Pull mode never asks for the timer; otherwise the base answer applies.
        return isScaleWithHeight ? false : super.shouldTimer();
    }
}
