/*
 * Builds a URL-encoded UTF-8 POST to the notify endpoint for one page of results, identified by
 * the session id.
 */
package com.melmezo.travel.service.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class NotifyRequest extends BasePostRequest {
	private String sessionId;
	private int count;
	private int page;

	/**
	 * Private so a request cannot exist without session and paging values.
	 */
	private NotifyRequest() {

	}

	public NotifyRequest(String sessionId, int count, int page) {
		this.sessionId = sessionId;
		this.count = count;
		this.page = page;
	}

	@Override
	public HttpPost executeToEntity() throws UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost("http://www.travel-service.example/Mobile/notify");
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// The session id is always included. Integers are sent as decimal text, so count 20 and
		// page 1 become count=20 and page=1.
		paramList.add(new BasicNameValuePair("sessionId", sessionId));
		paramList.add(new BasicNameValuePair("count", count + ""));
		paramList.add(new BasicNameValuePair("page", page + ""));
		httpPost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));

		return httpPost;
	}
}
