/*
 * Records the screen size in pixels, taken from an Activity, and sizes views or sets their margins
 * as fractions of that size. setWidthAndHighByActivity must run first; until then both sizes are
 * 0, so every computed size or margin is 0.
 */
package com.velrito.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * 屏幕尺寸，以及按屏幕宽高的比例设置控件大小和边距
 */
public class ScreenUtil {

	private int screenWidth;
	private int screenHeight;

	public void setWidthAndHighByActivity(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * 宽为屏幕宽的widthRatio，高为屏幕高的heightRatio
	 */
	public void setViewLayoutParams(View view, float widthRatio, float heightRatio) {
		// The int cast truncates; for example, 0.333 × 1080 = 359.64 gives 359.
		setSize(view, (int) (widthRatio * screenWidth), (int) (heightRatio * screenHeight));
	}

	/**
	 * 宽和高都按屏幕宽计算
	 */
	public void setViewLayoutByWidth(View view, float widthRatio, float heightRatio) {
		// Both sides come from the width, so the ratio between them holds on any screen height;
		// for example, 0.2 and 0.1 on a 1080-wide screen give 216 × 108.
		setSize(view, (int) (widthRatio * screenWidth), (int) (heightRatio * screenWidth));
	}

	private void setSize(View view, int width, int height) {
		// The view must already have layout params, as any view in an inflated layout does. They
		// are changed in place, then set again so the view lays itself out anew.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * 左右边距按屏幕宽，上下边距按屏幕高
	 */
	public void setViewLayoutMagin(View view, float left, float top, float right, float bottom) {
		// The params must be MarginLayoutParams, which depends on the parent; otherwise the cast
		// throws ClassCastException.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.setMargins((int) (left * screenWidth), (int) (top * screenHeight), (int) (right * screenWidth),
				(int) (bottom * screenHeight));
		view.setLayoutParams(params);
	}

	/**
	 * 只设一边的边距：1上边距（按屏幕高），3左边距（按屏幕宽）
	 */
	public void setViewLayoutMagin(View view, float ratio, int side) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		// A side other than 1 or 3 changes nothing, but the params are still set again.
		if (side == 1) {
			params.topMargin = (int) (ratio * screenHeight);
		} else if (side == 3) {
			params.leftMargin = (int) (ratio * screenWidth);
		}
		view.setLayoutParams(params);
	}
}
