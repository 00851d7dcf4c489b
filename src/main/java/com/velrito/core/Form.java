/*
 * Holds the result an action hands to its observers: whether the request succeeded, its request
 * type, and the data map. The map is the action's own object, stored without copying.
 */
package com.velrito.core;

import java.io.Serializable;
import java.util.Map;

/**
 * 请求结果的封装：是否成功、请求类型、结果数据
 */
public class Form implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private int requestType;
	private Map<String, Object> data;

	public Form(boolean success, int requestType, Map<String, Object> data) {
		this.success = success;
		this.requestType = requestType;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getRequestType() {
		return requestType;
	}

	public Map<String, Object> getData() {
		return data;
	}
}
