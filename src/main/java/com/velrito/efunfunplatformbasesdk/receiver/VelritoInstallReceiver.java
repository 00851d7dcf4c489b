/*
 * Passes each install broadcast to two third-party tracking receivers, creating a new instance of
 * each per broadcast, so both handle the same intent in turn.
 */
package com.velrito.efunfunplatformbasesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.MultipleInstallBroadcastReceiver;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;

public class VelritoInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Appsflyer
    MultipleInstallBroadcastReceiver afRec = new MultipleInstallBroadcastReceiver();
    afRec.onReceive(context, intent);

    // Inmobi
    IMAdTrackerReceiver imRec = new IMAdTrackerReceiver();
    imRec.onReceive(context, intent);
  }
}
