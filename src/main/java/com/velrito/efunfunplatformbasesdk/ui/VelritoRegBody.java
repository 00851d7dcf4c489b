/*
 * Builds one registration form page, inflated from the velrito_reg_body layout, in either phone
 * mode or email/account mode chosen at construction. The owning VelritoRegActivity calls
 * setVertical or setLandScape to size and place the form rows and attach the submit handler, then
 * adds getView to its pager. Submit clicks and the Go key on the confirm field both run
 * velritoReg. It validates the input locally and reports the first problem through the activity's
 * toast. Only after every check passes does it show loading and hand the username, password and
 * mode to the shared VelritoRegAction.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrito.efunfunplatformbasesdk.action.VelritoRegAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.utils.ScreenUtil;
import com.velrito.utils.ViewUtil;
import com.velrito.view.annotation.ViewInject;

import java.util.regex.Pattern;

/**
 * Receives clicks only from submit, registered in each orientation hook.
 */
public class VelritoRegBody implements View.OnClickListener{

	@ViewInject(defType="id", name="eff_reg_name")
	private LinearLayout name;
	
	@ViewInject(defType="id", name="eff_reg_password")
	private LinearLayout pw;
	
	@ViewInject(defType="id", name="eff_reg_confirm_password")
	private LinearLayout conpw;
	
	@ViewInject(defType="id", name="eff_reg_name_text")
	private TextView nameText;
	
	@ViewInject(defType="id", name="eff_reg_pw_text")
	private TextView pwText;
	
	@ViewInject(defType="id", name="eff_reg_conpw_text")
	private TextView conpwText;
	
	@ViewInject(defType="id", name="eff_reg_input_name")
	private EditText inputName;
	
	@ViewInject(defType="id", name="eff_reg_input_pw")
	private EditText inputPw;
	
	@ViewInject(defType="id", name="eff_reg_input_conpw")
	private EditText inputConPw;
	
	@ViewInject(defType="id", name="eff_submit")
	private TextView submit;
	
	private View view;
	/**
	 * true means phone mode; false switches the name field to email input and turns on the
	 * email/account checks in velritoReg.
	 */
	private boolean isPhone = true;
	private Context context;
	private VelritoRegActivity activity;
	private VelritoRegAction action;
	private String phoneNum;
	
	public VelritoRegBody(Context context, VelritoRegActivity activity, boolean isPhone, VelritoRegAction action) {
		this.context = context;
		this.activity = activity;
		this.isPhone = isPhone;
		this.action = action;
		
		initView();
	}
	
