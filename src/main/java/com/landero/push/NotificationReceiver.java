/*
 * Handles a fashion alarm broadcast. It re-arms the next fashion reminder through Utils on every
 * call and, only when Utils reports the app is not running, posts a notification from the intent's
 * "title" and "content" extras that opens Unity3DAcitvity.
 */
package com.landero.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valvivik.xm.bb.R;
import com.valvivik.xm.bb.Unity3DAcitvity;
import com.valvivik.xm.bb.Utils;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BladeBeauty", "onReceive........");
		Utils.RegisterNewFashionNotification(context);
        if(!Utils.isAppRunning(context)){
        	String title = intent.getStringExtra("title");
        	String content = intent.getStringExtra("content");
            ShowNotification(context, title, content);
        }	
	}
	
	 private void ShowNotification(Context context, String title, String msg){
     	if(context == null)
     		return;
     		
     	Intent intent = new Intent(context, Unity3DAcitvity.class); 
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);  
            
         NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);    
         // Builds the same notification as GiftReceiver, written as one chained call and without
         // the logging.
         Notification n = new NotificationCompat.Builder(context)
 		    .setSmallIcon(R.drawable.app_icon)
 		    .setContentTitle(title)
 		    .setContentText(msg)
 		    .setDefaults(Notification.DEFAULT_SOUND)
 		    .setAutoCancel(true)
 		    .setContentIntent(pendingIntent)
 		    .getNotification();
 		 
 		// Id 0 is shared with GiftReceiver and XGMessageReceiver, so this replaces any of their
 		// notifications still shown.
 		nm.notify(0, n);   
     }
}
