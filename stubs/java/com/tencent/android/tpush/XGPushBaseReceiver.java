// Stand-in for the Tencent push SDK's receiver (not served by any registry): a received broadcast's string extras
// "title", "content" and "custom_content" (JSON text) reach onTextMessage, whatever action the manifest filters for.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
				intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
	}

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult);

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onUnregisterResult(Context context, int errorCode);
}
