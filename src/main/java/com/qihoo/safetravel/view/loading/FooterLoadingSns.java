/*
 * Draws a two-ball loading indicator by building a fixed list of draw frames and passing each to
 * the inherited addFrame, with a 2000 ms duration given to the base constructor. Each constructor
 * reads ball and view sizes from dimension resources before building the frames. The frames read
 * those fields when they draw. Visibility changes start and stop the inherited timer.
 */
package com.qihoo.safetravel.view.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.qihoo.magic.R;

/**
 * 拉动加载更多的视觉效果View
 */
public class FooterLoadingSns extends LoadingBaseSns {
    private static final int duration = 2000;

    protected float initscale = 1.0f;
    protected float scaleStep = 0.1f;

    public int radius = 10;
    public float margin = 2.0f;

    private float height = 0f;
    private float width = 0f;

    public FooterLoadingSns(final Context context) {
        super(context, duration);
        initResource();
        initLoadingFrames();
    }

    public FooterLoadingSns(final Context context, final AttributeSet attrs) {
        super(context, attrs,duration);
        initResource();
        initLoadingFrames();
    }

    public FooterLoadingSns(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle,duration);
        initResource();
        initLoadingFrames();
    }

    /**
     * Overwrites the field defaults with pixel sizes. Width and height come from resources, not
     * from the measured view, so every frame is laid out for that fixed box.
     */
    void initResource() {
        radius = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_shape_radius_sns);
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_shape_margin_sns);
        width = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_width_sns);
        height = getContext().getResources().getDimensionPixelSize(R.dimen.header_loading_height_sns);
    }

    /**
     * Builds 78 frames in order: 29 scale frames, 10 rotation frames, the mirrored 29 scale
     * frames, then 10 more rotation frames.
     */
    protected void initLoadingFrames() {

        //缩放阶段
        for (int i = 1; i <= 10; i++) {
            // The top ball stays at 1.0 while the bottom one shrinks through 0.9, 0.8 and so on,
            // down to 0.0 at i = 10.
            addFrame(createScaleFrames(initscale, (10 - i) * scaleStep));
        }
        for (int i = 1; i < 10; i++) {
            // Crossover: the top shrinks from 0.9 to 0.1 while the bottom grows from 0.1 to 0.9.
            // The loop stops at 9 so the end values of the neighbouring loops are not repeated.
            addFrame(createScaleFrames((10 - i) * scaleStep,
                    scaleStep * i));
        }
        for (int i = 1; i <= 10; i++) {
            // The top grows from 0.1 to 1.0 with the bottom held full, so both balls end this
            // phase at full size.
            addFrame(createScaleFrames(scaleStep * i, initscale));
        }

        //转圈阶段
        for (int i = 1; i <= 10; i++) {
            // Rotation steps 18 degrees at a time up to 180. At 180 the two balls have swapped
            // places, so the last frame draws the same picture as the unrotated layout.
            addFrame(createRotateFrames(i*18));
        }

        //缩放阶段
        for (int i = 1; i <= 10; i++) {
            // Mirror of the first scale phase: here the top ball empties first while the bottom
            // one stays full.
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
                // Scaling about the ball's own centre makes it shrink in place. Centres sit radius
                // + margin/2 from the view middle, so the gap between the balls is margin. With
                // radius 10 and margin 2 they sit 11 px above and below the middle, with 2 px
                // between their edges.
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
                // Both balls turn about the view centre by the same angle, so they stay opposite
                // each other at full size.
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

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The base handler runs first. After that, VISIBLE starts the timer and GONE or INVISIBLE
        // stops it, so the timer runs only between a show and the next hide.
        super.onVisibilityChanged(changedView, visibility);
        Log.i("footer","onVisibilityChanged");
        switch (visibility) {
            case View.VISIBLE:
                Log.i("FooterLoading", "footer显示");
                startTimer();
                break;
            case View.GONE:
            case View.INVISIBLE:
                Log.i("FooterLoading", "footer隐藏");
                stopTimer();
                break;
            default:
                break;
        }
    }
}
