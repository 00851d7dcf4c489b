/*
 * Static helpers for external storage: checking that it is mounted, getting its root path, and
 * reading or writing whole text files as UTF-8.
 */
package com.velrito.efunfunplatformbasesdk.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SD卡上的文本文件读写
 */
public class FileUtil {

	public static boolean isSdCardAvailable() {
		// Only the mounted state counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean isFileExist(String dir, String fileName) {
		return new File(dir, fileName).exists();
	}

	/**
	 * 写文件：目录不存在时创建，已有内容被替换
	 */
	public static void writeFile(String dir, String fileName, String content) throws IOException {
		File path = new File(dir);
		if (!path.exists()) {
			// If mkdirs fails, opening the stream below throws instead.
			path.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(new File(path, fileName));
		try {
			fos.write(content.getBytes("utf-8"));
		} finally {
			fos.close();
		}
	}

	public static String readFile(String dir, String fileName) throws IOException {
		FileInputStream fis = new FileInputStream(new File(dir, fileName));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Bytes gather in 1 KB chunks and are decoded once at the end, so a character split
			// between two chunks still decodes.
			while ((len = fis.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("utf-8");
		} finally {
			fis.close();
		}
	}
}
