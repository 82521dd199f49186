package com.evvevex.cloudstorage.utils;

import android.os.SystemClock;

/**
 * Guards buttons against double taps.
 */
public class CommonUtils {
	/** Taps closer together than this count as one, in milliseconds. */
	private static final long DOUBLE_CLICK_INTERVAL = 800;
	private static long lastClickTime = -DOUBLE_CLICK_INTERVAL;

	/**
	 * true when the previous call came less than DOUBLE_CLICK_INTERVAL ago, so the tap should be
	 * ignored; every call counts as the latest tap.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = now - lastClickTime < DOUBLE_CLICK_INTERVAL;
		lastClickTime = now;
		return fast;
	}
}
