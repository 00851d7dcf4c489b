/*
 * Sends one form POST: the URL goes through BaseAction.serverUrl and the body through
 * BaseAction.formBody, and the reply is read whole and decoded as UTF-8.
 */
package com.velrito.trade.util;

import com.velrito.core.BaseAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AndroidHttpAccess {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	/** POSTs the body as a form (UTF-8) with the headers; answers the response text, or null when the request failed. */
	public static String httpPost(String url, Map<String, String> headers, Map<String, String> body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(BaseAction.serverUrl(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Caller headers are set after the default content type, so a Content-Type header
			// given here replaces it.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(BaseAction.formBody(body));
			out.close();
			// Any status but 200, even another 2xx, answers null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				text.write(buffer, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null return and exceptions.
			if (conn != null)
				conn.disconnect();
		}
	}
}
