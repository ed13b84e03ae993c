/*
 * Detects a mostly horizontal left-to-right fling in an activity. Unless the activity is its
 * task's root, it then runs an optional callback and finishes the activity with a slide animation.
 */
package com.qihoo.safetravel.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.qihoo.magic.R;

public class LRGestureListener extends GestureDetector.SimpleOnGestureListener {

    private Activity mActivity;
    private ICallback mCallback;

    private int xMinMove = 80;
    private int xMinVelocity = 1;
    /**
     * tan of 30 degrees, about 0.577: a fling counts only if its slope stays under 30 degrees from
     * horizontal.
     */
    private double maxTan = Math.tan(30.0 / 360 * 2 * Math.PI);

    public LRGestureListener(Activity activity) {
        mActivity = activity;
        // The 80 default is replaced by a quarter of the display width, e.g. 270 px on a 1080 px
        // screen.
        xMinMove = mActivity.getWindowManager().getDefaultDisplay().getWidth() / 4;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public int target(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) < xMinVelocity) {
            return 0;
        }

        if (e1 == null || e2 == null) {
            return 0;
        }

        // Dragging from x=100 to x=500 with 100 px vertical drift gives d=-400 and slope 0.25 <
        // 0.577, so past a 270 px threshold the result is 1 (rightward); -1 means leftward.
        float d = e1.getX() - e2.getX();
        float d0 = e1.getY() - e2.getY();

        boolean angleOk;
        if (d != 0) {
            angleOk = Math.abs(d0 / d) < maxTan;
        } else {
            angleOk = true;
        }

        if (angleOk) {
            if (d > xMinMove) {
                return -1;
            } else if (-d > xMinMove) {
                return 1;
            }
            return 0;
        }

        return 0;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        int target = target(e1, e2, velocityX, velocityY);
        if (target == 1) {
            if (!mActivity.isTaskRoot()) {
                goBack();
                return true;
            }
        }
        return false;
    }

    protected void goBack() {
        if (mCallback != null) {
            mCallback.call();
        }
        mActivity.finish();
        mActivity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public static interface ICallback {
        void call();
    }

    public LRGestureListener setCallback(ICallback callback) {
        mCallback = callback;
        return this;
    }

}
