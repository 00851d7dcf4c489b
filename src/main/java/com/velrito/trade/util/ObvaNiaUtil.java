/*
 * Drives Google Play in-app billing version 3 through the bound IInAppBillingService interface.
 * startSetup binds the service and sets mService when it connects, and every other method that
 * calls the service needs that field set, so they belong after setup reports success. A purchase
 * takes two steps: launchPurchaseFlow stores a request code and listener and starts Play's buy
 * screen, then the host activity must pass its activity result to handleActivityResult, which
 * builds the VelritoPurchase. Each failure becomes an ObvaNiaResult that carries either Play's own
 * response code or one of the negative codes defined here.
 */
package com.velrito.trade.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) for the pay screen: binds the billing service, asks SKU details and
 * what the player owns, runs the purchase flow and consumes purchases. Listeners of the async calls run on
 * the main thread.
 */
public class ObvaNiaUtil {
	/**
	 * Play's response codes. 0 means success, and 3 is also used here when the bind itself fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Negative codes mark failures found on this side, such as a binder error, a bad reply or a
	 * missing token, rather than codes reported by Play.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Every service call passes version 3, and setup confirms it once through isBillingSupported.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Bundle keys of the service's replies and of the Intent that comes back from the buy screen.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private static final String TAG = "ObvaNiaUtil";

	/**
	 * Gates logDebug only; it is off unless enableDebugLogging turns it on.
	 */
	private boolean mDebugLog = false;
	/**
	 * The application context, so the helper keeps no Activity alive; bindService and
	 * getPackageName both go through it.
	 */
	private Context mContext;
	/**
	 * Bound to the main looper; the worker threads of the async methods post their listener calls
	 * through it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	private IInAppBillingService mService;
	/**
	 * State of the one pending purchase flow: a new launch overwrites it, and handleActivityResult
	 * clears the listener once the result is delivered.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(ObvaNiaResult result);
	}

	/**
	 * inventory is null whenever result is a failure.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(ObvaNiaResult result, VelritoInventory inventory);
	}

	/**
	 * purchase is null on every path except success.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(ObvaNiaResult result, VelritoPurchase purchase);
	}

	/** Called with the purchase, the consume result and the code handed to consumeAsync. */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(VelritoPurchase purchase, ObvaNiaResult result, String code);
	}

	public ObvaNiaUtil(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and checks that it sells in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				// Wraps the raw binder in the AIDL proxy that all later calls use.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Only in-app items are checked, not subscriptions; any code other than 0 ends
					// setup with that same code.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new ObvaNiaResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new ObvaNiaResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new ObvaNiaResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later calls find no service; no listener is told of the disconnect.
				mService = null;
			}
		};
		// The explicit package restricts the bind to the Play Store's billing service; Android 5.0
		// and later reject implicit service intents.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means no service matched, so onServiceConnected will not run and the
		// listener gets code 3 right away on the calling thread.
		if (!mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new ObvaNiaResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** The SKU details JSON of the in-app products asked, or null when the service refused. */
	public List<String> getAllSkuDetail(List<String> skus) throws RemoteException {
		// RemoteException reaches the caller unwrapped here, unlike queryInventory, which wraps
		// it.
		return querySkuDetails(ITEM_TYPE_INAPP, skus);
	}

	/** What the player owns; with querySkuDetails, also the details of the in-app and subscription SKUs named. */
	public VelritoInventory queryInventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus) throws ObvaNiaException {
		VelritoInventory inv = new VelritoInventory();
		try {
			// Only owned in-app items are listed, not subscription purchases.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new ObvaNiaException(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// data and signatures are parallel lists, so index i of each describes the same
			// purchase; a repeated product id replaces the earlier entry in the inventory's map.
			for (int i = 0; i < data.size(); i++) {
				inv.addPurchase(new VelritoPurchase(data.get(i), signatures.get(i)));
			}
			// addSkuDetails skips a null or empty list, so each item type is asked for only when
			// SKUs are named.
			if (querySkuDetails) {
				addSkuDetails(inv, ITEM_TYPE_INAPP, itemSkus);
				addSkuDetails(inv, ITEM_TYPE_SUBS, subsSkus);
			}
		} catch (RemoteException e) {
			// Both checked failures are turned into ObvaNiaException, so a caller has only one
			// exception type to catch.
			throw new ObvaNiaException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new ObvaNiaException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	/** queryInventory(true, null, null) on a worker thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// result stays a success unless queryInventory throws; inv then stays null.
				ObvaNiaResult result = new ObvaNiaResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				VelritoInventory inv = null;
				try {
					// With both SKU lists null, addSkuDetails returns early, so the inventory
					// holds purchases only and no SKU details.
					inv = queryInventory(true, null, null);
				} catch (ObvaNiaException e) {
					result = e.getResult();
				}
				// Final copies are needed so the anonymous Runnable can capture them.
				final ObvaNiaResult result_f = result;
				final VelritoInventory inv_f = inv;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result_f, inv_f);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks Play for the buy intent of an in-app item and starts it; the outcome reaches the listener through
	 * handleActivityResult, or at once when Play refuses.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching purchase flow for " + sku);
		try {
			// extraData is sent as the developer payload, which Play returns in the purchase JSON
			// as developerPayload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("Unable to buy item, response: " + response);
				listener.onIabPurchaseFinished(new ObvaNiaResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored only after Play accepts the request, so a refused request leaves any earlier
			// flow state in place.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// Play's screen returns to act.onActivityResult with requestCode. The fill-in Intent
			// is empty and all flags are 0.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new ObvaNiaResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new ObvaNiaResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** Hands the result of the purchase flow to its listener; false when the result is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false so the activity can handle results that are not this flow's; a null
		// listener means no flow is pending or its result was already delivered.
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so a second result with the same code
		// returns false and is not delivered twice.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new ObvaNiaResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// An Intent without RESPONSE_CODE counts as a success code.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Example cases: RESULT_OK with code 0 parses the purchase; RESULT_OK with code 1 reports
		// code 1; RESULT_CANCELED reports -1005 whatever the code; any other result code reports
		// -1006.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				VelritoPurchase purchase = new VelritoPurchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				listener.onIabPurchaseFinished(new ObvaNiaResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new ObvaNiaResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new ObvaNiaResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new ObvaNiaResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new ObvaNiaResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes the purchase on a worker thread; the listener gets code back unchanged. */
	public void consumeAsync(final VelritoPurchase purchase, final OnConsumeFinishedListener listener, final String code) {
		new Thread(new Runnable() {
			public void run() {
				// The success message is built first and replaced only if consume throws.
				ObvaNiaResult result = new ObvaNiaResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				try {
					consume(purchase);
				} catch (ObvaNiaException e) {
					result = e.getResult();
				}
				final ObvaNiaResult result_f = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result_f, code);
					}
				});
			}
		}).start();
	}

	private void consume(VelritoPurchase purchase) throws ObvaNiaException {
		String token = purchase.getToken();
		// optString returns "" when purchaseToken is absent, so such a purchase fails with -1007
		// before Play is called.
		if (token == null || token.equals(""))
			throw new ObvaNiaException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		try {
			// consumePurchase returns its response code directly rather than in a Bundle; any code
			// other than 0 is thrown with that code.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new ObvaNiaException(response, "Error consuming sku " + purchase.getSku());
			logDebug("Successfully consumed sku: " + purchase.getSku());
		} catch (RemoteException e) {
			throw new ObvaNiaException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson(), e);
		}
	}

	private List<String> querySkuDetails(String itemType, List<String> skus) throws RemoteException {
		Bundle query = new Bundle();
		// The SKUs are copied into an ArrayList because the Bundle takes only that type.
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = details.getInt(RESPONSE_CODE);
		// A code other than 0 gives null and is only logged; addSkuDetails turns that null into
		// -1002, while getAllSkuDetail hands it to its caller.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			logDebug("getSkuDetails() failed, response: " + response);
			return null;
		}
		return details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
	}

	private void addSkuDetails(VelritoInventory inv, String itemType, List<String> skus) throws ObvaNiaException, RemoteException, JSONException {
		if (skus == null || skus.isEmpty())
			return;
		List<String> details = querySkuDetails(itemType, skus);
		if (details == null)
			throw new ObvaNiaException(IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
		// Each details JSON is filed in the inventory under its own productId.
		for (String json : details) {
			inv.addSkuDetails(json);
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
