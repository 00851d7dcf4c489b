/*
 * Fetches the latest published version of the game. checkVersion posts the current version with an
 * MD5 signature over the signing key, a millisecond timestamp and that version, and sends the same
 * timestamp so the server can verify the signature. When the reply's code is 1000, the handler
 * copies the reply's fields into a VelritoVersionInfo stored under versionInfo. Any other code is
 * returned on its own, a reply with no code becomes 404, and a network failure also carries the
 * error message.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoVersionInfo;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 版本更新action
 */
public class VelritoCheckVersionAction extends JsonRequestAction {

	public VelritoCheckVersionAction(Context context) {
		super(context);
	}

	@Override
	public void requestBefore() {

	}

	/**
	 * 获取最新游戏版本信息
	 * @param mobileFrom 未使用
	 * @param signaKey 签名用的key
	 * @param version 当前版本号
	 */

	public void checkVersion(String mobileFrom, String signaKey, String version) {
		String ts = System.currentTimeMillis() + ""; // 时间戳

		HashMap<String, String> postMap = new HashMap<String, String>();
		postMap.put("gamecode", "BB");
		postMap.put("realVersionStr", version);
		// The order of the signed parts is key, timestamp, version; the server has to hash in the
		// same order for the signatures to match.
		String signature = MD5.getMD5(signaKey + ts + version);
		postMap.put("signature", signature);
		postMap.put("mobilefrom", "android");
		postMap.put("timestamp", ts);

		getJsonRequest("https://mobile.gameplatform.example/Updol/anVerInfo.do?method=getAnAppVersionInfo", VelritoConfig.VELRITO_CHECK_VERSION_TYPE, null, postMap);
	}

	@Override
	public void jsonRequestHandle(JSONObject result, int requestType) {
		map = getEmptyMap();
		if (result.has("code")) {
			map.put("code", result.optString("code"));
			if (!"".equals(result.optString("code")) && "1000".equals(result.optString("code"))) {
				VelritoVersionInfo info = new VelritoVersionInfo();
				info.setCode(result.optString("code"));
				info.setUpdateContent(result.optString("update_c"));
				info.setAddContent(result.optString("correct_c"));
				// addtime is read as a long, and optLong returns 0 when it is missing or not
				// numeric.
				info.setUpdateTime(result.optLong("addtime"));
				info.setVersion(result.optString("version"));
				info.setIsForce(result.optString("ischeck"));
				info.setMessage(result.optString("message"));
				info.setRealVersion(result.optString("realVersion"));
				// Several fields are renamed on the way in: file_path becomes the package, ischeck
				// becomes isForce and correct_c becomes addContent. Keep both sides in step when
				// changing either.
				info.setGameParkage(result.optString("file_path"));
				map.put("versionInfo", info);
			}
		} else {
			map.put("code", 404);
		}

	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		map = getEmptyMap();
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
		// Only this class adds the error message on failure, and getMessage may be null.
		map.put("message", error.getMessage());
	}

}
