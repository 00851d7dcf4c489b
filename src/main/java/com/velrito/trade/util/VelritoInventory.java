package com.velrito.trade.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** What the player owns (purchases not yet consumed) and the SKU details asked for, by product id. */
public class VelritoInventory {
	private Map<String, String> mSkuMap = new HashMap<String, String>();
	private Map<String, VelritoPurchase> mPurchaseMap = new HashMap<String, VelritoPurchase>();

	/** The SKU details JSON of a product, or null when it was not asked for. */
	public String getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public VelritoPurchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<VelritoPurchase> getAllPurchases() {
		return new ArrayList<VelritoPurchase>(mPurchaseMap.values());
	}

	void addSkuDetails(String json) throws JSONException {
		// A details entry without productId throws and aborts the whole inventory query.
		mSkuMap.put(new JSONObject(json).getString("productId"), json);
	}

	void addPurchase(VelritoPurchase p) {
		// Keyed by SKU, so two purchases of one product keep only the last added.
		mPurchaseMap.put(p.getSku(), p);
	}
}
