package com.evvevex.cloudstorage.utils.log;

/**
 * Hands out CommonLog instances. Without a tag the app-wide tag is used.
 */
public class LogFactory {
	public static final String DEFAULT_TAG = "CloudStorage";

	public static CommonLog createLog() {
		return new CommonLog(DEFAULT_TAG);
	}

	public static CommonLog createLog(String tag) {
		if (tag == null || tag.length() == 0) {
			return createLog();
		}
		return new CommonLog(tag);
	}
}
