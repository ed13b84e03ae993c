/*
 * Pull-to-refresh header that inflates its layout into this FrameLayout. It passes each refresh
 * state to a HeaderLoadingSns progress view while showing the refreshing text in the time label.
 * It also keeps the last pull time for logging. setMyVisible chooses among fully visible, keeping
 * this view's space with its content hidden, and gone.
 */
package com.qihoo.safetravel.view.pullrefreshview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.view.loading.HeaderLoadingSns;

import java.util.Date;

public class LoadingLayout extends FrameLayout {
    private int offset;

    static final int            DEFAULT_ROTATION_ANIMATION_DURATION = 150;

    public boolean noNeedUpdateHeaderTime = false;

    public boolean isAllowOffest = false;

    private Context             mContext;
    public ViewGroup            header;
    private RelativeLayout      pullToRefreshLayout;

    public LinearLayout         bg;


    public final HeaderLoadingSns mHeaderProgress;
    private TextView            mHeaderTimeText;

    private Date                mPullTime;

    public LoadingLayout(Context context) {
        super(context);
        mContext = context;
        // Passing this as the root attaches the layout and returns this view, so header and this
        // are the same view.
        header = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.pull_to_refresh_header_sns, this);

        pullToRefreshLayout = (RelativeLayout) header.findViewById(R.id.pull_to_refresh_layout);
        bg = (LinearLayout) header.findViewById(R.id.layout_loading_view_header);

        mHeaderProgress = (HeaderLoadingSns) header.findViewById(R.id.pull_to_refresh_progress);
        mHeaderTimeText = (TextView) header.findViewById(R.id.pull_to_refresh_time_text);

        // mPullTime is always null at this point, so a Date is set here and the logging in reset,
        // refreshing and pullToRefresh has a value to print.
        if (null == mPullTime) {
            mPullTime = new Date();
            LogUtils.i("init mPullTime", mPullTime.toLocaleString());
        }
    }

    public void applyTheme() {
        if (null != mHeaderProgress)
            mHeaderProgress.applyTheme();
    }

    public void reset() {

        LogUtils.i("reset", "" + mPullTime.toLocaleString());
        mHeaderTimeText.setText(mContext.getResources().getString(R.string.refreshing));
        // The progress view gets setScaleWithHeight(true) before reset, while refreshing sets it
        // to false; each flag is set before the matching state call.
        mHeaderProgress.setScaleWithHeight(true);
        mHeaderProgress.reset();

    }

    public void releaseToRefresh() {
        mHeaderTimeText.setText(mContext.getResources().getString(R.string.refreshing));
    }

    public void setPullLabel(String pullLabel) {
    }

    public void setPullTime(Date pullTime) {
        LogUtils.i("setPullTime", "" + pullTime.toLocaleString());
        mPullTime = pullTime;
    }

    public void OnHeightChanged() {
        // Forwards header height changes so the progress view can react to its visible area.
        mHeaderProgress.onVisibleRectChanged();
    }

    public void refreshing() {
        LogUtils.i("refreshing", "" + mPullTime.toLocaleString());
        mHeaderTimeText.setText(mContext.getResources().getString(R.string.refreshing));
        mHeaderProgress.setScaleWithHeight(false);
        mHeaderProgress.refreshing();
    }
    
    public void setTimerefreshing() {
        mHeaderTimeText.setText(mContext.getResources().getString(R.string.refreshing));
    }

    public void setRefreshingLabel(String refreshingLabel) {
    }

    public void setReleaseLabel(String releaseLabel) {
    }

    public void pullToRefresh() {
        LogUtils.i("pullToRefresh", "" + mPullTime.toLocaleString());
        mHeaderTimeText.setText(mContext.getResources().getString(R.string.refreshing));
    }

    public void setTextColor(int color) {
    }

    public void setHeaderTimeTextVisible(int visible) {
        mHeaderTimeText.setVisibility(visible);
    }

    public HeaderLoadingSns getLoadingView() {
        return mHeaderProgress;
    }

    public TextView getHeaderTextView() {
        return mHeaderTimeText;
    }

    public void setMyVisible(boolean flag) {
        // Three cases: true shows everything; false with isAllowOffest keeps this view VISIBLE but
        // hides the inner layout; otherwise the whole header is GONE.
        if (flag) {
            pullToRefreshLayout.setVisibility(View.VISIBLE);
            setVisibility(View.VISIBLE);
        } else if(isAllowOffest) {
            pullToRefreshLayout.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public TextView getmHeaderTimeText() {
        return mHeaderTimeText;
    }

    public void setmHeaderTimeText(TextView mHeaderTimeText) {
        this.mHeaderTimeText = mHeaderTimeText;
    }
    
    public Date getmPullTime() {
        return mPullTime;
    }
}
