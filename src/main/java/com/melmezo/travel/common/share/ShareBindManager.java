package com.melmezo.travel.common.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melmezo.travel.common.ApiConstant;
import com.melmezo.travel.service.dao.CommonPreferenceDAO;
import com.melmezo.travel.service.dao.UserDAO;
import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.parser.LoginParser;
import com.melmezo.travel.service.parser.ResultParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import snsstub.SignInActivity;
import snsstub.SignInService;

/**
 * 分享账号的绑定管理：类型 10 新浪微博，11 人人网，13 腾讯微博，15 豆瓣。绑定保存在SharedPreferences中。
 */
public class ShareBindManager {
	private static final String PREFERENCE_NAME = "share_bind";
	/** 第三方登录成功的广播，LoginActivity接收 */
	private static final String THIRD_LOGIN_ACTION = "third_login.success";

	private Context context;
	private SharedPreferences preferences;

	public ShareBindManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 已绑定的账号，未绑定时为null
	 */
	public Share getBindShare(int shareType) {
		String token = preferences.getString(shareType + "_token", null);
		if (token == null)
			return null;
		Share share = new Share();
		share.accessToken = token;
		share.uid = preferences.getString(shareType + "_uid", "");
		share.userName = preferences.getString(shareType + "_userName", "");
		share.isOpen = preferences.getBoolean(shareType + "_isOpen", false);
		return share;
	}

	public void saveBindShareData(int shareType, Share share) {
		preferences.edit().putString(shareType + "_token", share.accessToken).putString(shareType + "_uid", share.uid)
				.putString(shareType + "_userName", share.userName).putBoolean(shareType + "_isOpen", share.isOpen)
				.commit();
	}

	public void clearBindShare(int shareType) {
		preferences.edit().remove(shareType + "_token").remove(shareType + "_uid").remove(shareType + "_userName")
				.remove(shareType + "_isOpen").commit();
		SignInService.signOut(service(shareType));
	}

	/**
	 * 打开授权界面。授权后已登录时把账号绑到当前用户，未登录时用它登录（服务器上没有绑定该账号的用户时新建一个），
	 * 服务器接受后才保存绑定；登录成功后发出第三方登录成功的广播。授权界面在这之后关闭。
	 */
	public void openShareOAuth(final int shareType, final boolean isOpen) {
		SignInActivity.open(context, service(shareType), new SignInActivity.Listener() {
			public void onSignedIn(SignInService.Account account) {
				bind(shareType, account, isOpen);
			}
		});
	}

	private void bind(int shareType, SignInService.Account account, boolean isOpen) {
		CommonPreferenceDAO dao = new CommonPreferenceDAO(context);
		try {
			boolean logined = dao.isLogined();
			if (logined) {
				new ResultParser().executeToObject(toStream(ShareUils.getData(ApiConstant.TRAVEL517_API_SETBIND
						+ "?sessionId=" + URLEncoder.encode(dao.getSessionId(), "UTF-8") + "&site=" + site(shareType)
						+ "&uid=" + account.uid)));
			} else {
				LoginEntity entity = new LoginParser().executeToObject(toStream(ShareUils
						.getData(ApiConstant.TRAVEL517_API_CONNECT + "?site=" + site(shareType) + "&uid="
								+ account.uid)));
				new UserDAO(context).setLogin(entity);
			}
			Share share = new Share();
			share.accessToken = account.token;
			share.uid = account.uid;
			share.userName = account.name;
			share.isOpen = isOpen;
			saveBindShareData(shareType, share);
			if (!logined) {
				Intent intent = new Intent(THIRD_LOGIN_ACTION);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		} catch (final ServiceException e) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以绑定的账号发送文字和图片（文件路径）
	 */
	public boolean sendContentWithPic(int shareType, String content, String pic) {
		Share share = getBindShare(shareType);
		if (share == null)
			return false;
		return SignInService.post(share.accessToken, content, pic);
	}

	private static InputStream toStream(String result) throws Exception {
		return new ByteArrayInputStream(result.getBytes("UTF-8"));
	}

	private static String service(int shareType) {
		switch (shareType) {
		case 10:
			return SignInService.SINA;
		case 11:
			return SignInService.RENREN;
		case 13:
			return SignInService.QQ;
		default:
			return SignInService.DOUBAN;
		}
	}

	/** 旅行记服务器的网站代码，同FriendListActivity */
	private static String site(int shareType) {
		switch (shareType) {
		case 10:
			return "sina";
		case 11:
			return "xn";
		case 13:
			return "qq";
		default:
			return "db";
		}
	}
}
