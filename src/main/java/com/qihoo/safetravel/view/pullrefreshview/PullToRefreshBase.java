/*
 * Touch handling runs in two stages. onInterceptTouchEvent watches a gesture and claims it once a
 * vertical move passes the touch slop towards an edge the subclass reports as ready. onTouchEvent
 * then feeds each move to pullEvent, which scrolls the whole layout and switches between the pull
 * and release states. On release it either starts refreshing or scrolls back. mState,
 * mIsBeingDragged, mCurrentMode and the motion coordinates are shared by these steps.
 */
package com.qihoo.safetravel.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout holding a header LoadingLayout, the refreshable view T and, for pull-up,
 * a footer LoadingLayout. The header sits above the top edge (negative top padding); a drag that
 * starts where the subclass is ready for it scrolls it into view, and releasing it past its height
 * starts a refresh and tells the OnRefreshListener2. onRefreshComplete scrolls it out again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * These are bit flags tested with &, and MODE_BOTH is their union (1 | 2 = 3).
	 */
	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	public static final int MODE_BOTH = 0x3;

	/**
	 * Values of mState: pulled no further than the header height, pulled past it, and refreshing.
	 */
	static final int PULL_TO_REFRESH = 0;
	static final int RELEASE_TO_REFRESH = 1;
	static final int REFRESHING = 2;

	/** The header moves half as far as the finger. */
	static final float FRICTION = 2.0f;

	public interface OnRefreshListener2 {
		void onPullDownToRefresh();

		void onPullUpToRefresh();
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	protected T mRefreshableView;

	private int mMode = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * The direction of the current or last claimed drag. It is set in onInterceptTouchEvent and
	 * read by pullEvent and startRefreshing.
	 */
	private int mCurrentMode;
	private int mState = PULL_TO_REFRESH;
	private boolean mIsPullToRefreshEnabled = true;
	private boolean mDisableScrollingWhileRefreshing = true;
	private boolean mIsBeingDragged;
	/**
	 * Where the gesture went down. pullEvent measures the pull from here, not from the last move.
	 */
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;

	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	/**
	 * The header's height, or the footer's when there is no header. It is both the hidden padding
	 * and the release threshold.
	 */
	private int mHeaderHeight;

	private OnRefreshListener2 mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, int mode) {
		super(context);
		// Set before init, so that init creates only the loading layouts this mode needs.
		mMode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// This runs inside the constructor, so a subclass's own field initializers have not yet
		// run when createRefreshableView is called.
		mRefreshableView = createRefreshableView(context, attrs);
		if ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
			mHeaderLayout = new LoadingLayout(context);
			addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Measured with no constraints, so its natural height is known before any layout pass,
			// as the negative padding needs.
			mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		}
		addRefreshableView(context, mRefreshableView);
		if ((mMode & MODE_PULL_UP_TO_REFRESH) != 0) {
			mFooterLayout = new LoadingLayout(context);
			addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mFooterLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// A pull-up-only view takes the footer's height; in MODE_BOTH the header's height
			// serves both ends.
			if (mHeaderHeight == 0) {
				mHeaderHeight = mFooterLayout.getMeasuredHeight();
			}
		}
		// both loading layouts sit outside the visible area until pulled in
		setPadding(0, mHeaderLayout != null ? -mHeaderHeight : 0, 0, mFooterLayout != null ? -mHeaderHeight : 0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	protected void addRefreshableView(Context context, T refreshableView) {
		// Height 0 with weight 1 makes the content take all the height the loading layouts leave.
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	protected final LoadingLayout getHeaderLayout() {
		return mHeaderLayout;
	}

	protected final LoadingLayout getFooterLayout() {
		return mFooterLayout;
	}

	public final void setOnRefreshListener(OnRefreshListener2 listener) {
		mOnRefreshListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enable) {
		// While this is false, both touch handlers return false at once and every touch goes to
		// the content.
		mIsPullToRefreshEnabled = enable;
	}

	public final void setDisableScrollingWhileRefreshing(boolean disable) {
		// When true (the default), both handlers consume every event during a refresh, so the
		// content cannot scroll.
		mDisableScrollingWhileRefreshing = disable;
	}

	public final boolean isRefreshing() {
		return mState == REFRESHING;
	}

	public void setPullLabel(String pullLabel) {
		if (mHeaderLayout != null) {
			mHeaderLayout.setPullLabel(pullLabel);
		}
		if (mFooterLayout != null) {
			mFooterLayout.setPullLabel(pullLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel) {
		if (mHeaderLayout != null) {
			mHeaderLayout.setReleaseLabel(releaseLabel);
		}
		if (mFooterLayout != null) {
			mFooterLayout.setReleaseLabel(releaseLabel);
		}
	}

	public void setRefreshingLabel(String refreshingLabel) {
		if (mHeaderLayout != null) {
			mHeaderLayout.setRefreshingLabel(refreshingLabel);
		}
		if (mFooterLayout != null) {
			mFooterLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	/**
	 * Ends a refresh (or an unfinished pull): the loading layouts go back to their first state and
	 * out of view.
	 */
	public final void onRefreshComplete() {
		// Already in PULL_TO_REFRESH does nothing, so repeated calls, or a call during a drag that
		// has not passed the threshold, change nothing.
		if (mState != PULL_TO_REFRESH) {
			mState = PULL_TO_REFRESH;
			mIsBeingDragged = false;
			if (mHeaderLayout != null) {
				mHeaderLayout.reset();
			}
			if (mFooterLayout != null) {
				mFooterLayout.reset();
			}
			// Scroll 0 puts the loading layouts back inside the negative padding.
			scrollTo(0, 0);
		}
	}

	private boolean isReadyForPull() {
		// True when some enabled direction is at its edge; onInterceptTouchEvent picks the actual
		// direction from the sign of the move.
		return ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0 && isReadyForPullDown())
			|| ((mMode & MODE_PULL_UP_TO_REFRESH) != 0 && isReadyForPullUp());
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mIsPullToRefreshEnabled) {
			return false;
		}
		if (isRefreshing() && mDisableScrollingWhileRefreshing) {
			// Returning true takes every event from the children while a refresh runs.
			return true;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once a drag is claimed, every later move is intercepted without testing again.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mIsBeingDragged = false;
			// Down resets both the start and the last point, so the next move's delta is measured
			// from the touch.
			mLastMotionY = mInitialMotionY = event.getY();
			mLastMotionX = event.getX();
		} else if (action == MotionEvent.ACTION_MOVE && isReadyForPull()) {
			// mLastMotionY moves only when a drag is claimed, so dy is measured from the down
			// point and a slow drag adds up until it passes the slop.
			float dy = event.getY() - mLastMotionY;
			float dx = event.getX() - mLastMotionX;
			// a mostly vertical move past the slop, towards the end the content is at
			if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
				// A positive dy means the finger moved down, which pulls the header. For example,
				// dy 20 with slop 8 and dx 5, while the content is at its top, claims a pull-down.
				if ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0 && dy > 0 && isReadyForPullDown()) {
					mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
					mIsBeingDragged = true;
				} else if ((mMode & MODE_PULL_UP_TO_REFRESH) != 0 && dy < 0 && isReadyForPullUp()) {
					mCurrentMode = MODE_PULL_UP_TO_REFRESH;
					mIsBeingDragged = true;
				}
				if (mIsBeingDragged) {
					// Only the last point moves; mInitialMotionY stays at the down point, so the
					// pull distance includes the slop already crossed.
					mLastMotionY = event.getY();
				}
			}
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!mIsPullToRefreshEnabled) {
			return false;
		}
		if (isRefreshing() && mDisableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A down that reaches here was not taken by a child; it is accepted only when a
				// pull could start.
				if (isReadyForPull()) {
					mLastMotionY = mInitialMotionY = event.getY();
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mIsBeingDragged) {
					mLastMotionY = event.getY();
					pullEvent();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					// A release past the threshold starts the refresh. Otherwise the state is
					// still PULL_TO_REFRESH and only the scroll goes back to 0.
					if (mState == RELEASE_TO_REFRESH) {
						startRefreshing();
					} else {
						scrollTo(0, 0);
					}
					return true;
				}
				break;
		}
		return false;
	}

	/** Moves the pulled loading layout with the finger and flips it between "pull" and "release". */
	private void pullEvent() {
		LoadingLayout layout = mCurrentMode == MODE_PULL_UP_TO_REFRESH ? mFooterLayout : mHeaderLayout;
		// The scroll is negative for a pull-down, bringing the header in from above, and positive
		// for a pull-up. It is clamped at 0, so moving back past the start never shows the other
		// side. For example, a finger 300 px below the start gives min(-300, 0) / 2 = -150.
		int scroll = mCurrentMode == MODE_PULL_UP_TO_REFRESH
			? Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION)
			: Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
		scrollTo(0, scroll);
		if (scroll != 0) {
			// With a header height of 100, the state turns to release at a scroll of 101 and back
			// to pull at 100 or less.
			if (mState == PULL_TO_REFRESH && Math.abs(scroll) > mHeaderHeight) {
				mState = RELEASE_TO_REFRESH;
				layout.releaseToRefresh();
			} else if (mState == RELEASE_TO_REFRESH && Math.abs(scroll) <= mHeaderHeight) {
				mState = PULL_TO_REFRESH;
				layout.pullToRefresh();
			}
			layout.OnHeightChanged();
		}
	}

	private void startRefreshing() {
		mState = REFRESHING;
		if (mCurrentMode == MODE_PULL_UP_TO_REFRESH) {
			mFooterLayout.refreshing();
			// Parks the loading layout fully in view, one header height, until onRefreshComplete
			// scrolls it away.
			scrollTo(0, mHeaderHeight);
		} else {
			mHeaderLayout.refreshing();
			scrollTo(0, -mHeaderHeight);
		}
		// Called after the layout is parked. With no listener set, the view stays refreshing until
		// onRefreshComplete is called.
		if (mOnRefreshListener != null) {
			if (mCurrentMode == MODE_PULL_UP_TO_REFRESH) {
				mOnRefreshListener.onPullUpToRefresh();
			} else {
				mOnRefreshListener.onPullDownToRefresh();
			}
		}
	}
}
