/*
 * Runs each Request on a new thread. execute builds an http URL from host and path, sends params
 * as a query string for GET or a form body for POST, reads the whole reply as UTF-8 and takes
 * oper_result as the code. Any exception becomes code -1 with no reply text. The request's
 * callback, if set, gets the Result on that thread.
 */
package com.calvodor.sdkbase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP请求工具：每个请求在子线程中执行，结果在该线程中回调
 */
public class RKCloudHttpKit {
	private static final String TAG = RKCloudHttpKit.class.getSimpleName();
	private static final int FAILED = -1;

	public void multiVoiceRequest(final Request request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Result result = execute(request);
				if (null != request.mHttpCallback) {
					request.mHttpCallback.onThreadResponse(result);
				}
			}
		}).start();
	}

	private Result execute(Request request) {
		HttpURLConnection conn = null;
		try {
			String query = encode(request.params);
			boolean post = request.method == Request.Method.POST;
			URL url = new URL("http://" + request.host + request.path + (post || query.isEmpty() ? "" : "?" + query));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// HttpURLConnection throws here for 4xx and 5xx status codes, so error replies also
			// end as -1.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			String json = body.toString("UTF-8");
			// A JSON reply without oper_result keeps its text but gets -1.
			return new Result(new JSONObject(json).optInt("oper_result", FAILED), json);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "multiVoiceRequest--" + request.path + " failed: " + e);
			return new Result(FAILED, null);
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}
	}

	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (null != params) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				// A null value is sent as "key=", and spaces become "+" under form encoding.
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(null == param.getValue() ? "" : param.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}
}
