/*
 * Shows a form that binds the user passed in through the intent to a new account name and
 * password, and then handles the server's answer. The submit button or the Go key on the
 * confirm-password field calls bindUser. bindUser validates the fields with hasInputError, checks
 * the network and machine code, and sends the request through the injected action. requestSuccess
 * handles only guest-bind responses. On code 10000 it notifies the bind listener, stores login and
 * bind state through the platform singleton and on the SD card, then continues to payment or
 * customer service depending on the bindtype extra. setLandScape and setVertical size the views
 * from fractions of the screen height or width.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoBindAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoBitmapUtil;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.efunfunplatformbasesdk.util.VelritoConstant;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.efunfunplatformbasesdk.util.FileUtil;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;

import java.io.IOException;
import java.util.Map;

/**
 * 账号绑定页面
 * @ClassName: VelritoBindActivity 
 * @Description: 账号绑定页面 
 *
 */
@ContentViewInject(defType="layout", name="velrito_bind")
public class VelritoBindActivity extends VelritoBaseView {

	/**
	 * TAG is the log tag used when the saved bind info is logged after a successful bind.
	 */
	private String TAG = getClass().getSimpleName();
	@ViewInject(defType="id", name="eff_bind_top")
	private RelativeLayout top;
	@ViewInject(name="eff_bind_title")
	private TextView title;
	@ViewInject(defType="id", name="eff_bind_back", onClick="onClick")
	private Button back;
	@ViewInject(defType="id", name="eff_bind_name_layout")
	private LinearLayout accountLayout;
	@ViewInject(defType="id", name="eff_bind_password_layout")
	private LinearLayout passwordLayout;
	@ViewInject(defType="id", name="eff_reg_confirm_password")
	private LinearLayout sec_passwordLayout;
	@ViewInject(name="eff_bind_text_account")
	private TextView account_text;
	@ViewInject(name="eff_bind_text_password")
	private TextView password_text;
	@ViewInject(name="eff_bind_text_password_src")
	private TextView sec_password_text;
	@ViewInject(name="eff_bind_input_name")
	private EditText account;
	@ViewInject(name="eff_bind_input_pw")
	private EditText password;
	@ViewInject(name="eff_bind_input_conpw")
	private EditText sec_password;
	@ViewInject(defType="id", name="eff_bind_submit", onClick="onClick")
	private TextView submit;
	@ActionInject
	private VelritoBindAction action;
	private String rid;
	private String role;
	private VelritoServerInfo server;
	/**
	 * Holds the name last submitted by bindUser. requestSuccess reads it to store the bound
	 * account, so it has to be set before userBind is called.
	 */
	private String accountName;
	private String bindType;
	private VelritoUser userInfo;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The userinfo extra has to be present: bindUser reads its login id, and the pay and
		// customer-service steps pass it on with serverinfo, role and rid.
		userInfo = getIntent().getParcelableExtra("userinfo");
		server = getIntent().getParcelableExtra("serverinfo");
		// bindType chooses what follows a successful bind: PAY_BIND_TYPE opens payment,
		// CS_BIND_TYPE opens customer service, and any other value stops after saving.
		bindType = getIntent().getStringExtra("bindtype");
		role = getIntent().getStringExtra("role");
		rid = getIntent().getStringExtra("rid");	
				
