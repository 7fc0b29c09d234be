/*
 * Shows the current Wi-Fi sync and local save preferences as switch images. It routes the six
 * setting rows through one click listener that switches on the view id. Each toggle writes the
 * negated preference and redraws from the stored value; the other rows open another screen or a
 * dialog.
 */
package com.melmezo.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melmezo.travel.R;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.views.LogoutDialog;
import com.melmezo.travel.views.UpgradeDialog;

/**
 * 设置：分享绑定、仅WiFi同步、照片存本地、检查更新、应用推荐和注销
 */
public class SettingActivity extends BaseActivity {

	private CommonPreferenceDAO cpd;
	private ImageView wifiSyncImage;
	private ImageView localSaveImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_view);
		cpd = new CommonPreferenceDAO(this);

		wifiSyncImage = (ImageView) findViewById(R.id.setting_record_image);
		localSaveImage = (ImageView) findViewById(R.id.setting_photo_image);
		showSwitch(wifiSyncImage, cpd.isWifiSync());
		showSwitch(localSaveImage, cpd.isLocalSave());

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.setting_share_text:
					startActivity(new Intent(SettingActivity.this, ShareSettingActivity.class));
					break;
				case R.id.wifi_sync_photo:
					// The image is redrawn from a fresh read of the preference, not from the local
					// flip, so it shows what was actually stored. The local save row below works
					// the same way.
					cpd.setWifiSync(!cpd.isWifiSync());
					showSwitch(wifiSyncImage, cpd.isWifiSync());
					break;
				case R.id.save_to_mobilephoto:
					cpd.setLocalSave(!cpd.isLocalSave());
					showSwitch(localSaveImage, cpd.isLocalSave());
					break;
				case R.id.setting_update_text:
					// Hands the update check to UpgradeDialog with this activity as its context.
					UpgradeDialog.CheckUpdate(SettingActivity.this);
					break;
				case R.id.textRecommend:
					startActivity(new Intent(SettingActivity.this, AppRecommendActivity.class));
					break;
				case R.id.setting_exit_btn:
					new LogoutDialog(SettingActivity.this).show();
					break;
				// Not reached as written, since only the six views registered below get this
				// listener.
				default:
					break;
				}
			}
		};
		findViewById(R.id.setting_share_text).setOnClickListener(listener);
		findViewById(R.id.wifi_sync_photo).setOnClickListener(listener);
		findViewById(R.id.save_to_mobilephoto).setOnClickListener(listener);
		findViewById(R.id.setting_update_text).setOnClickListener(listener);
		findViewById(R.id.textRecommend).setOnClickListener(listener);
		findViewById(R.id.setting_exit_btn).setOnClickListener(listener);
	}

	private void showSwitch(ImageView imageView, boolean on) {
		imageView.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
	}

}
