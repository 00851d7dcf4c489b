/*
 * Shows the logo splash screen, starts ad and install tracking, then runs a version check and a
 * language-list request before handing over to the game. onCreate starts Chartboost at once, and
 * starts AppsFlyer, InMobi and AdWords two seconds later through the handler. Both server replies
 * come back through the base class's update into requestSuccess or requestFail, told apart by
 * request type. A version reply leads to goGameMain, the update dialog or the retry dialog; a
 * language reply picks a locale and writes it to VelritoConstant.VELRITO_LANGUAGE_STATE. Outcomes
 * go to the platform's version listener when one is set, and the activity finishes itself once the
 * user continues or gives up.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoCheckVersionAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoLanguageAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoVersionInfo;
import com.velrito.efunfunplatformbasesdk.util.VelritoAdUtil;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.efunfunplatformbasesdk.util.VelritoConstant;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.inmobi.commons.InMobi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 广告和游戏版本管理
 */
@ContentViewInject(defType = "layout", name = "velrito_logo_layout")
public class VelritoAdAndVersionActivity extends VelritoBaseView {
	/**
	 * Tag passed to VelritoLog for the language-lookup errors below.
	 */
	private static final String TAG = "VelritoAdAndVersionActivity";
	/**
	 * Filled in during the base onCreate's ViewUtil.inject call, which runs before setVertical or
	 * setLandScape draws the logo into it.
	 */
	@ViewInject(defType = "id", name = "eff_first_bg")
	private ImageView image;
	/**
	 * Sends the version-check request; its reply reaches requestSuccess with type
	 * VELRITO_CHECK_VERSION_TYPE, or requestFail.
	 */
	@ActionInject
	VelritoCheckVersionAction action;
	/**
	 * Set only from a version reply with code 1000; the update dialog, cancelUpdate and
	 * go2DownloadGooglePlay read it, so they run only after that reply.
	 */
	private VelritoVersionInfo versionInfo;
	/**
	 * Time onCreate started; requestSuccess uses it to keep the splash up for a minimum time.
	 */
	private long initTime;
	/**
	 * Shared platform singleton; when its version listener is set, the listener gets the check
	 * outcome and this screen does not launch the game itself.
	 */
	private VelritoBasePlatform mPlatform = VelritoBasePlatform.getInstance();
	/**
	 * Language codes accepted from the server reply; initLanguageList seeds it with only the
	 * current VELRITO_LANGUAGE_STATE value, so a server or system language matches only if it
	 * equals that one value.
	 */
	private List<String> languageList;
	// 语言包获取
	@ActionInject
	VelritoLanguageAction languageAction;

	// AppsFlyer的key
	private final static String APPSFLYERLIB_KEY = "APPSFLYER_KEY_PLACEHOLDER";

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there; message
	 * 0, posted by the delay thread in onCreate, starts the delayed tracking calls.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				onAdCount();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTime = System.currentTimeMillis();
		// Without a network the toast and retry dialog appear, but onCreate carries on and still
		// starts the ad work and both requests.
		if (!VelritoSDKUtil.checkNetworkState(this)) {
			showToast(getResString("velrito_no_network"));
			showUpdateExceptionDialog();
		}

