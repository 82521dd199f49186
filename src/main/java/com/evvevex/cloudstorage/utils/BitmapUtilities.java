package com.evvevex.cloudstorage.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Thumbnails of local images.
 */
public class BitmapUtilities {

	/**
	 * The image at path as a width x height thumbnail, cropped to fill it; null when the file is
	 * not an image that can be read. The image is decoded sampled down, not at full size.
	 */
	public static Bitmap getBitmapThumbnail(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height, false);
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight
	 * (fill), or within it (fit).
	 */
	static int sampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight, boolean fit) {
		int sample = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return sample;
		}
		if (fit) {
			while (outWidth / sample > reqWidth || outHeight / sample > reqHeight) {
				sample *= 2;
			}
		} else {
			while (outWidth / (sample * 2) >= reqWidth && outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
		}
		return sample;
	}
}
