package com.qihoo.magic.utils;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Helper in make Suspension and other View Immersive
 * 用于处理沉浸式状态和底部导航栏模式的工具类
 */

public class ImmersiveUtils {

    /** If support immersive mode*/
    public static final boolean IMMERSIVE = true;

    /**
     * -1 means not yet measured. Once set, the value is kept for the life of the process.
     */
    private static int sStatusBarHeight = -1;

    /**
     * Make Status Bar Translucent. Mainly used in View in order to get more room
     * 设置状态栏透明
     * @param window Specified Window in need of Immersive
     */
    public static void setStatusBarTranslucent(Window window) {
        // The flag is OR-ed in, so other window flags are kept. Below KITKAT the window is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; //NOSONAR
            winParams.flags |= bits;
            window.setAttributes(winParams);
        }
    }

    /**
     * 设置底部导航栏透明
     * Make NavigationBar Translucent. Mainly used in View in order to get more room
     * @param window Specified Window in need of Immersive
     */
    public static void setNavigationBarTranslucent(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION; //NOSONAR
            winParams.flags |= bits;
            window.setAttributes(winParams);
        }
    }

    /**
     * A null view is ignored.
     */
    public static void showImmersiveView(View immersiveView) {
        if(immersiveView != null) {
            if(!isSupported()) {
                immersiveView.setVisibility(View.GONE);
            } else {
                immersiveView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Will return 0 if not supported
     * 如果沉浸式状态不支持的话返回0，否则返回状态栏的高度
     * @return StatusBarHeight
     */
    public static int getStatusBarHeightIfNeeded() {
        int height = 0;
        // Unsupported versions return 0 without touching the cache.
        if (!isSupported()) {
            return height;
        }

        if (sStatusBarHeight != -1) {
            return sStatusBarHeight;
        }

        // In different device, sStatusBarHeight may be 0, check before use
        // 因设备不同，sStatusBarHeight可能会为0，用之前需要检查
        try {
            sStatusBarHeight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")); // NOSONAR
        } catch (Throwable e) {
            sStatusBarHeight = ImmersiveUtils.dip2px(25);
        }

        // A zero or negative resource value also falls back to 25dp.
        if (sStatusBarHeight <= 0) {
            sStatusBarHeight = ImmersiveUtils.dip2px(25);
        }

        return sStatusBarHeight;
    }

    /**
     * Convert dp to px
     *
     * @param dpValue Value in dp
     * @return Pixel value
     */
    public static int dip2px(float dpValue) {
        // Adding 0.5 rounds to the nearest pixel: 25dp at density 2.625 is 65.625, which gives 66
        // px. Uses system metrics, not those of a particular display.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /** @return whether immersive is supported*/
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
