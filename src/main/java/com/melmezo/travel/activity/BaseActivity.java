package com.melmezo.travel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.melmezo.travel.R;
import com.melmezo.travel.service.net.HttpTaskManager;

/**
 * The common base of the app's screens: a handler for posting back to the UI thread, the shared
 * task manager for network work, and dialog 0, which asks the user to log in.
 */
public class BaseActivity extends Activity {
	public Handler mHandler = new Handler();
	public HttpTaskManager httpManager = HttpTaskManager.getInstance();

	// Bottom bar buttons of a screen embedded in MainActivity call this from their layout.
	public void onNaviBtnClick(View v) {
		if (getParent() instanceof MainActivity)
			((MainActivity) getParent()).onNaviBtnClick(v);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 0)
			return super.onCreateDialog(id);
		return new AlertDialog.Builder(this)
				.setMessage(R.string.prelogin)
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(BaseActivity.this, LoginActivity.class));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
