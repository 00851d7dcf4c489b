// Stand-in for the WeChat SDK's api factory (not served by any registry): the api records the app id,
// asks the PackageManager whether WeChat (com.tencent.mm) is installed, and logs each request sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPI(context, appId);
	}

	private static class WXAPI implements IWXAPI {
		private final Context context;
		private String appId;

		WXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public void registerApp(String appId) {
			this.appId = appId;
			Log.i("IWXAPI", "registerApp(" + appId + ")");
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(SendMessageToWX.Req req) {
			WXMediaMessage msg = req.message;
			Log.i("IWXAPI", "sendReq(" + appId + ", " + req.transaction + ", scene " + req.scene + ": " + msg.mediaObject
					+ ", title " + msg.title + ", description " + msg.description
					+ ", thumb " + (msg.thumbData == null ? 0 : msg.thumbData.length) + " bytes)");
			// True even without WeChat installed; the SDK's sendReq then gives false.
			return true;
		}
	}
}
