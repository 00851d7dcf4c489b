// Stand-in for Google Play's in-app billing service (the IInAppBillingService AIDL interface, served by no
// registry), with only the calls ObvaNiaUtil makes. It runs in this process and answers unpaid: SKU details
// for the ids asked, no purchases, and every purchase is refused as cancelled; only a test's own
// Stub.addPurchase call makes a purchase, which consumePurchase removes again.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_NOT_OWNED = 8;

		/** Purchases not yet consumed: {productId, purchase data JSON, signature, purchaseToken}. */
		private static final List<String[]> purchases = new ArrayList<String[]>();
		private static final Stub service = new Stub();
		private static int orders;

		/**
		 * The service behind a bound binder. Robolectric connects a bindService call to no binder (there is no
		 * Google Play in it), so anything but a stand-in's own binder reaches this process's one stand-in.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : service;
		}

		/** For tests: the player has bought productId (an in-app item) and not consumed it yet. */
		public static synchronized void addPurchase(String productId, String developerPayload) {
			String token = UUID.randomUUID().toString();
			try {
				String data = new JSONObject().put("orderId", "GPA.STANDIN." + (++orders)).put("productId", productId)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
				// Google Play signs purchase data with its RSA key; this is only a SHA-256 digest
				// in Base64, so RSA verification against the app's public key fails.
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
				purchases.add(new String[] { productId, data, Base64.encodeToString(digest, Base64.NO_WRAP), token });
			} catch (JSONException | NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					details.add(new JSONObject().put("productId", sku).put("type", type)
							.put("title", sku + " (" + packageName + ")").put("description", sku).toString());
				}
			} catch (JSONException e) {
				throw new RemoteException(e.getMessage());
			}
			Bundle answer = response(RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			return response(RESULT_USER_CANCELED);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			synchronized (Stub.class) {
				// Unlike Google Play, continuationToken is ignored and no INAPP_CONTINUATION_TOKEN
				// is returned; every purchase comes back at once.
				for (String[] p : purchases) {
					if ("inapp".equals(type)) {
						items.add(p[0]);
						data.add(p[1]);
						signatures.add(p[2]);
					}
				}
			}
			Bundle answer = response(RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (Stub.class) {
				for (Iterator<String[]> it = purchases.iterator(); it.hasNext();) {
					if (it.next()[3].equals(purchaseToken)) {
						it.remove();
						return RESULT_OK;
					}
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}

		private static Bundle response(int code) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", code);
			return answer;
		}
	}
}
