/*
 * Base class for platform requests. A subclass sends through getJsonRequest or getStringRequest,
 * parses the response in its Handle method into the shared map, and observers then receive a Form
 * holding the success flag, the request type and that map. All actions share one static Volley
 * queue tied to the application context. Every URL that queue sends passes through serverUrl, so
 * the velrito.server system property redirects all traffic while keeping the path and query. Each
 * send calls requestBefore first. On failure, requestFailHandle runs before observers are
 * notified.
 */
package com.velrito.core;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

/**
 * 所有请求的基类
 * 用Volley发请求，结果由子类的...Handle放入map，再以Form通知观察者
 */
public abstract class BaseAction extends Observable {

	/**
	 * Shared by every action. It is rebuilt only when a different application context arrives.
	 */
	private static RequestQueue queue;
	private static Context queueContext;

	protected Context context;
	/**
	 * This same map object goes to observers inside the Form. getEmptyMap replaces it instead of
	 * clearing it, so a Form already delivered keeps its data.
	 */
	protected Map<String, Object> map = new HashMap<String, Object>();

	public BaseAction(Context context) {
		this.context = context;
	}

	/**
	 * 设置了系统属性velrito.server时，请求发往该地址（保留原url的路径和参数）
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("velrito.server");
		if (server == null) {
			return url;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return pathStart < 0 ? server : server + url.substring(pathStart);
	}

	private static synchronized RequestQueue getQueue(Context context) {
		Context app = context.getApplicationContext();
		// The method is synchronized, so concurrent actions build at most one queue per
		// application context.
		if (queue == null || queueContext != app) {
			// The rewriter applies serverUrl to every request on this queue, including URLs
			// already passed through serverUrl elsewhere.
			queue = Volley.newRequestQueue(app, new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String url) {
					return serverUrl(url);
				}
			}));
			queueContext = app;
		}
		return queue;
	}

	protected Map<String, Object> getEmptyMap() {
		map = new HashMap<String, Object>();
		return map;
	}

	/**
	 * GET请求，结果为json
	 */
	public void getJsonRequest(String url, int requestType, Map<String, String> headerMap) {
		getJsonRequest(url, requestType, headerMap, null);
	}

	/**
	 * bodyMap不为null时以表单POST，否则GET
	 */
	public void getJsonRequest(String url, final int requestType, final Map<String, String> headerMap,
			final Map<String, String> bodyMap) {
		requestBefore();
		// A null bodyMap means GET; any map, even an empty one, means a form POST.
		getQueue(context).add(new JsonObjectRequest(bodyMap == null ? Request.Method.GET : Request.Method.POST, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						jsonRequestSuccess(response, requestType);
					}
				}, new FailListener(requestType)) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// A supplied headerMap replaces the default headers entirely instead of merging
				// with them.
				return headerMap == null ? super.getHeaders() : headerMap;
			}

			@Override
			public String getBodyContentType() {
				// Overriding both the content type and getBody makes this JSON request send a form
				// body. For GET, formBody returns null, so no body is sent.
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public byte[] getBody() {
				return formBody(bodyMap);
			}
		});
	}

	/**
	 * GET请求，结果为文本
	 */
	public void getStringRequest(String url, int requestType, Map<String, String> headerMap) {
		getStringRequest(url, requestType, headerMap, null);
	}

	/**
	 * bodyMap不为null时以表单POST，否则GET
	 */
	public void getStringRequest(String url, final int requestType, final Map<String, String> headerMap,
			final Map<String, String> bodyMap) {
		requestBefore();
		getQueue(context).add(new StringRequest(bodyMap == null ? Request.Method.GET : Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						stringRequestSuccess(response, requestType);
					}
				}, new FailListener(requestType)) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return headerMap == null ? super.getHeaders() : headerMap;
			}

			@Override
			protected Map<String, String> getParams() {
				// StringRequest form-encodes these params as the body; null for a GET means there
				// is no body.
				return bodyMap;
			}
		});
	}

	/**
	 * 表单编码(UTF-8)的请求体；bodyMap为null时为null
	 */
	public static byte[] formBody(Map<String, String> bodyMap) {
		if (bodyMap == null) {
			return null;
		}
		StringBuilder body = new StringBuilder();
		try {
			// Pairs are joined with '&' in map iteration order; for example, key a with value "x
			// y" becomes "a=x+y". A null key or value makes encode throw.
			for (Map.Entry<String, String> entry : bodyMap.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			return body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this wraps a checked exception that cannot occur.
			throw new RuntimeException(e);
		}
	}

	public void jsonRequestSuccess(JSONObject response, int requestType) {
		// The handle step runs before notifying, so the map is filled before observers read it.
		jsonRequestHandle(response, requestType);
		notifyForm(true, requestType);
	}

	public void stringRequestSuccess(String response, int requestType) {
		stringRequestHandle(response, requestType);
		notifyForm(true, requestType);
	}

	protected void notifyForm(boolean success, int requestType) {
		// Without setChanged, notifyObservers does nothing.
		setChanged();
		notifyObservers(new Form(success, requestType, map));
	}

	/**
	 * Keeps the request type, because Volley's error callback receives only the error.
	 */
	private class FailListener implements Response.ErrorListener {
		private final int requestType;

		FailListener(int requestType) {
			this.requestType = requestType;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			requestFailHandle(error, requestType);
			notifyForm(false, requestType);
		}
	}

	/**
	 * 请求发出前调用
	 */
	public abstract void requestBefore();

	public abstract void jsonRequestHandle(JSONObject result, int requestType);

	public abstract void stringRequestHandle(String result, int requestType);

	public abstract void requestFailHandle(VolleyError error, int requestType);
}
