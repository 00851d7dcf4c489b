/*
 * Runs the SDK's login screen. It offers account-and-password login, guest login keyed to the
 * device's machine code and Facebook login, plus links to registration and password recovery. Each
 * path shows a loading indicator and hands the request to an injected action. The response comes
 * back through requestSuccess or requestFail, which saves the login through VelritoBasePlatform,
 * starts a guest record lookup, or shows a toast chosen by request type and result code. Facebook
 * session changes reach the screen through UiLifecycleHelper, fed from the activity's lifecycle
 * callbacks, and trigger one Graph "me" request before the partner login.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoGuestLoginAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoGuestLoginRecordAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoLoginAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoPartnerLoginAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoBitmapUtil;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.efunfunplatformbasesdk.util.FileUtil;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphUser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@ContentViewInject(defType = "layout",name = "velrito_login_layout")
public class VelritoLoginActivity extends VelritoBaseView{
	
	@ViewInject(defType = "id", name = "velrito_header_logo")
	private ImageView logoView;
	@ViewInject(defType = "id", name = "velrito_header_back")
	private Button backButton;
	@ViewInject(defType = "id", name = "velrito_login_header_root")
	private RelativeLayout headerLayout;
	@ViewInject(defType = "id", name = "velrito_login_title")
	private TextView titleView;
	@ViewInject(defType = "id", name = "velrito_login_content_layout")
	private LinearLayout contentLayout;
	@ViewInject(defType = "id", name = "velrito_login_account_layout")
	private LinearLayout accountLayout;
	@ViewInject(defType = "id", name = "velrito_login_account_text")
	private TextView accountText;
	@ViewInject(defType = "id", name = "velrito_login_auto_complete_text")
	private AutoCompleteTextView inputAccountText;
	@ViewInject(defType = "id", name = "velrito_login_down",onClick = "onClick")
	private ImageButton downButton;
	@ViewInject(defType = "id", name = "velrito_login_password_layout")
	private LinearLayout passwordLayout;
	@ViewInject(defType = "id", name = "velrito_login_password_text")
	private TextView passwordText;
	@ViewInject(defType = "id", name = "velrito_login_input_password")
	private EditText inputPasswordText;
	@ViewInject(defType = "id", name = "velrito_login_forget_password",onClick = "onClick")
	private Button forgetPasswrod;
	@ViewInject(defType = "id", name = "velrito_login_submit",onClick = "onClick")
	private Button submitButton;
	@ViewInject(defType = "id", name = "velrito_login_guest_button",onClick = "onClick")
	private Button guestButton;
	@ViewInject(defType = "id", name = "velrito_login_quick_text")
	private TextView quickText;
	@ViewInject(defType = "id", name = "velrito_login_party_layout")
	private LinearLayout partyLayout;
	@ViewInject(defType = "id", name = "velrito_login_fb_button",onClick = "onClick")
	private ImageButton fbButton;
	@ViewInject(defType = "id", name = "velrito_login_user_layout")
	private LinearLayout userLayout;
	@ViewInject(defType = "id", name = "velrito_login_regist",onClick = "onClick")
	private Button rigistButton;
	
	@ViewInject(name = "velrito_login_layout")
	private LinearLayout velritoLoginLayout;
	
	/**
	 * Login type taken from the launching intent's "logintype" extra. It is forwarded to
	 * registration, to the guest record lookup and to saveLoginInfo.
	 */
	private String loginType;
	
	@ActionInject
	private VelritoLoginAction action;
	
	@ActionInject
	private VelritoPartnerLoginAction partyAction;
	
	@ActionInject
	private VelritoGuestLoginAction guestAction;
	
	@ActionInject
	private VelritoGuestLoginRecordAction guestRecordAction;
	
	public final String TAG = "VelritoLoginAcitvity";// 日志标签
	/**
	 * Folder on external storage for the recovery image, bind-state, bound-account and game-name
	 * files that this class reads and writes.
	 */
	public final String filePath = FileUtil.getSdCardPath() + "/velrito/" + "BB";// 文件位置
	private final String autoUseNameField = "userNameHistory"; //保存用户名历史记录的键
	/**
	 * Name of the shared preferences file that holds the comma-separated username history.
	 */
	private final String VELRITO_USER = "velrito_user";
	
	/**
	 * Forwards lifecycle events to the Facebook SDK so session state changes reach callback. It is
	 * built in onCreate, so the lifecycle overrides below rely on onCreate having run first.
	 */
	private UiLifecycleHelper uiHelper;
	private Session currentSession;
	/**
	 * Created on the first Facebook button press and reused after that.
	 */
	private SessionTracker sessionTracker;
	/**
	 * Stays null until the first opened session state. Once set, onSessionStateChange sends no
	 * further me requests for this activity instance.
	 */
	private Request fb_request;
	private String loginRequest;
	/**
	 * Read permissions requested when a new Facebook session is opened.
	 */
	private List<String> fbPermissions = Arrays.asList("public_profile","user_friends","email");
	
	/**
	 * Raw history string loaded in initAutoComplete; saveUserHistory re-reads the preferences
	 * instead of using this field.
	 */
	private String longhistory;
	
	/**
	 * Public wrapper so code outside this class can dismiss the loading indicator.
	 */
	public void myDisLoading() {
		disLoading();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callback field is initialized when the object is constructed, so it is already set
		// when the helper is created here.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		loginType = this.getIntent().getStringExtra("logintype");
		// Fills the username dropdown from the saved history before the user types anything.
		initAutoComplete(inputAccountText);
		
		// On the Next key the password field is made focusable. Returning false lets the default
		// IME handling move focus as well.
		inputAccountText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	if (actionId == EditorInfo.IME_ACTION_NEXT) {
		    		inputPasswordText.setFocusable(true);
		    	}
		    	return false;
		    }
		});
		
		// The Go key on the keyboard submits the same login as the submit button.
		inputPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_GO) {
					velritoLogin();
				}
				return false;
			}
		});
	}

	//处理找回密码之后的事件
	protected void onNewIntent(Intent intent) {
		// When the activity is reached from the password recovery flow with a "findback_name"
		// extra, that name is filled in and focus moves to the password field. A missing or empty
		// name leaves the form unchanged.
		super.onNewIntent(intent);
		if(intent!=null) {
			String uname = intent.getStringExtra("findback_name");
			if(uname!=null && !"".equals(uname)) {
				focusPass(uname);
			}
		}
	}
	
	
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	/**
	 * Results must be forwarded here so a Facebook single sign-on or web login that returns to
	 * this activity can complete the session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Portrait layout. Every size is passed to su as a fraction, and text sizes are pixels scaled
	 * by screen width. On a 720-pixel-wide screen this gives 0.06944445 × 720 ≈ 50 px for the
	 * title and buttons, 40 px for labels and 35 px for input text.
	 */
	@Override
	public void setVertical() {
		super.setLandScape();
		// The back button is hidden in both orientations, which matches onKeyDown swallowing the
		// back key.
		backButton.setVisibility(View.GONE);
		su.setViewLayoutParams(headerLayout, 1.0f, 0.08203125f);
		su.setViewLayoutParams(logoView, 125f/600f, 0.0625f);
		
		// The title is shown only in portrait; setLandScape hides it.
		titleView.setVisibility(View.VISIBLE);
		su.setViewLayoutParams(titleView, 1.0f, 0.0625f);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenWidth());
		
		su.setViewLayoutParams(contentLayout, 0.9444444f, 0.6015625f);
		su.setViewLayoutMagin(contentLayout, 0.027777778f, 0.0625f, 0, 0);
		
		su.setViewLayoutParams(accountLayout, 0.9444444f, 0.066406250f);
		float textSize = 0.055555556f * su.getScreenWidth();
		float inputTextSize = 0.048611112f * su.getScreenWidth();
		
		su.setViewLayoutParams(accountText, 0.19444445f, 0.066406250f);
		accountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		su.setViewLayoutByWidth(inputAccountText, 0.6111111f, 0.066406250f);
		inputAccountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		
		su.setViewLayoutParams(passwordLayout, 0.9444444f, 0.066406250f);
		su.setViewLayoutMagin(passwordLayout, 0.015625f, 1);
		
		su.setViewLayoutParams(passwordText, 0.19444445f, 0.066406250f);
		passwordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		su.setViewLayoutParams(inputPasswordText, 0.7222222f, 0.066406250f);
		inputPasswordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		
		su.setViewLayoutParams(velritoLoginLayout, 0.9444444f, 0.140625f);
		su.setViewLayoutMagin(velritoLoginLayout, 0.03125f, 1);
		
		su.setViewLayoutParams(submitButton, 0.9444444f, 0.066406250f);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenWidth());
		
		su.setViewLayoutParams(guestButton, 0.9444444f, 0.066406250f);
		su.setViewLayoutMagin(guestButton, 0.0078125f, 1);
		guestButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenWidth());
		
		su.setViewLayoutParams(userLayout, 0.6666667f, 0.0625f);
		su.setViewLayoutMagin(userLayout, 0.2777778f, 0.0390625f, 0, 0);
		
		su.setViewLayoutParams(rigistButton, 0.33333334f, 0.0625f);
		rigistButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		
		su.setViewLayoutParams(forgetPasswrod, 0.33333334f, 0.0625f);
		su.setViewLayoutMagin(forgetPasswrod, 0.027777778f, 3);
		forgetPasswrod.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		
		su.setViewLayoutParams(quickText, 0.5555556f, 0.0546875f);
		quickText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f * su.getScreenWidth());
		su.setViewLayoutMagin(quickText, 0.01171875f, 1);
		
		su.setViewLayoutParams(partyLayout, 0.9444444f, 0.066406250f);
		su.setViewLayoutMagin(partyLayout, 0.01171875f, 1);
		
		su.setViewLayoutParams(fbButton, 0.41666666f, 0.0625f);
		
		VelritoSDKUtil.readBitMap(this, this.getVelritoResId("velrito_google_login", "drawable"));
	}
	
	/**
	 * Landscape layout scales text by screen height instead of width. A screen 720 pixels tall
	 * therefore gets the same 50, 40 and 35 px sizes as a 720-pixel-wide portrait screen.
	 */
	@Override
	public void setLandScape() {
		backButton.setVisibility(View.GONE);
		su.setViewLayoutParams(headerLayout, 1.0f, 0.14583333f);
		su.setViewLayoutParams(logoView, 75f/640f, 0.11111111f);
		
		titleView.setVisibility(View.GONE);
		
		su.setViewLayoutParams(contentLayout, 0.8125f, 261f/324f);
		su.setViewLayoutMagin(contentLayout, 0.09375f, 0.027777778f, 0, 0);
		
		float textSize = 0.055555556f * su.getScreenHeight();
		float inputTextSize = 0.048611112f * su.getScreenHeight();
		
		su.setViewLayoutParams(accountLayout, 0.8125f, 0.090277776f);
		su.setViewLayoutParams(accountText, 0.140625f, 0.090277776f);
		accountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		su.setViewLayoutParams(inputAccountText, 0.609375f, 0.090277776f);
		inputAccountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		
		su.setViewLayoutParams(passwordLayout, 0.8125f, 0.090277776f);
		su.setViewLayoutMagin(passwordLayout, 0.020833334f, 1);
		
		su.setViewLayoutParams(passwordText, 0.15625f, 0.090277776f);
		passwordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		su.setViewLayoutParams(inputPasswordText, 0.640625f, 0.090277776f);
		inputPasswordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		
		su.setViewLayoutParams(velritoLoginLayout, 0.8125f, 0.20833333f);
		su.setViewLayoutMagin(velritoLoginLayout, 0.020833334f, 1);
		
		su.setViewLayoutParams(submitButton, 0.8125f, 0.097222224f);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenHeight());
		
		su.setViewLayoutParams(guestButton, 0.8125f, 0.097222224f);
		su.setViewLayoutMagin(guestButton, 0.013888889f, 1);
		guestButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenHeight());
		
		su.setViewLayoutParams(userLayout, 0.546875f, 0.11111111f);
		su.setViewLayoutMagin(userLayout, 0.296875f, 0.027777778f, 0, 0);
		
		su.setViewLayoutParams(rigistButton, 0.203125f, 0.11111111f);
		rigistButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		
		su.setViewLayoutParams(forgetPasswrod, 0.3125f, 0.11111111f);
		forgetPasswrod.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
		su.setViewLayoutMagin(forgetPasswrod, 0.015625f, 3);
		
		su.setViewLayoutParams(quickText, 0.3125f, 0.06944445f);
		quickText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f * su.getScreenHeight());
		
		su.setViewLayoutParams(partyLayout, 0.8125f, 0.125f);
		su.setViewLayoutMagin(partyLayout, 0.013888889f, 1);
		
		su.setViewLayoutParams(fbButton, 0.2578125f, 0.125f);
		
		VelritoSDKUtil.readBitMap(this, this.getVelritoResId("velrito_google_login", "drawable"));
	}
	
	/**
	 * Each button is checked in turn, and a click matches at most one of them, so at most one
	 * action runs per click.
	 */
	public void onClick(View v) {
		if(v == downButton) {
			inputAccountText.showDropDown();
		}
		if (v == submitButton) {
			velritoLogin();
		}
		if(v == guestButton) {
			guestLogin();
		}
		if(v == fbButton) {
			// Without a connection the no-network dialog is shown and Facebook login is not
			// started.
			if(!VelritoSDKUtil.checkNetworkState(this)) {
				showAlertDialog();
			} else {
				loginFb();
			}
		}
		if(v == forgetPasswrod) {
			Intent intent = new Intent(this,VelritoFindBackAccountActivity.class);
			startActivity(intent);
		}
		if(v == rigistButton) {
			// Registration receives the same login type, and this screen finishes so that
			// registration replaces it.
			Intent intent = new Intent(this,VelritoRegActivity.class);
			intent.putExtra("logintype", loginType);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Both fields are trimmed before validation, so whitespace-only input counts as empty. When
	 * both fields are empty, only the account message is shown.
	 */
	private void velritoLogin() {
		String userName = inputAccountText.getText().toString().trim();
		String password = inputPasswordText.getText().toString().trim();
		if ("".equals(userName)) {
			showToast(getResString("velrito_account_limit"));
		} else if ("".equals(password)) {
			showToast(getResString("velrito_password_limit"));
		} else {
			if(!VelritoSDKUtil.checkNetworkState(this)) {
				showAlertDialog();
			} else {
				// History is saved before the request is sent, so a username is remembered even if
				// the login then fails. The field's untrimmed text is what gets stored.
				saveUserHistory(inputAccountText);
				showLoading();
				action.userLogin(userName, password);
			}
		}
	}
	

	/**
	 * Codes 1000 and 10000 mean success; any other code clears the password and shows a message. A
	 * successful user whose state is "1" is handled as newly registered and a registration event
	 * is sent through AppsFlyerLib. Unless the recovery image exists and the stored game name
	 * equals this game's game_name resource, control then passes to the guest record lookup
	 * instead of saving the login here.
	 */
	public void requestSuccess(Form form) {
		Map<String, Object> map = form.getData();
		// The code arrives as an object and its string form is parsed, so both "1000" and 1000
		// give 1000.
		int resultCode = Integer.valueOf(map.get("code").toString());
		if (resultCode == 1000 || resultCode == 10000) {
			VelritoUser user = (VelritoUser) map.get("userinfo");
			if("1".equals(user.getState())) {
				AppsFlyerLib.sendTrackingWithEvent(this,"registration", "");
				String machineId = VelritoSDKUtil.getMachineCode(this);
				// The record lookup needs a machine code, so without one the flow stops here after
				// a toast.
				if("".equals(machineId)) {
					showToast(getResString("velrito_guest_record_machineid_null"));
					return;
				}
				// Example: if game_name_file.db holds another game's name, equals fails, and the
				// lookup runs even though the recovery image exists.
				if(!FileUtil.isFileExist(filePath, "velrito_uid_recovery.png") || !getResString("game_name").equals(getGameName())) {
					guestRecordAction.setVelritoUser(user);
					guestRecordAction.setLoginType(loginType);
					guestRecordAction.getGuestLoginRecord(user.getLoginId(), machineId);
					return;
				} 
			} 
			// Reached for returning users and for new users whose recovery image and game name
			// already check out.
			VelritoBasePlatform.getInstance().saveLoginInfo(this, (VelritoUser) map.get("userinfo"), false, loginType);
		} else {
			// Only the password is cleared, so the username stays filled in for a retry.
			disLoading();
			inputPasswordText.setText("");
			// Partner login gets partner login messages; account and guest login get account login
			// messages; every other type falls back to the generic failure text with the code.
			if(form.getRequestType() == VelritoConfig.VELRITO_PARTNER_LOGIN_TYPE) {
				if(resultCode == 1004) {
					showToast(getResString("velrito_partner_1004"));
				} else if(resultCode == 1005) {
					showToast(getResString("velrito_partner_1005"));
				}else if(resultCode == 1006) {
					showToast(getResString("velrito_partner_1006"));
				}
				else showToast(getResString("velrito_fail_login") + getResString("velrito_error_code")  + resultCode  );
			} else if(form.getRequestType() == VelritoConfig.VELRITO_LOGIN_TYPE || form.getRequestType() == VelritoConfig.VELRITO_GUEST_LOGIN_TYPE) {
				if(resultCode == 1004) {
					showToast(getResString("velrito_login_1004"));
				} else if(resultCode == 1005) {
					showToast(getResString("velrito_login_1005"));
				}else if(resultCode == 1006) {
					showToast(getResString("velrito_login_1006"));
				} else if(resultCode==1007) {
					showToast(getResString("velrito_login_1007"));
				}
				else showToast(getResString("velrito_fail_login") + getResString("velrito_error_code")  + resultCode  );
			} else {
				// Any request type other than partner, account or guest lands here. Code 10001
				// gets the parameter error text; every other code gets the generic text with the
				// code appended.
				if(resultCode == 10001) {
					showToast(getResString("velrito_login_params_error"));
				}else if(resultCode == 10002) {
					showToast(getResString("velrito_fail_login") + getResString("velrito_error_code")  + resultCode  );
				}else {
					showToast(getResString("velrito_fail_login") + getResString("velrito_error_code")  + resultCode  );
				}
			}
		}
	}

	

	/**
	 * Every failed request, whatever its type, shows the same network error toast.
	 */
	public void requestFail(Form form) {
		disLoading();
		showToast(getResString("velrito_network_fail"));
	}

	/**
	 * Reuses the tracked session while it is still usable. A missing or closed session is replaced
	 * by a new one built with the app_id string resource and made active. When the
	 * com.facebook.katana package is installed, single sign-on is tried with fallback; otherwise
	 * SSO is suppressed. A session that is already open is not reopened, so this call then
	 * produces no new state callback.
	 */
	private void loginFb() {

		if (sessionTracker == null) {
			sessionTracker = new SessionTracker(this, callback, null, false);
		}
		currentSession = sessionTracker.getSession();

		if (currentSession == null || currentSession.getState().isClosed()) {
			sessionTracker.setSession(null);
			Session session = new Session.Builder(this).setApplicationId(
					getString(getResources().getIdentifier("app_id", "string", getPackageName())))
					.build();
			Session.setActiveSession(session);
			currentSession = session;
		}
		PackageInfo packageInfo = null;
		// A missing package throws NameNotFoundException. That leaves packageInfo null, which
		// selects SUPPRESS_SSO below.
		try {
			packageInfo = getPackageManager().getPackageInfo(
					"com.facebook.katana", 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (!currentSession.isOpened()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			if (openRequest != null) {
				openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				openRequest.setPermissions(fbPermissions);
				if (packageInfo == null) {
					openRequest
							.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				} else {
					openRequest
							.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				}
				currentSession.openForPublish(openRequest);
			}
		}
	}
	
	/**
	 * Shared by the lifecycle helper and the session tracker, so both report state changes to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Acts only on an opened state and only while fb_request is null, so repeated opened
	 * notifications do not send a second partner login. A non-blank Graph user id is sent to the
	 * partner login with the "fb" type. A missing user or a blank id only shows a toast.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened() && fb_request == null) {
			loginRequest = "fblogin";
			fb_request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								if (user.getId() != null
										&& !user.getId().trim().equals("")) {
									showLoading();
									partyAction.partyLogin(user.getId(),
											"GET/allGame/fblogin.do",
											"fb");
								} else {
									showToast("facebook GraphUser is null.");
								}
							} else {
								showToast("facebook GraphUser is null.");
							}
						}
					});
			fb_request.executeAsync();
		}
	}
	
	/**
	 * Needs a non-empty machine code and a network connection. On a bound device a dialog fills in
	 * the bound account for normal login instead of logging in as a guest. Otherwise, if a guest
	 * login was confirmed less than three days ago, it is sent at once. If not, a warning dialog
	 * must be confirmed, which records the time and then sends the login.
	 */
	private void guestLogin(){
		final String guestCode = VelritoSDKUtil.getMachineCode(this);
		if(guestCode != null && !guestCode.equals("")) {
			if(!VelritoSDKUtil.checkNetworkState(this)) {
				showAlertDialog();
			} else {
				if(isBind()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder
					.setTitle(getResString("eff_find_back_have_account"))
					.setMessage(getResString("eff_find_back_for_safe"))
					.setPositiveButton(getResString("velrito_retry"), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// getBindAccount dismisses the loading indicator itself before
									// returning, so this indicator is short-lived.
									showLoading();
									focusPass(getBindAccount());
								}
							}).show();
				} else {
					// A stored time of 0 means no guest login was ever confirmed, so the warning
					// dialog is shown.
					if(getLoginTime() != 0L) {
						// Example: a confirmation 2 days ago gives 172,800,000 ms, which is below
						// the 259,200,000 ms limit, so no dialog is shown.
						Long time = System.currentTimeMillis() - getLoginTime();
						if(time < timeDistance()) {
							showLoading();
							guestAction.guestLogin(guestCode);
							return;
						}
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder
					.setTitle(getResString("eff_find_back_dialog_title"))
					.setMessage(getResString("eff_find_back_dialog_message"))
					.setPositiveButton(getResString("velrito_retry"), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									saveCurrentTime();
									showLoading();
									guestAction.guestLogin(guestCode);
								}
							}).show();
				}
			}
		} else{
			showToast(getResString("velrito_get_mac_fail"));
		}
	}
	
	/**
	 * Fills the account field and focuses the password field. The soft keyboard is requested after
	 * a 500 ms delay on a Timer, which cancels itself after its single run.
	 */
	private void focusPass(String uname) {
		inputAccountText.setText(uname);
		inputPasswordText.setFocusableInTouchMode(true);
		inputPasswordText.requestFocus();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) inputPasswordText
						.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(inputPasswordText, 0);
				timer.cancel();
			}
		}, 500);
	}
	
	/**
	 * A true platform flag wins. If the flag is false, the bind-state file exists and external
	 * storage is available, a file holding "true" restores the bound state into the platform. A
	 * missing file is created holding the current flag, so later checks have a copy to fall back
	 * on. Read and write errors are printed, and the flag as it stands is returned.
	 */
	private boolean isBind() {
		boolean isBind = VelritoBasePlatform.getInstance().isBind(this);
		boolean fileExist = FileUtil.isFileExist(filePath, "isBindState_file.db");
		if(! isBind && fileExist) {
			if(FileUtil.isSdCardAvailable()) {
				try {
					String bindState = FileUtil.readFile(filePath, "isBindState_file.db");
					if("true".equals(bindState)) {
						isBind = true;
						VelritoBasePlatform.getInstance().setIsBindState(this, isBind);
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if(!fileExist) {
			try {
				FileUtil.writeFile(filePath, "isBindState_file.db", "" + isBind);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isBind;
	}
	
	/**
	 * Uses the platform's bound account. When that is empty, it falls back to bindAccount_file.db
	 * and copies a non-empty value read from the file back into the platform. A missing file is
	 * created with the platform value, even an empty one. Any IOException yields an empty account.
	 */
	private String getBindAccount() {
		String account = VelritoBasePlatform.getInstance().getBindAccount(this);
		boolean isFileExist = FileUtil.isFileExist(filePath, "bindAccount_file.db");
		try {
			if("".equals(account) && isFileExist) {
				account = FileUtil.readFile(filePath, "bindAccount_file.db");
				if(account == null) 
					account = "";
				if(! "".equals(account)) 
					VelritoBasePlatform.getInstance().setBindAccount(this, account);
			} else if(!isFileExist){
				FileUtil.writeFile(filePath, "bindAccount_file.db", account);
			}
		} catch (IOException e) {
			e.printStackTrace();
			account = "";
		}
		// For a non-empty account whose velrito_<account>.png image is missing, the image is
		// rebuilt from the drawable resource and saved again.
		if(! "".equals(account) && !FileUtil.isFileExist(filePath, "velrito_" + account + ".png")) {
			Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), getVelritoResIdForDrawable("eff_guest_tryplay_findback_account_save"));
			String savedPath = VelritoBitmapUtil.saveVelritoCountBitmap(this, srcBitmap, account);
			VelritoLog.e(TAG, "save account again is success:" + savedPath);
		}
		// Dismisses the loading indicator shown by the bound-account dialog in guestLogin.
		disLoading();
		return account;
	}
	
	/**
	 * The back key is reported as unhandled and never passed to the base class, so its default
	 * back handling does not run on this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) return false;
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * History is a comma-terminated string such as "bob,alice,". split drops the trailing empty
	 * entry, giving two suggestions. An empty history splits into one empty entry, so the hint
	 * uses a literal 0 for that case instead of the array length.
	 */
	private void initAutoComplete(AutoCompleteTextView auto) {
        SharedPreferences sp = getSharedPreferences(VELRITO_USER, Context.MODE_PRIVATE);

        longhistory=sp.getString(autoUseNameField, "");
        String[] hisArrays;
        
        //历史记录中,下拉列表的对应值
        hisArrays = longhistory.split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, hisArrays);
        
        //下拉列表使用历史记录的副本
        String[] newHisArrays = new String[hisArrays.length];
        System.arraycopy(hisArrays, 0, newHisArrays, 0, hisArrays.length);
        // Only this adapter, backed by the copy, is attached to the field.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, newHisArrays);
        auto.setAdapter(adapter);
        // The drop-down height is given in pixels.
        auto.setDropDownHeight(250);
        //用户只输入一个字符后,就会提示以该字符开头的用户名
        auto.setThreshold(1);
        if("".equals(longhistory)){
        	auto.setCompletionHint(getResString("velrito_account_lately") + "0" + getResString("velrito_account_record"));
        }else{
        	auto.setCompletionHint(getResString("velrito_account_lately") + hisArrays.length + getResString("velrito_account_record"));
        }
	}
	
	/**
	 * Adds the typed username at the front of the history unless it is already present. The match
	 * wraps the stored string in commas. Example: with history "alice,bob," and text "bob",
	 * ",alice,bob," contains ",bob,", so nothing changes.
	 */
	private void saveUserHistory(AutoCompleteTextView auto){
        String text = auto.getText().toString();
        //账号不在历史记录中时才更新记录
        SharedPreferences sp = getSharedPreferences(VELRITO_USER, Context.MODE_PRIVATE);
        String longhistory = sp.getString(autoUseNameField, "");
        String[] hisArrays = longhistory.split(",");
        if (!("," + longhistory).contains("," + text + ",")) {
			StringBuilder sb;
			//历史记录达到10条时去掉最旧的一条
			if(hisArrays.length >= 10){
				// The trailing comma is removed, the last remaining comma is found, and everything
				// after it is cut. So "j,...,b,a," becomes "j,...,b," before the new name is
				// prepended.
				String longhistorySubstring = longhistory.substring(0, longhistory.length() - 1);
				int lastIndex = longhistorySubstring.lastIndexOf(",");
				sb = new StringBuilder(longhistory.substring(0, lastIndex + 1));
			}else{
				sb = new StringBuilder(longhistory);
			}
			// Example: with an empty history and the text "bob", the result is "bob,", which keeps
			// the comma-terminated form.
			sb.insert(0, text + ",");
			sp.edit().putString(autoUseNameField, sb.toString()).commit();
		}
	}
	
	/**
	 * Returns an empty string when external storage is unavailable, the file is missing or reading
	 * fails; otherwise it returns the file contents.
	 */
	private String getGameName() {
		String gameName = "";
		try {
			if(!FileUtil.isSdCardAvailable()) 
				gameName = "";
			else if(!FileUtil.isFileExist(filePath, "game_name_file.db"))
				gameName = "";
			else gameName = FileUtil.readFile(filePath, "game_name_file.db");
		} catch (IOException e) {
			e.printStackTrace();
			gameName = "";
		}
		return gameName;
	}
	
	/**
	 * getPreferences stores data per activity class, so this time is kept for this login screen
	 * only.
	 */
	private void saveCurrentTime() {
		long time = System.currentTimeMillis();
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		sp.edit().putLong("guest_login_time", time).commit();
	}
	
	private long getLoginTime() {
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		return sp.getLong("guest_login_time", 0);
	}
	
	/**
	 * 24 × 60 × 60 × 1000 × 3 = 259,200,000 ms, which is three days: the window in which guest
	 * login skips the warning dialog.
	 */
	private Long timeDistance() {
		long second = 1000;
		long min = 60;
		long hour = 60;
		long day = 24;
		return day * hour * min * second * 3;
	}
	
}