		// 启动子线程，初始化广告计数操作
		new Thread() {
			@Override
			public void run() {
				try {
					// 广告出现后等待2s之后进行广告计数
					Thread.sleep(2000);
					// Posting to the handler moves the tracking calls back onto the main thread;
					// an interrupt during the sleep skips them entirely.
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// 异步广告计数
		onAsynAdCount();
		VelritoAdUtil.getInstance().sendAdRequest(getApplicationContext());

		// 获取语言包列表
		initLanguageList();
		// languageList is built just before this request, so its reply handler and
		// setDefualtLanguage always find it ready.
		languageAction.getLanguageList("BB");
		// 版本检测
		checkVersion();
	}

	// 异步广告计数，nothing but Chartboost
	public void onAsynAdCount() {
		// Chartboost异步刷广告
		initCB();
	}

	// 进行广告计数
	public void onAdCount() {
		initAppsFlyer();
		initInmobi();
		initAdmob();
	}

	/**
	 * AppsFlyer初始化操作
	 */
	public void initAppsFlyer() {
		AppsFlyerLib.setAppsFlyerKey(APPSFLYERLIB_KEY);
		AppsFlyerLib.setCurrencyCode("USD"); // USD全球通用币种
		AppsFlyerLib.sendTracking(getApplicationContext());
	}

	/**
	 * charboost广告初始化操作
	 */
	public void initCB() {
		// Configure Chartboost
		String CHARTBOOST_AppID;
		String CHARTBOOST_AppSignature;

		CHARTBOOST_AppID = "CHARTBOOST_APP_ID_PLACEHOLDER";
		CHARTBOOST_AppSignature = "CHARTBOOST_APP_SIGNATURE_PLACEHOLDER";

		Chartboost.startWithAppId(this, CHARTBOOST_AppID, CHARTBOOST_AppSignature);
		// Notify the beginning of a user session. This must not be called
		// before calling startWithAppId(String, String)
		Chartboost.onCreate(this);
	}

	// inmobi广告key
	String INMOBI_KEY = "INMOBI_APP_ID_PLACEHOLDER";

	/**
	 * inmobi广告初始化操作
	 */
	public void initInmobi() {
		// initialize SDK
		InMobi.initialize(this, INMOBI_KEY); 
	}

	/**
	 * admob广告计数初始化
	 */
	public void initAdmob() {
		// The last two arguments are the reported value, 1.00, and whether the conversion is
		// repeatable, here false.
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "CONVERSION_ID_PLACEHOLDER",
				"CONVERSION_LABEL_PLACEHOLDER", "1.00", false);
	}

	/**
	 * Each lifecycle callback below calls super first and then the matching Chartboost method,
	 * keeping Chartboost's session in step with this activity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Notify the beginning of a user session. Must not be dependent on user
		// actions or any prior network requests.
		Chartboost.onStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Chartboost.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Chartboost.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Chartboost.onStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Chartboost.onDestroy(this);
	}

	@Override
	public void onBackPressed() {
		// If an ad is on screen, close it and prevent further back button
		// actions
		if (!Chartboost.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void setVertical() {
		// Runs from the base onCreate when height exceeds width, and on rotation to portrait;
		// decodes the portrait logo and sets it as the image background.
		Bitmap bitmap = VelritoSDKUtil.readBitMap(this, getVelritoResId("velrito_logo_su", "drawable"));
		image.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	@Override
	public void setLandScape() {
		// Same as setVertical, but with the landscape logo.
		Bitmap bitmap = VelritoSDKUtil.readBitMap(this, getVelritoResId("velrito_logo_heng", "drawable"));
		image.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	/** 版本检测更新 **/
	public void checkVersion() {
		try {
			// Only the installed versionCode is sent, as a decimal string; if the package lookup
			// fails, the retry dialog appears instead.
			PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// 获取更新的请求地址
			action.checkVersion("BB", "GET/Updol.do/getVersionInfo_appandroid", pi.versionCode + "");
		} catch (PackageManager.NameNotFoundException e) {
			showUpdateExceptionDialog();
		}
	}

	/**
	 * 跳转进登录主界面
	 */
	public void goGameMain() {
		// With a listener set, it is told 200 and true, and no screen is started here; otherwise
		// the class named by the gamemain string resource is started. Either way this screen
		// finishes.
		if (mPlatform.getVersionListener() != null) {
			mPlatform.getVersionListener().onCheckVersionResult(200, true);
		} else {
			Intent intent = new Intent();
			intent.setClassName(this, this.getString(getVelritoResId("gamemain", "string")));
			startActivity(intent);
		}
		VelritoAdAndVersionActivity.this.finish();
	}

	/**
	 * 版本更新发现异常情况显示Dialog(强制更新，非强制更新)
	 */
	public void showUpdateExceptionDialog() {

		// Retry reruns checkVersion; cancel finishes and reports 300 and false. Shown for no
		// network, a non-1000 or empty version reply, and any requestFail, including a failed
		// language request.
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(getResString("velrito_update_error_title"))
				.setMessage(getResString("velrito_update_error_content"))
				.setIcon(getVelritoResId("eff_logo", "drawable"))
				.setPositiveButton(getResString("velrito_update_retry"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkVersion();
					}
				}).setNegativeButton(getResString("velrito_update_cancel"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						VelritoAdAndVersionActivity.this.finish();
						if (mPlatform.getVersionListener() != null) {
							mPlatform.getVersionListener().onCheckVersionResult(300, false);
						}
					}
				}).create();
		alert.show();
	}

	/**
	 * 网络请求成功时的回调函数
	 */
	@Override
	public void requestSuccess(Form form) {
		// Both requests share this callback; each reply map is read by key, with code parsed from
		// its string form.
		Map<String, Object> map = form.getData();
		// 版本检测更新
		if (form.getRequestType() == VelritoConfig.VELRITO_CHECK_VERSION_TYPE) {
			// Holds the splash: a reply within 2 s of onCreate waits 3 s more, so a reply at 500
			// ms proceeds at about 3500 ms, while one at 2500 ms proceeds at once.
			long time = System.currentTimeMillis() - initTime;
			if (time < 2000) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (Integer.valueOf(map.get("code").toString()) == 1000) {
				// 取出从服务器上获取到的版本信息
				versionInfo = (VelritoVersionInfo) map.get("versionInfo");
				// isForce "2" skips the update prompt; any other non-null value shows it, and
				// cancelUpdate then treats "1" as blocking entry to the game.
				if (versionInfo != null && "2".equals(versionInfo.getIsForce())) {
					// 不需要更新，直接进入主界面
					goGameMain();
				} else if (versionInfo == null) {
					showUpdateExceptionDialog();
				} else {
					// 提示版本更新信息，引导用户去Google Play更新
					showVersionUpdateDailog();
				}
			} else {
				showUpdateExceptionDialog();
			}
		}
		// 获取语言包列表
		else if (form.getRequestType() == VelritoConfig.VELRITO_GET_LANGUAGE_TYPE) {
			// Only code 91000 reads the language fields; every other code falls back to
			// setDefualtLanguage, logging first.
			int code = Integer.valueOf(map.get("code").toString());
			if (code == 91000) {
				// Flag "0" applies the server's customlanguage; any other flag matches the
				// systemlanguage entries against languageList.
				if ("0".equals(map.get("flag").toString())) {
					if ("".equals(map.get("customlanguage"))) {
						setDefualtLanguage();
					} else {
						// 获取自定义语言
						String lanStr = map.get("customlanguage").toString();
						if (lanStr != null && !"".equals(lanStr)) {
							// The raw value is stored before its form is checked: "zh_TW" sets
							// traditional Chinese, while "en" stays stored and setDefualtLanguage
							// runs, which may overwrite it.
							VelritoConstant.VELRITO_LANGUAGE_STATE = lanStr;
							String[] lan = lanStr.split("_");
							if (lan.length == 2) {
								setLanguage(lan[0], lan[1]);
							} else {
								setDefualtLanguage();
							}
						} else {
							setDefualtLanguage();
						}
					}
				} else {
					// 获取当前系统语言
					String langString = map.get("systemlanguage").toString();
					if (!"".equals(langString)) {
						// Entries are comma-separated and tried in order; the first one found in
						// languageList is applied and the loop stops. If none match, nothing is
						// set, e.g. "fr_FR,de_DE" against a list holding only "en_US" leaves the
						// state unchanged.
						String[] lanArray = langString.split(",");
						for (int i = 0; i < lanArray.length; i++) {
							if (languageList.contains(lanArray[i])) {
								VelritoConstant.VELRITO_LANGUAGE_STATE = lanArray[i];
								String[] lan = lanArray[i].split("_");
								if (lan.length == 2) {
									setLanguage(lan[0], lan[1]);
								} else {
									setDefualtLanguage();
								}
								break;
							}
						}
					} else {
						setDefualtLanguage();
					}
				}

			} else if (code == 11000) { // 无对应结果，选择默认语言
				VelritoLog.e(TAG, "获取语言：无对应结果！");
				setDefualtLanguage();
			} else if (code == 21000) {
				VelritoLog.e(TAG, "获取语言：参数无效！");
				setDefualtLanguage();
			} else {
				VelritoLog.e(TAG, "获取语言失败！");
				setDefualtLanguage();
			}
		}
	}

	/** 获取默认语言 **/
	private void setDefualtLanguage() {
		// 获取当前系统语言
		Locale locale = getResources().getConfiguration().locale;
		// Matches only if languageList holds the bare language code, such as "en"; the state then
		// becomes language and country joined by an underscore, such as "en_US". With no match, or
		// a null list, the state is left as it was.
		if (languageList != null && languageList.contains(locale.getLanguage())) {
			VelritoConstant.VELRITO_LANGUAGE_STATE = locale.getLanguage() + "_" + locale.getCountry();
		}
	}

	/**
	 * 设置当前语言
	 * 
	 * @param language
	 *            语言
	 * @param country
	 *            国家
	 */
	private void setLanguage(String language, String country) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// For Chinese the country picks the script: CN gives simplified, any other country
		// traditional. Other languages drop the country, so "en_GB" becomes plain en.
		if ("zh".equals(language)) {
			if ("CN".equals(country)) {
				config.locale = Locale.SIMPLIFIED_CHINESE;
			} else {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
		} else {
			config.locale = new Locale(language);
		}
		// Changes this activity's Resources in place, so later getResString lookups use the new
		// locale.
		resources.updateConfiguration(config, dm);
	}

	/** 初始化语言包列表 **/
	private void initLanguageList() {
		// 初始化获取语言列表
		languageList = new ArrayList<String>();
		languageList.add(VelritoConstant.VELRITO_LANGUAGE_STATE);
	}

	@Override
	public void requestFail(Form form) {
		showUpdateExceptionDialog();
	}

	/** 提示版本更新信息，引导用户去Google Play更新 **/
	private void showVersionUpdateDailog() {
		// Skipped when the activity is already finishing, so no dialog is shown on a closing
		// window.
		if (!isFinishing()) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(getResString("velrito_text_newversion") + versionInfo.getVersion())
					.setIcon(getVelritoResId("eff_logo", "drawable"))
					.setPositiveButton(getResString("velrito_button_update"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After either branch it reports 400 and false and finishes, so
							// choosing to update never starts the game; without the Play Store a
							// prompt dialog appears instead of a store link.
							if (installedGooglePlay()) {
								go2DownloadGooglePlay();
							} else {
								dialog.dismiss();
								showDownloadTypeDialog();
							}
							if (mPlatform.getVersionListener() != null) {
								mPlatform.getVersionListener().onCheckVersionResult(400, false);
							}
							VelritoAdAndVersionActivity.this.finish();
						}
					}).setNegativeButton(getResString("velrito_button_cancel"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelUpdate(dialog, versionInfo);
						}
					}).create();

			String updateContent = versionInfo.getUpdateContent();
			String addContent = versionInfo.getAddContent();
			String message;
			// Builds the body from whichever of updateContent and addContent is non-empty: both
			// give two starred lines, one gives that line alone, neither gives the default text.
			if (updateContent != null && !"".equals(updateContent) && addContent != null && !"".equals(addContent)) {
				message = "*" + getResString("velrito_update_content") + updateContent + "\n *."
						+ getResString("velrito_modify_content") + addContent;
			} else if (updateContent != null && !"".equals(updateContent)) {
				message = getResString("velrito_update_content") + updateContent;
			} else if (addContent != null && !"".equals(addContent)) {
				message = getResString("velrito_modify_content") + addContent;
			} else {
				message = getResString("velrito_version_update_default");
			}
			// 点击对话框外部取消时，同样按取消更新处理
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancelUpdate(dialog, versionInfo);
				}
			});
			alert.setMessage(message);
			alert.show();
		}
	}

	/**
	 * Does nothing for a null dialog. isForce "1" closes the screen and reports 400 and false
	 * without starting the game; any other value dismisses the dialog and continues through
	 * goGameMain.
	 */
	private void cancelUpdate(DialogInterface dialog, VelritoVersionInfo version) {
		if (dialog != null) {
			if ("1".equals(version.getIsForce())) {
				dialog.dismiss();
				VelritoAdAndVersionActivity.this.finish();
				if (mPlatform.getVersionListener() != null) {
					mPlatform.getVersionListener().onCheckVersionResult(400, false);
				}
			} else {
				dialog.dismiss();
				goGameMain();
			}
		}
	}

	/** 检测Google Play是否存在 **/
	private boolean installedGooglePlay() {
		boolean isInstalled = false;
		// 获取手机所有已经安装的应用程序
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		// Linear scan of every installed package for com.android.vending, the Play Store's package
		// name, stopping at the first hit.
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String packagename = packageInfo.packageName;// 应用包名
			if ("com.android.vending".equals(packagename)) {
				isInstalled = true;
				break;
			}
		}

		return isInstalled;
	}

	/** 引导用户去Google Play更新游戏 **/
	private void go2DownloadGooglePlay() {
		// Without a game package it opens a market search for the velrito_package_name string;
		// otherwise it opens the Play Store details page for that package.
		if (versionInfo.getGameParkage() == null || "".equals(versionInfo.getGameParkage())) {
			// 调到我的应用列表
			Uri uri = Uri.parse("market://search?q=" + getResString("velrito_package_name"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else {
			// 调到Google Play相关游戏下载
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + versionInfo.getGameParkage());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/** 显示下载提示对话框 **/
	public void showDownloadTypeDialog() {
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(getResString("velrito_text_prompt"))
				.setIcon(getVelritoResId("eff_logo", "drawable"))
				.setMessage(getResString("velrito_prompt_content"))
				.setPositiveButton(getResString("velrito_confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						VelritoAdAndVersionActivity.this.finish();
					}
				}).create();
		alert.show();
	}
}
