// Stand-in for the AppsFlyer install-referrer receiver (not served by any registry): logs the intent it received.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MultipleInstallBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("MultipleInstallBroadcastReceiver", "onReceive(" + intent.toUri(0) + ")");
	}
}
