/*
 * Checks the server for a newer app version and offers to download it. CheckUpdate creates a
 * Handler on the calling thread, so it must be called from a thread with a Looper. On a worker it
 * queries the server, reads the installed version name and posts the comparison back to that
 * handler. An UpgradeDialog is built and shown only when the installed name is older. Its confirm
 * button starts UpgradeService with the download url and size; back and search keys are swallowed,
 * so the buttons are the way to close it.
 */
package com.melmezo.travel.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.KeyEvent;

import com.melmezo.travel.R;
import com.melmezo.travel.common.update.UpgradeService;
import com.melmezo.travel.service.TravelService;
import com.melmezo.travel.service.entity.VersionEntity;
import com.melmezo.travel.service.net.HttpTaskManager;

public class UpgradeDialog extends AlertDialog{
	/**
	 * Static, and replaced on every CheckUpdate call; a posted runnable goes to whichever handler
	 * the field holds when the post happens.
	 */
	static Handler mHandler;
	private String appUrl;
	private String newVersionName;
	private int newVersionSize;
	
	public static void CheckUpdate(final Activity activity){
		mHandler = new Handler();
		HttpTaskManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                	final VersionEntity versionEntity = new TravelService().invokeCheckUpdate();
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    final String currentVersionName = packageInfo.versionName;
    				mHandler.post(new Runnable() {
						@Override
						public void run() {
		                    // Names are compared part by part, numbers as numbers. For example,
		                    // "1.9" against "1.10" is negative, so the dialog shows. Equal names
		                    // show nothing.
		                    if(compareVersion(currentVersionName, versionEntity.getVersion())<0){
		        				AlertDialog appDiaolg = new UpgradeDialog(activity, versionEntity);
		        				appDiaolg.show();
		                    }
						}
					});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}
	
	/**
	 * Compares dot-separated version names part by part: parts made of digits as numbers, others
	 * with String.compareTo. A missing part counts as "0".
	 */
	private static int compareVersion(String current, String latest) {
		String[] a = current.split("\\.");
		String[] b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			// Parts made only of digits compare as longs, so "01" equals "1" and "10" is greater
			// than "9". If either part has a non-digit, as in "2a" against "10", plain string
			// order applies, and '2' sorting after '1' makes the result positive.
			int diff = x.matches("\\d+") && y.matches("\\d+") ? Long.valueOf(x).compareTo(Long.valueOf(y))
					: x.compareTo(y);
			if (diff != 0)
				return diff;
		}
		return 0;
	}
	
	public UpgradeDialog(final Activity activity, final VersionEntity entity) {
		super(activity);
		this.setOwnerActivity(activity);
		appUrl = entity.getUrl();
		newVersionName = entity.getVersion();
		newVersionSize = entity.getSize();
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent upgradeIntent = new Intent(activity, UpgradeService.class);
				upgradeIntent.putExtra("url", appUrl);
				upgradeIntent.putExtra("size", newVersionSize);
				activity.startService(upgradeIntent);
			}
		};
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeDialog.this.dismiss();
			}
		};
		DialogInterface.OnKeyListener keydownListener = new DialogInterface.OnKeyListener() {
  		   public boolean onKey(DialogInterface dialog,
  		     int keyCode, KeyEvent event) {
  		    // Returning true consumes back and search, so the back key cannot cancel the dialog;
  		    // every other key passes through.
  		    if(keyCode == KeyEvent.KEYCODE_SEARCH
  		      || keyCode == KeyEvent.KEYCODE_BACK)
  		     return true;
  		    else
  		     return false; 
  		   }
  		  };
		setTitle(R.string.update_title);
    	setMessage("发现新版本:"+newVersionName);
        setButton(activity.getText(R.string.confirm_button), positiveListener);
        setButton2(activity.getText(R.string.not_update_app), negativeListener);
        setOnKeyListener(keydownListener);
	}
	
}
