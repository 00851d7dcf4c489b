/*
 * Account recovery screen with two ViewPager pages taken from VelritoFindBackBody: index 0 for
 * official recovery and index 1 for try-play recovery. Tapping a title or swiping changes the page
 * and moves the highlight. Server replies come to requestSuccess: password reset codes become
 * toasts, and a successful try-play reply saves an account image, shows a notice, and calls
 * saveBindInfo. saveBindInfo stores the bind state in preferences and SD card files, then opens
 * the login page with the account name. dismissDialog closes the notice after two seconds by
 * posting message 0 from a background thread to handler.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoForgetPassAction;
import com.velrito.efunfunplatformbasesdk.action.VelritoTryPlayFindbackAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoBitmapUtil;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.FileUtil;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentViewInject(defType = "layout", name = "velrito_findback_acount")
public class VelritoFindBackAccountActivity extends VelritoBaseView {
	

	@ViewInject(defType = "id", name = "velrito_header_back", onClick = "onClick")
	private Button back;
	
	@ViewInject(defType = "id", name = "velrito_header_logo")
	private ImageView logo;
	
	@ViewInject(defType = "id", name = "eff_ly_findback_title")
	private LinearLayout titleLayout;
	
	@ViewInject(defType = "id", name = "eff_tv_official_findback", onClick = "onClick")
	private TextView officialTitle;
	
	@ViewInject(defType = "id", name = "eff_tv_try_play_find_back", onClick = "onClick")
	private TextView tryPlayTitle;

	@ViewInject(defType = "id", name = "eff_ly_underline")
	private LinearLayout underline;
	
	@ViewInject(defType = "id", name = "eff_tv_page_line_1")
	private TextView line1;
	
	@ViewInject(defType = "id", name = "eff_tv_page_line_2")
	private TextView line2;
	
	@ViewInject(defType = "id", name = "eff_view_separator")
	private View separator;
	
	@ViewInject(defType = "id", name = "eff_vp_vPager")
	private ViewPager viewPage;
	
	@ViewInject(defType = "id", name = "velrito_login_header_root")
	private RelativeLayout top;
	
	@ActionInject
	private VelritoForgetPassAction officialAction;
	
	@ActionInject
	private VelritoTryPlayFindbackAction tryPlayAction;
	
	/**
	 * Pages by index, 0 official and 1 try play, matching the positions in onPageSelected and
	 * onClick.
	 */
	private List<View> views;
	
	/**
	 * The selected page (0 or 1), updated both by swipes and by title taps.
	 */
	private int currentPage = 0;
	
	private VelritoFindBackBody body;
	
	/**
	 * The notice from saveUnameBitmap; handler checks it before it closes the notice
	 * automatically.
	 */
	private AlertDialog dialog;
	
	/**
	 * Set from a 10000 reply, then read by the dialog listeners and by handler when they save the
	 * bind info.
	 */
	private String uname;
	
	/**
	 * SD card folder that holds the bind files and the account image; saveBindInfo builds the same
	 * path itself.
	 */
	public final String filePath = FileUtil.getSdCardPath()+"/velrito/"+"BB";
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Message 0 is only sent by dismissDialog, after its 2 second wait. The dialog is checked
			// here, on the UI thread, since the user may have closed it in the meantime.
			switch (msg.what) {
			case 0:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					saveBindInfo(uname);
				}
				break;
			}
		}
		
	};
	
	@SuppressLint("ResourceAsColor")
	@Override
	public void init() {
		super.init();
		// The body has to exist and receive both actions before its pages are added, and the
		// adapter needs both pages in views.
		views = new ArrayList<View>();
		body = new VelritoFindBackBody(this);
		body.setOfficialAction(officialAction);
		body.setTryPlayAction(tryPlayAction);
		views.add(body.getOfficial());
		views.add(body.getTryPlay());
		viewPage.setAdapter(new FindBackPagerAdapter());
		// Page 0 is shown first, so only the first underline stays visible.
		line2.setVisibility(View.GONE);
		viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				VelritoLog.i("FindBackAccount", "onPageSelected:"+position);
				if (position == 0) {
					currentPage = 0;
					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.GONE);
					// The selected title is drawn in "#E20647" and the other in black.
					officialTitle.setTextColor(Color.parseColor("#E20647"));
					tryPlayTitle.setTextColor(Color.BLACK);
				} else if (position == 1) {
					currentPage = 1;
					line2.setVisibility(View.VISIBLE);
					line1.setVisibility(View.GONE);
					officialTitle.setTextColor(Color.BLACK);
					tryPlayTitle.setTextColor(Color.parseColor("#E20647"));
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	public void onClick(View v) {
		// setCurrentItem also fires onPageSelected when the page changes, which moves the
		// underline and the colours.
		if (v == back) {
			finish();
		} else if (v == officialTitle) {
			viewPage.setCurrentItem(0);
			currentPage = 0;
		} else if (v == tryPlayTitle) {
			viewPage.setCurrentItem(1);
			currentPage = 1;
		}
	}
	
	@Override
	public void requestSuccess(Form form) {
		disLoading();
		// Password reset reply: the code is looked up in getVelritoMsgMap, so "1001" shows
		// velrito_email_err. Only "9905" maps to the success text and also calls body.holdSubmit.
		// Codes not in the map show the generic failure toast.
		if (form.getRequestType() == VelritoConfig.VELRITO_FORGET_PASSWORD_TYPE) {
			// The reply must contain "code"; toString on a missing value throws.
			String code = form.getData().get("code").toString();
			String errorMsg = getErrorMsg(code);
			if (errorMsg != null) {
				showToast(errorMsg);
				if ("9905".equals(code)) {
					body.holdSubmit();
				}
			} else {
				showToast(getResString("velrito_request_faile"));
			}
		} else if (form.getRequestType() == VelritoConfig.VELRITO_GUEST_TRYPLAY_FINDBACK) {
			String code = form.getData().get("code").toString();
			String msg = form.getData().get("msg").toString();
			// 10000 means the account was found; uname is kept and both the button and cancel lead
			// to saveUnameBitmap.
			if ("10000".equals(code)) {
				uname = form.getData().get("uname").toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResString("eff_find_back_dialog_title_10000"))
					.setMessage(getResString("eff_find_back_dialog_message_10000"))
					.setPositiveButton(getResString("velrito_retry"), new DialogInterface.OnClickListener() {

					@Override
						public void onClick(DialogInterface dialog, int which) {
							saveUnameBitmap(uname);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							saveUnameBitmap(uname);
						}
					}).show();
			} else if ("10008".equals(code) || "10007".equals(code)) {
				// 10008 and 10007 share the message and button and differ only in title; the
				// button opens login with the account from getBindAccount and closes this screen.
				String title = "";
				if ("10008".equals(code)) {
					title = getResString("eff_find_back_code_10008");
				} else {
					title = getResString("eff_find_back_dialog_title_10007");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title)
						.setMessage(getResString("eff_find_back_dialog_message_10007"))
						.setPositiveButton(getResString("velrito_retry"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								gotoLoginPage(VelritoFindBackAccountActivity.this.getBindAccount());
								dialog.dismiss();
								finish();
							}
						}).show();
			} else {
				// Other codes toast the server's msg, rewritten for some: 10004 replaces it with
				// the bind failure text plus the code, 10009 replaces it, and 10006 or 11111
				// append the code. For example, code "10006" with msg "X" shows "X," followed by
				// the velrito_error_code text and "10006".
				if ("10004".equals(code)) {
					msg = getResString("eff_find_back_bind_fail") + "," + getResString("velrito_error_code") + code;
				} else if ("10009".equals(code)) {
					msg = getResString("eff_find_back_code_10009");
				} else if ("10006".equals(code) || "11111".equals(code)) {
					msg += "," + getResString("velrito_error_code") + code;
				}
				showToast(msg);
			
			}
		}
	}
	
	/**
	 * Saves an image with the account name drawn from a drawable resource; saveVelritoCountBitmap
	 * returns "has_exception" when the save fails, and then no notice dialog is shown.
	 */
	private void saveUnameBitmap(String uname) {
		// The image is based on the eff_guest_tryplay_findback_account_save drawable.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("eff_guest_tryplay_findback_account_save", "drawable", getPackageName()));
		String savedPath = VelritoBitmapUtil.saveVelritoCountBitmap(VelritoFindBackAccountActivity.this, bitmap, uname);
		String retry = getResString("velrito_retry");
		String msg = getResString("eff_find_back_picture_have_save");
		if (!savedPath.equals("has_exception")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(VelritoFindBackAccountActivity.this);
			builder.setMessage(msg);
			// The button and cancel both close the notice and then save the bind info.
			dialog = builder.setPositiveButton(retry, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					saveBindInfo(uname);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					saveBindInfo(uname);
					
				}
			}).show();
		}
		// Starts the two second auto-close whether or not a notice was shown; handler acts only if
		// a dialog is showing by then.
		dismissDialog();
	}
	
	private void saveBindInfo(String uname) {
		//保存绑定状态
		   VelritoBasePlatform.getInstance().setIsBindState(VelritoFindBackAccountActivity.this, true);
		   //保存绑定的酷玩账号
		   VelritoBasePlatform.getInstance().setBindAccount(VelritoFindBackAccountActivity.this, uname);
		   // Without an SD card, the card files are skipped. A write IOException is only printed,
		   // and the preferences, navigation and finish still happen.
		   if (FileUtil.isSdCardAvailable()) {
			try {
				FileUtil.writeFile(FileUtil.getSdCardPath()+"/velrito/"+"BB", "isBindState_file.db", "true");
				FileUtil.writeFile(FileUtil.getSdCardPath()+"/velrito/"+"BB", "bindAccount_file.db", uname);
			} catch (IOException e) {
				e.printStackTrace();
			}
		   }
		   // The button, cancel and auto-dismiss paths each reach here only while the notice shows.
		   gotoLoginPage(uname);
		   finish();
	}
	
	@Override
	public void requestFail(Form form) {
		// A network failure only clears the loading state and shows a toast; the page stays open.
		disLoading();
		showToast(getResString("velrito_network_fail"));
	}
	
	private String getErrorMsg(String code) {
		return getVelritoMsgMap().get(code);
	}
	
	private Map<String, String> getVelritoMsgMap() {
		// Rebuilt on every lookup; "1001" and "1021" share one message.
		Map<String, String> velritoForgetMap = new HashMap<String, String>();
		velritoForgetMap.put("1006", getResString("velrito_verify_fail"));
		velritoForgetMap.put("1001", getResString("velrito_email_err"));
		velritoForgetMap.put("1005", getResString("velrito_email_format"));
		velritoForgetMap.put("1022", getResString("velrito_email_notequals"));
		velritoForgetMap.put("1020", getResString("velrito_email_sendfail"));
		velritoForgetMap.put("1021", getResString("velrito_email_err"));
		velritoForgetMap.put("9905", getResString("velrito_email_suc"));
		return velritoForgetMap;
	}
	
	@Override
	public void setVertical() {
		
		su.setViewLayoutParams(top, 1, 53.0f / 640);
		su.setViewLayoutParams(back, 75.0f / 360, 20.0f / 512);
		// The text size is the value of su.getScreenWidth() times 17.5/360, so 720 gives 35 px.
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				su.getScreenWidth() * (17.5f / 360));
		
		su.setViewLayoutParams(logo, 76.0f / 360, 39.0f / 640);
		
		
		su.setViewLayoutParams(titleLayout, 1, 17.0f / 256);
		// One eighteenth of that width, so 720 gives 40 px.
		officialTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1 / 18.0f * su.getScreenWidth());
		tryPlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1 / 18.0f * su.getScreenWidth());
		su.setViewLayoutParams(underline, 1, 0.6f / 256);
		su.setViewLayoutParams(line1, 145.f / 360, 0.6f / 256);
		su.setViewLayoutMagin(line1, 17.5f / 360, 0, 0, 0);
		su.setViewLayoutParams(line2, 145.f / 360, 0.6f / 256);
		su.setViewLayoutMagin(line2, 200.0f / 360, 0, 0, 0);
		body.setVertical(true);
		body.setVertical(false);
		
	}

	@Override
	public void setLandScape() {
		su.setViewLayoutParams(top, 1, 105.0f / 720);
		su.setViewLayoutParams(back, 50.0f / 320, 25.0f / 360);
		// In landscape the back text follows su.getScreenHeight() instead, so 720 again gives 35
		// px.
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				su.getScreenHeight() * (17.5f / 360));
		
		su.setViewLayoutParams(logo, 45.f / 384.f, 77.f / 720.f);
		su.setViewLayoutParams(titleLayout, 1, 85 / 720.f);
		// One thirty-second of the width, so 1280 gives 40 px.
		officialTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				1 / 32.f * su.getScreenWidth());
		tryPlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				1 / 32.f * su.getScreenWidth());
		su.setViewLayoutParams(underline, 1, 0.6f / 256);
		su.setViewLayoutParams(line1, 111 / 384.f, 3.0f / 720);
		su.setViewLayoutMagin(line1, 40.5f / 384.f, 0, 0, 0);
		
		su.setViewLayoutParams(line2, 111 / 384.f, 3.0f / 720);
		su.setViewLayoutMagin(line2, 237.f / 384.f, 0, 0, 0);
		body.setLandScape(true);
		body.setLandScape(false);
		
	}
	
	/**
	 * Serves the two fixed views. Each view is its own key for isViewFromObject. destroyItem does
	 * nothing, so pages stay attached to the pager.
	 */
	class FindBackPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Adds the page to viewPage, the pager this adapter belongs to.
			viewPage.addView(views.get(position));
			return views.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
		}
		
	}
	
	
	private String getBindAccount() {
		// The preference comes first. If it is empty and the card file exists, the file value is
		// read and copied back to preferences, so a file with "abc" returns "abc". If the file is
		// missing, the current value is written to it, even when empty. An IOException gives "".
		String bindAccount = VelritoBasePlatform.getInstance().getBindAccount(this);
		boolean accountFileExists = FileUtil.isFileExist(filePath, "bindAccount_file.db");// 判断是否存在配置用户文件
		try {
			if ("".equals(bindAccount) && accountFileExists) {
					bindAccount = FileUtil.readFile(filePath, "bindAccount_file.db");// 从SD卡中读取文件
					if (bindAccount == null) {
						bindAccount = "";
					} 
					if (!"".equals(bindAccount)) {
						VelritoBasePlatform.getInstance().setBindAccount(this, bindAccount);
					}
			} else if (!accountFileExists) {
					FileUtil.writeFile(filePath, "bindAccount_file.db", bindAccount);
					
			}
			
		} catch (IOException e) {
			bindAccount = "";
			e.printStackTrace();
		}
		
		// An empty account skips the image check.
		if (!"".equals(bindAccount)) {
			// The account image is only created again when velrito_<account>.png is not already in
			// the directory.
			boolean imageExists = FileUtil.isFileExist(filePath, "velrito_"+bindAccount+".png");
			if (!imageExists) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getVelritoResIdForDrawable("eff_guest_tryplay_findback_account_save"));
				VelritoBitmapUtil.saveVelritoCountBitmap(VelritoFindBackAccountActivity.this, bitmap, bindAccount);
			}
		}
		// Clears any loading indicator before the caller goes to the login page.
		disLoading();
		return bindAccount;
	}
	
	private void gotoLoginPage(String bindAccount) {
		Intent intent = new Intent(this, VelritoLoginActivity.class);
		// The login activity receives the account under "findback_name".
		intent.putExtra("findback_name", bindAccount);
		startActivity(intent);
	}
	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}
	
	public void dismissDialog() {
		// The two second wait runs off the main thread so the screen keeps responding. The message
		// is posted afterwards, and an interrupt skips it.
		new Thread(){

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}.start();
    }
}
