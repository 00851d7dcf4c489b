/*
 * Parses a purchase's JSON once, at construction, into fields that the getters return. The raw
 * JSON string and its signature are kept exactly as given.
 */
package com.velrito.trade.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Google Play reports it: its JSON data and that data's signature. */
public class VelritoPurchase {
	private String mOrderId;
	private String mSku;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public VelritoPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		// Only this parse can throw JSONException. Each opt call below falls back to "" or 0 when
		// its key is missing, so a purchase without purchaseToken gets an empty token.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
