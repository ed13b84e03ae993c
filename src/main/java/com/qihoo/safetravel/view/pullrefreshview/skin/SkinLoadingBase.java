/*
 * Plays a looped frame animation: subclasses fill loopframes with DrawFrame callbacks, and
 * startTimer runs a linear, endlessly repeating ValueAnimator from 0 to the frame count over
 * period milliseconds. Each update stores the animator's value in index and requests a redraw only
 * when that value changed. onDraw then paints the frame at that index with the shared fill paint.
 * stopTimer, detaching from the window, saving instance state and updates arriving while the view
 * is hidden all cancel the animator. shouldRun records whether the animation is wanted, and
 * isRunning whether it is actually running.
 */
package com.qihoo.safetravel.view.pullrefreshview.skin;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.qihoo.magic.R;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 支持下拉放大的可换肤loadingview
 */
public class SkinLoadingBase extends View implements ValueAnimator.AnimatorUpdateListener {


    /**
     * Static, so the colour the first instance reads from resources is reused by later ones; -1
     * means not yet loaded.
     */
    private static int color;  //白天颜色
    private static int nightColor;//夜间颜色
    private Paint paint = new Paint();
    private int paintColor;

    //时间
    private long period = 3000;
    private LinkedList<DrawFrame> loopframes;
    private LinkedList<DrawFrame> scaleLoopframes;
    private ValueAnimator animator;
    /**
     * Starts at -1, which onDraw treats like 0, so the first frame shows before any update
     * arrives.
     */
    private AtomicInteger index = new AtomicInteger(-1);

    //以下是全局变量

    static {
        color = -1;
        nightColor = -1;
    }

    public SkinLoadingBase(Context context, int duration) {
        super(context);
        initBase(duration);
    }

    public SkinLoadingBase(Context context, AttributeSet attrs, int duration) {
        super(context, attrs);
        initBase(duration);
    }

    public SkinLoadingBase(Context context, AttributeSet attrs, int defStyle, int duration) {
        super(context, attrs, defStyle);
        initBase(duration);
    }


    public boolean getIsSuspend() {
        return false;
    }

    public void applyTheme() {
        if (color == -1) {

            color = getContext().getResources().getColor(R.color.red1_sns);
        }

        paintColor = color;
        paint.setColor(paintColor);


    }

    private void initBase(long duration) {
        applyTheme();
        setPeriod(duration);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        loopframes = new LinkedList<DrawFrame>();
        scaleLoopframes = new LinkedList<DrawFrame>();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Cancelling here leaves shouldRun set, so continueStart can resume the loop later.
        if (null != animator) {
            animator.cancel();
            isRunning = false;
        }
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null != loopframes) {
            if (loopframes.isEmpty()) {
                return;
            }
        } else {
            return;
        }
        paint.setColor(paintColor);
        canvas.save();
        // The animator's end value equals the frame count, one past the last index. Values at or
        // above the size therefore draw the last frame, and the initial -1 draws the first.
        if (index.get() >= loopframes.size()) {
            loopframes.get(loopframes.size() - 1).onDrawFrame(canvas, paint);
        } else if (index.get() <= 0) {
            loopframes.get(0).onDrawFrame(canvas, paint);
        } else {
            loopframes.get(index.get()).onDrawFrame(canvas, paint);
        }
        canvas.restore();
    }

    public Paint getPaint() {
        return paint;
    }


    public void addFrame(DrawFrame frame) {
        loopframes.addLast(frame);
    }

    public void addScaleFrame(DrawFrame frame) {
        scaleLoopframes.addLast(frame);
    }

    /**
     * 启动刷新图片
     */
    public void startTimer() {
        if (animator == null && loopframes != null) {
            // The value range is fixed from the frame count at the first start. The animator is
            // reused afterwards, so later changes to the list do not change the range.
            animator = ValueAnimator.ofInt(0, loopframes.size());
            animator.setDuration(period);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new LinearInterpolator());
        }
        // The listener is added on every start because stopTimer removes all listeners.
        animator.addUpdateListener(this);
        animator.start();
        shouldRun = true;
        isRunning = true;
    }

    public void stopTimer() {
        if (animator != null) {
            animator.cancel();
            shouldRun = false;
            isRunning = false;
            animator.removeAllUpdateListeners();
        }
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    //保证即使是走onDetachedFromWindow，只要作用到自己身上，就能停止动画，避免发生些奇怪的错
    @Override
    protected void onDetachedFromWindow() {
        stopTimer();
        Log.e("update", "onDetachedFromWindow cancle");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface DrawFrame {
        public void onDrawFrame(Canvas canvas, Paint paint);
    }

    protected boolean shouldTimer() {
        return false;
    }

    //事件
    private boolean shouldRun = false;
    private boolean isRunning = false;

    private void continueStart() {
        // Restarts only when an animation is still wanted but has been paused by a cancel that
        // kept shouldRun set.
        if (null != animator && shouldRun && !isRunning) {
            isRunning = true;
            animator.start();
            Log.e("update", "continueStart");
        }
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        //如果已经不活动了就直接cancel
        if (null != animator && !isShown()) {
            // When the view is not shown, the animator is cancelled but shouldRun stays true and
            // the listener stays attached.
            animator.cancel();
            isRunning = false;
            return;
        }
        // The value runs from 0 to the frame count across each period. For example, 78 frames over
        // 2000 ms step about every 25.6 ms, so repeated ticks on the same step trigger no redraw.
        int currentIndex = (Integer) animation.getAnimatedValue();
        //防止重复刷
        if (index.get() != currentIndex) {
            index.set(currentIndex);
            // postInvalidate schedules the redraw on the UI thread.
            postInvalidate();
        }

    }


}
