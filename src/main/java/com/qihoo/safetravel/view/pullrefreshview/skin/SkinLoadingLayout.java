/*
 * Header view for pull-to-refresh that inflates its layout into itself and drives a progress
 * widget and a status text. Most state changes (reset, refreshing, label, height updates) are
 * posted as messages to a Handler created with the view, so they run later on that handler's
 * thread; each handled message ends by reapplying the theme. A typical sequence is OnHeightChanged
 * while the user pulls, refreshing() once the refresh starts, and reset() to hide the header
 * again.
 */
package com.qihoo.safetravel.view.pullrefreshview.skin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;

import java.util.Date;

public class SkinLoadingLayout extends FrameLayout {

  static final int DEFAULT_ROTATION_ANIMATION_DURATION = 150;

  /**
   * Message codes for loadingHandler; each value selects one case in handleMessage.
   */
  private static final int LOADING_SETTEXT = 10;
  private static final int LOADING_REFRESHING = 11;
  private static final int LOADING_RESET = 12;
  private static final int LOADING_OnHeightChanged = 13;
  private static final int LOADING_setTimerefreshing = 14;

  public boolean noNeedUpdateHeaderTime = false;

  private String mPullTimeLable;
  private final SkinHeaderLoading mHeaderProgress;
  private TextView mHeaderTimeText;
  private Context mContext;
  private Date mPullTime;
  public boolean isAllowOffest = false;

  private RelativeLayout pullToRefreshLayout;

  /**
   * The no-argument Handler binds to the Looper of the thread that constructs this view, so every
   * posted update runs on that thread in posting order.
   */
  private Handler loadingHandler = new Handler() {
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        case LOADING_SETTEXT:
          mHeaderTimeText.setText(mPullTimeLable);
          applyTheme();
          break;
        case LOADING_REFRESHING:
          mHeaderTimeText.setText(
              mContext.getResources().getString(R.string.refreshing));
          // While refreshing, the progress widget stops scaling with the visible height; RESET
          // turns scaling back on for the next pull.
          mHeaderProgress.setScaleWithHeight(false);
          mHeaderProgress.refreshing();
          applyTheme();
          break;
        case LOADING_RESET:
          setVisibility(View.INVISIBLE);
          mHeaderTimeText.setText(
              mContext.getResources().getString(R.string.refreshing));
          mHeaderProgress.setScaleWithHeight(true);
          mHeaderProgress.reset();
          applyTheme();
          break;
        case LOADING_OnHeightChanged:
          mHeaderProgress.onVisibleRectChanged();
          applyTheme();
          break;
        case LOADING_setTimerefreshing:
          mHeaderTimeText.setText(
              mContext.getResources().getString(R.string.refreshing));
          applyTheme();
          break;
      }
    }
  };

  public SkinLoadingLayout(Context context) {
    super(context);
    mContext = context;
    LayoutInflater inflater = LayoutInflater.from(mContext);
    // Passing this as the root attaches the inflated layout to this FrameLayout and returns this,
    // so the lookups below search the header's own subtree.
    ViewGroup header = (ViewGroup) inflater.inflate(
        R.layout.pull_to_refresh_header_skin_chat, this);
    pullToRefreshLayout = (RelativeLayout) header
        .findViewById(R.id.pull_to_refresh_layout);
    mHeaderProgress = (SkinHeaderLoading) header.findViewById(R.id.pull_to_refresh_progress);
    mHeaderTimeText = (TextView) header.findViewById(R.id.pull_to_refresh_time_text);

    // mPullTime has no initializer, so the constructor always starts it at the current time.
    if (null == mPullTime) {
      mPullTime = new Date();
    }
    applyTheme();
  }

  /**
   * Hands the inner layout's measured height to the progress widget after each size change.
   */
  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (pullToRefreshLayout != null && mHeaderProgress != null) {
      mHeaderProgress.setParentHeight(pullToRefreshLayout.getMeasuredHeight());
    }
  }

  public void reset() {
    loadingHandler.sendEmptyMessage(LOADING_RESET);
  }

  /**
   * Sets the text directly rather than through the handler, so it must be called on the view's
   * thread.
   */
  public void releaseToRefresh() {
    mHeaderTimeText.setText(
        mContext.getResources().getString(R.string.refreshing));
  }

  public void setPullLabel(String pullText) {
  }

  public void setPullTimeLable(String Lable) {
    this.mPullTimeLable = Lable;
    loadingHandler.sendEmptyMessage(LOADING_SETTEXT);
  }

  public void OnHeightChanged() {
    loadingHandler.sendEmptyMessage(LOADING_OnHeightChanged);
  }

  /**
   * Runs at once, not through the handler: it makes the header visible and passes the visible
   * height straight to the progress widget.
   */
  public void OnHeightChanged(int visibleHeight) {
    setVisibility(View.VISIBLE);
    mHeaderProgress.onVisibleRectChanged(visibleHeight);
  }

  public void refreshing() {
    setVisibility(View.VISIBLE);
    loadingHandler.sendEmptyMessage(LOADING_REFRESHING);
  }

  /**
   * The theme is applied here immediately and again when the posted message is handled.
   */
  public void setTimerefreshing() {
    loadingHandler.sendEmptyMessage(LOADING_setTimerefreshing);
    applyTheme();
  }

  public void setRefreshingLabel(String refreshingLabel) {
  }

  public void setReleaseLabel(String releaseLabel) {
  }

  public void pullToRefresh() {
    mHeaderTimeText.setText(mPullTimeLable);
  }

  public void applyTheme() {
    if (mHeaderProgress != null) {
      mHeaderProgress.applyTheme();
    }
  }

  /**
   * With isMyChat true, both the header and its content show. If it is false and isAllowOffest is
   * true, this view stays visible but its inner layout is GONE. Otherwise the whole header is
   * GONE.
   */
  public void setMyVisible(boolean isMyChat) {
    if (isMyChat) {
      pullToRefreshLayout.setVisibility(VISIBLE);
      setVisibility(VISIBLE);
    } else if (isAllowOffest) {
      pullToRefreshLayout.setVisibility(GONE);
      setVisibility(VISIBLE);
    } else {
      setVisibility(GONE);
    }
  }

  public void setPullTime(Date pullTime) {
    mPullTime = pullTime;
  }
}
