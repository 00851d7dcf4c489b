/*
 * Asks the server about a bind pop-up for one user on one game server and keeps only the reply's
 * status. getPopUpBind posts uid, game code and server code with no header map, and
 * jsonRequestHandle stores the status field, read as 0 when absent, in a fresh map.
 * requestFailHandle is empty, so a failed request leaves the map as it was.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VelritoPopBindAction extends JsonRequestAction {

	public VelritoPopBindAction(Context context) {
		super(context);
	}

	@Override
	public void requestBefore() {

	}

	@Override
	public void jsonRequestHandle(JSONObject json, int requestType) {
		map = getEmptyMap();
		int code = json.optInt("status");
		map.put("status", code);
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {

	}
	public void getPopUpBind(String uid,String serverCode,String gameCode){
		Map<String, String> bodyMap = new HashMap<String, String>();
		bodyMap.put("uid", uid);
		bodyMap.put("gameCode", gameCode);
		bodyMap.put("serverCode", serverCode);
		this.getJsonRequest("http://mobile.gameplatform.example/guessLogin.do?method=popUp", VelritoConfig.VELRITO_POPUP_BIND_TYPE, null, bodyMap);
	}

}
