/*
 * Keeps one process-wide platform object that holds the logged-in user, the session key, the
 * customer service user, the game's listeners and the SDK pages opened so far. Login runs through
 * velritoLogin, which checks a session saved in shared preferences and then either completes
 * through saveLoginInfo or opens the login page. saveLoginInfo writes the user back under the same
 * keys getSavedUser reads, closes the recorded pages, starts the background count and hands the
 * user to the login listener. The bind, pay and customer service entry points store their
 * listeners and open pages with the extras those pages read.
 */
package com.velrito.efunfunplatformbasesdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoBackgroundCountAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoCheckSessionAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoCSUser;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.ui.VelritoBindActivity;
import com.velrito.efunfunplatformbasesdk.ui.VelritoCsActivity;
import com.velrito.efunfunplatformbasesdk.ui.VelritoLoginActivity;
import com.velrito.efunfunplatformbasesdk.ui.VelritoObvaNiaActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 平台SDK入口：当前用户、监听、SDK打开的页面、登录记录和绑定状态
 */
public class VelritoBasePlatform {

	/**
	 * 登录方式，随后台统计发送(flag)：true 为用保存的session自动登录，false 为登录页面登录
	 */
	public static boolean LOGIN_TYPE_FLAG = false;

	private static VelritoBasePlatform instance;

	private VelritoUser user;
	private String key;
	private VelritoCSUser csuser;
	/**
	 * Filled by addActivity and emptied only by finishAllActivity, so pages stay referenced here
	 * until a login completes or a caller clears them.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	private OnLoginListener loginListener;
	private OnBindListener bindListener;
	private OnPageCloseListener pageCloseListener;
	private OnVersionListener versionListener;

	/** 登录成功，把用户交给游戏 */
	public interface OnLoginListener {
		void onLoginResult(VelritoUser user);
	}

	/** 游客绑定成功 */
	public interface OnBindListener {
		void onBindResult(VelritoUser user);
	}

	/** SDK页面关闭 */
	public interface OnPageCloseListener {
		void onPageClose();
	}

	/** 版本检测结果：200 可进入游戏，300 出错后放弃，400 需要更新 */
	public interface OnVersionListener {
		void onCheckVersionResult(int code, boolean result);
	}

	private VelritoBasePlatform() {
	}

	/**
	 * synchronized so that two threads calling it first at the same time cannot each create an
	 * instance.
	 */
	public static synchronized VelritoBasePlatform getInstance() {
		if (instance == null) {
			instance = new VelritoBasePlatform();
		}
		return instance;
	}

	public VelritoUser getUser() {
		return user;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public VelritoCSUser getCsuser() {
		return csuser;
	}

	public void setLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	public OnBindListener getBindListener() {
		return bindListener;
	}

	public void setBindListener(OnBindListener bindListener) {
		this.bindListener = bindListener;
	}

	public OnPageCloseListener getPageCloseListener() {
		return pageCloseListener;
	}

	public OnVersionListener getVersionListener() {
		return versionListener;
	}

	/**
	 * 记录SDK打开的页面
	 */
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * 关闭SDK打开的所有页面
	 */
	public void finishAllActivity() {
		for (Activity activity : activities) {
			// Pages already finishing are skipped, and the list is cleared afterwards so later
			// calls start empty.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/**
	 * 登录：有保存的用户时先校验session，有效则直接登录(LOGIN_TYPE_FLAG为true)，否则打开登录页面；登录成功后用户交给listener
	 */
	public void velritoLogin(final Context context, OnLoginListener listener) {
		loginListener = listener;
		// Reset on every call so that only a confirmed saved session turns it true.
		LOGIN_TYPE_FLAG = false;
		final VelritoUser saved = getSavedUser(context);
		if (saved == null) {
			context.startActivity(new Intent(context, VelritoLoginActivity.class));
			return;
		}
		VelritoCheckSessionAction check = new VelritoCheckSessionAction(context);
		check.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Form form = (Form) data;
				// String.valueOf makes the check work whether code arrives as the number 1000 or
				// the string "1000".
				if ("1000".equals(String.valueOf(form.getData().get("code")))) {
					LOGIN_TYPE_FLAG = true;
					key = String.valueOf(form.getData().get("key"));
					saved.setValue(String.valueOf(form.getData().get("ck")));
					// isBind false makes this a full login: the pages close, the count starts and
					// the login listener gets the user.
					saveLoginInfo(context, saved, false, null);
				} else {
					context.startActivity(new Intent(context, VelritoLoginActivity.class));
				}
			}
		});
		// The observer is added before checkSession is called, so it is in place when the answer
		// comes.
		check.checkSession(saved);
	}

