/*
 * Static helpers used across the SDK: network state and type, a device code, email and account
 * checks, low-memory bitmap loading, PNG encoding and short toasts.
 */
package com.velrito.efunfunplatformbasesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * SDK工具类：网络、机器码、输入校验、图片
 */
public class VelritoSDKUtil {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	// 账号只能是字母、数字和下划线；长度由页面检查
	private static final Pattern ACCOUNT = Pattern.compile("^[A-Za-z0-9_]+$");

	/**
	 * 网络是否连接
	 */
	public static boolean checkNetworkState(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络类型："wifi"、"mobile"；无网络时为 ""
	 */
	public static String checkNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return "";
		}
		// Any active network type other than Wi-Fi, such as ethernet, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 机器码：ANDROID_ID，取不到时用WiFi的MAC地址；都取不到时为 ""
	 */
	public static String getMachineCode(Context context) {
		String code = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty ANDROID_ID also falls back to the Wi-Fi MAC; a null from either source ends up
		// as "".
		if (code == null || "".equals(code)) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			code = info == null ? null : info.getMacAddress();
		}
		return code == null ? "" : code;
	}

	public static boolean validateEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	public static boolean validateAccount(String account) {
		// matches needs the whole string, and + needs at least one character, so "" fails.
		return ACCOUNT.matcher(account).matches();
	}

	/**
	 * 以省内存的方式(RGB_565)读取图片资源
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, and it drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			// A close error is only printed; the decoded bitmap is still returned, or null if
			// decoding failed.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
