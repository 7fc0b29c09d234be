/*
 * The switch is measured from the on image's size and drawn with one of the two images stretched
 * to its bounds. Touch drives it: ACTION_DOWN records the x, and ACTION_UP compares how far the
 * finger travelled against a threshold to tell a tap from a slide. Only changes made by touch
 * reach the listener.
 */
package com.melmezo.travel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melmezo.travel.R;

/**
 * On/off switch drawn from the switch_on / switch_off images. A tap, or a slide towards the other
 * side, flips it and tells the OnSwitchListener; setSwitchState changes it without telling.
 */
public class MySlipSwitch extends View {
	private Drawable onDrawable;
	private Drawable offDrawable;
	private boolean isSwitchOn = false;
	/**
	 * The x of the last ACTION_DOWN in view coordinates, read again on ACTION_UP.
	 */
	private float downX;
	private int touchSlop;
	private OnSwitchListener onSwitchListener;

	public interface OnSwitchListener {
		public void onSwitched(boolean isSwitchOn);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		onDrawable = context.getResources().getDrawable(R.drawable.switch_on);
		offDrawable = context.getResources().getDrawable(R.drawable.switch_off);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwitchState(boolean switchState) {
		isSwitchOn = switchState;
		invalidate();
	}

	public boolean getSwitchState() {
		return isSwitchOn;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions come from the on image; onDraw stretches the off image to the same
		// bounds.
		setMeasuredDimension(resolveSize(onDrawable.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(onDrawable.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = isSwitchOn ? onDrawable : offDrawable;
		drawable.setBounds(0, 0, getWidth(), getHeight());
		drawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			// Returning true on ACTION_DOWN is what makes this view receive the matching
			// ACTION_UP.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			boolean newState;
			// The threshold is the larger of the system touch slop and a quarter of the width.
			// With a 120 px wide switch and a slop of 16, any move up to 30 px counts as a tap.
			if (Math.abs(dx) <= Math.max(touchSlop, getWidth() / 4)) {
				newState = !isSwitchOn; // 点击切换
			} else {
				newState = dx > 0; // 向右滑为开, 向左滑为关
			}
			// A slide toward the side the switch is already on, such as a rightward slide while
			// on, changes nothing and sends no callback.
			if (newState != isSwitchOn) {
				setSwitchState(newState);
				if (onSwitchListener != null) {
					onSwitchListener.onSwitched(isSwitchOn);
				}
			}
			return true;
		}
		// Moves and other actions fall through to View's default handling.
		return super.onTouchEvent(event);
	}
}
