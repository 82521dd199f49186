package com.evvevex.cloudstorage.utils;

import android.os.Environment;

import java.io.File;

/**
 * Space on the storage that downloads, recordings and upload chunks are written to: the external
 * storage when it is mounted, else the data partition.
 */
public class CapacityUtil {

	private static File storageDir() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		return Environment.getDataDirectory();
	}

	/**
	 * Bytes the app can still write to that storage, measured on the storage folder or, while
	 * that does not exist yet, on the nearest folder above it.
	 */
	public static long getUsedSpace() {
		File dir = storageDir();
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir == null ? 0L : dir.getUsableSpace();
	}

	/** Whether size more bytes fit on that storage. */
	public static boolean isStorageEnough(long size) {
		return getUsedSpace() > size;
	}
}
