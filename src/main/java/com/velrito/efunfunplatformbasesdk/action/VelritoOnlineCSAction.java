/*
 * Sends a customer-service question tagged with the current player's game, server and role, and
 * turns the reply into a localized message. sendQuestion reads the player details from the
 * platform singleton's CS user and posts them with the title, content and type.
 * stringRequestHandle cuts a JSON object out of the wrapped reply and maps known codes to string
 * resources. A failed request changes nothing.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.StringRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.VelritoCSUser;
import com.velrito.efunfunplatformbasesdk.util.VelritoBasePlatform;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VelritoOnlineCSAction extends StringRequestAction {
	private final String TAG = "VelritoOnlineCSAction";
	
	public VelritoOnlineCSAction(Context context) {
		super(context);	
	}

	@Override
	public void requestBefore() {
		
	}
	/**
	 * 发送信息
	 * @param title 标题
	 * @param msg 内容
	 * @param questType 问题类型
	 */
	public void sendQuestion(String title,String msg,String questType)
	{
		// The CS user must already be set on the platform, since each field below is read from it.
		VelritoCSUser csuser = VelritoBasePlatform.getInstance().getCsuser();
		
		String gname = csuser.getGameName();
		String sname = csuser.getServerName();
		String grole = csuser.getRoleName();
		String userid = csuser.getUserId();
		// The origin is fixed to android for every question.
		String coop = "android";
		Map<String,String> bodyMap = new HashMap<String, String>();
		bodyMap.put("type", questType);
		bodyMap.put("gname", gname);
		bodyMap.put("sname", sname);
		bodyMap.put("grole", grole);
		bodyMap.put("title", title);
		bodyMap.put("content", msg);
		bodyMap.put("coop", coop);
		bodyMap.put("userid", userid);
		bodyMap.put("gamecode", csuser.getGameCode());
		bodyMap.put("servercode", csuser.getServerCode());
		getStringRequest("http://csapps.gameplatform.example/question/gameQuestion.do?method=js_questionMobile",VelritoConfig.VELRITO_SUBMIT_QUESTION,null, bodyMap);
	}
	/**
	 * A failure leaves the map as it was.
	 */
	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		
	}

	@Override
	public void stringRequestHandle(String response, int requestType) {
		// A reply that cannot be read leaves the map empty, not holding the previous answer.
		map = getEmptyMap();
		try{
			// The slice runs from the first { up to, but not including, the last ), and then } is
			// appended. For example, with { at 3 and the last ) at 16, it takes characters 3 to
			// 15. A reply lacking either character throws, and the exception is caught below.
			int j = response.lastIndexOf(")");
			int i = response.indexOf("{");
			JSONObject json = new JSONObject(response.substring(i, j) + "}");
			int resultCode = json.getInt("code");
			// The known codes 4900, 4901, 4902 and 1010 get a message from string resources looked
			// up by name. Any other code gets no message but is still stored.
			switch (resultCode) {
			case 4900:
				map.put("message", context.getString(context.getResources().getIdentifier("eff_send_question_success", "string", context.getPackageName())));
				break;
			case 4901:
				map.put("message", context.getString(context.getResources().getIdentifier("eff_send_question_parameter_error", "string", context.getPackageName())));
				break;
			case 4902:
				map.put("message", context.getString(context.getResources().getIdentifier("eff_send_question_error", "string", context.getPackageName())));
				break;
			case 1010:
				map.put("message", context.getString(context.getResources().getIdentifier("eff_send_question_user_error", "string", context.getPackageName())));
				break;
			}
			// The code is stored only after parsing succeeds.
			map.put("code", resultCode);
		}catch (JSONException e) {
			VelritoLog.e(TAG, "JSONException="+e.getLocalizedMessage());
		}catch (Exception e) {
			VelritoLog.e(TAG, "Exception="+e.getLocalizedMessage());
		}
	}
}
