package com.evvevex.cloudstorage.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The watchdog that DownUpService starts (through its Service_1 binder) in a process of its own:
 * once a minute, while an account is stored as signed in, it starts DownUpService again if that
 * service is no longer running.
 */
public class TimeCheckService extends Service {
	private static CommonLog log = LogFactory.createLog("TimeCheckService");
	private static final long CHECK_PERIOD = 60 * 1000;

	private Timer timer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// "login.user" is removed when the user logs out, so a logged-out app is left
					// alone.
					if (SysApp.getSp().get("login.user") != null && !SysApp.isServerWorked()) {
						log.i("DownUpService not running, starting it");
						startService(new Intent(TimeCheckService.this, DownUpService.class));
					}
				}
			}, CHECK_PERIOD, CHECK_PERIOD);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