		// Pressing Go on the confirm-password field submits just like the submit button. Returning
		// false still lets the editor apply its default handling of the key.
		sec_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO){
					bindUser();
				}
				return false;
			}
		});
	}
	
	public void onClick(View v){
		if (v == back){
			finish();
		}
		
		if (v == submit){
			bindUser();
		}
	}

	@Override
	public void setLandScape() {
		super.setLandScape();
		su.setViewLayoutParams(top, 1, 0.14444445f);
		su.setViewLayoutParams(title, 1, 0.11666667f);
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenHeight()*0.048611112f);
		su.setViewLayoutParams(accountLayout, 0.8125f, 0.11666667f);
		su.setViewLayoutParams(passwordLayout, 0.8125f, 0.11666667f);
		su.setViewLayoutParams(sec_passwordLayout, 0.8125f, 0.11666667f);
		su.setViewLayoutParams(submit, 0.8125f, 0.097222224f);
		su.setViewLayoutMagin(accountLayout, 0.11666667f, 1);
		su.setViewLayoutMagin(passwordLayout, 0.027777778f, 1);
		su.setViewLayoutMagin(sec_passwordLayout, 0.033333335f, 1);
		su.setViewLayoutMagin(submit, 0.05f, 1);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f*su.getScreenHeight());
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f*su.getScreenHeight());
		password.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenHeight()*0.048611112f);
		account.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenHeight()*0.048611112f);
		sec_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenHeight()*0.048611112f);
		account_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f*su.getScreenHeight());
		password_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f*su.getScreenHeight());
		sec_password_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f*su.getScreenHeight());
	}

	@Override
	public void setVertical() {
		su.setViewLayoutParams(top, 1, 0.08125f);
		su.setViewLayoutParams(title, 1, 0.065625f);
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenWidth()*0.048611112f);
		su.setViewLayoutParams(accountLayout, 0.9444444f, 0.065625f);
		su.setViewLayoutParams(passwordLayout, 0.9444444f, 0.065625f);
		su.setViewLayoutParams(submit, 0.9444444f, 0.0625f);
		su.setViewLayoutParams(sec_passwordLayout, 0.9444444f, 0.065625f);
		su.setViewLayoutMagin(accountLayout, 0.065625f, 1);
		su.setViewLayoutMagin(sec_passwordLayout, 0.027777778f, 1);
		su.setViewLayoutMagin(passwordLayout, 0.027777778f, 1);
		su.setViewLayoutMagin(submit, 0.05f, 1);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f*su.getScreenWidth());
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f*su.getScreenWidth());
		password.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenWidth()*0.048611112f);
		account.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenWidth()*0.048611112f);
		sec_password.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getScreenWidth()*0.048611112f);
		account_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f*su.getScreenWidth());
		password_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f*su.getScreenWidth());
		sec_password_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.055555556f*su.getScreenWidth());
	}

	@Override
	public void requestSuccess(Form form) {
		// The loading shown by bindUser is dismissed first, whatever the response type or code.
		disLoading();
		
		// Only guest-bind responses are handled. Their map carries an Integer code and, on
		// success, the bound VelritoUser under "user".
		if (form.getRequestType() == VelritoConfig.VELRITO_GUEST_BIND_TYPE){
			Map<String, Object> map = form.getData();
			int code = (Integer) map.get("code");
			if (code == 10000){
				showToast(getResString("eff_bind_suc"));
				VelritoUser user = (VelritoUser) map.get("user");
				// A registered bind listener hears the bound user. Saving the login info, the bind
				// flag and files, and the pay or customer-service hand-off follow either way.
				if(VelritoBasePlatform.getInstance().getBindListener() != null){
					VelritoBasePlatform.getInstance().getBindListener().onBindResult(user);
				}
				//绑定成功，则保存绑定信息
				VelritoBasePlatform.getInstance().saveLoginInfo(VelritoBindActivity.this, user, true, "");
				//设置账号已经绑定成功
				VelritoBasePlatform.getInstance().setIsBindState(VelritoBindActivity.this,true);

				// The bind account and the SD card files are written only after the listener and
				// login info. An IOException here is printed and does not stop the pay or
				// customer-service step below.
				try {
					VelritoBasePlatform.getInstance().setBindAccount(this, accountName);
					//存储账号和头像的数据
					if(FileUtil.isSdCardAvailable()){
						//存储已经绑定
						FileUtil.writeFile(FileUtil.getSdCardPath()+"/velrito/"+"BB", "isBindState_file.db", "true");
						//存储绑定的账号
						FileUtil.writeFile(FileUtil.getSdCardPath()+"/velrito/"+"BB", "bindAccount_file.db", accountName);
						//存储账号头像
						Bitmap avatarImg = BitmapFactory.decodeResource(getResources(), getVelritoResIdForDrawable("eff_guest_tryplay_findback_account_save"));
						String ret = VelritoBitmapUtil.saveVelritoCountBitmap(VelritoBindActivity.this, avatarImg, accountName);
						VelritoLog.e(TAG, "save bind info : "+ret);
					}			
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(VelritoConstant.PAY_BIND_TYPE.equals(bindType)){
					//调支付
					VelritoBasePlatform.getInstance().obvaNia(this, userInfo, server, role, rid, VelritoBasePlatform.getInstance().getBindListener(), VelritoBasePlatform.getInstance().getPageCloseListener());
				}else if(VelritoConstant.CS_BIND_TYPE.equals(bindType)){
					//调客服
					VelritoBasePlatform.getInstance().velritoCSCenter(this, userInfo, server, role, VelritoBasePlatform.getInstance().getBindListener());
				}
			}else if (code == 10003){
				showToast(getResString("eff_bind_fail_10003"));
			}else if (code == 10004){
				showToast(getResString("eff_bind_fail_10004"));
			}else if (code == 10005){
				showToast(getResString("eff_bind_fail_10005"));
			}else {
				showToast(getResString("eff_bind_fail")
						+getResString("velrito_error_code")+code);
			}
		}
	}

	private boolean hasInputError(){
		boolean hasError = false;
		String accountText = account.getText().toString().trim();
		String passwordText = password.getText().toString().trim();
		String confirmText = sec_password.getText().toString().trim();
		
		if (accountText == null || accountText.equals("") || accountText.length() < 6 || accountText.length() >32){
			hasError = true;
			showToast(getResString("eff_reg_account_format_hint"));
			return hasError;
		}
		if (accountText.length() > 32){
			hasError = true;
			showToast(getResString("eff_reg_input_name_email"));
			return hasError;
		}else {
			if (accountText.contains("@") && accountText.contains(".")){
				if (!VelritoSDKUtil.validateEmail(accountText)){
					hasError = true;
					showToast(getResString("eff_reg_email_format_error"));
					return hasError;
				}
			}else {
				if (!VelritoSDKUtil.validateAccount(accountText)){
					hasError = true;
					showToast(getResString("eff_reg_account_format_error"));
					return hasError;
				}
			}
		}
		if (passwordText.equals("") || passwordText.length() < 6){
			hasError = true;
			showToast(getResString("velrito_password_limit"));
			return hasError;
		}
		if (confirmText.equals("") || confirmText.length() < 6){
			hasError = true;
			showToast(getResString("eff_reg_se_pw_limit"));
			return hasError;
		}
		if (!confirmText.equals(passwordText)){
			hasError = true;
			showToast(getResString("eff_reg_conpw_error"));
			return hasError;
		}
		return hasError;
	}

	/**
	 * A missing network shows an alert, and an empty machine code shows a toast. Either one
	 * returns before the loading dialog appears, so no request is sent without both.
	 */
	private void bindUser(){
		if (!hasInputError()){
			if (!VelritoSDKUtil.checkNetworkState(this)){
				showAlertDialog();
				return;
			}

			String machineId = VelritoSDKUtil.getMachineCode(this);
			if (machineId == null || "".equals(machineId)){
				showToast(getResString("velrito_get_mac_fail"));
				return;
			}
			showLoading();
			// accountName is the trimmed text that validation checked; it is sent to userBind and
			// later saved as the bound account.
			accountName = account.getText().toString().trim();
			// The request carries the account name, the password, the passed-in user's login id,
			// the machine code and the platform key.
			action.userBind(accountName, password.getText().toString()
					, userInfo.getLoginId(), machineId, VelritoBasePlatform.getInstance().getKey());
		}
	}
	
	@Override
	public void requestFail(Form form) {
		// Any failed request clears the loading and shows the generic network-failure toast,
		// without checking the request type.
		disLoading();
		showToast(getResString("velrito_network_fail"));
	}


	
}
