package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.ObvaNiaEntry;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelritoGetPayListAction extends JsonRequestAction
{
	public VelritoGetPayListAction(Context context) {
		super(context);
	}

	public void getPayList(String gameCode, String uid, String serCode)
	{
		String url = "http://egdc.gameplatform.example/jsp/andMgLang.jsp?gamecode=BB&wireless="
				+ VelritoSDKUtil.checkNetworkType(context)
				+ "&userid="
				+ uid + "&servercode=" + serCode;

		getJsonRequest(url, 13, null );
	}

	@Override
	public void requestBefore() {

	}

	@Override
	public void jsonRequestHandle(JSONObject response, int flag) {
		VelritoLog.e("response", response.toString());
		map = getEmptyMap();
		String status = response.optString("code");
		if ("91000".equals(status)) {
			List<ObvaNiaEntry> langs = new ArrayList<ObvaNiaEntry>();
			if (response.has("infoArr")) {
				try {
					JSONArray infoArr = response.getJSONArray("infoArr");
					int i = 0;
					for (i = 0; i < infoArr.length(); i++) {
						ObvaNiaEntry langItem = new ObvaNiaEntry();
						langItem.setType(0);
						langItem.setGold_code(infoArr.getJSONObject(i).optString("goldcode"));
						langItem.setLanguage("ZH_TW");
						langItem.setPic_url(infoArr.getJSONObject(i).optString("goldpic_url"));
						langItem.setSkip_url(infoArr.getJSONObject(i).optString("gold_url"));
						langItem.setAreacode(infoArr.getJSONObject(i).optString("areacode"));

						if (!langs.contains(langItem)) {
							langs.add(langItem);
						}
					}
					if (response.has("infoAdvArr")) {
						VelritoLog.e("infoAdvArr","infoAdvArr");
						JSONArray advInfoArr = response.getJSONArray("infoAdvArr");
						for (i = 0; i < advInfoArr.length(); i++) {
							ObvaNiaEntry langItem = new ObvaNiaEntry();
							langItem.setType(1);
							langItem.setGold_code(advInfoArr.getJSONObject(i).optString("pic_info"));
							langItem.setLanguage("ZH_TW");
							langItem.setPic_url(advInfoArr.getJSONObject(i).optString("pic_url"));

							VelritoLog.e("pic_url",langItem.getPic_url());
							langItem.setSkip_url(advInfoArr.getJSONObject(i).optString("adv_url"));

							if (!langs.contains(langItem)) {
								langs.add(langItem);
							}
						}
					}

					map.put("payitem", langs);

				} catch (JSONException e) {
					e.printStackTrace();
					map.put("payitem", null);
				}
			}

		}
		map.put("code", response.optString("code"));
	}

	@Override
	public void requestFailHandle(VolleyError error, int flag) {
		map = getEmptyMap();
		map.put("code", 404);
	}

}
