/*
 * Scrollable picker. setItems fills a column of fixed-height rows with mOffset blank rows at each
 * end, and onMeasure sizes the view to show 2 * mOffset + 1 rows, so scrolling to index *
 * mItemHeight puts item index in the middle row. After a finger lifts, mSettle polls the scroll
 * position until it stops, snaps to the nearest item with setSeletion and tells the listener;
 * showSelected recolours the rows to mark mSelectedIndex. A setOffset call shows only after the
 * next setItems and measure.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.magic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: its items in a column with offset blank rows above and below, so that the selected
 * item stands in the middle of 2 * offset + 1 rows. When a drag or fling ends the column settles on
 * the nearest item and the listener is told; setSeletion moves it without telling.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final LinearLayout mColumn;
    private final int mItemHeight;
    private List<String> mItems = new ArrayList<>();
    private int mOffset = 1;
    private int mSelectedIndex;
    private OnWheelViewListener mListener;

    /** Reposts itself until the scroll stands still, then settles on the nearest item. */
    private final Runnable mSettle = new Runnable() {
        // -1 is never a real scroll position, so the first run always waits at least one more
        // round.
        private int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastY) {
                lastY = y;
                // Checking every 50 ms lets a fling run out before the snap.
                postDelayed(this, 50);
                return;
            }
            // Reset so the next settle starts fresh.
            lastY = -1;
            // Rounds the scroll to the nearest row: with 120 px rows, a scroll of 190 gives 1.58,
            // which rounds to item 2, and the clamp keeps the index within the items.
            int index = Math.max(0, Math.min(mItems.size() - 1, Math.round(y / (float) mItemHeight)));
            setSeletion(index);
            if (mListener != null) {
                mListener.onSelected(index, mItems.get(index));
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        // Each row is 40 dp, for example 120 px at density 3.
        mItemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        mColumn = new LinearLayout(context);
        mColumn.setOrientation(LinearLayout.VERTICAL);
        addView(mColumn);
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setItems(List<String> items) {
        mItems = items;
        mColumn.removeAllViews();
        for (int i = -mOffset; i < items.size() + mOffset; i++) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setTextSize(18);
            // Rows for i below 0 or past the end are the blank padding rows.
            row.setText(i < 0 || i >= items.size() ? "" : items.get(i));
            mColumn.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));
        }
        showSelected();
        requestLayout();
    }

    public void setSeletion(final int position) {
        mSelectedIndex = position;
        showSelected();
        post(new Runnable() {
            @Override
            public void run() {
                // The row for item position starts at (position + mOffset) * mItemHeight, so this
                // scroll leaves that item in the middle row.
                smoothScrollTo(0, position * mItemHeight);
            }
        });
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly 2 * mOffset + 1 rows, whatever the parent offers; that
        // is 3 rows for the default offset of 1.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mItemHeight * (mOffset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Removing the pending settle first keeps a single settle loop running, even after
            // repeated taps.
            removeCallbacks(mSettle);
            post(mSettle);
        }
        return super.onTouchEvent(ev);
    }

    private void showSelected() {
        // Child i shows item i - mOffset, so the padding rows never match and always take the
        // other colour.
        for (int i = 0; i < mColumn.getChildCount(); i++) {
            ((TextView) mColumn.getChildAt(i)).setTextColor(getResources().getColor(
                    i - mOffset == mSelectedIndex ? R.color.comm_367cfc : R.color.comm_d6d8dd));
        }
    }
}
