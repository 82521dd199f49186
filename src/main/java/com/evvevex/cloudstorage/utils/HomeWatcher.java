/*
 * Keeps a broadcast receiver for the system's close-dialogs announcement registered on the given
 * context between startWatch and stopWatch. The receiver field serves as the registered flag, so
 * repeated calls to either method do nothing extra. The listener can be set or swapped at any
 * time, because the receiver reads it on each broadcast.
 */
package com.evvevex.cloudstorage.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the Home key is pressed, or held for the recent apps, while watching:
 * the system announces both by closing its dialogs with a reason.
 */
public class HomeWatcher {
	private static final String REASON = "reason";
	private static final String REASON_HOME_KEY = "homekey";
	private static final String REASON_RECENT_APPS = "recentapps";

	private final Context ctx;
	private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private OnHomePressedListener listener;
	private HomeReceiver receiver;

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	public HomeWatcher(Context context) {
		ctx = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		this.listener = listener;
	}

	public void startWatch() {
		// Without this check a second startWatch would register a second receiver, and each press
		// would then reach the listener twice.
		if (receiver == null) {
			receiver = new HomeReceiver();
			ctx.registerReceiver(receiver, filter);
		}
	}

	public void stopWatch() {
		if (receiver != null) {
			ctx.unregisterReceiver(receiver);
			// Clearing the field lets a later startWatch register again and makes a second
			// stopWatch skip unregisterReceiver.
			receiver = null;
		}
	}

	private class HomeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra(REASON);
			// Broadcasts that arrive with no listener set, with no reason, or with any other
			// reason are dropped.
			if (listener == null || reason == null) {
				return;
			}
			if (REASON_HOME_KEY.equals(reason)) {
				listener.onHomePressed();
			} else if (REASON_RECENT_APPS.equals(reason)) {
				listener.onHomeLongPressed();
			}
		}
	}
}
