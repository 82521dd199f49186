package com.evvevex.cloudstorage.imgloader.utils;

import android.content.Context;
import android.os.Environment;

/**
 * Storage and screen facts for the image cache.
 */
public class CommonUtil {

	/** Whether external storage is mounted for reading and writing. */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The root for saved files, ending with "/": the external storage when mounted, else the data
	 * partition.
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		return Environment.getDataDirectory().getAbsolutePath() + "/";
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
