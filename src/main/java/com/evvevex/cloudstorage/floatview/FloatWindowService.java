package com.evvevex.cloudstorage.floatview;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

/**
 * The float window's service, started by AppMainMenuActivity with the action
 * com.evvevex.floatview.START_SERVICE: it shows the small float window at the left screen edge
 * (a tap on it opens the big window of shortcuts) and removes both windows when it stops.
 */
public class FloatWindowService extends Service {

	private CommonLog log = LogFactory.createLog("FloatWindowService");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.v("show float window");
		FloatWindowManager.createSmallWindow(getApplicationContext(), true);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		FloatWindowManager.removeSmallWindow(getApplicationContext());
		FloatWindowManager.removeBigWindow(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
