/*
 * Hosts a two-page registration screen, one page for phone sign-up and one for email or account
 * sign-up, each built as a VelritoRegBody that shares the injected action. The RadioGroup tabs and
 * the ViewPager drive each other: checking a tab moves the pager, and selecting a page checks the
 * matching tab and shows its underline. The orientation hooks resize the header and refill the
 * views list that the pager adapter reads, so the bodies created in init must exist before either
 * hook runs. Registration results come back through requestSuccess and requestFail, and both back
 * paths reopen the login screen with the same logintype extra.
 */
package com.velrito.efunfunplatformbasesdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.velrito.core.Form;
import com.velrito.efunfunplatformbasesdk.action.VelritoRegAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.view.annotation.ActionInject;
import com.velrito.view.annotation.ContentViewInject;
import com.velrito.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ContentViewInject(defType="layout", name="velrito_reg")
public class VelritoRegActivity extends VelritoBaseView {
	
	@ViewInject(defType="id", name="velrito_header_back", onClick="onClick")
	private Button back;
	
	@ViewInject(defType="id", name="velrito_header_logo")
	private ImageView logo;
	
	@ViewInject(defType="id", name="eff_title")
	private RadioGroup title;
	
	@ViewInject(defType="id", name="eff_phone_reg_line")
	private View phoneLine;
	
	@ViewInject(defType="id", name="eff_email_reg_line")
	private View emailLine;
	
	@ViewInject(defType="id", name="eff_phone_reg")
	private RadioButton rbPhone;
	
	@ViewInject(defType="id", name="eff_email_reg")
	private RadioButton rbEmail;
	
	@ViewInject(defType="id", name="eff_top")
	private RelativeLayout top;
	
	@ViewInject(defType="id", name="eff_reg_vp")
	private ViewPager regPager;
	
	@ActionInject
	private VelritoRegAction action;
	
	private VelritoRegBody phoneReg;
	
	private VelritoRegBody emailReg;
	
	/**
	 * Shared by reference with RegPagerAdapter, so pages added here by setLandScape or setVertical
	 * show up in the pager without a new adapter; index 0 is the phone page and 1 the email page,
	 * matching both tab listeners.
	 */
	private List<View> views = new ArrayList<View>();
	
