/*
 * Runs the GET that the request builds, using the shared pooled HttpClient. It then turns the
 * reply into an in-memory stream for the parsers.
 */
package com.melmezo.travel.service.net;

import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.request.BaseGetRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class HttpGetConnector extends BaseHttpGetConnector {

	public HttpGetConnector(BaseGetRequest request) {
		super(request);
	}

	@Override
	public InputStream getGetResponse() throws ServiceException {
		try {
			// The request object is built again by executeToEntity on each call, so every call
			// sends a new GET.
			HttpResponse response = getHttpClient().execute(request.executeToEntity());
			// The body is read whole so the connection goes back to the pool at once.
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			// The status is checked only after the body has been consumed. A non-200 answer
			// therefore frees its connection before null is returned.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return new ByteArrayInputStream(data);
		} catch (IOException e) {
			// Code -1 marks a local network failure rather than a server ret code. The message is
			// the IOException's text.
			throw new ServiceException(-1, e.toString());
		}
	}
}
