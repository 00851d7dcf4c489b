/*
 * Builds and drives the two account-recovery forms shown by VelritoFindBackAccountActivity: an
 * email form that submits through a VelritoForgetPassAction, and a five-field form that submits
 * through a VelritoTryPlayFindbackAction. Both layouts are inflated once when the object is built.
 * getOfficial and getTryPlay inject that layout's widgets into this object's fields, size them for
 * portrait or landscape, and wire the submit button and the keyboard Go action to one validation
 * method. A failed check shows a toast from the activity's string resources; a valid form shows
 * loading and calls the action, so the matching setter must run before any submit. holdSubmit
 * starts a 60-second countdown on a Timer thread that relabels the email button through the
 * handler and blocks email submits until it reaches zero.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velrito.efunfunplatformbasesdk.action.VelritoForgetPassAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoTryPlayFindbackAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.utils.ScreenUtil;
import com.velrito.utils.ViewUtil;
import com.velrito.view.annotation.ViewInject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 找回账号页面的官方找回和试玩找回布局的填充
 */
public class VelritoFindBackBody implements OnClickListener {
	private final String TAG = "VelritoFindBackBody";
	/**
	 * Hosting activity; it supplies the inflater, resources, strings, screen size, toasts, the
	 * loading view, the network alert dialog and su.
	 */
	private VelritoFindBackAccountActivity context;
	private LayoutInflater inflater;
	private View officialView;// 官方布局
	private View tryPlayView;// 试玩布局

	/**
	 * Checked only by officialFindBack. holdSubmit clears it and the timer task sets it again when
	 * remainSeconds reaches 0.
	 */
	private boolean canSubmit = true;// 标记提交按钮是否可点击
	/**
	 * The timer task lowers this by one each second; holdSubmit resets it to 60 before starting
	 * the timer.
	 */
	private int remainSeconds = 60;// 剩余秒数(60s)
	/**
	 * Message codes between the timer task and the handler: NO_SUBMIT carries the remaining count
	 * under the "seconds" key, CAN_SUBMIT carries no data.
	 */
	private final static int NO_SUBMIT = 1;
	private final static int CAN_SUBMIT = 2;

	/**
	 * Screen helper copied from the activity in init; the sizing methods pass it fractional sizes
	 * and margins and read screen width and height from it for text sizes.
	 */
	private ScreenUtil su;

	/**
	 * 需要的控件以及属性，用于设置布局属性
	 */
	// 布局整体
	@ViewInject(defType = "id", name = "eff_tv_declare")
	private TextView declare;// 声明(提示)
	// 官方布局
	@ViewInject(defType = "id", name = "eff_find_back_ly")
	private LinearLayout emailLayout;
	/**
	 * The official-form fields are used only after getOfficial has run ViewUtil.inject on
	 * officialView, and the try-play fields only after getTryPlay has run it on tryPlayView.
	 */
	@ViewInject(defType = "id", name = "eff_find_back_mail")
	private EditText emailEditText;
	@ViewInject(defType = "id", name = "eff_bt_commit", onClick = "onClick")
	private Button officialSubmit;
	// 试玩布局
	@ViewInject(defType = "id", name = "eff_ly_uid")
	private LinearLayout uid_layout;
	@ViewInject(defType = "id", name = "eff_tv_uid")
	private TextView uid_textView;
	@ViewInject(defType = "id", name = "eff_et_uid")
	private EditText uid_editText;
	@ViewInject(defType = "id", name = "eff_ly_recovery")
	private LinearLayout recovery_layout;
	@ViewInject(defType = "id", name = "eff_tv_recovery")
	private TextView recovery_textView;
	@ViewInject(defType = "id", name = "eff_et_recovery")
	private EditText recovery_editText;
	@ViewInject(defType = "id", name = "eff_ly_account")
	private LinearLayout account_layout;
	@ViewInject(defType = "id", name = "eff_tv_account")
	private TextView account_textView;
	@ViewInject(defType = "id", name = "eff_et_account")
	private EditText account_editText;
	@ViewInject(defType = "id", name = "eff_ly_password")
	private LinearLayout password_layout;
	@ViewInject(defType = "id", name = "eff_tv_password")
	private TextView password_textView;
	@ViewInject(defType = "id", name = "eff_et_password")
	private EditText password_editText;
	@ViewInject(defType = "id", name = "eff_ly_surepass")
	private LinearLayout surepass_layout;
	@ViewInject(defType = "id", name = "eff_tv_surepass")
	private TextView surepass_textView;
	@ViewInject(defType = "id", name = "eff_et_surepass")
	private EditText surepass_editText;
	@ViewInject(name = "eff_bt_commit_try_play")
	private Button tryPlaySubmit;

