/*
 * Draws a row of small bar indicators, one per item, with at most one highlighted. setIndicator
 * rebuilds the child views only when the total differs from the previous call and otherwise reuses
 * them. It then restyles every item so that only the current index uses the selected drawable. The
 * row is hidden when there is at most one item. Every constructor runs initView first, because
 * setIndicator writes into the inflated root container.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.qihoo.magic.R;
import com.qihoo.safetravel.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class IndicatorView extends LinearLayout {


    private LinearLayout mIndicatorViewRoot;
    /**
     * Item views are kept in the same order as they sit in the root, so index i matches child i.
     */
    private List<View> mItemViewList;//创建好的小圆点
    private Context mContext;
    /**
     * Starts at 0, so a first call with total 0 builds nothing and leaves the list null;
     * setCurrentFocused still works because its loop runs zero times.
     */
    private int mPreviousCount = 0;//上一次小圆点数量
    private int mTotalCount;//当前小圆点总数量
    /**
     * Sizes are in dp and are converted to pixels for each item. Each bar is 12 by 3 dp with 4 dp
     * on each side, so the starts of neighbouring bars are 20 dp apart.
     */
    private final float INDICATOR_WIDTH = 12f;
    private final float INDICATOR_HEIGHT = 3f;
    private final float INDICATOR_GAP = 4f;


    public IndicatorView(Context context) {
        super(context);
        initView(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private int getIndicatorSelected() {
            return R.drawable.icon_panel_indicator_selected_light;
    }

    private int getIndicatorUnselected() {
            return R.drawable.icon_panel_indicator_unselected_light;
    }

    private void initView(Context context) {
        mContext = context;
        // Inflating with this view as the root attaches the layout's contents to it, so the
        // returned root is this view and the lookup finds the container inside.
        View root = LayoutInflater.from(context).inflate(R.layout.view_indicator, this);
        mIndicatorViewRoot = (LinearLayout) root.findViewById(R.id.view_indicator_root);
    }

    private View createIndicatorItemView() {
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ScreenUtils.dp2Px(mContext, INDICATOR_GAP), 0, ScreenUtils.dp2Px(mContext, INDICATOR_GAP), 0);
        layoutParams.width = ScreenUtils.dp2Px(mContext, INDICATOR_WIDTH);
        layoutParams.height =  ScreenUtils.dp2Px(mContext, INDICATOR_HEIGHT);
        View itemView = new View(mContext);
        itemView.setLayoutParams(layoutParams);
        return itemView;
    }

    private void setCurrentFocused(int focus) {
        for(int i = 0; i < mTotalCount; i++) {
            View itemView = mItemViewList.get(i);
            // A focus index outside 0 to total-1 leaves every item unselected without error.
            if(i == focus) {
                itemView.setBackgroundResource(getIndicatorSelected());
            } else {
                itemView.setBackgroundResource(getIndicatorUnselected());
            }
        }
    }


    /**
     *设置小圆点的数量和选中的点
     * @param total 小圆点总数
     * @param current 当前选中点
     */
    public void setIndicator(int total, int current) {
        // Example: a call with (3, 0) followed by (3, 2) keeps the three views and only moves the
        // highlight; a later call with (5, 1) removes them and builds five new ones.
        if (total != mPreviousCount) {
            mIndicatorViewRoot.removeAllViews();
            mTotalCount = total;
            mPreviousCount = mTotalCount;
            mItemViewList = new ArrayList<>(mTotalCount);
            for (int i = 0; i < mTotalCount; i++) {
                View itemView = createIndicatorItemView();
                mIndicatorViewRoot.addView(itemView);
                mItemViewList.add(itemView);
            }

        }

        setCurrentFocused(current);
        // Visibility is based on the argument, so with total 1 the single item is built and styled
        // but hidden.
        mIndicatorViewRoot.setVisibility((total <= 1?GONE:VISIBLE));
    }
}
