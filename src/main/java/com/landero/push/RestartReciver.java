/*
 * On its broadcast, re-arms the fashion and gift reminders through Utils with no running check;
 * meal reminders are not re-armed here.
 */
package com.landero.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvivik.xm.bb.Utils;

public class RestartReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {	
		Utils.RegisterNewFashionNotification(context);
		Utils.RegisterNewGiftNotification(context);
	}
}
