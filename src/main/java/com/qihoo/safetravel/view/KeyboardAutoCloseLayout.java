/*
 * Hides the soft keyboard whenever a touch starts anywhere inside this layout, and can optionally
 * take every touch away from its children. The hide runs in onInterceptTouchEvent, which sees the
 * down event before any child does.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

public class KeyboardAutoCloseLayout extends RelativeLayout {

    private boolean interceptTouchFlag = false;

    public KeyboardAutoCloseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            closeInputView();
        }

        // While the flag is set, every event is intercepted, so children get nothing and this
        // layout's own onTouchEvent handles the events.
        return interceptTouchFlag || super.onInterceptTouchEvent(ev);
    }

    public void setInterceptTouchFlag(boolean flag) {
        this.interceptTouchFlag = flag;
    }

    private void closeInputView() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
