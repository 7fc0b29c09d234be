package com.melmezo.travel.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ListView;

import com.melmezo.travel.R;

/**
 * Panel at the left listing a travel's days and places; the caller fills getListView() with its
 * navigation adapter and listener.
 */
public class NavigationDialog extends Dialog {
	private ListView listView;

	public NavigationDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.travel_navigation);
		getWindow().setGravity(Gravity.LEFT);
		setCanceledOnTouchOutside(true);
		listView = (ListView) findViewById(R.id.navigation_ListView);
	}

	public ListView getListView() {
		return listView;
	}
}
