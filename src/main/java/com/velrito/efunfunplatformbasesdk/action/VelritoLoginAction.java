/*
 * Logs a user in with name and password sent in request headers and maps the JSON reply to a
 * VelritoUser. userLogin builds the headers and issues the request with no body. jsonRequestHandle
 * stores the integer code and, on 1000, the user, while handing the key to the platform singleton.
 * requestFailHandle stores the Volley message and the network-error code.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VelritoLoginAction extends JsonRequestAction {
	public static final String TAG = "VelritoLoginAction";
	/**
	 * Result of the latest reply or failure, replaced on each one; it is null until the first
	 * arrives.
	 */
	private Map<String,Object> map = null;

	public VelritoLoginAction(Context context) {
		super(context);
		
	}

	@Override
	public void requestBefore() {
		
	}
    @Override
	public void stringRequestSuccess(String response, int requestType) {}
	
	/**
	 * 用户登录
	 * @param name 用户名
	 * @param pass 密码
	 */
	public void userLogin(String name,String pass) {
		 // One millisecond timestamp feeds both the timestamp header and the signature, so both
		 // carry the same value.
		 String timestamp = ""+System.currentTimeMillis();
		 Map<String,String> headerMap = new HashMap<String, String>();
		 headerMap.put("gamecode", "BB");
		 headerMap.put("timestamp", timestamp);
		 try {
			 // Authorization holds the Base64 of name:pass in UTF-8 without line breaks; for
			 // example, a:b becomes YTpi.
			 headerMap.put("Authorization",
					 		new String(Base64.encode((name+":"+pass).getBytes("utf-8"), Base64.NO_WRAP)));
			 
			 // The signature covers only the fixed method and path plus the timestamp, so name and
			 // password are not part of it. For example, timestamp 12345 hashes
			 // GET/allGame/login.do12345.
			 String signature = MD5.getMD5("GET"+"/allGame/login.do"+timestamp);
			 headerMap.put("signature", signature);
		} catch (UnsupportedEncodingException e) {		
			VelritoLog.e(TAG, "userLogin UnsupportedEncodingException e ="+e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {		
			VelritoLog.e(TAG, "userLogin e ="+e.getMessage());
			e.printStackTrace();
		}
		getJsonRequest("https://mobile.gameplatform.example/allGame.do?method=anLogin", VelritoConfig.VELRITO_LOGIN_TYPE , headerMap );
	}
	
	@Override
	public void jsonRequestHandle(JSONObject response, int requestType) {
		
	    map = getEmptyMap();
		int resultCode = response.optInt("code");//案件代码
		map.put("code", resultCode);
		// Success here is 1000, not the 10000 used by guest login; optInt gives 0 for a missing
		// code.
		if(resultCode == 1000){
			VelritoUser userInfo = new VelritoUser();
			userInfo.setLoginId(response.optString("userid"));
			userInfo.setSessionid(response.optString("sessionid"));
			userInfo.setState(response.optString("state"));
			userInfo.setUserType(response.optString("usertype"));
			userInfo.setValue(response.optString("ck"));
			VelritoBasePlatform.getInstance().setKey(response.optString("key"));
			map.put("userinfo", userInfo);
		}
		
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		map = getEmptyMap();
		map.put("message", error.getMessage());
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
	}
	
	
	
}
