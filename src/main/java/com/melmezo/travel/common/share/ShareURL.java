/*
 * Builds the friend-list requests of three social sites. Two of them are GET URLs with their query
 * strings written out, and the third is a list of form name-value pairs to be posted. The two URLs
 * join their arguments as given, without URL encoding, so callers must pass values that are
 * already safe in a query string.
 */
package com.melmezo.travel.common.share;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 各分享网站的好友接口
 */
public class ShareURL {
	public static final String SINA_FRIENDS = "http://api.weibo.com/2/friendships/friends.json";
	public static final String QQ_FRIENDS = "http://open.t.qq.com/api/friends/mutual_list";
	public static final String RENREN_FRIENDS_METHOD = "friends.getFriends";

	public static String getSinaFriendUrl(String accessToken, String uid, String screenName, String count,
			String cursor) {
		return SINA_FRIENDS + "?access_token=" + accessToken + "&uid=" + uid + "&count=" + count + "&cursor="
				+ cursor;
	}

	/** QQ的startindex是条目的起始位置 */
	public static String getQQFriendUrl(String accessToken, String openid, int count, int page) {
		// startindex is an item offset, not a page number: page 2 with count 20 gives startindex
		// 40, so page counts from 0.
		return QQ_FRIENDS + "?format=json&oauth_version=2.a&access_token=" + accessToken + "&openid=" + openid
				+ "&reqnum=" + count + "&startindex=" + (page * count);
	}

	/** 人人网的参数，POST到restserver.do */
	public static List<NameValuePair> getRenRenFriendUrl(String accessToken, String page, String count) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", RENREN_FRIENDS_METHOD));
		params.add(new BasicNameValuePair("v", "1.0"));
		params.add(new BasicNameValuePair("format", "JSON"));
		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair("page", page));
		params.add(new BasicNameValuePair("count", count));
		return params;
	}
}
