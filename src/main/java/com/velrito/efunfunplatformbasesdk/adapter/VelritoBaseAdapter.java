/*
 * Base list adapter that keeps the context and the screen height and width given at construction.
 * Subclasses supply the portrait and landscape layouts. Helpers resize views in pixels and look up
 * string resources by name within the app's package.
 */
package com.velrito.efunfunplatformbasesdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 列表适配器的基类：屏幕高宽、按像素设置控件大小、读取字符串资源
 */
public abstract class VelritoBaseAdapter extends BaseAdapter {

	protected Context context;
	protected int height;
	protected int width;

	public VelritoBaseAdapter(Context context, int height, int width) {
		this.context = context;
		this.height = height;
		this.width = width;
	}

	/**
	 * 竖屏布局
	 */
	protected abstract void setVertical();

	/**
	 * 横屏布局
	 */
	protected abstract void setLandScape();

	/**
	 * The view must already have layout params; otherwise getLayoutParams returns null and this
	 * throws.
	 */
	protected void setViewLayoutParams(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	protected void setViewLayoutByHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and getString then throws
	 * Resources.NotFoundException.
	 */
	protected String getVelritoResString(String name) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
}
