/*
 * Wraps a ListView in the pull-to-refresh base and manages a bottom loading footer for paged
 * loading. createRefreshableView builds the list and adds an inflated loading footer, hidden. It
 * also inflates a second, media footer that only comes into use once initMediaFooter copies it
 * into meidaFooter. The setIfHasMore variants attach or detach the loading footer by checking the
 * list's footer count. onFooterLoadStart and onFooterLoadComplete show or hide the footer and set
 * isLoadingData around a page load. The footer-count checks count every footer on the list, so an
 * attached media footer also decides whether the loading footer gets added.
 */
package com.qihoo.safetravel.view.pullrefreshview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qihoo.magic.R;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.view.viewholder.ShowHider;

import java.util.Date;
import java.util.List;

public class PullToRefreshListView extends
		PullToRefreshAdapterViewBase<ListView> {
	public RelativeLayout mFooterView;
	public RelativeLayout tempFooter;
	public RelativeLayout meidaFooter;

	public boolean hasMore = false;

	public ShowHider showHider;

	public PullToRefreshListView(Context context) {
		super(context);
		// Every constructor sets this so the list can still be scrolled while a refresh is
		// running.
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context, int mode) {
		super(context, mode);
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// createRefreshableView returns an InternalListView, which this cast relies on.
		return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	}

	@Override
	public void setReleaseLabel(String releaseLabel) {
		super.setReleaseLabel(releaseLabel);
	}

	public void setUnUpdateHeaderTime() {
	}

	@Override
	public void setPullLabel(String pullLabel) {
		super.setPullLabel(pullLabel);
	}

	@Override
	public void setRefreshingLabel(String refreshingLabel) {
		super.setRefreshingLabel(refreshingLabel);

	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// The loading footer is attached now but hidden. The media footer is only inflated here
		// and stays detached until initMediaFooter sets meidaFooter and loadMediaMoreStart or
		// onFooterLoadStart adds it.
		mFooterView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_footer_sns, null);
		tempFooter = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_for_media_footer_sns, null);
		lv.addFooterView(mFooterView);
		mFooterView.setVisibility(View.GONE);
		// android.R.id.list is the platform's standard list id, so lookups expecting a list under
		// that id find this one.
		lv.setId(android.R.id.list);
		lv.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		return lv;
	}

	public void OnRefreshComplete() {
		// isLoadingData is cleared only when a pull refresh was actually running; otherwise the
		// flag is left as it was.
		if (isRefreshing()) {
			onRefreshComplete();
			isLoadingData = false;
		}
	}

	public void initMediaFooter() {
		meidaFooter = tempFooter;
	}

	public void removeMediaFooter() {
		try {
			if (meidaFooter != null) {
				getRefreshableView().removeFooterView(meidaFooter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends a footer page load: it finishes any running pull refresh, then hides the loading footer
	 * and clears isLoadingData through the synchronized setter. With a null footer the flag stays
	 * set.
	 */
	public void onFooterLoadComplete() {
		if (isRefreshing()) {
			onRefreshComplete();
		}
		if (mFooterView != null) {
			mFooterView.setVisibility(View.GONE);
			setIsLoadingData(false);
		}
	}

	public boolean isLoadingData = false;

	public synchronized void setIsLoadingData(boolean isloading) {
		isLoadingData = isloading;
	}

	public synchronized boolean isLoadingData() {
		return isLoadingData;
	}

	/**
	 * Swaps the loading footer for the media footer. The media footer is added only if removing
	 * the loading footer succeeded and left the list with no footers at all. Exceptions from the
	 * list are caught and printed.
	 */
	public void loadMediaMoreStart() {
		try {
			if (mFooterView != null
					&& getRefreshableView().getFooterViewsCount() >= 1) {
				if (getRefreshableView().removeFooterView(mFooterView)) {
					if (getRefreshableView().getFooterViewsCount() <= 0) {
						getRefreshableView().addFooterView(meidaFooter);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onFooterLoadStart() {
		// Removing and then re-adding places the media footer last among the list's footers.
		if (meidaFooter != null) {
			getRefreshableView().removeFooterView(meidaFooter);
			getRefreshableView().addFooterView(meidaFooter);
		}
		// After the media footer has just been added the count is at least one, so this branch
		// adds the loading footer only when no media footer is set and the list has no footers.
		if (mFooterView != null
				&& getRefreshableView().getFooterViewsCount() <= 0) {
			getRefreshableView().addFooterView(mFooterView);
		}
		if (mFooterView != null) {
			mFooterView.setVisibility(View.VISIBLE);
			isLoadingData = true;
		}
	}

	public void hiddenFooter() {
		if (mFooterView != null) {
			mFooterView.setVisibility(View.GONE);
		}
	}

	public void onCompleteRefresh(Handler handler) {
		// Runs onRefreshComplete 600 ms later on the caller's handler, so the refreshing state
		// stays up for that long.
		handler.postDelayed(new Runnable() {
			public void run() {
				onRefreshComplete();
			}
		}, 600);
	}

	public void removeRefreshHeader() {
		removeView(getHeadLayout());
	}

	public void addFooterView(View footerView) {
		ListView lv = this.getRefreshableView();
		// Adds the given footer as non-selectable, and only when the list has no footer yet;
		// otherwise the call does nothing.
		if (lv.getFooterViewsCount() == 0) {
			lv.addFooterView(footerView, null, false);
		}
	}

	public void removeFooterView(View footerView) {
		this.getRefreshableView().removeFooterView(footerView);
	}

	public LoadingLayout getHeadLayout() {
		return getHeaderLayout();
	}

	public LoadingLayout getFootLayout() {
		return getFooterLayout();
	}

	/**
	 * 判断是否还有数据的工具函数
	 * 
	 * @param start
	 *            开始参数
	 * @param count
	 *            结束参数
	 * @return true 有数据 false 没有数据
	 */
	public boolean setIfHasMore(int start, int count) {
		// hasMore is true once start has reached count: start 20 with count 20 gives true, start 5
		// with count 20 gives false. The loading footer is then attached if the list has no
		// footers, or removed if it has any.
		hasMore = start >= count;
		if (hasMore) {
			if (getRefreshableView().getFooterViewsCount() == 0) {
				getRefreshableView().addFooterView(mFooterView);
			}
		} else {
			if (getRefreshableView().getFooterViewsCount() >= 1) {
				getRefreshableView().removeFooterView(mFooterView);
			}
		}
		return hasMore;
	}

	/**
	 * 使用另一种方式来判断是否有更多数据
	 */
	public boolean setIfHashMore(List list) {
		// A null or empty list means no more data and removes the footer. Any non-empty list, even
		// one shorter than a page, attaches the footer when none is present.
		hasMore = (list != null && list.size() > 0);
		if (hasMore) {
			if (getRefreshableView().getFooterViewsCount() == 0) {
				getRefreshableView().addFooterView(mFooterView);
			}
		} else {
			if (getRefreshableView().getFooterViewsCount() >= 1) {
				getRefreshableView().removeFooterView(mFooterView);
			}
		}
		return hasMore;
	}


	public void setIfHasMore(boolean ishasMore) {
		this.hasMore = ishasMore;
		if (hasMore) {
			if (getRefreshableView().getFooterViewsCount() == 0) {
				getRefreshableView().addFooterView(mFooterView);
			}
		} else {
			if (getRefreshableView().getFooterViewsCount() >= 1) {
				getRefreshableView().removeFooterView(mFooterView);
			}
		}
		LogUtils.e("==hasmore==", hasMore + "");
	}

	public void setLastUpdatedTime(Date date) {
		// Ignored when the date is null or there is no header layout.
		if (date != null && getHeadLayout() != null) {
			getHeadLayout().setPullTime(date);
		}
	}

	public boolean getIfHasMore() {
		LogUtils.i("has more ", hasMore + "");
		return hasMore;
	}

	/**
	 * Redirects setEmptyView to the outer view. setEmptyViewInternal gives the outer view a way to
	 * reach ListView's own setEmptyView without looping back through that redirect.
	 */
	public class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context) {
			super(context);
		}

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public InternalListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			super.setAdapter(adapter);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}
	}

	public RelativeLayout getmFooterView() {
		return mFooterView;
	}

	public void setmFooterView(RelativeLayout mFooterView) {
		this.mFooterView = mFooterView;
	}

	public void setShowHider(View containerView) {
		showHider = new ShowHider(containerView, 2);
	}

	public void setShowHider(View containerView, int index) {
		showHider = new ShowHider(containerView, index);
	}

}
