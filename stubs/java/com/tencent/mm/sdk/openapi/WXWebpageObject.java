// Stand-in for the WeChat SDK's web page content (not served by any registry).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	@Override
	public String toString() {
		return "webpage " + webpageUrl;
	}
}
