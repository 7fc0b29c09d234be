package com.melmezo.travel.common.notice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.melmezo.travel.service.dao.CommonPreferenceDAO;

/**
 * 消息后台服务：登录后启动，定时向服务器查询未读消息数（见NoticeUtil），退出登录后停止。
 */
public class NoticeService extends Service {

	private static final long CHECK_INTERVAL = 60 * 1000;
	private Handler mHandler = new Handler();

	private Runnable checkNotice = new Runnable() {
		@Override
		public void run() {
			if (new CommonPreferenceDAO(getApplicationContext()).isLogined()) {
				NoticeUtil.updateNoticeNum(getApplicationContext());
				mHandler.postDelayed(this, CHECK_INTERVAL);
			} else {
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 重复启动时重新开始计时，不会产生多个查询循环
		mHandler.removeCallbacks(checkNotice);
		mHandler.post(checkNotice);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(checkNotice);
		super.onDestroy();
	}
}
