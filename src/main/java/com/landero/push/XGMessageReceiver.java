/*
 * Receives callbacks from the push SDK. Registration results are only logged, tag and click
 * callbacks do nothing, and a text message becomes a system notification only when the app is not
 * in the foreground. The message's custom JSON may carry an integer "type", which travels as an
 * intent extra to Unity3DAcitvity when the notification is tapped.
 */
package com.landero.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valvivik.xm.bb.R;
import com.valvivik.xm.bb.Unity3DAcitvity;
import com.valvivik.xm.bb.Utils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class XGMessageReceiver extends XGPushBaseReceiver {
	
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result) {
		
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult showedResult) {
		
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "Register success";
        } else {
            // The error code is appended with no separator, so code 5 gives "Register failed5".
            text = "Register failed" + errorCode;
        }
         Log.d("BladeBeauty", text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}
	
	@Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        //获取自定义key-value
        Log.d("BladeBeauty", "XGMessageReceiver::onTextMessage:" + message.toString());
        // Uses the foreground check, unlike the alarm receivers, which use isAppRunning.
        if(!Utils.isAppOnForeground(context)){
        	// Stays -1 when the custom content is not valid JSON or has no "type" that reads as a
        	// number; the JSONException is ignored so the notification still shows. For {"type":3}
        	// it becomes 3.
        	int type = -1;
        	try {
        		JSONObject customContent = new JSONObject(message.getCustomContent());
                type = customContent.getInt("type");
				
			} catch (JSONException e) {
				
			}
        	ShowNotification(context, message.getTitle(), message.getContent(), type);
        }
    }
	
	private void ShowNotification(Context context, String title, String msg, int type){
     	// Logs before the null check, so this line appears even when nothing is posted.
     	Log.i("BladeBeauty", "XGMessageReceiver::ShowNotification, type:" + type +", title:" + title + ", message:" + msg);
     	if(context == null)
     		return;
     	
     	Intent intent = new Intent(context, Unity3DAcitvity.class); 
     	intent.putExtra("type", type);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
         // Request code 0 matches the PendingIntent of the other receivers; FLAG_UPDATE_CURRENT
         // puts this message's "type" into it.
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
            
         NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);   
         NotificationCompat.Builder builder= new NotificationCompat.Builder(context);    
 		builder.setSmallIcon(R.drawable.app_icon);
 		builder.setContentTitle(title);  
 		builder.setContentText(msg);  
 		builder.setDefaults(Notification.DEFAULT_SOUND);
 		builder.setAutoCancel(true);
 		builder.setContentIntent(pendingIntent);
 		// Id 0 is shared with GiftReceiver and NotificationReceiver, so a push message replaces a
 		// gift or fashion notification still shown, and the reverse.
 		nm.notify(0, builder.getNotification()); 
 		
 		Log.i("BladeBeauty", "XGMessageReceiver::ShowNotification finished");
     }

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "Unregister success";
        } else {
            // Logs the result the same way as onRegisterResult, and nothing else reacts to it.
            text = "Unregister failed" + errorCode;
        }
         Log.d("BladeBeauty", text);
	}

}
