// Stand-in for the Testin crash-analytics agent (not served by any registry): logs each call.
package com.testin.agent;

import android.content.Context;
import android.util.Log;

public class TestinAgent {
	public static void init(Context context) {
		Log.i("TestinAgent", "init(" + context.getClass().getSimpleName() + ")");
	}

	public static void onResume(Context context) {
		Log.i("TestinAgent", "onResume(" + context.getClass().getSimpleName() + ")");
	}
}
