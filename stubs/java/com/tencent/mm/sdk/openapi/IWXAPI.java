// Stand-in for the WeChat SDK's api (not served by any registry); WXAPIFactory makes it.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	void registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(SendMessageToWX.Req req);
}
