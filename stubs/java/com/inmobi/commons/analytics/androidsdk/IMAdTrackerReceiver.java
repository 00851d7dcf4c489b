// Stand-in for the InMobi install-tracking receiver (not served by any registry): logs the intent it received.
package com.inmobi.commons.analytics.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IMAdTrackerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("IMAdTrackerReceiver", "onReceive(" + intent.toUri(0) + ")");
	}
}
