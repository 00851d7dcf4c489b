/*
 * Base Activity for the SDK screens. onCreate removes the title bar, goes full screen, injects
 * views and actions through ViewUtil, measures the screen, calls the init, setVertical and
 * setLandScape hooks, and then registers itself with VelritoBasePlatform. As a java.util.Observer
 * it receives request results: an action registered through setAction notifies update, which
 * passes the Form to requestSuccess or requestFail. It also reports activation to Facebook app
 * events, keeps one reusable toast, loading dialog and no-network dialog, and looks up resources
 * by name in the app package.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrito.core.BaseAction;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.utils.ScreenUtil;
import com.velrito.utils.ViewUtil;
import com.facebook.AppEventsLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * 所有Activity的基类
 * 监听请求结果，提供显示toast , alertdialog , rotation接口
 */
public abstract class VelritoBaseView extends Activity implements Observer {

	/*
	 * 手机屏幕宽度
	 */
	protected int screenWidth;
	/*
	 * 手机屏幕高度
	 */
	protected int screenHeight;

	/*
	 * 屏幕尺寸处理类
	 */
	public ScreenUtil su;

	/*
	 * toast
	 */
	protected Toast toast;

	/*
	 * 网络加载效果
	 */
	protected VelritoLoadingDialog loadingDialog;
	/**
	 * Built lazily by showAlertDialog and then reused; dissAlertDialog and onDestroy dismiss it.
	 */
	private AlertDialog alert = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Like requestWindowFeature, the full-screen flag has to be set before any content view is
		// attached.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Injection runs before the screen is measured and the hooks are called, so subclasses can
		// use injected views in init, setVertical and setLandScape.
		ViewUtil.inject(this);
		su = new ScreenUtil();
		// 取得屏幕宽度和高度
		su.setWidthAndHighByActivity(this);
		screenHeight = su.getScreenHeight();
		screenWidth = su.getScreenWidth();
		// 初始化
		init();
		// A square screen, with equal sides, counts as landscape.
		if (screenHeight > screenWidth) {
			setVertical();
		} else {
			setLandScape();
		}
		//国际化style名字
		loadingDialog = new VelritoLoadingDialog(this, this.getResources()
				.getIdentifier("loading_dialog", "style", getPackageName()));
		// Not cancelable, so the user cannot close the spinner with back; only disLoading or
		// onDestroy hides it.
		loadingDialog.setCancelable(false);
		
		// 添加activity到列表中
		VelritoBasePlatform.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}
	
	/**
	 *  处理屏幕旋转事件
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		su.setWidthAndHighByActivity(this);
		screenHeight = su.getScreenHeight();
		screenWidth = su.getScreenWidth();
		// Only landscape and portrait trigger a hook; any other orientation value just updates the
		// stored size.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			setLandScape();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			setVertical();
		}
	}

	/**
	 *  注册监听
	 *  让当前view作为第三方的观察者
	 *  当第三方通知view时，view执行update方法，执行请求成功或失败
	 */
	public boolean setAction(BaseAction request) {
		// Returns false and registers nothing for null; otherwise this view observes the action,
		// and each notification reaches update.
		boolean registered = false;
		if (null != request) {
			request.addObserver(this);
			registered = true;
		}
		return registered;
	}

	/**
	 *  跳转页面，并跟页面传值和页面刚性请求
	 */
	public void changeView(Class<? extends VelritoBaseView> target, Form form) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The form travels as a Serializable extra under the key param.
		bundle.putSerializable("param", form);
		intent.putExtras(bundle);
		intent.setClass(this, target);
		startActivity(intent);
	}

	/**
	 *  初始化activity
	 */
	public void init() {

	}

	/**
	 *  处理屏幕旋转事件的横屏状态
	 */
	public void setLandScape() {

	}

	/**
	 *  处理屏幕旋转事件的竖屏状态
	 */
	public void setVertical() {

	}

	/**
	 *  请求成功的回调方法
	 *  @param form 请求返回的封装对象
	 */
	public abstract void requestSuccess(Form form);

	/**
	 *  请求失败的回调方法
	 *  @param form 请求封装对象
	 */
	public abstract void requestFail(Form form);

	@Override
	public void update(Observable observable, Object data) {
		// data must be a Form; isSuccess alone decides which callback runs.
		Form form = (Form) data;
		if (form.isSuccess()) {
			// 请求成功，回调
			requestSuccess(form);
		} else {
			requestFail(form);
		}

	}

	/**
	 * 显示调用
	 */
	public void showLoading() {
		if (null != loadingDialog && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * 消失调用
	 */
	protected void disLoading() {
		if (null != loadingDialog && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 显示toast
	 */
	public void showToast(String str) {
		// One toast is reused, so a new message replaces the text of the current one instead of
		// queuing another.
		if (toast == null) {
			toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		} else {
			toast.setText(str);
		}
		toast.show();
	}

	/**
	 * 初始化交互对话框
	 */
	private AlertDialog initDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResString("velrito_hint"));
		builder.setMessage(getResString("velrito_no_network"));
		builder.setIcon(getVelritoResIdForDrawable("eff_logo"));
		builder.setNegativeButton(getResString("velrito_retry"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button labelled retry opens the wireless settings screen and closes
						// the dialog; it does not resend any request.
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						dissAlertDialog();
					}
				});
		return builder.create();
	}

	/**
	 * 显示交互对话框
	 */
	public void showAlertDialog() {
		if (null == alert) {
			alert = initDialog();
		}
		if (!alert.isShowing()) {
			alert.show();
		}
	}

	/**
	 * 关闭交互对话框
	 */
	protected void dissAlertDialog() {
		if (null != alert && alert.isShowing()) {
			alert.dismiss();
		}
	}

	 @Override
	protected void onDestroy() {
		// 当前activity销毁掉时，消失网络加载和交互dialog
		disLoading();
		// Dialogs are dismissed before super.onDestroy, so their windows are not left attached to
		// a destroyed activity.
		dissAlertDialog();
		super.onDestroy();
	}

	/**
	 * 获取efunfun文本资源
	 */
	public String getResString(String key) {
		// An unknown key gives id 0, and getString then throws Resources.NotFoundException.
		return getString(getResources().getIdentifier(key, "string", getPackageName()));
	}

	/**
	 * 获取efunfun资源res的id
	 */
	protected int getVelritoResId(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * 获取图片资源id
	 */
	protected int getVelritoResIdForDrawable(String resName) {
		return getResources().getIdentifier(resName, "drawable", getPackageName());
	}
}
