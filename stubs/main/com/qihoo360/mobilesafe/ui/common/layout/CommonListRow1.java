// Stand-in for the common UI kit's list row (com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1):
// a plain horizontal row with a title (the layout's android:text), a status text on the right and a
// red dot; no kit styling.
package com.qihoo360.mobilesafe.ui.common.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonListRow1 extends LinearLayout {
    private final TextView mTitle;
    private final TextView mStatus;
    private final View mRedDot;

    public CommonListRow1(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mTitle = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mTitle.setText(a.getText(0));
        a.recycle();
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mRedDot = new View(context);
        mRedDot.setBackgroundColor(Color.RED);
        mRedDot.setVisibility(GONE);
        addView(mRedDot, new LayoutParams(padding / 2, padding / 2));
        mStatus = new TextView(context);
        addView(mStatus);
    }

    public void setTitleText(int resId) {
        mTitle.setText(resId);
    }

    public void setStatusText(CharSequence text) {
        mStatus.setText(text);
    }

    public void setRedDotShow(boolean show) {
        mRedDot.setVisibility(show ? VISIBLE : GONE);
    }
}
