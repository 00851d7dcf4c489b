// Stand-in for the AppsFlyer attribution SDK (not served by any registry): logs each call.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

/**
 * Only logs; unlike the real SDK, no install or event reaches AppsFlyer.
 */
public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";

	public static void setAppsFlyerKey(String key) {
		Log.i(TAG, "setAppsFlyerKey(" + key + ")");
	}

	public static void setCurrencyCode(String currencyCode) {
		Log.i(TAG, "setCurrencyCode(" + currencyCode + ")");
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "sendTracking(" + context.getPackageName() + ")");
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i(TAG, "sendTrackingWithEvent(" + context.getPackageName() + ", " + eventName + ", " + eventValue + ")");
	}
}
