/*
 * On its broadcast, refreshes the fashion and gift reminders through Utils, but only while the app
 * is running; meal reminders are not touched.
 */
package com.landero.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvivik.xm.bb.Utils;

public class RefreshNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        if(Utils.isAppRunning(context)){
        	Utils.RefreshFashionNotifications(context);
        	Utils.RefreshGiftNotification(context);
        }
	}
}
