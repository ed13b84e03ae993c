/*
 * Draws a three-ball loading bar whose balls pulse in size one after another, with a 1000 ms
 * duration given to the base constructor. Three queues of scale factors hold the same
 * rise-and-fall wave, each starting at a different point. They are drained together into 20
 * frames, and each frame draws the balls side by side, each with its own factor. Radius and margin
 * are read from resources before the frames are built. Visibility changes start and stop the
 * inherited timer.
 */
package com.qihoo.safetravel.view.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.qihoo.magic.R;

import java.util.LinkedList;

public class LoadingBarSns extends LoadingBaseSns {

    private static final int duration = 1000;

    private float initscale = 1.0f;
    private float step = 0.1f;
    /** 每个小球的半径 */
    private int radius = 15;
    /** 每个小球之间的距离 */
    private float margin = 20.0f;
    /** 中间形状圆心所在的x位置点 */
    private float centerX = 0f;
    /** 形状圆心所在的y位置点 */
    private float centerY = 0f;



    /**
     * Scale sequences for the left, middle and right ball, 20 entries each. initLoadingFrames
     * empties them.
     */
    private LinkedList<ScaleItem> scaleQueue1;
    private LinkedList<ScaleItem> scaleQueue2;
    private LinkedList<ScaleItem> scaleQueue3;

    public LoadingBarSns(final Context context) {
        super(context, duration);
        radius = getContext().getResources().getDimensionPixelSize(R.dimen.loading_shape_radius_sns);
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.loading_bar_item_margin_sns);
        initScaleQueue();
        initLoadingFrames();
    }

    public LoadingBarSns(final Context context, final AttributeSet attrs) {
        super(context, attrs, duration);
        radius = getContext().getResources().getDimensionPixelSize(R.dimen.loading_shape_radius_sns);
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.loading_bar_item_margin_sns);
        initScaleQueue();
        initLoadingFrames();
    }

    public LoadingBarSns(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle, duration);

        margin = getContext().getResources().getDimensionPixelSize(R.dimen.loading_bar_item_margin_sns);
        radius = getContext().getResources().getDimensionPixelSize(R.dimen.loading_shape_radius_sns);

        initScaleQueue();
        initLoadingFrames();
    }

    private void initScaleQueue() {
        scaleQueue1 = new LinkedList<ScaleItem>();
        scaleQueue2 = new LinkedList<ScaleItem>();
        scaleQueue3 = new LinkedList<ScaleItem>();
        //初始化3个比例因子队列
        //1.初始化比例因子队列1
        for (int i = 8; i <= 10; i++) {
            // Queue 1 runs 0.8, 0.9, 1.0, then 1.0 down to 0.1, then 0.1 up to 0.7. It is queue
            // 3's wave started 7 steps in, with 3 + 10 + 7 = 20 entries.
            scaleQueue1.addLast(new ScaleItem(i * step));
        }
        for (int i = 10; i >= 1; i--) {
            scaleQueue1.addLast(new ScaleItem(i * step));
        }
        for (int i = 1; i <= 7; i++) {
            scaleQueue1.addLast(new ScaleItem(i * step));
        }

        //2.初始化比例因子队列2
        for (int i = 4; i <= 10; i++) {
            // Queue 2 starts at 0.4, 3 steps into the wave, with 7 + 10 + 3 = 20 entries. The
            // middle ball therefore trails the left one and leads the right one.
            scaleQueue2.addLast(new ScaleItem(i * step));
        }
        for (int i = 10; i >= 1; i--) {
            scaleQueue2.addLast(new ScaleItem(i * step));
        }
        for (int i = 1; i <= 3; i++) {
            scaleQueue2.addLast(new ScaleItem(i * step));
        }
        //3.初始化比例因子队列3
        for (int i = 1; i <= 10; i++) {
            // Queue 3 is the base wave: 0.1 up to 1.0 and back down to 0.1, 20 entries, with 1.0
            // appearing twice in a row.
            scaleQueue3.addLast(new ScaleItem(i * step));
        }
        for (int i = 10; i >= 1; i--) {
            scaleQueue3.addLast(new ScaleItem(i * step));
        }

    }

    private void initLoadingFrames() {
        //插入缩放动画效果的帧
        centerX = getContext().getResources().getDimensionPixelSize(R.dimen.loading_bar_width_sns)/2;
        centerY = getContext().getResources().getDimensionPixelSize(R.dimen.loading_bar_height_sns)/2;

        //挨个插入帧
        while (!scaleQueue3.isEmpty()) {
            // The loop ends when queue 3 is empty. All three queues hold 20 entries, so every
            // removeFirst finds an item and exactly 20 frames are added, the first with scales
            // (0.8, 0.4, 0.1). The queues are left empty, so a second call adds nothing.
            addFrame(createScaleFrames(scaleQueue1.removeFirst().getScale(), scaleQueue2.removeFirst().getScale(), scaleQueue3.removeFirst().getScale()));
        }
    }

    /**
     * 创建比例因子组合动画帧
     */
    DrawFrame createScaleFrames(final float oneScale, final float twoScale, final float threeScale) {
        return new DrawFrame() {
            @Override
            public void onDrawFrame(final Canvas cv, final Paint paint) {
                // 第一个形状
                cv.save();
                // Side balls sit 2 * radius + margin from the centre, leaving a gap of margin
                // between edges. Radius 15 and margin 20 put them 50 px left and right, 20 px
                // apart. Each ball scales about its own centre.
                cv.scale(oneScale,oneScale,centerX - 2*radius - margin,centerY);
                cv.drawCircle(centerX - 2 * radius -margin, centerY, radius, paint);
                cv.restore();

                // 第二个形状
                cv.save();
                cv.scale(twoScale,twoScale,centerX,centerY);
                cv.drawCircle(centerX, centerY, radius, paint);
                cv.restore();

                // 第三个形状
                cv.save();
                cv.scale(threeScale,threeScale,centerX + margin + 2 * radius,centerY);
                cv.drawCircle(centerX + margin + 2 * radius, centerY, radius, paint);
                cv.restore();
            }
        };
    }

    /**
     * Holds one scale factor. The constructor argument replaces the initial value taken from
     * initscale.
     */
    private class ScaleItem {
        private float scale = initscale;

        public ScaleItem(final float scale) {
            setScale(scale);
        }

        public float getScale() {
            return scale;
        }

        public void setScale(final float scale) {
            this.scale = scale;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The base handler runs first. Then VISIBLE starts the timer, and GONE or INVISIBLE stops
        // it.
        super.onVisibilityChanged(changedView, visibility);

        switch (visibility) {
            case View.VISIBLE:
                Log.i("update", "loadingbar显示");
                startTimer();
                break;
            case View.GONE:
            case View.INVISIBLE:
                Log.i("update", "loadingbar隐藏");
                stopTimer();
                break;
            default:
                break;
        }
    }
}
