package com.melmezo.travel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Record list of the user's own travel (MineTravelDetailSimpleActivity). isMove is its edit
 * ("move") mode: while true, tapping a record opens its editor. The list of one's own travel
 * starts in it.
 */
public class MineTravelDragListView extends ListView {
	public boolean isMove = true;

	public MineTravelDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
