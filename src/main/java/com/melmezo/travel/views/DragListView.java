package com.melmezo.travel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.melmezo.travel.activity.RelatedPhotoActivity;

/**
 * Photo list of RelatedPhotoActivity from which selected photos are dragged onto a place. While
 * the activity is dragging, moves go to its onDrag and the release ends the drag and drops there.
 * Coordinates are relative to this list.
 */
public class DragListView extends ListView {
	private RelatedPhotoActivity activity;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must be hosted by RelatedPhotoActivity, or this cast throws ClassCastException.
		activity = (RelatedPhotoActivity) context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Seen here even while a photo grid inside a row holds the gesture that started the drag.
		if (RelatedPhotoActivity.isDragging) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				activity.onDrag(x, y);
				break;
			case MotionEvent.ACTION_UP:
				activity.stopDrag();
				activity.onDrop(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				activity.stopDrag();
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
