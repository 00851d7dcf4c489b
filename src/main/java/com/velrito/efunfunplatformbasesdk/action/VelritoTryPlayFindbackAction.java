/*
 * Recovers a trial account by posting uid, uname, both passwords and mcid with an MD5 sign, under
 * the try-play find-back request type. The user name passed to tryPlayFindback is kept in a field
 * so that jsonRequestHandle can add it to the result map that getJsonToMap builds.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoBase64;
import com.velrito.trade.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 试玩账号找回
 * 
 */
public class VelritoTryPlayFindbackAction extends JsonRequestAction {

	public VelritoTryPlayFindbackAction(Context context) {
		super(context);
	}

	@Override
	public void requestBefore() {

	}

	private static final String TAG = "TryPlayFindBackAction";
	private String uname;

	public void tryPlayFindback(String uid, String uname, String pwd,
			String repwd, String mcid) {
		Map<String, String> bodyMap = new HashMap<String, String>();
		bodyMap.put("uid", uid);
		bodyMap.put("repwd", repwd);
		bodyMap.put("uname", uname);
		// The body carries the Base64 form of pwd, while the sign below hashes the raw pwd after a
		// fixed prefix, uid, repwd and uname.
		bodyMap.put("pwd", VelritoBase64.encode(pwd.getBytes()));
		bodyMap.put("mcid", mcid);
		bodyMap.put("gc", "BB");
		// Kept for the reply handler; a second call before the reply arrives replaces it.
		this.uname = uname;
		bodyMap.put("sign", MD5.getMD5("#demoUserLogin#" + uid + repwd + uname
				+ pwd + mcid));
		getJsonRequest("https://mobile.gameplatform.example/guessLogin.do?method=demoUserLogin", VelritoConfig.VELRITO_GUEST_TRYPLAY_FINDBACK, null, bodyMap);
	}

	/**
	 * Reads code and message as strings and adds userName only for code "10008". A missing key
	 * throws and is caught, and the map is returned with whatever keys were read before it.
	 */
	public Map<String, Object> getJsonToMap(JSONObject response) {
		Map<String, Object> map = new HashMap<String, Object>();

		try {
			map.put("code", response.getString("code"));
			map.put("msg", response.getString("message"));

			if (map.get("code").equals("10008")) {
				map.put("userName", response.getString("userName"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;

	}

	@Override
	public void jsonRequestHandle(JSONObject json, int requestType) {
		map = this.getJsonToMap(json);
		// Adds the name from the most recent tryPlayFindback call.
		map.put("uname", uname);
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {

	}

}
