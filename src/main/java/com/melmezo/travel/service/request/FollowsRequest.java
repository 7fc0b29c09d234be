/*
 * Builds a URL-encoded UTF-8 POST to the follows endpoint that carries a uid plus count and page
 * for paging; the session id is added only when present.
 */
package com.melmezo.travel.service.request;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class FollowsRequest extends BasePostRequest {
	private String uid;
	private String sessionId;
	private int count;
	private int page;

	private FollowsRequest() {

	}

	public FollowsRequest(String sessionId, String uid, int count, int page) {
		this.uid = uid;
		this.sessionId = sessionId;
		this.count = count;
		this.page = page;
	}

	@Override
	public HttpPost executeToEntity() throws UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost("http://www.travel-service.example/Mobile/follows");
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("uid", uid));
		paramList.add(new BasicNameValuePair("count", count + ""));
		// count and page are sent as decimal text; for example, count 10 and page 1 become
		// count=10&page=1 in the body.
		paramList.add(new BasicNameValuePair("page", page + ""));
		// Skipping an empty session id leaves the request with uid, count and page only.
		if (!TextUtils.isEmpty(sessionId))
			paramList.add(new BasicNameValuePair("sessionId", sessionId));
		httpPost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));

		return httpPost;
	}
}
