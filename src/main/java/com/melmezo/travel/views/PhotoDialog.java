package com.melmezo.travel.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.AddPhotoListActivity;

/**
 * Shown for a travel that has nothing in it yet: "start now" opens the photo picker for the travel
 * being edited, "ignore" just closes.
 */
public class PhotoDialog extends Dialog {

	public PhotoDialog(final Activity activity) {
		super(activity, R.style.photoDialog);
		setOwnerActivity(activity);
		setContentView(R.layout.photo_dialog);
		findViewById(R.id.nowBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				activity.startActivity(new Intent(activity, AddPhotoListActivity.class));
			}
		});
		findViewById(R.id.ignoreBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
