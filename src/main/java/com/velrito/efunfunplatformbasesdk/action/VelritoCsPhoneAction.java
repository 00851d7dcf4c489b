/*
 * Loads the list of customer-service phone numbers. getCsPhone sends a JSON request with no
 * headers or body. Only when the reply's code string is 91000 does the handler turn each element
 * of phoneArr into a VelritoCsPhoneInfo holding its number and area name, storing the list under
 * cslist.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoCsPhoneInfo;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服电话相关的Action
 */
public class VelritoCsPhoneAction extends JsonRequestAction {

    public VelritoCsPhoneAction(Context context) {
        super(context);
    }

    public void getCsPhone(){
        getJsonRequest("http://apps.gameplatform.example/interface/csphone/getCsPhone.jsp", VelritoConfig.VELRITO_CS_PHONE_TYPE, null,null);
    }

    @Override
    public void requestBefore() {

    }

    @Override
    public void jsonRequestHandle(JSONObject result, int requestType) {
        map = getEmptyMap();
        VelritoLog.e("VelritoCsPhoneAction", result.toString());
        // code is read as a string, so a numeric 91000 and a quoted "91000" both match. No code is
        // ever put in the map on this path, so the presence of cslist is the only sign of success.
        String resultCode = result.optString("code");
        if ("91000".equals(resultCode)) {
            ArrayList<VelritoCsPhoneInfo> csphonelist = new ArrayList<VelritoCsPhoneInfo>();
            try {
                JSONArray phoneArray = result.getJSONArray("phoneArr");
                // An empty phoneArr stores no cslist at all, not an empty list.
                if (phoneArray != null && phoneArray.length() > 0) {
                    for (int i = 0; i < phoneArray.length(); i++) {
                        VelritoCsPhoneInfo csPhoneInfo = new VelritoCsPhoneInfo();
                        csPhoneInfo.setPhoneNumner(phoneArray.optJSONObject(i).optString("number"));
                        csPhoneInfo.setArea(phoneArray.optJSONObject(i).optString("name"));
                        csphonelist.add(csPhoneInfo);
                    }
                    map.put("cslist", csphonelist);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();

            }
        }
    }

    @Override
    public void requestFailHandle(VolleyError error, int requestType) {
        map = getEmptyMap();
        map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
    }
}
