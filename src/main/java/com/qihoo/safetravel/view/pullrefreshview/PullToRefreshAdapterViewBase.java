/*
 * Base for pull-to-refresh wrappers around an AbsListView. Each constructor registers this as the
 * list's scroll listener, then forwards events to a listener set on the wrapper and raises a
 * last-item-visible callback. The list sits in a FrameLayout holder that also hosts the empty
 * view. Pull readiness comes from whether the first or last item's edge is inside the list's
 * bounds, and hasMore holds a paging flag set by the caller.
 */
package com.qihoo.safetravel.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qihoo.safetravel.view.viewholder.ShowHider;

import java.util.List;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
	implements AbsListView.OnScrollListener
{

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		// The list's own scroll listener slot is taken here, so callers must use this class's
		// setOnScrollListener to receive scroll events.
		mRefreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, int mode) {
		super(context, mode);
		mRefreshableView.setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView.setOnScrollListener(this);
	}

	
	private FrameLayout mRefreshableViewHolder;

	private int mLastSavedFirstVisibleItem = -1;

	private OnLastItemVisibleListener mOnLastItemVisibleListener;

	private android.widget.AbsListView.OnScrollListener mOnScrollListener;

	private View mEmptyView;
	
	private ShowHider showHider;
	
	public void setShowHider(View v){
		showHider = new ShowHider(v, 2);
	}
	
	public void setShowHider(View v, int type){
		showHider = new ShowHider(v, type);
	}
	public boolean hasMore = false;

	@Override
	public final void onScroll(AbsListView view, int first, final int visibleItemCount, final int totalItemCount) {
		
		if (mOnLastItemVisibleListener != null) {
			// Fires when the last item is in view and the first position differs from the last
			// saved one; e.g. first=10, visible=5, total=15 fires once, and later events with
			// first still 10 do not.
			if (visibleItemCount > 0 && first + visibleItemCount == totalItemCount
				&& first != mLastSavedFirstVisibleItem)
			{
				mLastSavedFirstVisibleItem = first;
				mOnLastItemVisibleListener.onLastItemVisible();
			}
		}

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, first, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int state) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, state);
		}
	}


	public final void setEmptyView(View newEmptyView) {
		// The previous empty view is taken out of the holder before a new one is added, so only
		// one is hosted at a time.
		if (null != mEmptyView) {
			mRefreshableViewHolder.removeView(mEmptyView);
		}

		if (null != newEmptyView) {
			newEmptyView.setClickable(true);

			// A view can have only one parent, so it is detached from any current parent before
			// going into the holder.
			ViewParent newEmptyViewParent = newEmptyView.getParent();
			if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}

			mRefreshableViewHolder.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

			// A list implementing the accessor sends setEmptyView back to this method, so
			// setEmptyViewInternal is used here to avoid looping.
			if (mRefreshableView instanceof EmptyViewMethodAccessor) {
				((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
			} else {
				mRefreshableView.setEmptyView(newEmptyView);
			}
		}
		mEmptyView = newEmptyView;
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void addRefreshableView(Context context, T refreshableView) {
		mRefreshableViewHolder = new FrameLayout(context);
		mRefreshableViewHolder.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

		// A height of 0 with weight 1 lets the holder take the space left over in this layout.
		addView(mRefreshableViewHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isFirstItemVisible();
	}

	@Override
	protected boolean isReadyForPullUp() {
		return isLastItemVisible();
	}

	private boolean isFirstItemVisible() {
		// If the list has no items beyond its internal views, it counts as ready to pull;
		// otherwise the first child's top must not be above the list's top.
		if (mRefreshableView.getCount() > getNumberInternalViews()) {
			if (mRefreshableView.getFirstVisiblePosition() == 0) {
				final View firstVisibleChild = mRefreshableView.getChildAt(0);
				if (firstVisibleChild != null) {
					return firstVisibleChild.getTop() >= mRefreshableView.getTop();
				}
			}
			return false;
		}
		return true;
	}

	private boolean isLastItemVisible() {
		final int lastItemPosition = mRefreshableView.getCount();
		final int last = mRefreshableView.getLastVisiblePosition();

		if (lastItemPosition > getNumberInternalViews()) {
			if (last == lastItemPosition - 1) {

				// Converts the adapter position to a child index; e.g. first visible 7 and last 9
				// give child 2.
				final int childIndex = last - mRefreshableView.getFirstVisiblePosition();
				final View lastVisibleChild = mRefreshableView.getChildAt(childIndex);
				if (lastVisibleChild != null) {
					return lastVisibleChild.getBottom() <= mRefreshableView.getBottom();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Subclasses override the header and footer counts so their own internal rows are not counted
	 * as data.
	 */
	protected int getNumberInternalViews() {
		return getNumberInternalHeaderViews() + getNumberInternalFooterViews();
	}

	protected int getNumberInternalHeaderViews() {
		return 0;
	}

	protected int getNumberInternalFooterViews() {
		return 0;
	}

	@Override
	public abstract ContextMenu.ContextMenuInfo getContextMenuInfo();
	
	public boolean setIfHasMore(int realSize, int pageSize) {
		// hasMore is true when a page came back full; e.g. pageSize 20 with realSize 20 gives
		// true, realSize 12 gives false.
		return hasMore = (realSize >= pageSize);
	}
	
	public boolean setIfHashMore(List datas) {
		// A null or empty list sets hasMore to false; any item sets it to true.
		return hasMore = !(datas == null || datas.size() <= 0);
	}
	
	public void setIfHasMore(boolean has) {
		this.hasMore = has;
	}
	
	public boolean getIfHasMore() {
		return hasMore;
	}
}
