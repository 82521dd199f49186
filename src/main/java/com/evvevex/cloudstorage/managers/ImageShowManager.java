package com.evvevex.cloudstorage.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Thumbnail cache for local images, in memory and on disk, keyed by the image's path. One
 * manager is shared at a time: from() hands out the current one and makes a new one (dropping
 * the old) when asked for another thumbnail size. Thumbnails on disk live in the app's cache
 * folder, one folder per size.
 */
public class ImageShowManager {

	/** Thumbnail size of the current manager, in pixels. */
	public static int bitmap_width = 0;
	public static int bitmap_height = 0;

	private static CommonLog log = LogFactory.createLog("ImageShowManager");
	private static ImageShowManager imageManager;

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskDir;

	private ImageShowManager(Context context, int width, int height) {
		// An eighth of what the VM may use, counted in bytes of pixels.
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		diskDir = new File(context.getApplicationContext().getCacheDir(), "thumb_" + width + "x" + height);
		diskDir.mkdirs();
	}

	public static synchronized ImageShowManager from(Context context, int width, int height) {
		if (imageManager == null || width != bitmap_width || height != bitmap_height) {
			destroyOldManager();
			bitmap_width = width;
			bitmap_height = height;
			imageManager = new ImageShowManager(context, width, height);
		}
		return imageManager;
	}

	/** Drops the shared manager and its memory cache; thumbnails on disk stay. */
	public static synchronized void destroyOldManager() {
		if (imageManager != null) {
			imageManager.memoryCache.evictAll();
			imageManager = null;
		}
	}

	public Bitmap getBitmapFromMemory(String key) {
		if (key == null) {
			return null;
		}
		return memoryCache.get(key);
	}

	public void putBitmapToMemery(String key, Bitmap bitmap) {
		if (key != null && bitmap != null && memoryCache.get(key) == null) {
			memoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFormDisk(String key) {
		if (key == null) {
			return null;
		}
		File file = diskFile(key);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public void putBitmapToDisk(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		File file = diskFile(key);
		OutputStream out = null;
		try {
			diskDir.mkdirs();
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			log.e("putBitmapToDisk " + key + ": " + e);
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.e("putBitmapToDisk close: " + e);
				}
			}
		}
	}

	private File diskFile(String key) {
		return new File(diskDir, md5(key));
	}

	private static String md5(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
