/*
 * Base of request objects that each build the HttpGet to be sent.
 */
package com.melmezo.travel.service.request;

import org.apache.http.client.methods.HttpGet;

public abstract class BaseGetRequest {

	public abstract HttpGet executeToEntity();
}
