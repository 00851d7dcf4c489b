/*
 * Asks the server whether a user's session is still valid. checkSession posts the login id, the
 * platform, a millisecond timestamp and the game code, plus two MD5 signatures. The first, sid,
 * covers the Base64-decoded session id, the login id, the timestamp and a fixed string. The
 * second, ds, covers the platform, a fixed path and the timestamp. The handler returns code as a
 * string and, only when it equals 1000, also the server's ck and key values.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBase64;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.MD5;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 校验session
 */
public class VelritoCheckSessionAction extends JsonRequestAction {

    private String tag = "VelritoCheckSessionAction";

    public VelritoCheckSessionAction(Context context) {
        super(context);
    }

    @Override
    public void requestBefore() {
    }

    public void checkSession(VelritoUser efunUser) {
        String ts = System.currentTimeMillis() + ""; // 时间戳
        String mf = "android";

        HashMap<String, String> postMap = new HashMap<String, String>();
        postMap.put("uid", efunUser.getLoginId());
        postMap.put("mf", mf);
        postMap.put("ts", ts);
        postMap.put("gamecode", "BB");

        // If decoding or hashing throws, the error is logged and the request is still sent, but
        // without sid and ds.
        try {
            String sessionid_key = new String(
                    VelritoBase64.decode(efunUser.getSessionid()), "utf-8"); // sessionid去base64
            String sid = MD5
                    .getMD5(sessionid_key + efunUser.getLoginId() + ts + "GET/AllGameUserActionanCheckSession");
            postMap.put("sid", sid);
            String ds = MD5
                    .getMD5(mf + "GET/allGame.do/checkSession"
                            + ts);
            postMap.put("ds", ds);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            VelritoLog.e(tag, "checkSession UnsupportedEncodingException e ="+ e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            VelritoLog.e(tag, "checkSession e ="+ e.getMessage());
        }

        getJsonRequest("http://mobile.gameplatform.example/allGame.do?method=anCheckSession", VelritoConfig.VELRITO_CHECK_SESSION_TYPE, null,
                postMap);
    }

    @Override
    public void jsonRequestHandle(JSONObject result, int requestType) {
        map = getEmptyMap();

        int code = result.optInt("code");
        // optInt reads a missing or non-numeric code as 0, so ck and key are copied only for a
        // real 1000.
        if (code == 1000) {
            map.put("ck", result.opt("ck"));
            map.put("key", result.opt("key"));
        }
        // code is stored as a string here, so callers compare against "1000". The failure path
        // stores VELRITO_NETWORK_ERROR as given instead.
        map.put("code", result.optString("code"));
    }

    @Override
    public void requestFailHandle(VolleyError error, int requestType) {
        map = getEmptyMap();
        map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
    }

}
