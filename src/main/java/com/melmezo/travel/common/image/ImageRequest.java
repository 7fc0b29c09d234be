package com.melmezo.travel.common.image;

import com.melmezo.travel.service.request.BaseGetRequest;

import org.apache.http.client.methods.HttpGet;

/**
 * GET of an image by its whole URL.
 */
public class ImageRequest extends BaseGetRequest {
	private String imageUrl;

	public ImageRequest(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public HttpGet executeToEntity() {
		return new HttpGet(imageUrl);
	}
}
