/*
 * Builds a progress dialog through createDialog, which sets the theme, the layout and the
 * centring. The loading image animates each time the window gains focus, and setMessage fills the
 * message view.
 */
package com.melmezo.travel.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmezo.travel.R;

/**
 * Small centred dialog with a turning loading image and a message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		// Use createDialog rather than the constructor: the other methods look up views that only
		// exist once this layout is set.
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.custom_progressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The animation starts only on gaining focus, that is once the dialog is on screen; losing
		// focus does not stop it.
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		if (hasFocus) {
			imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
		}
	}

	/**
	 * Returns this so the call can be chained after createDialog. A layout without the message
	 * view leaves it as a no-op.
	 */
	public CustomProgressDialog setMessage(String message) {
		TextView msgView = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (msgView != null) {
			msgView.setText(message);
		}
		return this;
	}
}
