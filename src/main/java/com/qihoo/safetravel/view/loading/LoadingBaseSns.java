/*
 * Animates a loading indicator by drawing one of a list of DrawFrame callbacks at a time with a
 * shared Paint. A repeating linear ValueAnimator counts from 0 to the number of frames over the
 * period. Each update that changes the count stores it in index and posts an invalidate, and
 * onDraw clamps index into range and draws that frame. shouldRun records that the caller started
 * the timer, and isRunning records whether the animator is currently started. continueStart
 * restarts a paused animator from measure, layout, draw and state restore, so frames must be added
 * before startTimer fixes the range.
 */
package com.qihoo.safetravel.view.loading;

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
import com.qihoo.magic.logcat.LogUtils;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadingBaseSns extends View implements ValueAnimator.AnimatorUpdateListener {
    private static final String TAG = LoadingBaseSns.class.getSimpleName();
	private LinkedList<DrawFrame> loopframes;
	private Paint paint = new Paint();
	private int paintColor;

	private long period = 3000;

    
    private int mDefaultLightColor = 0;
    private int mLightColor = 0;
    private int mNightColor = 0;

	private ValueAnimator animator;
	/**
	 * Starts at -1 so the animator's first value, 0, counts as a change and triggers a redraw;
	 * onDraw treats any value at or below 0 as frame 0.
	 */
	private AtomicInteger index = new AtomicInteger(-1);
	private boolean shouldRun = false;
	private boolean isRunning = false;

	public LoadingBaseSns(Context context, int duration) {
		super(context);
		initBase(duration);
	}

	public LoadingBaseSns(Context context, AttributeSet attrs, int duration) {
		super(context, attrs);
		initBase(duration);
	}

	public LoadingBaseSns(Context context, AttributeSet attrs, int defStyle, int duration) {
		super(context, attrs, defStyle);
		initBase(duration);
	}
	
	public boolean getIsSuspend() {
	    return false;
	}
    
    public void setLoadingColor(int lightColor, int nightColor)
    {
        LogUtils.d(TAG, "---setLoadingColor---");
        LogUtils.d(TAG, "lightColor: " + lightColor);
        LogUtils.d(TAG, "nightColor: " + nightColor);
        
        mLightColor = lightColor;
        mNightColor = nightColor;
        // The light color replaces the resource default only when both colors are non-zero;
        // setLoadingColor(x, 0) keeps the default from initData.
        if (0 != mLightColor && 0 != mNightColor)
        {
            mDefaultLightColor = mLightColor;
        }
    }
    
    public void applyTheme()
    {
        LogUtils.d(TAG, "---applyTheme---");
        LogUtils.d(TAG, "mLightColor: " + mLightColor);
        LogUtils.d(TAG, "mNightColor: " + mNightColor);
        LogUtils.d(TAG, "mDefaultLightColor: " + mDefaultLightColor);
        // Only mDefaultLightColor reaches the paint; mNightColor is stored but not read here.
        this.paintColor = mDefaultLightColor;
        LogUtils.d(TAG, "paintColor: " + paintColor);
        paint.setColor(paintColor);
    }
	
    private void initBase(long duration)
    {
        // initData must run first so applyTheme copies the resource color, not the initial 0, into
        // the paint.
        initData();
        
        applyTheme();
        
        this.setPeriod(duration);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        loopframes = new LinkedList<>();
    }
    
	private void initData() {
	    this.mDefaultLightColor = getContext().getResources().getColor(R.color.red1_sns);
	}
	@Override
	protected Parcelable onSaveInstanceState() {
		// Cancels without clearing shouldRun, so continueStart restarts the animation on restore
		// or the next measure, layout or draw.
		if (animator != null) {
			animator.cancel();
			isRunning = false;
		}
		return super.onSaveInstanceState();
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		continueStart();
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		continueStart();
		if (loopframes == null || loopframes.isEmpty())
			return;
		applyTheme();
		paint.setColor(paintColor);
		canvas.save();
		
		// ofInt(0, size) reaches size at the end of each cycle, one past the last index; with 4
		// frames the values run 0..4 and value 4 draws frame 3.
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
	public void startTimer() {
	    LogUtils.d(TAG, "---startTimer---");
	    // The animator is built once, so its range uses the frame count at the first call; frames
	    // added later are never reached.
	    if (animator == null && loopframes != null) {
            animator = ValueAnimator.ofInt(0, loopframes.size());

            animator.setDuration(this.period);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new LinearInterpolator());
        }
        animator.addUpdateListener(this);
        animator.start();
        shouldRun = true;
        isRunning = true;
        Log.e("update", "start");
	    LogUtils.d(TAG, "---start---");
	}
	public void stopTimer() {
		if (animator != null) {
			animator.cancel();
			shouldRun = false;
			isRunning = false;

			// Listeners are removed, so a later startTimer re-adds this one; continueStart stays
			// idle because shouldRun is now false.
			animator.removeAllUpdateListeners();
			Log.e("update", "cancle");

		}
	}
	public long getPeriod() {
		return period;
	}
	public void setPeriod(long iPeriod) {
		this.period = iPeriod;
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimer();
		Log.e("update", "onDetachedFromWindow cancle");
		super.onDetachedFromWindow();
	}
	protected boolean shouldTimer() {
	    return false;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		continueStart();
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		continueStart();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void continueStart() {
		if (animator != null && shouldRun && !isRunning) {
			isRunning = true;
			animator.start();
			Log.e("update", "continueStart");
		}
	}
	
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Pauses while the view or an ancestor is hidden; isRunning is cleared so continueStart
		// resumes it once shouldRun is still set.
		if (animator != null && !isShown()) {
			animator.cancel();
			isRunning = false;
			Log.e("update", "noShown cancle");
			return;
		}
		
		int now = (Integer) animation.getAnimatedValue();
		// The animated value moves continuously, but a redraw is posted only when its integer part
		// changes.
		if (index.get() != now) {
			index.set(now);
			postInvalidate();

		}
	}
	
	/**
	 * Draws one frame on the canvas with the paint already colored; onDraw wraps each call in save
	 * and restore.
	 */
	public static interface DrawFrame {
		public void onDrawFrame(Canvas canvas, Paint paint);
	}

}
