package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.StringRequestAction;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;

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
			bodyMap.put("username", uid);
			bodyMap.put("email", uid);
			bodyMap.put("isVerifyUsed", "isVerifyUsed");
			getStringRequest("http://apps.gameplatform.example/GameAccess/Login/forget_password_mobile.jsp",8,null,bodyMap);
		}

		@Override
		public void requestBefore() {

			
		}

		private Map<String,Object> getResponseToMap(String response)
		{
			Map<String,Object> map = new HashMap<String,Object>();
			// Until a code is read, the reply (such as an error page) counts as a failed request.
			map.put("code", 404);
			int i = response.indexOf("{");
			int j = response.indexOf("}") + 1;
			if (i < 0 || j < i) {
				return map;
			}
			String s = response.substring(i, j);
			JSONObject  jn;
			try {
				jn = new JSONObject(s);
				VelritoLog.i(TAG, jn.getString("code"));
				map.put("code",jn.getString("code"));
			} catch (JSONException e) {

				e.printStackTrace();
			}
			return map;
		}

		@Override
		public void requestFailHandle(VolleyError error, int flag) {
			map.put("errorMsg",error.getMessage());
			map.put("code",404);
		}

		@Override
		public void stringRequestHandle(String response, int flag) {
			map = getResponseToMap(response);
		}

}
