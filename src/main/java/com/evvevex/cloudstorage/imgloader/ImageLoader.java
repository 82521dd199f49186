package com.evvevex.cloudstorage.imgloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.evvevex.cloudstorage.imgloader.utils.FileManager;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own image loader for list rows (transfer lists, notes, local music): it shows a
 * local image file, or an http image fetched once into the file cache, in an ImageView without
 * holding up the list. Decoded bitmaps stay in memory until clearCache. A row that has been
 * recycled for another image before its load finished is not overwritten.
 */
public class ImageLoader {

	/** Longest side a thumbnail is decoded to, in pixels. */
	private static final int THUMBNAIL_SIZE = 120;

	private static CommonLog log = LogFactory.createLog("ImageLoader");

	private final LruCache<String, Bitmap> memoryCache;
	private final AbstractFileCache fileCache;
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(5);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Shows the image at url (a local path or an http address) in imageView.
	 *
	 * @param isLoadOnlyFromCache only show it if it is already decoded in memory
	 * @param isFullSize          decode the whole image rather than a thumbnail
	 */
	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache, boolean isFullSize) {
		if (url == null || imageView == null) {
			return;
		}
		String key = cacheKey(url, isFullSize);
		imageViews.put(imageView, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (!isLoadOnlyFromCache) {
			executorService.submit(new PhotoLoader(new PhotoToLoad(url, key, imageView, isFullSize)));
		}
	}

	/** Empties the memory cache and the file cache of downloaded images. */
	public void clearCache() {
		memoryCache.evictAll();
		fileCache.clear();
	}

	private static String cacheKey(String url, boolean isFullSize) {
		return isFullSize ? url + "#full" : url;
	}

	private Bitmap getBitmap(String url, boolean isFullSize) {
		File file;
		synchronized (url.intern()) {
			file = fileCache.getFile(url);
			if (!file.exists() && (url.startsWith("http://") || url.startsWith("https://"))) {
				file = new File(fileCache.getSavePath(url));
				if (!download(url, file)) {
					return null;
				}
			}
		}
		if (!file.exists()) {
			return null;
		}
		return decodeFile(file, isFullSize);
	}

	private boolean download(String url, File target) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setInstanceFollowRedirects(true);
			File dir = target.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			log.e("download " + url + ": " + e);
			target.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Decodes the file, whole or sampled down to about THUMBNAIL_SIZE on its longer side. */
	static Bitmap decodeFile(File file, boolean isFullSize) {
		String path = file.getAbsolutePath();
		if (isFullSize) {
			return BitmapFactory.decodeFile(path);
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		int scale = 1;
		while (longer / (scale * 2) >= THUMBNAIL_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	private boolean imageViewReused(PhotoToLoad photoToLoad) {
		String key = imageViews.get(photoToLoad.imageView);
		return key == null || !key.equals(photoToLoad.key);
	}

	private static class PhotoToLoad {
		final String url;
		final String key;
		final ImageView imageView;
		final boolean isFullSize;

		PhotoToLoad(String url, String key, ImageView imageView, boolean isFullSize) {
			this.url = url;
			this.key = key;
			this.imageView = imageView;
			this.isFullSize = isFullSize;
		}
	}

	private class PhotoLoader implements Runnable {
		private final PhotoToLoad photoToLoad;

		PhotoLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			if (imageViewReused(photoToLoad)) {
				return;
			}
			final Bitmap bitmap = getBitmap(photoToLoad.url, photoToLoad.isFullSize);
			if (bitmap == null) {
				return;
			}
			memoryCache.put(photoToLoad.key, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!imageViewReused(photoToLoad)) {
						photoToLoad.imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	/** Downloaded images, one file per address, in the app's saved-files folder. */
	private static class FileCache extends AbstractFileCache {

		FileCache(Context context) {
			super(context);
		}

		@Override
		public String getCacheDir() {
			return FileManager.getSaveFilePath();
		}

		@Override
		public String getSavePath(String url) {
			return getCacheDir() + String.valueOf(url.hashCode());
		}
	}
}
