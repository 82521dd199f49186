package com.evvevex.cloudstorage.comm;

import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.utils.SpUtil;

import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of SysApp for each test (its "Test" + application name rule).
 * One JVM runs many tests in one class loader, so the statics that a new app process starts
 * without are cleared first: no one signed in, and the key/value store of this test's app.
 */
public class TestSysApp extends SysApp {

	@Override
	public void onCreate() {
		try {
			clear(SysApp.class, "spUtil");
			clear(SpUtil.class, "instance");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		currentAccount = new CloudAccountBean();
		LOGIN_STATE = -10;
		isWithoutAccount = false;
		super.onCreate();
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