	private void initView(){
		// The layout is resolved by name at runtime and ViewUtil.inject fills the annotated fields
		// from it, so no field may be used before these two lines run.
		view = View.inflate(context, context.getResources().getIdentifier(
				"velrito_reg_body", "layout", context.getPackageName()), null);
		ViewUtil.inject(this, view, context);
		
		// Phone mode keeps the layout's own hint and input type.
		if (!isPhone) {
			inputName.setHint(getString("eff_reg_input_name_email"));
			inputName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		}
		
		// Go on the last field submits the same way the button does; returning false lets the
		// editor keep its default handling.
		inputConPw.setImeOptions(EditorInfo.IME_ACTION_GO);
		inputConPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					velritoReg();
				}
				return false;
			}
		});
	}
	
	public View getView(){
		return view;
	}
	
	/**
	 * Portrait sizes and margins scale with screen width and height; on a 720×1280 screen the rows
	 * start at top margins 80, 186, 292 and 492 px, each 20 px from the left.
	 */
	public void setVertical(ScreenUtil su){
		su.setViewLayoutParams(name, (float) 0.9444444, (float) 0.0625);
		su.setViewLayoutParams(pw, (float) 0.9444444, (float) 0.0625);
		su.setViewLayoutParams(conpw, (float) 0.9444444, (float) 0.0625);
		su.setViewLayoutParams(submit, (float) 0.9444444, (float) 0.0625);
		
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenWidth());
		pwText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenWidth());
		conpwText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenWidth());
		
		inputName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)  0.048611112*su.getScreenWidth());
		inputPw.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)  0.048611112*su.getScreenWidth());
		inputConPw.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)  0.048611112*su.getScreenWidth());
		
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.06944445*su.getScreenWidth());
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(name.getLayoutParams());
		params.topMargin = (int)(0.0625F*su.getScreenHeight());
		params.leftMargin = (int)(0.027777778F*su.getScreenWidth());
		name.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(pw.getLayoutParams());
		params.topMargin = (int)(0.1453125F*su.getScreenHeight());
		params.leftMargin = (int)(0.027777778F*su.getScreenWidth());
		pw.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(conpw.getLayoutParams());
		params.topMargin = (int)(0.228125F*su.getScreenHeight());
		params.leftMargin = (int)(0.027777778F*su.getScreenWidth());
		conpw.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(submit.getLayoutParams());
		params.topMargin = (int)(0.384375F*su.getScreenHeight());
		params.leftMargin = (int)(0.027777778F*su.getScreenWidth());
		submit.setLayoutParams(params);
		
		// Set in both orientation hooks, so submit responds only once one of them has run; a later
		// call just replaces the same listener.
		submit.setOnClickListener(this);
	}
	
	/**
	 * Landscape uses larger left margins and height-based text; on a 1280×720 screen the rows
	 * start at top margins 56, 148, 240 and 370 px, each 120 px from the left.
	 */
	public void setLandScape(ScreenUtil su){
		su.setViewLayoutParams(name, (float) 0.8125, (float) 0.097222224);
		su.setViewLayoutParams(pw, (float) 0.8125, (float) 0.097222224);
		su.setViewLayoutParams(conpw, (float) 0.8125, (float) 0.097222224);
		su.setViewLayoutParams(submit, (float) 0.8125, (float) 0.097222224);
		
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenHeight());
		pwText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenHeight());
		conpwText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenHeight());
		
		inputName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)  0.048611112*su.getScreenHeight());
		inputPw.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)  0.048611112*su.getScreenHeight());
		inputConPw.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)  0.048611112*su.getScreenHeight());
		
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.06944445*su.getScreenHeight());
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(name.getLayoutParams());
		params.topMargin = (int)(0.07777778F*su.getScreenHeight());
		params.leftMargin = (int)(0.09375F*su.getScreenWidth());
		name.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(pw.getLayoutParams());
		params.topMargin = (int)(0.20555556F*su.getScreenHeight());
		params.leftMargin = (int)(0.09375F*su.getScreenWidth());
		pw.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(conpw.getLayoutParams());
		params.topMargin = (int)(0.33333334F*su.getScreenHeight());
		params.leftMargin = (int)(0.09375F*su.getScreenWidth());
		conpw.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(submit.getLayoutParams());
		params.topMargin = (int)(0.5138889F*su.getScreenHeight());
		params.leftMargin = (int)(0.09375F*su.getScreenWidth());
		submit.setLayoutParams(params);
		
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		velritoReg();
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, each showing one toast: empty
	 * fields, password length, the email-mode username rules, the confirmation match, then the
	 * network. Nothing is trimmed, so spaces count as characters.
	 */
	public void velritoReg(){
		String username = inputName.getText().toString();
		String password = inputPw.getText().toString();
		String confirmpassword = inputConPw.getText().toString();
		
		if(TextUtils.isEmpty(username)){
			activity.showToast(getString("eff_reg_name_not_null"));
			return;
		}
		
		if(TextUtils.isEmpty(password)){
			activity.showToast(getString("eff_reg_pw_not_null"));
			return;
		}
		
		if(TextUtils.isEmpty(confirmpassword)){
			activity.showToast(getString("eff_reg_conpw_not_null"));
			return;
		}
		
		// A 5-character password is rejected here and a 33-character one by the next check;
		// lengths 6 and 32 both pass.
		if(password.length()<6) {
			activity.showToast(getString("eff_reg_pw_little"));
			return;
		}
		
		if(password.length()>32) {
			activity.showToast(getString("eff_reg_pw_much"));
			return;
		}
		
		// Phone mode sends the username on with no format check beyond being non-empty.
		if(!isPhone) {
			// Both length bounds, 6 and 32, share the same message.
			if(username.length()<6) {
				activity.showToast(getString("eff_reg_by_email_error"));
				return;
			}
			
			if(username.length()>32) {
				activity.showToast(getString("eff_reg_by_email_error"));
				return;
			}
			// 邮箱
			if(username.contains("@") && username.contains(".")) {
				if(!VelritoSDKUtil.validateEmail(username)) {
					activity.showToast(getString("eff_reg_email_format_error"));
					return;
				}
			// 账号
			} else {
				if(!VelritoSDKUtil.validateAccount(username)){
					activity.showToast(getString("eff_reg_account_format_error"));
					return;
				}
			}
		}
		
		// Compared only after the format checks, so a mismatch is the last input error reported.
		if(!password.equals(confirmpassword)){
			activity.showToast(getString("eff_reg_conpw_error"));
			return;
		}
		
		// When offline, the activity's alert dialog is shown and no request is sent.
		if(!VelritoSDKUtil.checkNetworkState(context)){
			activity.showAlertDialog();
			return;
		}
		
		// Loading is shown before the request; the activity hides it on a failed request or a
		// non-success response code.
		activity.showLoading();
		action.userRegister(username, password, isPhone);
	}
	
	/**
	 * Resolves a string resource by name; an unknown name gives identifier 0, which makes
	 * Context.getString throw Resources.NotFoundException.
	 */
	public String getString(String name){
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
	
	/**
	 * Matches only ASCII digits and accepts the empty string, since the pattern allows zero
	 * digits.
	 */
	public boolean isNumeric(String str){ 
		Pattern pattern = Pattern.compile("[0-9]*"); 
		return pattern.matcher(str).matches();
	}
}
