package com.evvevex.cloudstorage.utils.log;

import android.util.Log;

/**
 * A logger bound to one tag. Each level writes the message's text form to the Android log under
 * that tag; null is written as "null".
 */
public class CommonLog {
	private final String tag;

	public CommonLog(String tag) {
		this.tag = tag;
	}

	public void v(Object msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public void d(Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void i(Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void w(Object msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public void e(Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** The same as {@link #e(Object)}. */
	public void error(Object msg) {
		e(msg);
	}
}
