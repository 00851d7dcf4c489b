/*
 * Handles a gift alarm broadcast. It first re-arms the next gift reminder through Utils. Then,
 * only when Utils reports the app is not running, it posts a system notification built from the
 * intent's "title" and "content" extras, and tapping it opens Unity3DAcitvity.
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

public class GiftReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BladeBeauty", "GiftReceiver::onReceive........");
		// Runs before the running check, so the next reminder is set up on every broadcast,
		// whether or not a notification is shown.
		Utils.RegisterNewGiftNotification(context);
        if(!Utils.isAppRunning(context)){
        	String title = intent.getStringExtra("title");
        	String content = intent.getStringExtra("content");
            ShowNotification(context, title, content);
        }	
	}
	
	 private void ShowNotification(Context context, String title, String msg){
     	if(context == null)
     		return;
     		
     	Log.i("BladeBeauty", "GiftReceiver::ShowNotification, title:" + title + ", message:" + msg);
     	Intent intent = new Intent(context, Unity3DAcitvity.class); 
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);  
            
         NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);   
 		NotificationCompat.Builder builder= new NotificationCompat.Builder(context);    
 		builder.setSmallIcon(R.drawable.app_icon);
 		builder.setContentTitle(title);  
 		builder.setContentText(msg);  
 		builder.setDefaults(Notification.DEFAULT_SOUND);
 		builder.setAutoCancel(true);
 		builder.setContentIntent(pendingIntent);
 		Notification n = builder.getNotification();
 		// Uses notification id 0, the same id as NotificationReceiver and XGMessageReceiver, so a
 		// new notification from any of them replaces whichever of those is still shown.
 		nm.notify(0, n); 
 		
 		Log.i("BladeBeauty", "GiftReceiver::ShowNotification finished");
     }
}
