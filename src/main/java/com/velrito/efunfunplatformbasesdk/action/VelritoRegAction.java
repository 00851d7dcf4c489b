/*
 * Registers a new account and turns the reply into a result map with a user object and a localized
 * message. userRegister Base64-encodes the password and signs the request with MD5 over a fixed
 * path, the user name, the encoded password and the timestamp, then sends it under the register
 * request type. jsonRequestHandle then fills the inherited map from the reply's code.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;
import android.content.res.Resources;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBase64;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册
 */
public class VelritoRegAction extends JsonRequestAction{

	private final static String TAG = "VelritoRegAction";
	public VelritoRegAction(Context context) {
		super(context);
	}

	@Override
	public void requestBefore() {
	}
	
	public void userRegister(String username, String password, boolean isPhone){
		//加密密码
		String password_key = "";
		try {
			VelritoLog.e(TAG, "userRegister encrypt password ");
			password_key = VelritoBase64.encode(password.getBytes());
		} catch (Exception e) {
			VelritoLog.e(TAG, "userRegister encrypt password Exception.");
			e.printStackTrace();
		}
		
		//创建时间戳
		String timestamp = System.currentTimeMillis()+"";
		
		Map<String, String> headerMap = new HashMap<String, String>();
		
		
		headerMap.put("gamecode", "BB");
		headerMap.put("timestamp", timestamp);
		headerMap.put("mobilefrom", "android");
		try {
			// The encoded password, not the raw one, goes into the signature, so it must match the
			// value sent in the body below.
			headerMap.put("signature", MD5.getMD5("POST/allGame/registerAuth.do"+"username=" + username + "password=" + password_key + timestamp));
		} catch (Exception e) {
			e.printStackTrace();
			VelritoLog.e(TAG, "userRegister e =" + e.getMessage());
			
		}
		
		
		Map<String, String> bodyMap = new HashMap<String, String>();
		// Only phone registrations add a type field; other registrations omit it.
		if (isPhone) {
			bodyMap.put("type", "mobile");
		}
		bodyMap.put("username", username);
		bodyMap.put("password", password_key);
		
		
		
		getJsonRequest("https://mobile.gameplatform.example/allGame.do?method=anRegisterAuth", VelritoConfig.VELRITO_REGISTER_TYPE, headerMap, bodyMap);
		
	}
	
	/**
	 * Looks up a string resource by name in the app's own package; getIdentifier returns 0 for an
	 * unknown name, and getString then throws.
	 */
	public String getString(Context context,String name){
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		int id = resources.getIdentifier(name, "string", packageName);
		return context.getString(id);
	}

	@Override
	public void jsonRequestHandle(JSONObject json, int requestType) {
		
		// A missing code reads as 0, which gets neither a user object nor a message.
		int code = json.optInt("code");
		map.put("code", code);
		if(code == VelritoConfig.VELRITO_REG_SUCCESS ){
			VelritoUser user = new VelritoUser();
			user.setLoginId(json.optString("userid"));
			user.setSessionid(json.optString("sessionid"));
			user.setState(json.optString("state"));
			user.setUserType(json.optString("usertype"));
			user.setValue(json.optString("ck"));
			
			map.put("userinfo", user);
		}
		
		// Codes 1003, 1004 and 1005 each get their own resource text. Code 1008 yields its
		// resource text, then the generic error label, then the number, so the message ends in
		// 1008.
		switch (code) {
		case 1003:
			map.put("message", getString(context, "velrito_code_1003"));
			break;
		case 1004:
			map.put("message", getString(context, "velrito_code_1004"));
			break;
		case 1005:
			map.put("message", getString(context, "velrito_code_1005"));
			break;
		case 1008:
			map.put("message", getString(context, "velrito_code_1008")+getString(context, "velrito_error_code")+code);
			break;

		default:
			break;
		}
		
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		
	}

}
