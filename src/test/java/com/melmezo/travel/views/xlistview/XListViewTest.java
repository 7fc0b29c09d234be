/*
 * Drives XListView with synthetic touch drags on a 480x800 list of two items and counts the
 * refresh and load-more callbacks. A downward pull from the top asks for a refresh, and an upward
 * pull asks for more items. Each stays blocked until stopRefresh or stopLoadMore is called. The
 * footer's no-more state, setPullLoadEnable(false) and setScrollable(false) also block pulls.
 */
package com.melmezo.travel.views.xlistview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	private XListView listView;
	private int refreshCount;
	private int loadMoreCount;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		listView = new XListView(activity, null);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh(XListView view) {
				refreshCount++;
			}

			@Override
			public void onLoadMore(XListView view) {
				loadMoreCount++;
			}
		});
		// Measured and laid out by hand, because the list is never added to the activity's view
		// tree.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
	}

	/**
	 * Sends a down, one move and an up event 10 ms apart at x = 10, so the whole pull is a single
	 * jump of toY - fromY pixels.
	 */
	private void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		listView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
		listView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	@Test
	public void pullingDownPastTheHeaderRefreshesOnce() {
		// A 400-pixel pull counts as past the header, while the 20-pixel pull in the next test
		// does not.
		drag(0, 400);
		assertEquals(1, refreshCount);
		// A second pull while refreshing does not refresh again; after stopRefresh it does.
		drag(0, 400);
		assertEquals(1, refreshCount);
		listView.stopRefresh();
		drag(0, 400);
		assertEquals(2, refreshCount);
	}

	@Test
	public void shortPullDoesNotRefresh() {
		drag(0, 20);
		assertEquals(0, refreshCount);
	}

	@Test
	public void pullingUpAtTheEndLoadsMore() {
		// Moving from 400 to 0 is an upward pull of 400 pixels, and a list of two items is already
		// at its end.
		drag(400, 0);
		assertEquals(1, loadMoreCount);
		drag(400, 0);
		assertEquals(1, loadMoreCount);
		listView.stopLoadMore();
		drag(400, 0);
		assertEquals(2, loadMoreCount);
		// Upward pulls never trigger a refresh.
		assertEquals(0, refreshCount);
	}

	@Test
	public void noMoreFooterStateOrDisabledLoadStopsLoadMore() {
		listView.setFooterState(XListViewFooter.STATE_NOMORE);
		drag(400, 0);
		assertEquals(0, loadMoreCount);
		listView.setFooterState(XListViewFooter.STATE_NORMAL);
		listView.setPullLoadEnable(false);
		drag(400, 0);
		assertEquals(0, loadMoreCount);
	}

	@Test
	public void lockedListIgnoresPulls() {
		listView.setScrollable(false);
		drag(0, 400);
		assertEquals(0, refreshCount);
	}
}
