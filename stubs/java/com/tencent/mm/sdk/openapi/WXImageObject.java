// Stand-in for the WeChat SDK's image content (not served by any registry): an image url, or a bitmap kept as PNG bytes.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imageUrl;
	public byte[] imageData;

	public WXImageObject() {
	}

	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		imageData = out.toByteArray();
	}

	@Override
	public String toString() {
		return imageData != null ? "image " + imageData.length + " bytes" : "image " + imageUrl;
	}
}
