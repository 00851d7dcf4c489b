/*
 * A Dialog in the given theme whose only content is an indeterminate ProgressBar.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 网络加载对话框：只显示一个转圈的进度条
 */
public class VelritoLoadingDialog extends Dialog {

	public VelritoLoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(new ProgressBar(context));
	}
}
