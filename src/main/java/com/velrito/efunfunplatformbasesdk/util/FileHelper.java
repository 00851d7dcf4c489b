package com.velrito.efunfunplatformbasesdk.util;

import android.os.StatFs;

import com.velrito.exception.SDNotEnouchSpaceException;
import com.velrito.exception.SDUnavailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SD卡上的二进制文件(支付图标缓存)
 */
public class FileHelper extends FileUtil {

	private static final String TAG = "FileHelper";

	public static boolean isFileExist(File file) {
		return file.exists();
	}

	/**
	 * 写入文件；a write error is only logged, the exceptions tell of a missing or full SD card.
	 */
	public static void writeFile(byte[] data, String fileName) throws SDUnavailableException, SDNotEnouchSpaceException {
		if (!isSdCardAvailable()) {
			throw new SDUnavailableException("SD card is not available");
		}
		// Free space is measured on the SD card root, whatever folder fileName is in.
		StatFs stat = new StatFs(getSdCardPath());
		// The cast to long comes first so a large card does not overflow int. For example, 600000
		// blocks * 4096 bytes is 2457600000, which is past int's 2147483647.
		if ((long) stat.getAvailableBlocks() * stat.getBlockSize() < data.length) {
			throw new SDNotEnouchSpaceException("SD card has not enough space");
		}
		File file = new File(fileName);
		// written beside and renamed, so a reader (the list rebinding its rows) sees the whole file or none
		File part = new File(fileName + ".part");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(part);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			part.renameTo(file);
		} catch (IOException e) {
			VelritoLog.e(TAG, "writeFile " + fileName + " : " + e.toString());
		}
	}
}
