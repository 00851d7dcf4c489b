/*
 * Logs in as a guest by device id and maps the JSON reply to a VelritoUser. guestLogin posts the
 * game code, device id, origin and an MD5 signature. jsonRequestHandle stores the integer code
 * and, on 10000, the user and the platform key. requestFailHandle records the network-error code
 * and the Volley message.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VelritoGuestLoginAction extends JsonRequestAction {
	public static final String TAG = "VelritoLoginAction";

	public VelritoGuestLoginAction(Context context) {
		super(context);
		
	}

	@Override
	public void requestBefore() {
		
	}
    @Override
	public void stringRequestSuccess(String response, int requestType) {}
	
	/**
	 * 游客登录
	 * @param machineid 设备ID
	 */
	public void guestLogin(String machineid) {

		VelritoLog.e(TAG, machineid);
		Map<String,String> bodyMap = new HashMap<String, String>();
		bodyMap.put("gamecode", "BB");
		bodyMap.put("machineid", machineid);
		bodyMap.put("regfrom", "android");

		// The signature input is the fields joined with no separators, which is then MD5-hashed.
		// For example, machineid abc gives GET/allGame/login.doabcBBandroid.
		StringBuffer buf = new StringBuffer();
		buf.append("GET");
		buf.append("/allGame/login.do");
		buf.append(machineid);
		buf.append("BB");
		buf.append("android");

		String signatureStr = MD5.getMD5(buf.toString());
		bodyMap.put("signature", signatureStr);

		getJsonRequest("http://mobile.gameplatform.example/guessLogin.do?method=touristLogin", VelritoConfig.VELRITO_GUEST_LOGIN_TYPE , null, bodyMap);
	}
		
	@Override
	public void jsonRequestHandle(JSONObject response, int requestType) {
		VelritoLog.e(TAG,response.toString());
	    map = getEmptyMap();
		// optInt gives 0 when the code is missing or not numeric, which falls through to the
		// failure path.
		int resultCode = response.optInt("code");//案件代码
		map.put("code", resultCode);
		if(resultCode == 10000){
			VelritoUser userInfo = new VelritoUser();
			userInfo.setLoginId(response.optString("userid"));
			userInfo.setSessionid(response.optString("sessionid"));
			userInfo.setState(response.optString("state"));
			userInfo.setUserType(response.optString("usertype"));
			userInfo.setValue(response.optString("ck"));
			// The key goes onto the platform singleton rather than into the map, as a side effect
			// of a successful reply.
			VelritoBasePlatform.getInstance().setKey( response.optString("key"));
			map.put("userinfo", userInfo);
		}
		
	}
	
	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		map = getEmptyMap();
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
		map.put("message", error.getMessage());
	}
}
