package com.evvevex.cloudstorage.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The listeners waiting for the running login, one per owner (a screen, or any tag object).
 * LoginRequest tells each of them the result and then clears the map. Registering again for the
 * same owner replaces its listener.
 */
public class LoginCallback {

	/**
	 * Registration happens on the UI thread while the login reports from its own thread, so the
	 * map must allow both at once.
	 */
	private static final Map<Object, ILoginListener> listeners = new ConcurrentHashMap<Object, ILoginListener>();

	public static void registerLoginListener(Object owner, ILoginListener listener) {
		listeners.put(owner, listener);
	}

	public static void unregisterLoginListener(Object owner) {
		listeners.remove(owner);
	}

	public static Map<Object, ILoginListener> getListener() {
		return listeners;
	}
}
