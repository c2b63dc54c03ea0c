/*
 * Mutable description of one HTTP call for RKCloudHttpKit. The method defaults to GET, params
 * become the query or the form body, and mHttpCallback receives the Result.
 */
package com.calvodor.sdkbase;

import java.util.HashMap;

/**
 * HTTP请求，URL为"http://" + host + path
 */
public class Request {
	public enum Method {
		GET, POST
	}

	public final int type;
	public final String host;
	public final String path;
	public Method method = Method.GET;
	public HashMap<String, String> params;
	public HttpCallback mHttpCallback;

	public Request(int type, String host, String path) {
		this.type = type;
		this.host = host;
		this.path = path;
	}
}