	/**
	 * 登录成功：保存用户，关闭SDK页面，发送后台统计，把用户交给游戏。
	 * isBind is true after a guest bind: the user is kept and saved only, the bind listener has
	 * already been told and the bind page stays open.
	 */
	public void saveLoginInfo(Context context, VelritoUser user, boolean isBind, String loginType) {
		this.user = user;
		// commit writes synchronously, so a getSavedUser call right after this sees the new
		// values.
		getPreferences(context).edit().putString("loginId", user.getLoginId())
				.putString("sessionid", user.getSessionid()).putString("state", user.getState())
				.putString("userType", user.getUserType()).putString("value", user.getValue()).commit();
		if (isBind) {
			return;
		}
		finishAllActivity();
		// Uses the application context, which stays valid after the pages above are finished.
		new VelritoBackgroundCountAction(context.getApplicationContext()).startCount(user, VelritoSDKUtil.getMachineCode(context));
		if (loginListener != null) {
			loginListener.onLoginResult(user);
		}
	}

	/**
	 * 上次登录保存的用户，没有时为null
	 */
	public VelritoUser getSavedUser(Context context) {
		SharedPreferences sp = getPreferences(context);
		// Only loginId decides whether a user was saved; any other key that is missing reads as
		// "".
		if (!sp.contains("loginId")) {
			return null;
		}
		VelritoUser saved = new VelritoUser();
		saved.setLoginId(sp.getString("loginId", ""));
		saved.setSessionid(sp.getString("sessionid", ""));
		saved.setState(sp.getString("state", ""));
		saved.setUserType(sp.getString("userType", ""));
		saved.setValue(sp.getString("value", ""));
		return saved;
	}

	/**
	 * 本机的游客账号是否已经绑定
	 */
	public boolean isBind(Context context) {
		// Reads false when the flag was never set.
		return getPreferences(context).getBoolean("isBind", false);
	}

	public void setIsBindState(Context context, boolean isBind) {
		getPreferences(context).edit().putBoolean("isBind", isBind).commit();
	}

	/**
	 * 绑定的账号，没有时为 ""
	 */
	public String getBindAccount(Context context) {
		return getPreferences(context).getString("bindAccount", "");
	}

	public void setBindAccount(Context context, String account) {
		getPreferences(context).edit().putString("bindAccount", account).commit();
	}

	/**
	 * 打开游客绑定页面；bindType 为 VelritoConstant.PAY_BIND_TYPE 或 CS_BIND_TYPE 时绑定后继续支付或客服
	 */
	public void velritoBind(Context context, VelritoUser user, VelritoServerInfo server, String role, String rid,
			String bindType, OnBindListener listener) {
		bindListener = listener;
		Intent intent = new Intent(context, VelritoBindActivity.class);
		intent.putExtra("userinfo", user);
		intent.putExtra("serverinfo", server);
		intent.putExtra("bindtype", bindType);
		intent.putExtra("role", role);
		intent.putExtra("rid", rid);
		context.startActivity(intent);
	}

	/**
	 * 支付：打开支付方式列表，Google Play一项以这些extras打开储值页面
	 */
	public void obvaNia(Context context, VelritoUser user, VelritoServerInfo server, String roleName, String roleId,
			OnBindListener bindListener, OnPageCloseListener pageCloseListener) {
		// Replaces the listeners stored by earlier calls.
		this.bindListener = bindListener;
		this.pageCloseListener = pageCloseListener;
		Intent intent = new Intent(context, VelritoObvaNiaActivity.class);
		// VelritoObvaNiaActivity reads "sv" and "uid"; the other extras ride along to the pay page
		// it opens.
		intent.putExtra("sv", server.getServerid());
		intent.putExtra("uid", user.getLoginId());
		intent.putExtra("gameCode", "BB");
		intent.putExtra("serverName", server.getName());
		intent.putExtra("roleName", roleName);
		intent.putExtra("rid", roleId);
		context.startActivity(intent);
	}

	/**
	 * 客服：记下提问时用的客服用户，打开客服页面
	 */
	public void velritoCSCenter(Context context, VelritoUser user, VelritoServerInfo server, String roleName,
			OnBindListener bindListener) {
		this.bindListener = bindListener;
		// A fresh customer service user is made on each call; getCsuser returns null until the
		// first call.
		csuser = new VelritoCSUser();
		csuser.setUserId(user.getLoginId());
		csuser.setGameCode("BB");
		// game_name is looked up by name in the app's package; if it is absent, getIdentifier
		// gives 0 and getString throws Resources.NotFoundException.
		csuser.setGameName(context.getString(context.getResources().getIdentifier("game_name", "string", context.getPackageName())));
		csuser.setServerCode(server.getServerid());
		csuser.setServerName(server.getName());
		csuser.setRoleName(roleName);
		Intent intent = new Intent(context, VelritoCsActivity.class);
		intent.putExtra("userinfo", user);
		context.startActivity(intent);
	}

	private SharedPreferences getPreferences(Context context) {
		// One private preferences file holds the saved user, the bind flag and the bound account.
		return context.getSharedPreferences(VelritoConfig.VELRITO, Context.MODE_PRIVATE);
	}
}
