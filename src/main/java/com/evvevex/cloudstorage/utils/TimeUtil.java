package com.evvevex.cloudstorage.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times for display and for file names.
 */
public class TimeUtil {

	/**
	 * A server time, given in seconds since 1970, in pattern (a SimpleDateFormat pattern) and the
	 * default time zone.
	 */
	public static String timeFormat(String pattern, long seconds) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
	}

	/** The current time as "yyyyMMddHHmmss", for names of new files. */
	public static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
