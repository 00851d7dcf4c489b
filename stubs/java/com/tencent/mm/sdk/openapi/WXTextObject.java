// Stand-in for the WeChat SDK's text content (not served by any registry).
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;

	@Override
	public String toString() {
		return "text " + text;
	}
}
