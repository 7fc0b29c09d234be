/*
 * Loading dialog that cannot be closed by touching outside it. The view references are kept from
 * the constructor, so setTitile works before or during display. The rotation runs only between
 * show and dismiss.
 */
package com.melmezo.travel.views;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmezo.travel.R;

/**
 * Loading indicator shown over a screen while it fetches data; setTitile changes its text, also
 * while it is showing.
 */
public class LoadingDialog extends Dialog {
	private ImageView loadingImageView;
	private TextView titleTextView;

	public LoadingDialog(Context context) {
		super(context, R.style.loadingDialog);
		setContentView(R.layout.loading_dialog);
		// Touching outside does not close the dialog; it closes through dismiss or, as for any
		// Dialog, the back key unless set otherwise.
		setCanceledOnTouchOutside(false);
		loadingImageView = (ImageView) findViewById(R.id.loadingImageView);
		titleTextView = (TextView) findViewById(R.id.id_tv_loadingmsg);
	}

	public void setTitile(String title) {
		titleTextView.setText(title);
	}

	@Override
	public void show() {
		super.show();
		// Started after super.show so the image is attached. It is restarted on every show,
		// because dismiss clears it.
		loadingImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
	}

	@Override
	public void dismiss() {
		// The animation is stopped before the window goes, so it does not keep running on a hidden
		// view.
		loadingImageView.clearAnimation();
		super.dismiss();
	}
}
