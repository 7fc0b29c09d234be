/*
 * onTouchEvent tracks vertical finger movement by raw y and passes it on, divided by OFFSET_RADIO,
 * to the header's height at the top or to the footer's bottom margin at the end; the event then
 * still goes to ListView. On release it compares the pulled size with the header's content height
 * or with PULL_LOAD_MORE_DELTA to start a refresh or a load, then collapses the header or holds it
 * open. mPullRefreshing and mPullLoading keep calls from overlapping. stopRefresh and stopLoadMore
 * clear them, and setFooterState can clear mPullLoading.
 */
package com.melmezo.travel.views.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with a pull-to-refresh header (always row 0) and a load-more footer (after the data).
 * Pulling the header past its height and releasing calls onRefresh; pulling up at the end or
 * tapping the footer calls onLoadMore. The callers end both with stopRefresh/stopLoadMore.
 */
public class XListView extends ListView {

	/**
	 * For example, a 90 px finger move changes the header by 50 px.
	 */
	private final static float OFFSET_RADIO = 1.8f; // 拉动距离与移动距离之比
	/**
	 * This is compared with the footer's bottom margin, which itself grows at 1/1.8 of the
	 * finger's movement, so roughly 90 px of finger travel is needed.
	 */
	private final static int PULL_LOAD_MORE_DELTA = 50; // 上拉超过50px时松开即加载更多

	/**
	 * -1 means no gesture is being tracked. onTouchEvent seeds it from the first event it sees and
	 * resets it on release.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad = true;
	private boolean mPullLoading = false;
	/**
	 * Guards setAdapter so the footer is added only once, even when the adapter is replaced.
	 */
	private boolean mIsFooterReady = false;

	private boolean mScrollable = true;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderView = new XListViewHeader(context);
		// The header is added during construction, so it is row 0. Passing false makes it
		// unselectable.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new XListViewFooter(context);
		// A tap on the footer goes through the same checks in startLoadMore as a pull does.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after any header the caller added, so it stays the last row.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// This only hides the header's content. Pulling still changes the header's height, but
		// with refresh disabled the header never turns ready and releasing never refreshes.
		mHeaderView.setContentVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Re-enabling clears any load in progress so that startLoadMore can fire again.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		} else {
			// hide only zeroes the content height; it is the mEnablePullLoad flag that blocks
			// loads.
			mFooterView.hide();
		}
	}

	/** While false, touches are swallowed and the list neither scrolls nor pulls. */
	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	public void stopRefresh() {
		// Calls made while no refresh is running are ignored.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			// The header collapses at once, with no animation.
			mHeaderView.setVisibleHeight(0);
			// A refreshed list may have more pages again.
			if (mFooterView.getState() == XListViewFooter.STATE_NOMORE) {
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/** 0 normal, 1 ready, 2 loading, 3 no more data (load-more stays off until a refresh). */
	public void setFooterState(int state) {
		// Any state other than STATE_LOADING clears the flag, so passing STATE_NOMORE also ends a
		// running load. Setting STATE_LOADING here does not call onLoadMore.
		mPullLoading = state == XListViewFooter.STATE_LOADING;
		mFooterView.setState(state);
	}

	public void setFooterMessage(String message) {
		mFooterView.setMessage(message);
	}

	public void setRefreshTime(String time) {
		mHeaderView.setRefreshTime(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void updateHeaderHeight(float delta) {
		// delta is negative when the finger moves back up, and setVisibleHeight clamps the result
		// at 0.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			if (mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// Keeps the list pinned at row 0, so the growing header pushes the rows down instead of
		// the list scrolling.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisibleHeight();
		if (height == 0) {
			return;
		}
		// While refreshing the header stays fully shown; otherwise it folds away.
		mHeaderView.setVisibleHeight(mPullRefreshing ? mHeaderView.getContentHeight() : 0);
	}

	private void updateFooterHeight(float delta) {
		int height = mFooterView.getBottomMargin() + (int) delta;
		// The footer state follows the pull only while a load could start, so a footer in
		// STATE_NOMORE keeps its text.
		if (mEnablePullLoad && !mPullLoading && mFooterView.getState() != XListViewFooter.STATE_NOMORE) {
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA ? XListViewFooter.STATE_READY
					: XListViewFooter.STATE_NORMAL);
		}
		// When the new value would be below 0, setBottomMargin ignores it and the old margin
		// stays; for example, a margin of 10 with a delta of -20 stays at 10.
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		mFooterView.setBottomMargin(0);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
		if (mListViewListener != null) {
			mListViewListener.onRefresh(this);
		}
	}

	private void startLoadMore() {
		// Returns without loading when loads are disabled, a load or refresh is already running,
		// or the footer is in STATE_NOMORE.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing
				|| mFooterView.getState() == XListViewFooter.STATE_NOMORE) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mScrollable) {
			// Returning true without calling super consumes the event, so ListView never scrolls.
			return true;
		}
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		// getAdapter returns ListView's wrapper, which counts the header and footer rows, so
		// totalItemCount - 1 is the footer's position.
		int totalItemCount = getAdapter() == null ? 0 : getAdapter().getCount();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the movement while its row is visible and it is either already
			// pulled open or the finger is moving down, so moving up while it is open shrinks it
			// first.
			if (getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (getLastVisiblePosition() == totalItemCount - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// The sign is flipped because an upward finger move gives a negative deltaY, while
				// the margin should grow.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A refresh does not start while a load is running.
				if (mEnablePullRefresh && !mPullRefreshing && !mPullLoading
						&& mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()) {
					startRefresh();
				}
				// This runs after startRefresh, so the just-set mPullRefreshing keeps the header
				// at its full content height.
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == totalItemCount - 1) {
				// Uses the margin left by the last move, which must be above 50 px.
				if (mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Events always go on to ListView, so normal scrolling and clicks work alongside the
		// pulls.
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mScrollable) {
			// Intercepting everything keeps the rows from getting touches while scrolling is off,
			// and onTouchEvent then swallows them.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Refresh and load-more callbacks. Each gets the list that fired it, so one listener can serve
	 * several lists by id.
	 */
	public interface IXListViewListener {
		public void onRefresh(XListView view);

		public void onLoadMore(XListView view);
	}
}
