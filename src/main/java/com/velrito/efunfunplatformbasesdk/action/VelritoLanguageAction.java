/*
 * Requests the language settings for a game code and copies them into a fresh result map.
 * jsonRequestHandle always stores the integer code. Only for 91000 does it add the flag, game
 * code, system and custom languages and crtime. A failed request leaves just the network-error
 * code.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VelritoLanguageAction extends JsonRequestAction {
	
	
	public VelritoLanguageAction(Context context) {
		super(context);
		
	}


	public void getLanguageList(String gamecode)
	{
		Map<String,String> body = new HashMap<String,String>();
		body.put("gamecode", gamecode);
		getJsonRequest("http://egdc.gameplatform.example/jsp/mobileMgLang.jsp", VelritoConfig.VELRITO_GET_LANGUAGE_TYPE, null, body);
	}

	@Override
	public void requestBefore() {

	}

	@Override
	public void jsonRequestHandle(JSONObject response, int requestType) {
		map = getEmptyMap();
		int resCode = response.optInt("code");
		map.put("code", resCode);
		if(resCode == 91000)
		{
			// flag keeps its raw JSON type via opt, unlike the string fields, and the and_
			// prefixes are dropped from the map keys.
			map.put("flag", response.opt("flag"));
			map.put("gamecode", response.optString("gamecode"));
			map.put("systemlanguage", response.optString("and_system_language"));
			map.put("customlanguage", response.optString("and_custom_language"));
			map.put("crtime", response.optString("crtime"));
		}
		
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		map = getEmptyMap();
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
	}
}
