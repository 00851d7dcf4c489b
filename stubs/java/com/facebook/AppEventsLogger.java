// Stand-in for the Facebook SDK's app-event logger (not served by any registry): logs each call.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp(" + context.getClass().getSimpleName() + ")");
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp(" + context.getClass().getSimpleName() + ")");
	}
}
