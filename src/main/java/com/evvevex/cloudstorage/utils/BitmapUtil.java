package com.evvevex.cloudstorage.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding local images at a bounded size, and drawing effects on bitmaps.
 */
public class BitmapUtil {
	private static CommonLog log = LogFactory.createLog("BitmapUtil");

	/** Radius of the blur behind the music player, in pixels of the shrunk cover. */
	private static final int BLUR_RADIUS = 8;
	/** The cover is shrunk by this factor before it is blurred. */
	private static final int BLUR_SHRINK = 4;

	/** The image at path as a width x height thumbnail, cropped to fill it; null if unreadable. */
	public static Bitmap getBitmapThumbnail(String path, int width, int height) {
		return BitmapUtilities.getBitmapThumbnail(path, width, height);
	}

	/** The same thumbnail, for the preview sent with an uploaded image. */
	public static Bitmap getLocalImgThumbnail(String path, int width, int height) {
		return BitmapUtilities.getBitmapThumbnail(path, width, height);
	}

	/**
	 * The image at path decoded no larger than needed to fit width x height (by whole powers of
	 * two), keeping its proportions; null if unreadable.
	 */
	public static Bitmap getImageScaleByPath(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = BitmapUtilities.sampleSize(opts.outWidth, opts.outHeight, width, height, true);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Decodes path with the caller's options (its preferred config among them), sampled to fit
	 * width x height. Throws FileNotFoundException when there is no file at path.
	 */
	public static Bitmap getBitmapByPath(String path, BitmapFactory.Options opts, int width, int height)
			throws FileNotFoundException {
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = BitmapUtilities.sampleSize(opts.outWidth, opts.outHeight, width, height, true);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * bitmap with its corners rounded to radius pixels; null for null.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * A blurred copy of bitmap for a background: shrunk, box-blurred in both directions, and
	 * given back as a drawable. null for null.
	 */
	public static Drawable boxBlurFilter(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = Math.max(1, bitmap.getWidth() / BLUR_SHRINK);
		int h = Math.max(1, bitmap.getHeight() / BLUR_SHRINK);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		small.getPixels(in, 0, w, 0, 0, w, h);
		blur(in, out, w, h, BLUR_RADIUS);
		blur(out, in, h, w, BLUR_RADIUS);
		Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurred.setPixels(in, 0, w, 0, 0, w, h);
		return new BitmapDrawable(SysApp.getAppResources(), blurred);
	}

	/**
	 * One pass of a box blur along rows of in (width x height), written transposed into out, so
	 * a second pass with width and height swapped blurs the columns.
	 */
	private static void blur(int[] in, int[] out, int width, int height, int radius) {
		int window = radius * 2 + 1;
		for (int y = 0; y < height; y++) {
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[y * width + clamp(i, 0, width - 1)];
				a += (p >>> 24) & 0xff;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < width; x++) {
				out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int add = in[y * width + clamp(x + radius + 1, 0, width - 1)];
				int remove = in[y * width + clamp(x - radius, 0, width - 1)];
				a += ((add >>> 24) & 0xff) - ((remove >>> 24) & 0xff);
				r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
				b += (add & 0xff) - (remove & 0xff);
			}
		}
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Loads url through the image loader (blocking, so call it off the main thread) and keeps it
	 * as a PNG named name in the local notes folder, where the password book looks for it first.
	 */
	public static void saveBitmapFromImageLoader(String url, String name) {
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
		if (bitmap == null) {
			log.e("saveBitmapFromImageLoader: cannot load " + url);
			return;
		}
		File dir = new File(SysApp.LOCAL_ROOT_FLODER + "/.notes/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			log.e("saveBitmapFromImageLoader: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
