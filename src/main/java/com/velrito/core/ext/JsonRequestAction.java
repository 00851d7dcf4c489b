/*
 * Base for actions that expect only JSON replies; its text handler leaves the map untouched.
 */
package com.velrito.core.ext;

import android.content.Context;

import com.velrito.core.BaseAction;

/**
 * 返回json的请求，文本结果不处理
 */
public abstract class JsonRequestAction extends BaseAction {

	public JsonRequestAction(Context context) {
		super(context);
	}

	@Override
	public void stringRequestHandle(String result, int requestType) {
	}
}
