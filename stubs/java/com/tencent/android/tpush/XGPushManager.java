// Stand-in for the Tencent push SDK's registration (not served by any registry): the token is the SHA-1 hex digest of the account.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XGPushManager {
	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		String token;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(account.getBytes(StandardCharsets.UTF_8));
			token = String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			callback.onFail(account, -1, e.getMessage());
			return;
		}
		Log.i("XGPushManager", "registerPush(" + account + ") token " + token);
		// Calls back at once; the SDK answers later.
		callback.onSuccess(token, 0);
	}
}
