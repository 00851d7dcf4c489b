// Stand-in for the WeChat SDK's send-message request (not served by any registry).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		/** Scenes named in WxShareUtil's comments: a chat, or the moments timeline. */
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
