/*
 * A vertical LinearLayout with two children made in the constructor: a header added at zero
 * height, then a GridView built from the same attributes. onInterceptTouchEvent watches each
 * gesture and takes it over once the grid is at its top and the finger has moved down beyond the
 * touch slop. onTouchEvent then sizes the header from the drag and, on release, either starts a
 * refresh or collapses the header. isRefreshing blocks new pulls until onRefreshComplete resets
 * the header.
 */
package com.melmezo.travel.views.pull;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmezo.travel.R;

/**
 * GridView under a pull-to-refresh header (pull_to_refresh_header). Pulling down while the grid
 * is at its top shows the header; releasing once it is fully shown calls OnRefreshListener, and
 * onRefreshComplete hides it again. Attributes: R.styleable.PullToRefresh; mode must include
 * pullDownFromTop for pulling to work (the default).
 */
public class PullToRefreshGridView extends LinearLayout {
	/**
	 * This is a bit flag tested with & against the mode attribute, so other bits set alongside it
	 * do not turn pulling off.
	 */
	private static final int MODE_PULL_DOWN_FROM_TOP = 0x1;

	private View headerView;
	private ImageView headerImage;
	private ProgressBar headerProgress;
	private TextView headerText;
	/**
	 * This is the pull threshold: the header's declared layout height from pull_to_refresh_header,
	 * read before the header is added at height 0.
	 */
	private int headerHeight;
	private GridView gridView;

	private int mode = MODE_PULL_DOWN_FROM_TOP;
	private int touchSlop;
	private float initialY;
	private boolean isBeingDragged = false;
	private boolean isRefreshing = false;
	private OnRefreshListener onRefreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// The header is inflated against this view so it gets layout params, but it is not
		// attached, which lets the next line read its declared height.
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerHeight = headerView.getLayoutParams().height;
		headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		// It is added at height 0, so the header takes no room until a drag gives it a height.
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// The grid takes the layout's grid attributes (numColumns, spacing...) but not its id.
		gridView = new GridView(context, attrs);
		gridView.setId(View.NO_ID);
		addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		// If the mode lacks the pull bit, isReadyForPull returns false, the view never intercepts,
		// and it behaves as a plain grid.
		mode = a.getInteger(R.styleable.PullToRefresh_mode, MODE_PULL_DOWN_FROM_TOP);
		if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
			gridView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
		}
		if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
			headerView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
		}
		if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
			headerText.setTextColor(a.getColorStateList(R.styleable.PullToRefresh_headerTextColor));
		}
		// A TypedArray must be recycled once its values have been read.
		a.recycle();
	}

	public GridView getRefreshableView() {
		return gridView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}

	public void onRefreshComplete() {
		isRefreshing = false;
		setHeaderHeight(0);
		headerProgress.setVisibility(View.GONE);
		headerImage.setVisibility(View.VISIBLE);
		headerText.setText(R.string.pull_to_refresh_pull_label);
	}

	private boolean isReadyForPull() {
		if ((mode & MODE_PULL_DOWN_FROM_TOP) == 0 || isRefreshing) {
			return false;
		}
		// An empty grid counts as being at its top, so it can still be pulled.
		if (gridView.getCount() == 0) {
			return true;
		}
		View first = gridView.getChildAt(0);
		// At the top means position 0 is shown and its top edge is not scrolled above the grid.
		// The first child can be null before the grid has laid out any children.
		return gridView.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		// Clamps negative heights, from dragging back above the start point, to 0.
		lp.height = Math.max(0, height);
		headerView.setLayoutParams(lp);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			isBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only downward movement beyond the slop counts, and only while a pull is allowed.
			if (isReadyForPull() && ev.getY() - initialY > touchSlop) {
				isBeingDragged = true;
			}
			break;
		}
		// Once this is true, the rest of the gesture goes to onTouchEvent instead of the grid. The
		// next ACTION_DOWN clears it.
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isBeingDragged) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The header follows at half the finger's distance.
			int height = (int) ((ev.getY() - initialY) / 2);
			setHeaderHeight(height);
			// For example, with a header height of 120 px, a 240 px drag gives a height of 120 and
			// marks the header ready.
			boolean ready = height >= headerHeight;
			headerImage.setRotation(ready ? 180 : 0);
			headerText.setText(ready ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isBeingDragged = false;
			// The decision uses the height the last move left, not the position where the finger
			// was released.
			if (((LayoutParams) headerView.getLayoutParams()).height >= headerHeight) {
				isRefreshing = true;
				// The header is held open at full height until onRefreshComplete, and isRefreshing
				// stops new pulls in the meantime.
				setHeaderHeight(headerHeight);
				headerImage.setVisibility(View.GONE);
				headerProgress.setVisibility(View.VISIBLE);
				headerText.setText(R.string.pull_to_refresh_refreshing_label);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else {
				setHeaderHeight(0);
			}
			return true;
		}
		// While dragging, other actions are consumed too, so the grid gets none of this gesture.
		return true;
	}
}
