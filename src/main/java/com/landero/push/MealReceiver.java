/*
 * Handles a meal alarm broadcast. It refreshes the meal reminder through Utils on every call,
 * then, only when the app is not running, posts a notification from the intent's "title" and
 * "content" extras that opens Unity3DAcitvity when tapped.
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

public class MealReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BladeBeauty", "MealReceiver::onReceive........");
		Utils.RefreshMealNotification(context);
        if(!Utils.isAppRunning(context)){
        	String title = intent.getStringExtra("title");
        	String content = intent.getStringExtra("content");
            ShowNotification(context, title, content);
        }	
	}
	
	 private void ShowNotification(Context context, String title, String msg){
     	if(context == null)
     		return;
     	
     	Log.i("BladeBeauty", "MealReceiver::ShowNotification, title:" + title + ", message:" + msg);
     	// Any exception while building or posting the notification is only logged, so it does not
     	// leave onReceive.
     	try{
     		Intent intent = new Intent(context, Unity3DAcitvity.class); 
             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
             // Request code 0 with no flags reuses an existing matching PendingIntent as it is.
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
     		// Id 1 is used only by this receiver, so a meal notification is not replaced by gift,
     		// fashion or push notifications, which all use id 0.
     		nm.notify(1, n);  
     		
     		Log.i("BladeBeauty", "MealReceiver::ShowNotification finished");
     	}catch(Exception e){
     		Log.i("BladeBeauty", "BladeBeauty error:" + e);
     	}
     }
}
