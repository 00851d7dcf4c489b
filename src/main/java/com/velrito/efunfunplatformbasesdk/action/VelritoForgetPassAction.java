/*
 * Sends a password-reset request for one account id and turns the reply text into a result map.
 * forgetPassSubmit posts the id with a fixed flag. stringRequestHandle replaces the map with the
 * parsed code, while requestFailHandle adds the Volley message and the network-error code to the
 * map already held.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.StringRequestAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VelritoForgetPassAction extends StringRequestAction {
	private static final String TAG="VelritoForgetPassAction";


	public VelritoForgetPassAction(Context context) {
		super(context);

	}

		  
		public void forgetPassSubmit(String uid)
		{
			Map<String,String> bodyMap = new HashMap<String, String>();
			// The same id fills both the username and the email field, and isVerifyUsed carries
			// its own name as its value.
			bodyMap.put("username", uid);
			bodyMap.put("email", uid);
			bodyMap.put("isVerifyUsed", "isVerifyUsed");
			getStringRequest("http://apps.gameplatform.example/GameAccess/Login/forget_password_mobile.jsp",VelritoConfig.VELRITO_FORGET_PASSWORD_TYPE,null,bodyMap);
		}

		@Override
		public void requestBefore() {

			
		}

		private Map<String,Object> getResponseToMap(String response)
		{
			Map<String,Object> map = new HashMap<String,Object>();
			// Until a code is read, the reply (such as an error page) counts as a failed request.
			map.put("code", 404);
			// Only the text from the first { through the first } is parsed. For example,
			// x({"code":"5"}) gives i=2 and j=14, so the slice is {"code":"5"} and the code is
			// stored as the string 5. A reply with no usable brace pair keeps 404, and so does one
			// whose slice fails to parse or has no code.
			int i = response.indexOf("{");
			int j = response.indexOf("}") + 1;
			if (i < 0 || j < i) {
				return map;
			}
			JSONObject  json;
			try {
				json = new JSONObject(response.substring(i, j));
				VelritoLog.i(TAG, json.getString("code"));
				map.put("code",json.getString("code"));
			} catch (JSONException e) {

				e.printStackTrace();
			}
			return map;
		}

		@Override
		public void requestFailHandle(VolleyError error, int requestType) {
			map.put("errorMsg",error.getMessage());
			map.put("code",VelritoConfig.VELRITO_NETWORK_ERROR);
		}

		@Override
		public void stringRequestHandle(String response, int requestType) {
			map = getResponseToMap(response);
		}

}
