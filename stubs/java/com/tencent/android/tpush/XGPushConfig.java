// Stand-in for the Tencent push SDK's settings (not served by any registry): logs each call.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushConfig {
	public static void enableDebug(Context context, boolean debug) {
		Log.i("XGPushConfig", "enableDebug(" + debug + ")");
	}
}
