/*
 * Short toasts from a string or a string resource. The threadShow forms post the same call to the
 * handler, so it runs on that handler's thread.
 */
package com.melmezo.travel.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the toast from a worker thread, through the given UI handler.
	 */
	public static void threadShow(final Context context, Handler handler, final String msg) {
		// Toast must be made on a thread with a Looper; the handler passed in is expected to be
		// tied to the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				show(context, msg);
			}
		});
	}

	public static void threadShow(final Context context, Handler handler, final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				show(context, resId);
			}
		});
	}
}
