/*
 * Binds a guest game account to a named account. userBind posts the user name, the password in
 * Base64, the guest's login id and the machine id, with an MD5 signature over the session key, a
 * fixed method and path string, the machine id, the game code, the user name and the unencoded
 * password. On server code 10000 the handler updates the platform's shared current user in place
 * with the returned login id and session id, sets its state to 0, and returns it under user. Any
 * other code is returned on its own.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 游客绑定账号接口
 *
 */
public class VelritoBindAction extends JsonRequestAction {

    public VelritoBindAction(Context context) {
        super(context);
    }

    @Override
    public void requestBefore() {

    }

    /**
     * 游客绑定账号
     * @param userName 要绑定的用户的用户名
     * @param password 要绑定的用户的密码
     * @param loginID 游客的游戏账号
     * @param machineID 机器码
     * @param sessionID 签名用的key
     */

    public void userBind(String userName, String password, String loginID, String machineID, String sessionID) {

        // NO_WRAP keeps the Base64 text on one line with no trailing newline, which would
        // otherwise become part of the posted value.
        String base64_password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
        HashMap<String, String> postMap = new HashMap<String, String>();
        postMap.put("gamecode", "BB");
        postMap.put("username", userName);
        postMap.put("password", base64_password);
        postMap.put("uid", loginID + "");
        postMap.put("machineid", machineID);
        postMap.put("mobilefrom", "android");
        String signature = MD5.getMD5(sessionID + "GET/allGame/login.do" + machineID + "BB" + userName + password);
        postMap.put("signature", signature);

        getJsonRequest("https://mobile.gameplatform.example/guessLogin.do?method=touristBind", VelritoConfig.VELRITO_GUEST_BIND_TYPE, null, postMap);
    }

    @Override
    public void jsonRequestHandle(JSONObject result, int requestType) {
        map = getEmptyMap();
        // optInt yields 0 when code is missing or not numeric, so a malformed reply is reported as
        // code 0.
        int resultCode = result.optInt("code");
        map.put("code", resultCode);
        if (resultCode == 10000) {
            // The user object is changed in place, so every holder of the platform's current user
            // sees the new ids at once.
            VelritoUser efunUser = VelritoBasePlatform.getInstance().getUser();
            efunUser.setLoginId(result.optString("userid"));
            efunUser.setSessionid(result.optString("sessionid"));
            efunUser.setState("0");

            map.put("user", efunUser);
        }
    }

    @Override
    public void requestFailHandle(VolleyError error, int requestType) {
        map = getEmptyMap();
        map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
    }

}
