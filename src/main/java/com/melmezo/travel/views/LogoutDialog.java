/*
 * Confirmation dialog for logging out. The positive button clears the login through
 * CommonPreferenceDAO and asks the parent MainActivity to show content 4. The negative button
 * dismisses the dialog, and the back and search keys are consumed so they do not close it.
 */
package com.melmezo.travel.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.melmezo.travel.R;
import com.melmezo.travel.activity.MainActivity;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;

public class LogoutDialog extends AlertDialog {

	public LogoutDialog(final Activity activity) {
		super(activity);
		setOwnerActivity(activity);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new CommonPreferenceDAO(activity).Logout();

				// Logout has already happened here. If the activity has no parent, or the parent
				// is not a MainActivity, the exception is caught and only the content switch is
				// skipped.
				try {
					((MainActivity) activity.getParent()).updateContent(4);
				} catch (Exception e) {
				}

			}
		};

		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		};

		OnKeyListener keydownListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the key, so back does not cancel the dialog.
				return keyCode == KeyEvent.KEYCODE_SEARCH
						|| keyCode == KeyEvent.KEYCODE_BACK;
			}
		};

		this.setTitle(R.string.dialog_point);
		this.setMessage(activity.getText(R.string.dialog_make_sure_to_logout));
		// setButton fills the positive button and setButton2 the negative one.
		this.setButton(activity.getText(R.string.dialog_sure),
				positiveListener);
		this.setButton2(activity.getText(R.string.dialog_cancel),
				negativeListener);
		this.setOnKeyListener(keydownListener);
	}
}
