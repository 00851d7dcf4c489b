/*
 * Sends a background statistics ping for the game, with every field carried as request headers and
 * no body. startCount builds an MD5 signature over a method name, a path, the millisecond
 * timestamp and the login id. It then adds the user id, device id, a login-type flag, the game
 * code and that same timestamp, so the server can rebuild the signature from what it receives. The
 * JSON handler copies only the server's code into a map from getEmptyMap, and a failure stores the
 * network error code.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏后台统计接口
 */
public class VelritoBackgroundCountAction extends JsonRequestAction {

    public VelritoBackgroundCountAction(Context context) {
        super(context);
    }

    public void startCount(VelritoUser user , String machineID) {
        long timestamp = System.currentTimeMillis();
        String signature = "";
        try {
            // A null user contributes an empty login id both here and in the userid header, so the
            // signature and the headers agree for anonymous calls.
            String signature_source = "POST" + "/allGame/getMobileMessage.do" + timestamp + (user != null ? user.getLoginId() : "");
            signature = MD5.getMD5(signature_source);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> headerParaMap = new HashMap();
        headerParaMap.put("signature", signature);
        if (user != null)
            headerParaMap.put("userid", user.getLoginId());
        else {
            headerParaMap.put("userid", "");
        }
        headerParaMap.put("mobilefrom", "android");
        headerParaMap.put("androidMachineID", machineID);
        // The flag header reflects the static LOGIN_TYPE_FLAG of VelritoBasePlatform at the moment
        // of the call: 1 when it is set, 0 otherwise.
        if (VelritoBasePlatform.LOGIN_TYPE_FLAG)
            headerParaMap.put("flag", "1");
        else {
            headerParaMap.put("flag", "0");
        }
        headerParaMap.put("gamecode", "BB");
        headerParaMap.put("timestamp", timestamp + "");
        getJsonRequest("http://mobile.gameplatform.example/allGame.do?method=getAnMobileMessage", VelritoConfig.VELRITO_BACKGROUND_COUNT_TYPE, headerParaMap);
    }

    @Override
    public void requestBefore() {

    }

    @Override
    public void jsonRequestHandle(JSONObject result, int requestType) {
        map = getEmptyMap();
        // A reply without code leaves the map empty, so callers cannot tell it apart from an empty
        // result.
        if (result.has("code")) {
            int code = result.optInt("code");
            map.put("code", code);
        }
    }

    @Override
    public void requestFailHandle(VolleyError error, int requestType) {
        map = getEmptyMap();
        map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
    }

}
