package com.melmezo.travel.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Second half of a 3D flip between two views. When the first quarter turn ends, the face that was
 * shown is hidden, and the other one is shown and turned back to 0 degrees.
 * isFirstImage tells which face was shown when the flip started: true for the first view.
 */
public class DisplayNextView implements Animation.AnimationListener {
	private final boolean mIsFirstImage;
	private final View firstView;
	private final View secondView;

	public DisplayNextView(boolean isFirstImage, View firstView, View secondView) {
		mIsFirstImage = isFirstImage;
		this.firstView = firstView;
		this.secondView = secondView;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Posted, so the swap happens after the animation frame that ended it.
		firstView.post(new SwapViews());
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	private final class SwapViews implements Runnable {
		@Override
		public void run() {
			final View from = mIsFirstImage ? firstView : secondView;
			final View to = mIsFirstImage ? secondView : firstView;
			final float centerX = from.getWidth() / 2.0f;
			final float centerY = from.getHeight() / 2.0f;

			from.clearAnimation();
			from.setVisibility(View.GONE);
			to.setVisibility(View.VISIBLE);
			to.requestFocus();

			// The forward flip went 0 to 90, the way back 0 to -90; the new face comes in from the
			// opposite edge.
			Flip3dAnimation rotation = new Flip3dAnimation(mIsFirstImage ? -90 : 90, 0, centerX, centerY);
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			to.startAnimation(rotation);
		}
	}
}
