/*
 * Base of request objects that each build an HttpPost; building it may throw
 * UnsupportedEncodingException.
 */
package com.melmezo.travel.service.request;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;

public abstract class BasePostRequest {

	public abstract HttpPost executeToEntity() throws UnsupportedEncodingException;
}
