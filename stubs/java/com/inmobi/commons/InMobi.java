// Stand-in for the InMobi ad SDK (not served by any registry): logs each call.
package com.inmobi.commons;

import android.content.Context;
import android.util.Log;

public class InMobi {
	public static void initialize(Context context, String appId) {
		Log.i("InMobi", "initialize(" + context.getPackageName() + ", " + appId + ")");
	}
}