	private String loginType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
		// Read after initView; go2LoginPage and saveLoginInfo pass it on unchanged, and it is null
		// if the extra was absent.
		loginType=this.getIntent().getStringExtra("logintype");
	}
	
	/**
	 * Maps a checked tab to its page index; an id matching neither button leaves the pager where
	 * it is.
	 */
	private RadioGroup.OnCheckedChangeListener tabCheckedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == rbPhone.getId()){
				regPager.setCurrentItem(0);
			} else if(checkedId == rbEmail.getId()) {
				regPager.setCurrentItem(1);
			}
		}
	};
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Checking the tab here fires tabCheckedListener, which asks for the page already
			// being selected, so the two listeners settle after one round; only the selected tab's
			// underline stays visible.
			switch (position) {
			case 0:
				title.check(getId("eff_phone_reg"));
				phoneLine.setVisibility(View.VISIBLE);
				emailLine.setVisibility(View.GONE);
				break;
			case 1:
				title.check(getId("eff_email_reg"));
				emailLine.setVisibility(View.VISIBLE);
				phoneLine.setVisibility(View.GONE);
			default:
				break;
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	public void onClick(View v) {
		// Only the header back button is handled here: it opens login first and then closes this
		// screen, the same as the hardware back key.
		if(v == back) {
			go2LoginPage();
			finish();
		}
	}

	private void go2LoginPage() {
		Intent intent=new Intent(this, VelritoLoginActivity.class);
		intent.putExtra("logintype", loginType);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			go2LoginPage();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void init() {
		super.init();
		
		// true gives phone mode and false email mode; both bodies share the one injected action,
		// so a submit from either page reports back through requestSuccess here.
		phoneReg = new VelritoRegBody(this, this, true, action);
		emailReg = new VelritoRegBody(this, this, false, action);
	}
	
	@Override
	public void requestSuccess(Form form) {
		switch (form.getRequestType()) {
		case VelritoConfig.VELRITO_REGISTER_TYPE:
			Map<String, Object> map = form.getData();
			// The cast assumes the response map holds an Integer under code.
			int code = (Integer) map.get("code");
			// On success a registration event goes to AppsFlyer and the returned user is saved
			// with the login type; only the failure branch hides the loading indicator in this
			// method.
			if(VelritoConfig.VELRITO_REG_SUCCESS == code){
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(),"registration", "");
				VelritoBasePlatform.getInstance().saveLoginInfo(this, (VelritoUser) map.get("userinfo"), false, loginType);
			} else {
				showToast(map.get("message").toString());
				disLoading();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void requestFail(Form form) {
		disLoading();
		// With no network an alert dialog is shown; if a network is present the request still
		// failed, so a network-failure toast is shown instead.
		if(!VelritoSDKUtil.checkNetworkState(this))
			showAlertDialog();
		else
			showToast(getResString("velrito_network_fail"));
	}
	
	@Override
	public void setLandScape() {
		super.setLandScape();
		
		// Landscape sizes scale with screen height; for example a 720 px high screen gives tab
		// text 0.0555556 × 720 = 40 px and back-button text 35 px.
		su.setViewLayoutParams(top, 1, (float) 0.14583333);
		
		su.setViewLayoutParams(back, (float) 0.15625, (float) 0.06944445);
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.048611112*su.getScreenHeight());
		
		rbPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenHeight());
		rbEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.055555556*su.getScreenHeight());
		
		su.setViewLayoutParams(logo, (float) 0.1171875, (float)0.10694444);
		
		su.setViewLayoutParams(title, 1, (float) 0.11666667);
		
		// Cleared first so that repeated orientation calls keep exactly two pages instead of
		// appending duplicates.
		views.clear();
		phoneReg.setLandScape(su);
		emailReg.setLandScape(su);
		views.add(phoneReg.getView());
		views.add(emailReg.getView());
		
	}
	
	@Override
	public void setVertical() {
		super.setVertical();
		
		// Portrait text scales with width instead; a 720 px wide screen gives the same 40 px tab
		// text as a 720 px high landscape screen.
		float textSize = (float) 0.055555556*su.getScreenWidth();
		su.setViewLayoutParams(top, 1, (float) 0.0828125);
		
		su.setViewLayoutParams(back, (float) 0.20833333, (float) 0.0390625);
		rbPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		rbEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 0.048611112*su.getScreenWidth());
		
		su.setViewLayoutParams(logo, (float) 0.21111111, (float)0.0609375);
		
		su.setViewLayoutParams(title, 1, (float) 0.065625);
		
		views.clear();
		phoneReg.setVertical(su);
		emailReg.setVertical(su);
		views.add(phoneReg.getView());
		views.add(emailReg.getView());
		
	}
	
	private void initView() {
		
		// The adapter gets the views list itself, which may still be empty here and is filled by
		// the orientation hooks.
		regPager.setAdapter(new RegPagerAdapter(views, regPager));
		regPager.setOnPageChangeListener(mPageChangeListener);
		
		title.setOnCheckedChangeListener(tabCheckedListener);
	}
	
	private class RegPagerAdapter extends PagerAdapter{
		
		private List<View> views;
		private ViewPager mViewPager;
		
		public RegPagerAdapter(List<View> views, ViewPager mViewPager){
			this.views = views;
			this.mViewPager = mViewPager;
		}

		@Override
		public int getCount() { // 获得size
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) { // 销毁view对象
			// Works on mViewPager rather than container; the modulo folds any position into the
			// list, so with two pages positions 0 and 1 map to themselves.
			mViewPager.removeView(views.get(position % views.size()));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 返回view对象
			// Adds the page and returns the view itself as the key, which isViewFromObject matches
			// by identity.
			mViewPager.addView(views.get(position % views.size()));
			return views.get(position % views.size());
		}
	}
	
	/**
	 * Looks up a view id by resource name in this package; Android returns 0 for an unknown name.
	 */
	public int getId(String name){
		return getResources().getIdentifier(name, "id", getPackageName());
	}
}
