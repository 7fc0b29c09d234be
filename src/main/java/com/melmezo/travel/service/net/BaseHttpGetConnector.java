package com.melmezo.travel.service.net;

import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.request.BaseGetRequest;

import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public abstract class BaseHttpGetConnector {
	private static HttpClient httpClient;
	protected BaseGetRequest request;

	public BaseHttpGetConnector(BaseGetRequest request) {
		this.request = request;
	}

	/**
	 * The client shared by every request. It follows the system proxy settings (http.proxyHost,
	 * http.proxyPort). Only "http" is registered: the platform's own org.apache.http classes
	 * clash with HttpClient's default TLS set-up, and the app calls plain http only.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
					.build());
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			httpClient = HttpClientBuilder.create().useSystemProperties().setConnectionManager(manager).build();
		}
		return httpClient;
	}

	/**
	 * Runs the request each time it is called. Gives the whole body, or null when the server
	 * does not answer 200.
	 */
	public abstract InputStream getGetResponse() throws ServiceException;
}
