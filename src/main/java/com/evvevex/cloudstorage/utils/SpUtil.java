package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's key/value store over SharedPreferences. Plain keys live in one file; a region (for
 * example a user's account, or "msg_notify") is a file of its own, so the same key can hold a
 * value per region and a region can be read or cleared as a whole. Values keep their type:
 * Boolean, Integer, Long, Float and String are stored as such, anything else as its text.
 * Region keys may be any object; they are stored under their text, so 5 and "5" are one key.
 */
public class SpUtil {
	private static SpUtil instance;

	private final Context ctx;
	private final String name;
	private final SharedPreferences sp;

	private SpUtil(Context ctx, String name) {
		this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		this.name = name;
		this.sp = this.ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The store of file name. One instance is kept; a call with another name makes a new one.
	 */
	public static synchronized SpUtil getInstance(Context ctx, String name) {
		if (instance == null || !instance.name.equals(name)) {
			instance = new SpUtil(ctx, name);
		}
		return instance;
	}

	private SharedPreferences region(String region) {
		return ctx.getSharedPreferences(name + "." + region, Context.MODE_PRIVATE);
	}

	private static void put(SharedPreferences.Editor editor, String key, Object value) {
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
	}

	/** The value of key, or null. */
	public Object get(String key) {
		return sp.getAll().get(key);
	}

	/** The value of key, or def when there is none. */
	public Object get(String key, Object def) {
		Object value = get(key);
		return value == null ? def : value;
	}

	public void putKv(String key, Object value) {
		SharedPreferences.Editor editor = sp.edit();
		put(editor, key, value);
		editor.commit();
	}

	public void remove(String key) {
		sp.edit().remove(key).commit();
	}

	public void putKv2Region(String region, Object key, Object value) {
		SharedPreferences.Editor editor = region(region).edit();
		put(editor, String.valueOf(key), value);
		editor.commit();
	}

	/**
	 * Stores each {key, value} pair of kvs in region in one write.
	 */
	public void putMultiKv2Region(String region, String[][] kvs) {
		SharedPreferences.Editor editor = region(region).edit();
		for (String[] kv : kvs) {
			put(editor, kv[0], kv[1]);
		}
		editor.commit();
	}

	/** The value of key in region, or null. */
	public Object getKvOfRegion(String region, Object key) {
		return region(region).getAll().get(String.valueOf(key));
	}

	/** The value of key in region, or def when there is none. */
	public Object getKvOfRegion(String region, Object key, Object def) {
		Object value = getKvOfRegion(region, key);
		return value == null ? def : value;
	}

	/** Every key and value of region. */
	public Map<String, ?> geMultiKvOfRegion(String region) {
		return region(region).getAll();
	}

	public void remove(String region, Object key) {
		region(region).edit().remove(String.valueOf(key)).commit();
	}

	/** The values of map as text. */
	public List<String> Map2List(Map<String, ?> map) {
		List<String> list = new ArrayList<String>();
		if (map != null) {
			for (Object value : map.values()) {
				list.add(String.valueOf(value));
			}
		}
		return list;
	}

	/**
	 * true for Boolean.TRUE and for the text "true" in any case; false for everything else,
	 * null included.
	 */
	public boolean Object2boolean(Object o) {
		return o != null && Boolean.parseBoolean(String.valueOf(o));
	}
}
