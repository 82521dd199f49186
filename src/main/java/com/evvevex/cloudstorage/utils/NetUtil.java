package com.evvevex.cloudstorage.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state of the device and reachability of a server.
 */
public class NetUtil {
	private static CommonLog log = LogFactory.createLog("NetUtil");

	/** getAPNType: no connected network. */
	private static final int NO_NETWORK = -1;
	/** getAPNType: Wi-Fi. */
	private static final int WIFI = 1;
	/** getAPNType: mobile data. */
	private static final int MOBILE = 2;
	/** getAPNType: any other connected network, such as Ethernet. */
	private static final int OTHER = 3;

	/** Connect and read limit of checkServerNet, in milliseconds. */
	private static final int CHECK_TIMEOUT = 5000;

	/**
	 * The kind of the active network: WIFI (1), MOBILE (2), OTHER (3), or NO_NETWORK (-1) when
	 * nothing is connected.
	 */
	public static int getAPNType(Context context) {
		if (context == null) {
			return NO_NETWORK;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NO_NETWORK;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return MOBILE;
		default:
			return OTHER;
		}
	}

	/**
	 * Whether any network is connected.
	 */
	public static boolean checkNetState(Context context) {
		return getAPNType(context) > 0;
	}

	/**
	 * Whether a server answers at url: an HTTP GET that gets any status line back counts as
	 * reachable; a refused or timed-out connection does not. This blocks, so call it off the main
	 * thread.
	 */
	public static boolean checkServerNet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CHECK_TIMEOUT);
			conn.setReadTimeout(CHECK_TIMEOUT);
			conn.setUseCaches(false);
			int code = conn.getResponseCode();
			return code > 0;
		} catch (IOException e) {
			log.e("checkServerNet " + url + ": " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Whether the app holds a signed-in account (SysApp.LOGIN_STATE is -1 after a login).
	 */
	public static boolean isLogin() {
		return SysApp.LOGIN_STATE == -1;
	}

	/**
	 * Asks whether to open the system settings to turn a network on.
	 */
	public static void showNetSetDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.isSetNet)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
