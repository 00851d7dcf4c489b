/*
 * Sends a partner login request and turns the JSON reply into a result map. partyLogin builds
 * signed headers and a body holding the login id, then passes them to getJsonRequest under the
 * partner-login request type. jsonRequestHandle reads the reply's code and, only for code 1000,
 * fills a user object and stores the returned key on the platform singleton. requestFailHandle
 * instead records the network-error code and the error message.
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

public class VelritoPartnerLoginAction extends JsonRequestAction{

	public VelritoPartnerLoginAction(Context context) {
		super(context);
	}

	@Override
	public void requestBefore() {
		
	}

	public final static String TAG = "VelritoLoginAction";
	
	public void partyLogin(String userName,String signatureKey,String reg_from){
		Map<String, String> headerMap = new HashMap<String, String>();
		
		// This one millisecond timestamp goes into both the header and the signature input, so the
		// two must use the same string.
		String timestamp = System.currentTimeMillis()+"";
		
		headerMap.put("gamecode", "BB");
		headerMap.put("timestamp", timestamp);
		headerMap.put("regfrom", reg_from);
		headerMap.put("mobilefrom", "android");
		try {
			// The signature input is signatureKey, then the literal "loginId=", the user name and
			// the timestamp, with no separators, hashed with MD5; if hashing throws, the request
			// is still sent but has no signature header.
			String signatureVal = MD5.getMD5(signatureKey+"loginId="+userName+timestamp);
			headerMap.put("signature", signatureVal);
			
		} catch (Exception e) {
			e.printStackTrace();
			VelritoLog.e(TAG, "partnerLogin e =" + e.getMessage());
			
		}
		
		Map<String, String> bodyMap = new HashMap<String, String>();
		bodyMap.put("loginId", userName);
		
		getJsonRequest("http://mport.gameplatform.example/login.do?method=anPartnerLogin", VelritoConfig.VELRITO_PARTNER_LOGIN_TYPE, headerMap, bodyMap);
	}
	@Override
	public void jsonRequestHandle(JSONObject json, int requestType) {
		// Starts from a fresh map so nothing from an earlier reply carries over; a missing code
		// reads as 0 through optInt and so builds no user.
		map = getEmptyMap();
		int code = json.optInt("code");
		map.put("code", code);
		
		if(code == 1000 ){
			VelritoUser user = new VelritoUser();
			user.setLoginId(json.optString("userid"));
			user.setSessionid(json.optString("sessionid"));
			user.setState(json.optString("state"));
			user.setUserType(json.optString("usertype"));
			user.setValue(json.optString("ck"));
			
			VelritoBasePlatform.getInstance().setKey(json.optString("key"));
			
			map.put("userinfo", user);
		}
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		map = getEmptyMap();
		map.put("message", error.getMessage());
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
	
	}

}
