/*
 * Sends GET or form POST requests to the sharing sites on the client from BaseHttpGetConnector and
 * gives back the answer body as a string. Both paths end in execute, which turns any non-200
 * status and any exception into an empty string, so callers cannot tell a failed call from an
 * empty answer.
 */
package com.melmezo.travel.common.share;

import com.melmezo.travel.service.net.BaseHttpGetConnector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import java.util.List;

/**
 * 分享网站接口的请求，答复的正文原样返回，失败时为空串
 */
public class ShareUils {

	public static String getData(String url) {
		return execute(new HttpGet(toHttp(url)));
	}

	public static String postData(String url, List<NameValuePair> params) {
		HttpPost post = new HttpPost(toHttp(url));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return execute(post);
	}

	private static String execute(HttpUriRequest request) {
		try {
			HttpResponse response = BaseHttpGetConnector.getHttpClient().execute(request);
			// The body is read before the status check, so the entity is consumed whatever the
			// status.
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == 200 ? result : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The app's client speaks plain http only (see BaseHttpGetConnector), so https is asked over http. */
	private static String toHttp(String url) {
		return url.startsWith("https://") ? "http://" + url.substring("https://".length()) : url;
	}
}
