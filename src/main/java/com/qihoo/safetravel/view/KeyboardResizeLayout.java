/*
 * Compares the layout's height with its first measured height to work out how tall the soft
 * keyboard is, and reports each new difference to a listener. The show and close methods also set
 * a one-shot flag. When that flag is set, the next layout pass without a size change returns
 * without laying out the children. skipNextLayout sets the same flag directly.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class KeyboardResizeLayout extends RelativeLayout {

    private int heightMax = 0;  // 输入法没有弹出时的高度
    private int heightChange = 0;
    private boolean noRefreshFlag = false;

    private OnResizeListener mListener;

    public KeyboardResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first sizing, when the old height is 0, records heightMax. It is treated as the
        // height with no keyboard and is never updated afterwards.
        if (oldh == 0) {
            if (heightMax == 0) {
                if (h != oldh) {
                    heightMax = h;
                }
            }
        }

        // Example: with heightMax 1800, the keyboard shrinks the view to 1100 and 700 is reported.
        // Closing back to 1800 stores 0 without reporting it, so the next opening to 1100 is
        // reported again.
        int change = Math.abs(h - heightMax);
        if (oldh != 0 && h != oldh) {
            if (heightChange != change) {
                // 键盘的高度变化了
                heightChange = change;
                if (mListener != null && heightChange != 0) {
                    mListener.OnResize(heightChange);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The flag is cleared on both paths, so it suppresses at most one layout. A pass with
        // changed true always lays out.
        if (!changed && noRefreshFlag) {
            noRefreshFlag = false;
            return;
        }

        noRefreshFlag = false;
        super.onLayout(changed, l, t, r, b);
    }

    public void skipNextLayout() {
        noRefreshFlag = true;
    }

    public void closeInputView() {
        // A height that differs from the maximum means the keyboard looks open, so the layout
        // caused by closing it will be skipped.
        if (getHeight() != heightMax) {
            noRefreshFlag = true;
        } else {
            noRefreshFlag = false;
        }

        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null EditText does nothing, not even a focus request.
     */
    public void showInputView(EditText editText) {
        if (editText != null) {
            editText.requestFocus();

            // The skip is set only while the height is still at the maximum, that is, while the
            // keyboard looks closed.
            if (getHeight() == heightMax) {
                noRefreshFlag = true;
            } else {
                noRefreshFlag = false;
            }

            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface OnResizeListener {
        void OnResize(int heightChange);
    }
}
