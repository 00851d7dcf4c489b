/*
 * Fetches the payment entries for a user and server and converts the JSON reply into ObvaNiaEntry
 * objects. getPayList builds a query URL from the network type, user id and server code.
 * jsonRequestHandle fills a fresh map with the reply code and, on success, a payitem list.
 * requestFailHandle records only the network-error code.
 */
package com.velrito.efunfunplatformbasesdk.action;

import android.content.Context;

import com.android.volley.VolleyError;
import com.velrito.core.ext.JsonRequestAction;
import com.velrito.efunfunplatformbasesdk.dto.ObvaNiaEntry;
import com.velrito.efunfunplatformbasesdk.util.VelritoLog;
import com.velrito.efunfunplatformbasesdk.util.VelritoSDKUtil;
import com.velrito.efunfunplatformbasesdk.util.VelritoConfig;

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
		// The network type comes from VelritoSDKUtil.checkNetworkType and is read again on each
		// call.
		String url = "http://egdc.gameplatform.example/jsp/andMgLang.jsp?gamecode=BB&wireless="
				+ VelritoSDKUtil.checkNetworkType(context)
				+ "&userid="
				+ uid + "&servercode=" + serCode;

		getJsonRequest(url, VelritoConfig.VELRITO_PAYLIST_TYPE, null );
	}

	@Override
	public void requestBefore() {

	}

	@Override
	public void jsonRequestHandle(JSONObject response, int requestType) {
		VelritoLog.e("response", response.toString());
		map = getEmptyMap();
		String status = response.optString("code");
		// Only the string code 91000 builds entries; any other code leaves payitem absent, so
		// callers see just the code.
		if ("91000".equals(status)) {
			List<ObvaNiaEntry> payItems = new ArrayList<ObvaNiaEntry>();
			// infoAdvArr is read only inside this branch, so a reply without infoArr yields no
			// payitem key even if it holds adverts.
			if (response.has("infoArr")) {
				try {
					JSONArray infoArr = response.getJSONArray("infoArr");
					int i = 0;
					for (i = 0; i < infoArr.length(); i++) {
						// Regular entries get type 0 and take goldcode, goldpic_url, gold_url and
						// areacode; optString gives empty strings for missing fields.
						ObvaNiaEntry payItem = new ObvaNiaEntry();
						payItem.setType(0);
						payItem.setGold_code(infoArr.getJSONObject(i).optString("goldcode"));
						payItem.setLanguage("ZH_TW");
						payItem.setPic_url(infoArr.getJSONObject(i).optString("goldpic_url"));
						payItem.setSkip_url(infoArr.getJSONObject(i).optString("gold_url"));
						payItem.setAreacode(infoArr.getJSONObject(i).optString("areacode"));

						// Entries that ObvaNiaEntry.equals judges the same are dropped, so the
						// first occurrence keeps its place in the list.
						if (!payItems.contains(payItem)) {
							payItems.add(payItem);
						}
					}
					if (response.has("infoAdvArr")) {
						VelritoLog.e("infoAdvArr","infoAdvArr");
						JSONArray advInfoArr = response.getJSONArray("infoAdvArr");
						for (i = 0; i < advInfoArr.length(); i++) {
							ObvaNiaEntry payItem = new ObvaNiaEntry();
							// Advert entries are type 1, put pic_info into the gold code field and
							// get no area code.
							payItem.setType(1);
							payItem.setGold_code(advInfoArr.getJSONObject(i).optString("pic_info"));
							payItem.setLanguage("ZH_TW");
							payItem.setPic_url(advInfoArr.getJSONObject(i).optString("pic_url"));

							VelritoLog.e("pic_url",payItem.getPic_url());
							payItem.setSkip_url(advInfoArr.getJSONObject(i).optString("adv_url"));

							if (!payItems.contains(payItem)) {
								payItems.add(payItem);
							}
						}
					}

					map.put("payitem", payItems);

				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed array stores null under payitem, which differs from the key
					// being absent; entries parsed before the error are discarded.
					map.put("payitem", null);
				}
			}

		}
		// The code is stored as the reply's string, empty if missing, on every reply path.
		map.put("code", response.optString("code"));
	}

	@Override
	public void requestFailHandle(VolleyError error, int requestType) {
		map = getEmptyMap();
		map.put("code", VelritoConfig.VELRITO_NETWORK_ERROR);
	}

}
