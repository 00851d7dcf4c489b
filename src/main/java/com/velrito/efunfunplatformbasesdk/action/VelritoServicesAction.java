/*
 * Fetches the server list as plain text and parses it into server info objects. getServices sends
 * signed headers under the server-list request type. stringRequestHandle parses the body as a JSON
 * array and copies each present field into a VelritoServerInfo. It sets a string code in a map
 * from getEmptyMap: 2000 for a non-empty list, 2001 for an empty array or body, and 2002 when
 * parsing fails.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.StringRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoServerInfo;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器列表信息
 *
 */
public class VelritoServicesAction extends StringRequestAction {

	public VelritoServicesAction(Context context) {
		super(context);
	}

	@Override
	public void requestBefore() {
	}

	private static final String TAG = "VelritoServicesAction";

	public void getServices() {
		String timestamp = System.currentTimeMillis() +"";
		
		Map<String, String> headerMap = new HashMap<String, String>();
		
		headerMap.put("gamecode", "BB");
		headerMap.put("timestamp", timestamp);
		headerMap.put("sitecode", "velrito");
		headerMap.put("mobilefrom", "android");
		// The signature is MD5 over the method name, the fixed path and the timestamp with no
		// separators, so it changes with every call.
		headerMap.put("signature", MD5.getMD5("GET" + "/allGame/listserver.do"+ timestamp));
		
		getStringRequest("http://mobile.gameplatform.example/allGame.do?method=anListserver", VelritoConfig.VELRITO_SERVER_TYPE, headerMap);
	}

	@Override
	public void stringRequestHandle(String response, int requestType) {
		ArrayList<VelritoServerInfo> serverInfos = new ArrayList<VelritoServerInfo>();
		Map<String, Object> map = getEmptyMap();
		// A null or empty body skips parsing entirely and yields code 2001 with no serverInfos
		// entry.
		if (response != null && !response.equals("")) {
			try {
				JSONArray arr = new JSONArray(response);
				for (int i = 0; i < arr.length(); i++) {
					VelritoServerInfo serverInfo = new VelritoServerInfo();
					JSONObject server = arr.getJSONObject(i);
					
					// Each field is copied only when its key exists, so missing keys leave that
					// field unset on the object.
					if (server.has("serverid")) {
						serverInfo.setServerid(server.getString("serverid"));
					}
					if (server.has("name")) {
						serverInfo.setName(server.getString("name"));
					}
					
					if (server.has("address")) {
						serverInfo.setAddress(server.getString("address"));
					}
					if (server.has("port")) {
						serverInfo.setPort(server.getString("port"));
					}
					if (server.has("game")) {
						serverInfo.setGame(server.getString("game"));
					}
					
					if (server.has("type")) {
						serverInfo.setType(server.getString("type"));
					}
					
					if (server.has("iswalled")) {
						serverInfo.setIswalled(server.getString("iswalled"));
					}
					if (server.has("vers")) {
						serverInfo.setVers(server.getString("vers"));
					}
					
					if (server.has("md5")) {
						serverInfo.setMd5(server.getString("md5"));
					}
					if (server.has("status")) {
						serverInfo.setStatus(server.getString("status"));
					}
					
					if (server.has("info")) {
						serverInfo.setInfo(server.getString("info"));
					}
					// When both info and noticeAlt are present, noticeAlt is set last, and its
					// value is the one left in info.
					if (server.has("noticeAlt")) {
						serverInfo.setInfo(server.getString("noticeAlt"));
					}
					serverInfos.add(serverInfo);
				}

				// A parsed but empty array gives code 2001, the same code as an empty body.
				if (serverInfos != null && serverInfos.size() > 0) {
					map.put("code", "2000");
				} else {
					map.put("code", "2001");
				}
				map.put("serverInfos", serverInfos);
			} catch (JSONException e) {
				e.printStackTrace();
				map.put("code", "2002");
			}
		} else {
			map.put("code", "2001");
		}
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		
	}

}
