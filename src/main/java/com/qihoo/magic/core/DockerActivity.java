/*
 * Screens extend this to set the status bar colour, switch to dark icons, or draw under a
 * transparent bar. The two colour setters resolve their input and share one private setter.
 */
package com.qihoo.magic.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base activity of the app's screens: status bar colour and mode helpers. Each does nothing below
 * the API level that has it.
 */
public class DockerActivity extends Activity {

    public void setStatusBarColor(int colorRes) {
        // colorRes is a resource id, resolved here to a colour value.
        setStatusBarColorValue(getResources().getColor(colorRes));
    }

    public void setStatusBarColor(String color) {
        // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on text it cannot parse.
        setStatusBarColorValue(Color.parseColor(color));
    }

    private void setStatusBarColorValue(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // The translucent flag must be cleared and the system bar background flag set, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Dark status bar icons, for a light page.
     */
    public void setStatusBarLightMode() {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            // OR-ing keeps the UI flags that are already set.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Content is laid out under a transparent status bar.
     */
    public void setStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= 21) {
            View decor = getWindow().getDecorView();
            // These layout flags let content draw under the status bar while keeping stable
            // insets.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setStatusBarColorValue(Color.TRANSPARENT);
        }
    }
}