	/**
	 * 官方找回点击确定请求数据的实体类
	 */
	private VelritoForgetPassAction officialAction;
	/**
	 * 试玩（微会员）找回
	 */
	private VelritoTryPlayFindbackAction tryPlayAction;

	/**
	 * 利用handler动态更新提交按钮
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for each message the timer task sends, e.g. seconds = 59 gives the resend label
			// followed by "(59)"; CAN_SUBMIT replaces the counter with the retry label.
			if (msg.what == NO_SUBMIT) {// 当提交按钮不可点击
				int seconds = msg.getData().getInt("seconds");
				officialSubmit.setText(context
						.getResString("eff_forget_send_again")
						+ "(" + seconds + ")");
			} else if (msg.what == CAN_SUBMIT) {// 当提交按钮可点击
				officialSubmit.setText(context.getResString("velrito_retry"));
			}
		}
	};

	public VelritoFindBackBody(VelritoFindBackAccountActivity context) {
		this.context = context;
		inflater = context.getLayoutInflater();
		init();// init函数必须要在后面，保证context被初始化
	}

	/**
	 * 查找布局文件
	 */
	private void init() {
		// Read from the activity here, so the activity's su must already be set when this object
		// is built.
		su = context.su;
		// Both layouts are looked up by resource name in the app package and inflated with no
		// parent; getIdentifier returns 0 when no such name exists.
		officialView = inflater.inflate(context.getResources().getIdentifier(
				"velrito_findback_official_layout", "layout",
				context.getPackageName()), null);
		tryPlayView = inflater.inflate(context.getResources().getIdentifier(
				"velrito_findback_try_play_layout", "layout",
				context.getPackageName()), null);
	}

