/*
 * Base activity that gives its subclasses a transparent window without a title bar, a cached
 * support fragment manager and a swipe gesture detector. The detector receives touch events unless
 * closeSlide is set. Statistics are reported to QHStatAgent when the activity resumes and stops,
 * and the most recently resumed instance is recorded. Subclasses can call setStatusBarView on
 * Android 5.0 and later to draw a coloured bar behind the status bar.
 */
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qihoo.magic.R;
import com.qihoo.safetravel.utils.LRGestureListener;
import com.qihoo.safetravel.utils.ScreenUtils;
import com.qihoo.sdk.report.QHStatAgent;

public class BaseFragmentActivity extends FragmentActivity {

    protected FragmentManager fragmentManager;
    /**
     * Set to true to stop touch events reaching the gesture detector, which turns off swipe
     * handling for this activity.
     */
    public boolean closeSlide = false;
    private int theme;
    public Activity mResumedActivity;
    private GestureDetectorCompat mGestureDetectorCompat;
    protected FragmentActivity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window format and features are set before super.onCreate, so they are in place before
        // any content view is attached.
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mActivity = this;
        fragmentManager = getSupportFragmentManager();
        // The listener receives this activity, so detected gestures can act on it.
        mGestureDetectorCompat = new GestureDetectorCompat(this, new LRGestureListener(mActivity));
        mGestureDetectorCompat.setIsLongpressEnabled(true);


    }

    public void setStatusBarView() {
        // Below API 21 this does nothing. Each call adds another bar view to the decor.
        if (Build.VERSION.SDK_INT >= 21) { //android 5.0后
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // This flag is needed for setStatusBarColor to take effect. The system colour is then
            // made transparent, so only the added view below shows.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup decorView =(ViewGroup)window.getDecorView();
            View statusBarView = new View(window.getContext());
            int statusBarHeight = ScreenUtils.getStatusBarHeight(window.getContext());
            // A view the height of the status bar is pinned to the top of the decor FrameLayout.
            // It sits behind the transparent system bar, so its colour shows through.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            lp.gravity = Gravity.TOP;
            statusBarView.setLayoutParams(lp);
            statusBarView.setBackgroundColor(getResources().getColor(R.color.comm_3B414C));
            decorView.addView(statusBarView);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (null != mGestureDetectorCompat && !closeSlide) {
            // The detector sees every event before normal dispatch, even ones a child view later
            // consumes. Its result does not change the value returned.
            mGestureDetectorCompat.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != mGestureDetectorCompat && !closeSlide) {
            mGestureDetectorCompat.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        QHStatAgent.onResume(this);
        mResumedActivity = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the onResume report so the statistics agent sees the end of this visit.
        QHStatAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
