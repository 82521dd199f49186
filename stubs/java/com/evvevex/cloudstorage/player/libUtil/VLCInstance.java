package com.evvevex.cloudstorage.player.libUtil;

import android.content.Context;

import com.evvevex.cloudstorage.player.LibVLC;

/**
 * Stand-in for the VLC engine's {@code VLCInstance}: hands out the one LibVLC of the app, which
 * plays through android.media.MediaPlayer.
 */
public class VLCInstance {

	private static LibVLC instance;

	/** MediaPlayer runs on every CPU, so this is always true. */
	public static boolean testCompatibleCPU(Context context) {
		return true;
	}

	public static synchronized LibVLC get() {
		if (instance == null) {
			instance = new LibVLC();
		}
		return instance;
	}
}
