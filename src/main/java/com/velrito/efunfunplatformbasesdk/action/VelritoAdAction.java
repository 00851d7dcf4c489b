/*
 * Reports one ad-use record for a device. sendAdAction posts the machine id with fixed game and
 * platform fields as a string request. The handler turns a non-empty body into code 1000 with the
 * raw text under response, and a null or empty body into 1001; a network failure stores the
 * configured error code.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.StringRequestAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;

/**
 * 广告统计上报
 */
public class VelritoAdAction extends StringRequestAction {

	public VelritoAdAction(Context context){
		super(context);
	}

	public void sendAdAction(String machineID) {
		HashMap<String, String> postMap = new HashMap<String, String>();
		postMap.put("machineid", machineID);
		postMap.put("gamecode", "BB");
		postMap.put("advfrom", "android");

		getStringRequest("http://madv.gameplatform.example/mobileAdv.do?method=mobile_adv_saveuse", VelritoConfig.VELRITO_AD_TYPE, null, postMap);
	}

	@Override
	public void requestBefore() {

	}

	@Override
	public void stringRequestHandle(String result, int requestType) {
		map = getEmptyMap();
		// Success here means only that some text came back; the body itself is not parsed or
		// checked.
		if (result != null && !result.equals("")) {
			map.put("code", 1000);
			map.put("response", result);
		} else {
			map.put("code", 1001);
		}
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
	}


}
