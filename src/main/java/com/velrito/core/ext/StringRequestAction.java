/*
 * Base for actions that expect only text replies; its JSON handler does nothing, so the map stays
 * as it was.
 */
package com.velrito.core.ext;

import android.content.Context;

import com.velrito.core.BaseAction;

import org.json.JSONObject;

/**
 * 返回文本的请求，json结果不处理
 */
public abstract class StringRequestAction extends BaseAction {

	public StringRequestAction(Context context) {
		super(context);
	}

	@Override
	public void jsonRequestHandle(JSONObject result, int requestType) {
	}
}
