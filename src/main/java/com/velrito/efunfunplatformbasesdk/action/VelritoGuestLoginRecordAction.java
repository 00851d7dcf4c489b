/*
 * Records a guest account on the server, saves a recovery image holding the returned id and
 * password, and then stores the login. The caller sets the user and login type, then calls
 * getGuestLoginRecord. jsonRequestSuccess handles the reply: it picks a localized background
 * bitmap, writes the image, and either saves the login at once or shows a dialog. The dialog's
 * button, its cancel and a 2-second timer each lead to saveLoginInfo, and dialogHasDimiss keeps
 * the timer from doing it a second time. A failed request saves the login without any image.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.ui.VelritoLoginActivity;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoBitmapUtil;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class VelritoGuestLoginRecordAction extends JsonRequestAction {
	private static final String TAG = "GuestLoginRecordAction";
	/**
	 * The user and login type are only passed through to saveLoginInfo; unless they are set before
	 * the reply arrives, null is passed instead.
	 */
	private VelritoUser user;		
	private String loginType;
	/**
	 * Set when the user closes the dialog, so the timer leaves a dialog that was already handled
	 * alone.
	 */
	private boolean dialogHasDimiss=false;
	
	public VelritoGuestLoginRecordAction(Context context) {
		super(context);
		
	}
	@Override
	public void requestBefore() {
		
	}
	@Override
	public void stringRequestSuccess(String response, int requestType) {
		VelritoLog.e("VelritoGuestLoginRecord","Error:"+response.toString());
	}
	/**
	 * 发送两个参数
	 * @param uid
	 * @param machineid
	 */
	public void getGuestLoginRecord(String uid,String machineid) {

		Map<String,String> bodyMap = new HashMap<String, String>();
		bodyMap.put("machineid", machineid);
		bodyMap.put("userid", uid);
		bodyMap.put("gameCode", "BB");
		// The signature is the MD5 of machineid, uid, BB and a fixed suffix, joined with no
		// separators.
		String signature=	MD5.getMD5(machineid+uid+"BB"+"YOUR_SIGNATURE_SALT");
		bodyMap.put("signature", signature);
		VelritoLog.i("GuessLoginRecord","signature:"+signature);
		getJsonRequest("https://mobile.gameplatform.example/mebileRecord.do?method=touristLoginRecord",VelritoConfig.VELRITO_GUEST_LOGIN_RECORD_TYPE, null , bodyMap);

	}
	
	/**
	 * 取得返回值信息
	 * @param response
	 * @return
	 */
	private Map<String,Object> getData(JSONObject response)
	{

		map = getEmptyMap();
		try{

			// The code is compared as a string. 1000 yields uid, message, pwd and code; any other
			// code yields only code and message. A missing key throws and stops the filling,
			// keeping only the keys added before it.
			if("1000".equals(response.getString("code")))//登入成功
					{
				map.put("uid", response.getString("id"));
				map.put("message", response.getString("message"));
				map.put("pwd", response.getString("pwd"));
				map.put("code", response.getString("code"));

			}else
			{
				map.put("code", response.getString("code"));
				map.put("message", response.getString("message"));
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	public void setVelritoUser(VelritoUser user)
	{
		this.user = user;
	}
	
	public void setLoginType(String loginType)
	{
		this.loginType = loginType;
	}

	/**
	 * Handles the reply in place of jsonRequestHandle, which is left empty. The context must be a
	 * VelritoLoginActivity, since it is cast to hide loading, show toasts and show loading again.
	 */
	@Override
	public void jsonRequestSuccess(JSONObject response, int requestType) {
		VelritoLog.i("Record Guest Login:", "requrn msg:" + response.toString());
		Map<String,Object> map=getData(response);
		// Language of the default locale: only zh selects the Chinese drawable, and every other
		// language gets the default one.
		String localLanguage = Locale.getDefault().getLanguage();
		Bitmap targetBitmap;
		if("zh".equals(localLanguage))
		{
			// Drawables are looked up by name at run time, so a renamed resource gives id 0
			// instead of a build error.
			targetBitmap = VelritoSDKUtil.readBitMap(context, context.getResources().getIdentifier("eff_guest_login_record_zh","drawable",context.getPackageName()));
		}
		else
		{
			targetBitmap = VelritoSDKUtil.readBitMap(context, context.getResources().getIdentifier("eff_guest_login_record","drawable",context.getPackageName()));
		}
		// Without the password (a code other than 1000, or a reply without it) no image is saved;
		// that fails as a failed save does.
		String result = map.get("pwd") == null ? "has_exception" : VelritoBitmapUtil.saveIdRecoveryBitmap(context, targetBitmap, (String)map.get("uid"),(String)map.get("pwd"));
		((VelritoLoginActivity)context).myDisLoading();
		// has_exception marks both a missing password and a failed save. In that case the login is
		// saved straight away and the user is told the image was not kept.
		if(result.equals("has_exception")) {
			VelritoBasePlatform.getInstance().saveLoginInfo(context, user, false, loginType);
			VelritoLog.e("VelritoGuestLoginRecordAction", result);
			((VelritoLoginActivity)context).showToast(((VelritoLoginActivity)context).getResString("eff_find_back_save_img_fail"));
		} else {
			// On the success path a dialog with one positive button is shown; whichever of button,
			// cancel or timer comes first saves the login.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String msg = context.getString(context.getResources().getIdentifier("eff_find_back_picture_have_save", "string",context.getPackageName()));
			String retry = context.getString(context.getResources().getIdentifier("velrito_retry", "string", context.getPackageName()));
            AlertDialog dialog = builder.setMessage(msg)
                    .setPositiveButton(retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The flag is set before saving, so the timer, firing later, skips its
                            // own dismiss and save.
                            dialogHasDimiss = true;
                            ((VelritoLoginActivity)context).showLoading();
                            VelritoBasePlatform.getInstance().saveLoginInfo(context, user, false, loginType);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            dialogHasDimiss = true;
                            ((VelritoLoginActivity) context).showLoading();
                            VelritoBasePlatform.getInstance().saveLoginInfo(context, user, false, loginType);
                        }
                    }).create();
            // Shows the dialog and starts the 2000 ms timer.
            dismissDialogBytime(dialog,2000);
		}
	}
    @Override
	public void jsonRequestHandle(JSONObject response, int requestType) {
		
	}
	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		// A failure shows no image and no dialog; the login is still saved with the same arguments
		// as on the other paths.
		VelritoBasePlatform.getInstance().saveLoginInfo(context, user, false, loginType);
	}
	/**
     * dismiss dialog automatically by the time
     * @param dialog
     * @param time
     */
    private void dismissDialogBytime(final AlertDialog dialog,final long time){
        dialog.show();
        // A Handler built without a Looper binds to the calling thread's Looper, so this must run
        // on a thread that has one, such as the main thread. The dismiss and save then run there.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                case 0:
                	// Closes the dialog and saves only when neither the button nor cancel has
                	// already done so.
                	if(!dialogHasDimiss){
                		dialog.dismiss();
                    	((VelritoLoginActivity)context).showLoading();
                    	VelritoBasePlatform.getInstance().saveLoginInfo(context, user, false, loginType);
                	}             
                    break;
                default:
                    break;
                }
            }
        };
        // The background thread only sleeps and posts message 0, so all UI work stays on the
        // handler's thread. An interrupt skips the post and leaves the dialog open until the user
        // acts.
        new Thread(){
            public void run() {
                try {
                    sleep(time);
                    handler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }
}
