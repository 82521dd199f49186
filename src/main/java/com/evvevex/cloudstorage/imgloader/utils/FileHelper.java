package com.evvevex.cloudstorage.imgloader.utils;

import java.io.File;

/**
 * File checks and clean-up for the cache and the transfer tasks.
 */
public class FileHelper {

	public static boolean fileIsExist(String path) {
		return path != null && new File(path).exists();
	}

	/** The length of the file at path in bytes, 0 when there is none. */
	public static long getFileSize(String path) {
		if (path == null) {
			return 0L;
		}
		File file = new File(path);
		return file.isFile() ? file.length() : 0L;
	}

	/**
	 * Deletes the folder at path with everything in it; true when nothing is left.
	 */
	public static boolean deleteDirectory(String path) {
		if (path == null) {
			return true;
		}
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		return file.delete() || !file.exists();
	}
}
