package com.melmezo.travel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.melmezo.travel.activity.MainActivity;

/**
 * Side menu beside the content, as a horizontal scroll over one row: its only child holds the
 * menu (child 0, as wide as its layout_width) and the content (child 1, made as wide as this
 * view). Closed, the row is scrolled by the menu's width so only the content shows; open, the
 * menu shows at the left and the content is pushed right. A swipe that ends past half the menu
 * opens or closes it. There is one such menu, so its state is static.
 */
public class MySlidingMenuView extends HorizontalScrollView {
	public static int SLIDING_MENU_STATE = 0; // 0 关闭, 1 打开
	public static boolean isShow = false;

	private int menuWidth;

	public MySlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (getChildCount() > 0 && width > 0) {
			ViewGroup row = (ViewGroup) getChildAt(0);
			View menu = row.getChildAt(0);
			View content = row.getChildAt(1);
			menuWidth = menu.getLayoutParams().width > 0 ? menu.getLayoutParams().width : width * 4 / 5;
			menu.getLayoutParams().width = menuWidth;
			content.getLayoutParams().width = width;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			scrollTo(isShow ? 0 : menuWidth, 0);
		}
	}

	public void openMenu() {
		SLIDING_MENU_STATE = 1;
		isShow = true;
		// Before the first layout there is nothing to scroll: onLayout puts the row where isShow says.
		if (getWidth() > 0)
			smoothScrollTo(0, 0);
		// The transparent button over the content closes the menu when tapped.
		MainActivity.setVisible();
	}

	public void closeMenu() {
		SLIDING_MENU_STATE = 0;
		isShow = false;
		if (getWidth() > 0)
			smoothScrollTo(menuWidth, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Snaps to whichever state the swipe ended nearer to, instead of a free fling.
			if (getScrollX() < menuWidth / 2) {
				openMenu();
			} else {
				MainActivity.setInvisible();
				closeMenu();
			}
		}
		return handled;
	}
}
