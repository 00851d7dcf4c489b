// Stand-in for the Chartboost ad SDK (not served by any registry): logs each call; it never shows an ad.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static final String TAG = "Chartboost";

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Log.i(TAG, "startWithAppId(" + activity.getClass().getSimpleName() + ", " + appId + ", " + appSignature + ")");
	}

	public static void onCreate(Activity activity) {
		Log.i(TAG, "onCreate(" + activity.getClass().getSimpleName() + ")");
	}

	public static void onStart(Activity activity) {
		Log.i(TAG, "onStart(" + activity.getClass().getSimpleName() + ")");
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume(" + activity.getClass().getSimpleName() + ")");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause(" + activity.getClass().getSimpleName() + ")");
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop(" + activity.getClass().getSimpleName() + ")");
	}

	public static void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy(" + activity.getClass().getSimpleName() + ")");
	}

	/** True when an ad on screen took the back press; no ad is ever shown here. */
	public static boolean onBackPressed() {
		Log.i(TAG, "onBackPressed()");
		return false;
	}
}
