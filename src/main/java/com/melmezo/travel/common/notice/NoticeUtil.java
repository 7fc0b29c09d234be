package com.melmezo.travel.common.notice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melmezo.travel.activity.MainActivity;
import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.HttpGetConnector;
import com.melmezo.travel.service.net.HttpTaskManager;
import com.melmezo.travel.service.parser.ResultParser;
import com.melmezo.travel.service.request.BaseGetRequest;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

public class NoticeUtil {

	/**
	 * Asks the server for the logged-in user's unread count (messages and notices) on an
	 * HttpTaskManager thread, keeps it with CommonPreferenceDAO.setNoticeNum and broadcasts
	 * MainActivity.NEW_NOTICE. Does nothing when no one is logged in; a failed request keeps the
	 * old count.
	 */
	public static void updateNoticeNum(Context context) {
		final Context appContext = context.getApplicationContext();
		final CommonPreferenceDAO preferenceDAO = new CommonPreferenceDAO(appContext);
		if (!preferenceDAO.isLogined()) {
			return;
		}
		final String sessionId = preferenceDAO.getSessionId();
		HttpTaskManager.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					int num = getNoticeNum(sessionId);
					preferenceDAO.setNoticeNum(num);
					appContext.sendBroadcast(new Intent(MainActivity.NEW_NOTICE));
				} catch (ServiceException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static int getNoticeNum(final String sessionId) throws ServiceException {
		BaseGetRequest request = new BaseGetRequest() {
			@Override
			public HttpGet executeToEntity() {
				return new HttpGet(ApiConstant.TRAVEL517_API_CHECKMSG + "?sessionId=" + Uri.encode(sessionId));
			}
		};
		InputStream in = new HttpGetConnector(request).getGetResponse();
		if (in == null) {
			throw new ServiceException(-1, "checkMsg failed");
		}
		return new ResultParser().executeToObject(in).optInt("count");
	}
}
