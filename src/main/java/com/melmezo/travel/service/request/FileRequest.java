package com.melmezo.travel.service.request;

import org.apache.http.client.methods.HttpGet;

/**
 * Fetches a file by its part URL ("/Public/...") or by a whole URL.
 */
public class FileRequest extends BaseGetRequest {
	private String partUrl;

	public FileRequest(String partUrl) {
		this.partUrl = partUrl;
	}

	@Override
	public HttpGet executeToEntity() {
		String url = partUrl;
		if (partUrl.startsWith("/Public"))
			url = "http://www.travel.example" + partUrl;
		return new HttpGet(url);
	}
}
