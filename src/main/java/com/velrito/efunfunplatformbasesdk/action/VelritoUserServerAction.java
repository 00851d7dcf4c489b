/*
 * Asks which game server a user should use and converts the JSON answer into a server object.
 * getServerByNewUser and getServer call the same endpoint with the user id and game code in
 * headers; getServer also sends a server code, and the two use different request types.
 * jsonRequestHandle branches on that type. A new-user request yields a VelritoUserService under
 * "userService", and a specific-server request yields a VelritoServerInfo under "serverinfo" plus
 * the notice text. On network failure the map holds only the network-error code.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUserService;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VelritoUserServerAction extends JsonRequestAction {

	public VelritoUserServerAction(Context context) {
		super(context);
	}

	@Override
	public void requestBefore() {
		
	}


	public void getServerByNewUser(String userid) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("userid", userid);
		
		header.put("gamecode", "BB");
		// Only headers are passed; this request sends no body map.
		this.getJsonRequest("http://mobile.gameplatform.example/allGame.do?method=getNewestAndAssignServer",VelritoConfig.VELRITO_NEW_LOGIN_SERVER_TYPE, header);
	}
	public void getServer(String userid, String servercode) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("userid", userid);
		header.put("gamecode", "BB");
		header.put("servercode", servercode);
		this.getJsonRequest("http://mobile.gameplatform.example/allGame.do?method=getNewestAndAssignServer", VelritoConfig.VELRITO_LOGIN_SERVER_TYPE, header);
	}

	@Override
	public void jsonRequestHandle(JSONObject json, int requestType) {
		VelritoLog.e("tester", json.toString());
		map = getEmptyMap();
		// Code and message are always recorded; missing values read as 0 and an empty string.
		int code = json.optInt("code");
		map.put("code", code);
		map.put("message", json.optString("message"));
		if (requestType == VelritoConfig.VELRITO_NEW_LOGIN_SERVER_TYPE) {
			// Only code 9001 builds a server object, read from the nested "server" object, whose
			// display name comes from server_name.
			if (code == 9001) {
				VelritoUserService serverInfo = new VelritoUserService();
				JSONObject serviceJson = json.optJSONObject("server");
				serverInfo.setPort(serviceJson.optString("port"));
				serverInfo.setStatus(serviceJson.optString("status"));
				serverInfo.setGame(serviceJson.optString("game"));
				serverInfo.setType(serviceJson.optString("type"));
				serverInfo.setIswalled(serviceJson.optString("iswalled"));
				serverInfo.setInfo(serviceJson.optString("info"));
				serverInfo.setName(serviceJson.optString("server_name"));
				serverInfo.setServerid(serviceJson.optString("serverid"));
				serverInfo.setAddress(serviceJson.optString("address"));
				serverInfo.setMd5(serviceJson.optString("md5"));
				serverInfo.setVers(serviceJson.optString("vers"));
				map.put("userService", serverInfo);
			}
		} else if (requestType == VelritoConfig.VELRITO_LOGIN_SERVER_TYPE) {
			// Uses the same field mapping as the new-user branch, but into VelritoServerInfo, with
			// noticeAlt kept as a separate map entry rather than on the object.
			if (code == 9001) {
				VelritoServerInfo serverInfo = new VelritoServerInfo();
				JSONObject serviceJson = json.optJSONObject("server");
				serverInfo.setPort(serviceJson.optString("port"));
				serverInfo.setStatus(serviceJson.optString("status"));
				serverInfo.setGame(serviceJson.optString("game"));
				serverInfo.setType(serviceJson.optString("type"));
				serverInfo.setIswalled(serviceJson.optString("iswalled"));
				serverInfo.setInfo(serviceJson.optString("info"));
				serverInfo.setName(serviceJson.optString("server_name"));
				serverInfo.setServerid(serviceJson.optString("serverid"));
				serverInfo.setAddress(serviceJson.optString("address"));
				serverInfo.setMd5(serviceJson.optString("md5"));
				serverInfo.setVers(serviceJson.optString("vers"));
				map.put("serverinfo", serverInfo);
				map.put("noticeAlt", serviceJson.optString("noticeAlt"));
			}
		}
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		// Replaces any earlier result, so after a failure callers see only the network-error code.
		map = getEmptyMap();
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
	}

	/**
	 * Left empty; this action's results are built in jsonRequestHandle.
	 */
	@Override
	public void stringRequestSuccess(String response, int requestType) {

	}

}
