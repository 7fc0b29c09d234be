/*
 * Five ImageViews are created once in the constructor and kept in an array. setevaluate only swaps
 * each one's image, so no views are added or removed after construction.
 */
package com.melmezo.travel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmezo.travel.R;

/**
 * A row of five stars showing a rating: setevaluate(3) lights the first three.
 */
public class StarLinearView extends LinearLayout {
	private static final int STAR_COUNT = 5;
	private ImageView[] stars = new ImageView[STAR_COUNT];

	public StarLinearView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < STAR_COUNT; i++) {
			stars[i] = new ImageView(context);
			stars[i].setImageResource(R.drawable.star2);
			addView(stars[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setevaluate(int evaluate) {
		for (int i = 0; i < STAR_COUNT; i++) {
			// Each star only compares its index with evaluate, so a value below 1 lights none and
			// a value above 5 lights all five.
			stars[i].setImageResource(i < evaluate ? R.drawable.star1 : R.drawable.star2);
		}
	}
}
