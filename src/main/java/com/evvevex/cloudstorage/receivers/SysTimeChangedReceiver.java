package com.evvevex.cloudstorage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.services.DownUpService;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

/**
 * Hears the system's minute tick (SysApp registers it for ACTION_TIME_TICK) and, while a user is
 * signed in (LOGIN_STATE -1), starts the transfer service DownUpService again if it has stopped.
 */
public class SysTimeChangedReceiver extends BroadcastReceiver {
	private static CommonLog log = LogFactory.createLog("SysTimeChangedReceiver");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
			return;
		}
		if (SysApp.LOGIN_STATE == -1 && !SysApp.isServerWorked()) {
			log.i("time tick: DownUpService not running, starting it");
			context.startService(new Intent(context, DownUpService.class));
		}
	}
}