	/**
	 * 获取官方找回布局
	 * 
	 * @return 官方找回的布局
	 */
	public View getOfficial() {
		// 注入官方布局的控件
		ViewUtil.inject(this, officialView, context);
		// 设置横竖屏的尺寸属性
		if (context.getScreenHeight() > context.getScreenWidth()) {// 竖屏
			// Portrait only when height is strictly greater than width; a square screen takes the
			// landscape branch.
			setVertical(true);
		} else {// 横屏
			setLandScape(true);
		}
		// The button click and the Go key on the email field both lead to officialFindBack.
		officialSubmit.setOnClickListener(this);
		emailEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					officialFindBack();
				}
				// Returning false leaves the event unconsumed, so the editor's default action
				// handling still runs.
				return false;
			}
		});
		return officialView;

	}

	/**
	 * 获取试玩找回布局
	 * 
	 * @return 试玩找回的布局
	 */
	public View getTryPlay() {
		// 注入试玩布局的控件
		ViewUtil.inject(this, tryPlayView, context);
		// 设置横竖屏的尺寸属性
		if (context.getScreenHeight() > context.getScreenWidth()) {// 竖屏
			// Passing false makes the sizing methods work on the try-play widgets instead of the
			// email form.
			setVertical(false);
		} else {// 横屏
			setLandScape(false);
		}
		tryPlaySubmit.setOnClickListener(this);
		// Go on the last field, the password confirmation, submits the whole try-play form.
		surepass_editText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					tryPlayFindBack();
				}
				return false;
			}
		});
		return tryPlayView;
	}

	/**
	 * 响应控件点击事件
	 */
	@Override
	public void onClick(View v) {
		// One instance listens to both buttons; identity comparison with the injected fields
		// chooses the form.
		if (v == officialSubmit) {// 官方提交
			officialFindBack();
		} else if (v == tryPlaySubmit) {// 试玩找回
			tryPlayFindBack();
		}
	}

	/**
	 * 官方找回点击确定提交表单到服务器
	 */
	private void officialFindBack() {
		// The raw text is passed to validateEmail and to the action, while the emptiness and
		// length checks use the trimmed value.
		String email = emailEditText.getText().toString();
		// The network check comes before canSubmit, so the alert dialog still appears during a
		// countdown.
		if (!VelritoSDKUtil.checkNetworkState(context)) {
			context.showAlertDialog();
		} else if (canSubmit) {// 如果提交按钮是可以点击的
			if (email == null || "".equals(email.trim())) {
				context.showToast(context
						.getResString("velrito_email_not_null"));
			} else if (email.trim().length() < 6) {
				context.showToast(context.getResString("velrito_email_limit"));
			} else if (!VelritoSDKUtil.validateEmail(email)) {
				context.showToast(context
						.getResString("eff_reg_email_format_error"));
			} else {
				// This method does not start the countdown; canSubmit changes only through
				// holdSubmit and the timer task. officialAction is called directly, so
				// setOfficialAction must have run.
				context.showLoading();
				officialAction.forgetPassSubmit(email);
			}
		}
	}

	/**
	 * 试玩找回点击确定提交表单到服务器
	 */
	private void tryPlayFindBack() {
		// All five inputs are trimmed first, so a field holding only spaces counts as empty in
		// paramsIsEmpty.
		String uid = uid_editText.getText().toString().trim();
		String repwd = recovery_editText.getText().toString().trim();
		String uname = account_editText.getText().toString().trim();
		String passWord = password_editText.getText().toString().trim();
		String surePass = surepass_editText.getText().toString().trim();
		// Unlike the email form, this path has no canSubmit gate and can be submitted during a
		// countdown.
		if (!VelritoSDKUtil.checkNetworkState(context)) {
			context.showAlertDialog();
		} else {
			// Returns the 1-based position of the first empty value in argument order, e.g. an
			// empty account field gives "3" and the toast key eff_find_back_params_not_null_3.
			String result = paramsIsEmpty(uid, repwd, uname, passWord, surePass);
			if (!result.equals("0")) {// 某项不能为空
				context.showToast(context
						.getResString("eff_find_back_params_not_null_" + result));
			} else {// 所有参数都不为空
				// Checks run in a fixed order and only the first failure is shown: the account
				// must be 6 to 32 characters and a valid email, then the password 6 to 32
				// characters and equal to the confirmation.
				if (uname.length() < 6) {// 邮箱帐号长度小于6位
					context.showToast(context
							.getResString("velrito_account_limit"));
				} else if (uname.length() > 32) {// 邮箱帐号超过32位
					context.showToast(context
							.getResString("velrito_account_much"));
				} else if (!VelritoSDKUtil.validateEmail(uname)) {// 判断邮箱格式是否正确
					context.showToast(context
							.getResString("eff_reg_email_format_error"));
				} else if (passWord.length() < 6) {// 密码小于6位
					context.showToast(context
							.getResString("eff_reg_pw_little"));
				} else if (passWord.length() > 32) {// 密码大于32位
					context.showToast(context.getResString("eff_reg_pw_much"));
				} else if (!passWord.equals(surePass)) {// 两次密码输入不符
					context.showToast(context
							.getResString("eff_reg_conpw_error"));
				} else {// 所有参数符合情况
					// A null or empty machine code stops the submit before loading is shown.
					String machineId = VelritoSDKUtil.getMachineCode(context);
					if (machineId == null || "".equals(machineId)) {
						context.showToast(context
								.getResString("velrito_get_mac_fail"));
					} else {
						context.showLoading();
						// The argument order differs from the order the fields were read: uid,
						// account, password, recovery value, machine code.
						tryPlayAction.tryPlayFindback(uid, uname, passWord,
								repwd, machineId);
					}
				}
			}
		}
	}

	/**
	 * 提交按钮在60s内不可用（防重复提交）
	 */
	public void holdSubmit() {
		// Resets the count on each call, so the label starts again from 59 on the first tick.
		canSubmit = false;
		remainSeconds = 60;
		setTimmer();
	}

	/**
	 * 设置定时器，提交按钮不可用60s
	 */
	private void setTimmer() {
		// The task runs on the Timer's own background thread, so button text is changed only
		// through the handler's messages.
		final Timer timer = new Timer();
		// First run after 1000 ms, then every 1000 ms: starting from 60 the label shows 59 down to
		// 1, and the sixtieth tick reaches 0 and re-enables submitting.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				remainSeconds -= 1;
				Bundle bundle = new Bundle();
				bundle.putInt("seconds", remainSeconds);
				Message msg = new Message();
				// canSubmit is set before the message is sent, and timer.cancel stops further runs
				// once the count reaches zero.
				if (remainSeconds == 0) {// 60s已经用完
					canSubmit = true;
					msg.what = CAN_SUBMIT;
					handler.sendMessage(msg);
					timer.cancel();// 按钮可用，并且关闭定时器
				} else {// 60s不用完的话继续更新按钮显示
					msg.what = NO_SUBMIT;
					// Only NO_SUBMIT messages carry the bundle; the CAN_SUBMIT message is sent
					// without data.
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * 横屏设置控件尺寸
	 * 
	 * @param isOfficial
	 *            是否官方找回
	 */
	public void setLandScape(final boolean isOfficial) {
		// Landscape sizes: text sizes are pixels taken from screen height, e.g. 7/144 of a 720 px
		// height gives 35 px for the email text.
		if (isOfficial) {
			// 邮箱
			su.setViewLayoutParams(emailLayout, 0.8125f, 0.11805555f);
			su.setViewLayoutMagin(emailLayout, 0.09375f, 0.11805555f,
					0f, 0f);
			su.setViewLayoutParams(emailEditText, 0.75f, 0.11805555f);
			su.setViewLayoutMagin(emailEditText, 0.03125f, 0f, 0f, 0f);
			emailEditText
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f / 144 * su.getScreenHeight());
			// 提交按钮
			su.setViewLayoutParams(officialSubmit, 0.8125f, 7f / 72);
			su.setViewLayoutMagin(officialSubmit, 0.09375f, 0.11805555f,
					0f, 0f);
			officialSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenHeight());
		} else {
			// tip
			su.setViewLayoutParams(declare, 0.4296875f, 4f / 72);
			su.setViewLayoutMagin(declare, 0.09375f, 5f / 144, 0f, 0f);
			// This hint's text size uses screen width instead, e.g. 3/128 of 1280 px gives 30 px.
			declare.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3f / 128 * su.getScreenWidth());
			// Label and input text sizes are computed once and shared by all five rows, e.g. 35 px
			// and 30 px on a 720 px height.
			float nameTextSize = 7f / 144 * su.getScreenHeight();
			float editTextSize = 6f / 144 * su.getScreenHeight();
			// 角色uid
			su.setViewLayoutParams(uid_layout, 0.8125f, 0.08888889f);
			su.setViewLayoutMagin(uid_layout, 0.09375f, 1f / 30, 0.09375f, 0f);
			uid_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
			su.setViewLayoutParams(uid_editText, 0.65234375f, 7f / 144);
			// Label margins go on the text views while fixed sizes go on the edit texts; only the
			// label's first margin value changes between rows.
			su.setViewLayoutMagin(uid_textView, 0.0859375f, 0f, 1f / 32, 0f);
			uid_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);

			// 注册用的邮箱
			su.setViewLayoutParams(recovery_layout, 0.8125f, 0.08888889f);
			su.setViewLayoutMagin(recovery_layout, 0.09375f, 1f / 120, 0.09375f, 0f);
			recovery_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
			su.setViewLayoutParams(recovery_editText, 0.65234375f, 7f / 144);
			su.setViewLayoutMagin(recovery_textView, 3f / 64, 0f, 1f / 32, 0f);
			recovery_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);

			// 帐号
			su.setViewLayoutParams(account_layout, 0.8125f, 0.08888889f);
			su.setViewLayoutMagin(account_layout, 0.09375f, 1f / 120, 0.09375f, 0f);
			account_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
			su.setViewLayoutParams(account_editText, 0.65234375f, 7f / 144);
			su.setViewLayoutMagin(account_textView, 19f / 256, 0f, 1f / 32, 0f);
			account_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);

			// 密码
			su.setViewLayoutParams(password_layout, 0.8125f, 0.08888889f);
			su.setViewLayoutMagin(password_layout, 0.09375f, 1f / 120, 0.09375f, 0f);
			password_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
			su.setViewLayoutParams(password_editText, 0.65234375f, 7f / 144);
			su.setViewLayoutMagin(password_textView, 19f / 256, 0f, 1f / 32, 0f);
			password_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);

			// 确认密码
			su.setViewLayoutParams(surepass_layout, 0.8125f, 0.08888889f);
			su.setViewLayoutMagin(surepass_layout, 0.09375f, 1f / 120, 0.09375f, 0f);
			surepass_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
			su.setViewLayoutParams(surepass_editText, 0.65234375f, 7f / 144);
			su.setViewLayoutMagin(surepass_textView, 19f / 256, 0f, 1f / 32, 0f);
			surepass_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);

			// 提交按钮
			su.setViewLayoutParams(tryPlaySubmit, 0.8125f, 0.08888889f);
			su.setViewLayoutMagin(tryPlaySubmit, 0.09375f, 5f / 180, 0.09375f, 0f);
			// Same size ratio as the email form's submit button in landscape, so both buttons
			// match on one screen.
			tryPlaySubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenHeight());

		}
	}

	/**
	 * 竖屏设置控件尺寸
	 * 
	 * @param isOfficial
	 *            是否官方找回
	 */
	public void setVertical(final boolean isOfficial) {
		// Portrait sizes mirror the landscape method but base text sizes on screen width, e.g.
		// 7/144 of a 720 px width gives 35 px.
		if (isOfficial) {
			// 邮箱
			su.setViewLayoutParams(emailLayout, 17f / 18, 17f / 256);
			su.setViewLayoutMagin(emailLayout, 1f / 36, 17f / 256, 0f, 0f);
			su.setViewLayoutParams(emailEditText, 15f / 18, 17f / 256);
			su.setViewLayoutMagin(emailEditText, 1f / 18, 0f, 0f, 0f);
			emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f / 144 * su.getScreenWidth());

			// 邮箱提交按钮
			su.setViewLayoutParams(officialSubmit, 17f / 18, 17f / 256);
			su.setViewLayoutMagin(officialSubmit, 1f / 36, 31f / 256, 0f, 0f);
			officialSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenWidth());

		} else {
			// tip
			su.setViewLayoutParams(declare, 0.7638889f, 1f / 32);
			su.setViewLayoutMagin(declare, 1f / 24, 9f / 256, 0f, 0f);
			// 1/24 of a 720 px width gives 30 px, the same size used for each input field below.
			declare.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1f / 24 * su.getScreenWidth());
			// 角色uid
			su.setViewLayoutParams(uid_layout, 17f / 18, 17f / 256);
			su.setViewLayoutMagin(uid_layout, 1f / 36, 7f / 256, 1f / 36, 0f);
			uid_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f / 144 * su.getScreenWidth());
			su.setViewLayoutParams(uid_editText, 25f / 36, 1f / 32);
			su.setViewLayoutMagin(uid_textView, 0.12083333f, 0f, 1f / 18, 0f);
			uid_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1f / 24 * su.getScreenWidth());

			// 注册用的邮箱
			su.setViewLayoutParams(recovery_layout, 17f / 18, 17f / 256);
			su.setViewLayoutMagin(recovery_layout, 1f / 36, 3f / 256, 1f / 36, 0f);
			recovery_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f / 144 * su.getScreenWidth());
			su.setViewLayoutParams(recovery_editText, 25f / 36, 1f / 32);
			su.setViewLayoutMagin(recovery_textView, 1f / 18, 0f, 1f / 18, 0f);
			recovery_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1f / 24 * su.getScreenWidth());

			// 帐号
			su.setViewLayoutParams(account_layout, 17f / 18, 17f / 256);
			su.setViewLayoutMagin(account_layout, 1f / 36, 3f / 256, 1f / 36, 0f);
			account_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f / 144 * su.getScreenWidth());
			su.setViewLayoutParams(account_editText, 25f / 36, 1f / 32);
			su.setViewLayoutMagin(account_textView, 0.10694444f, 0f, 1f / 18, 0f);
			account_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1f / 24 * su.getScreenWidth());

			// 密码
			su.setViewLayoutParams(password_layout, 17f / 18, 17f / 256);
			su.setViewLayoutMagin(password_layout, 1f / 36, 3f / 256, 1f / 36, 0f);
			password_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f / 144 * su.getScreenWidth());
			su.setViewLayoutParams(password_editText, 25f / 36, 1f / 32);
			su.setViewLayoutMagin(password_textView, 0.10694444f, 0f, 1f / 18, 0f);
			password_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1f / 24 * su.getScreenWidth());

			// 确认密码
			su.setViewLayoutParams(surepass_layout, 17f / 18, 17f / 256);
			su.setViewLayoutMagin(surepass_layout, 1f / 36, 3f / 256, 1f / 36, 0f);
			surepass_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 7f / 144 * su.getScreenWidth());
			su.setViewLayoutParams(surepass_editText, 25f / 36, 1f / 32);
			su.setViewLayoutMagin(surepass_textView, 0.10694444f, 0f, 1f / 18, 0f);
			surepass_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1f / 24 * su.getScreenWidth());

			// 提交按钮
			su.setViewLayoutParams(tryPlaySubmit, 17f / 18, 17f / 256);
			// The submit button keeps the rows' 17/256 height and 1/36 side margins with a larger
			// second margin value.
			su.setViewLayoutMagin(tryPlaySubmit, 1f / 36, 0.09140625f, 1f / 36, 0f);
			tryPlaySubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06944445f * su.getScreenWidth());
		}

	}

	/**
	 * 设置官方找回密码的action
	 * 
	 * @param officialAction
	 */
	public void setOfficialAction(VelritoForgetPassAction officialAction) {
		// Needed before any email submit, since officialFindBack calls this action without a null
		// check.
		this.officialAction = officialAction;
	}

	/**
	 * 设置试玩找回的action
	 * 
	 * @param tryPlayAction
	 */
	public void setTryPlayAction(VelritoTryPlayFindbackAction tryPlayAction) {
		// Needed before any try-play submit, since tryPlayFindBack calls this action without a
		// null check.
		this.tryPlayAction = tryPlayAction;
	}

	/**
	 * 判断所有参数中是否有为空的情况
	 * 
	 * @return 没有为空则返回"0",否则返回代表为空项的下标(1-5)
	 */
	private String paramsIsEmpty(String... params) {
		// Positions count from 1, so "0" can mean that no value is empty.
		int index = 1;
		for (String str : params) {
			if (TextUtils.isEmpty(str)) {
				// The first empty value decides the result, e.g. ("a", "", "", "x", "y") returns
				// "2".
				return index + "";
			}
			index++;
		}
		// TextUtils.isEmpty treats null and "" as empty but not spaces, which is why callers trim
		// before calling.
		return "0";
	}

}
