package com.evvevex.cloudstorage.comm;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.os.Environment;

import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.core.LoginCallback;
import com.evvevex.cloudstorage.db.PwdDBUtil;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.managers.UpdateManager;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.SpUtil;

import com.android.volley.RequestQueue;

import de.greenrobot.event.EventBus;

import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Robolectric creates this in place of SysApp for each test (its "Test" + application name rule).
 * One JVM runs many tests in one class loader, so the statics that a new app process starts
 * without are cleared first: no one signed in; the stores, request queues, helpers, music player, event bus,
 * transfer lists, folder cache and network prompt made on an earlier test's application; and a task pool
 * that no earlier test's tasks still hold.
 */
public class TestSysApp extends SysApp {

	@Override
	public void onCreate() {
		setStaticField(SysApp.class, "spUtil", null);
		setStaticField(SysApp.class, "dbUtil", null);
		setStaticField(SpUtil.class, "instance", null);
		setStaticField(PwdDBUtil.class, "util", null);
		setStaticField(AutoBackUpTask.class, "backUptask", null);
		setStaticField(AppCheckUtil.class, "dialog", null);
		setStaticField(MediaPlayerManager.class, "instance", null);
		for (Class<?> owner : new Class<?>[] { RequestManager.class, UpdateManager.class }) {
			RequestQueue queue = getStaticField(owner, "requestQueue");
			if (queue != null) {
				queue.stop();
				setStaticField(owner, "requestQueue", null);
			}
		}
		ExecutorService pool = getStaticField(SysApp.class, "LIMITED_TASK_EXECUTOR");
		if (pool != null) {
			pool.shutdownNow();
			setStaticField(SysApp.class, "LIMITED_TASK_EXECUTOR", null);
		}
		for (String list : new String[] { "downTasks", "downOverTasks", "uploadTasks", "uploadOverTasks" }) {
			((List<?>) getStaticField(TaskManager.class, list)).clear();
		}
		clearMap();
		setStaticField(EventBus.class, "defaultInstance", null);
		LoginCallback.getListener().clear();
		// a phone's shared storage is mounted: the app's folders go to Robolectric's, not the host's
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		currentAccount = new CloudAccountBean();
		LOGIN_STATE = -10;
		isWithoutAccount = false;
		super.onCreate();
	}
}
