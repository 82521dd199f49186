package com.evvevex.cloudstorage.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evvevex.cloudstorage.bean.HeadFigureBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picking and taking photos, saving them, and showing head pictures.
 */
public class ImageUtils {
	private static CommonLog log = LogFactory.createLog("ImageUtils");

	/** Request code of a photo taken with the camera. */
	private static final int REQUEST_CODE_FROM_CAMERA = 5001;
	/** Request code of an image picked from the gallery. */
	private static final int REQUEST_CODE_FROM_ALBUM = 5002;

	/**
	 * Where the camera writes the photo openCameraImage asked for; the result intent does not
	 * carry it, so the caller reads it from here.
	 */
	public static Uri imageUriFromCamera;

	/**
	 * Opens the camera to take a photo into a new media store entry, answered with
	 * REQUEST_CODE_FROM_CAMERA; returns
	 * where the photo will be written.
	 */
	public static Uri openCameraImage(Activity activity) {
		imageUriFromCamera = createImageUri(activity);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
		activity.startActivityForResult(intent, REQUEST_CODE_FROM_CAMERA);
		return imageUriFromCamera;
	}

	/**
	 * Opens the gallery to pick an image, answered with REQUEST_CODE_FROM_ALBUM and the image's
	 * Uri as the result's data.
	 */
	public static void openLocalImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, REQUEST_CODE_FROM_ALBUM);
	}

	private static Uri createImageUri(Context context) {
		String name = "IMG_" + TimeUtil.now() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = null;
		try {
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			log.e("createImageUri: " + e);
		}
		if (uri == null) {
			File dir = new File(SysApp.APP_ALBUM_PATH);
			dir.mkdirs();
			uri = Uri.fromFile(new File(dir, name));
		}
		return uri;
	}

	/** The file path behind an image Uri (see StringUtil.getPath). */
	public static String getPath(Context context, Uri uri) {
		return StringUtil.getPath(context, uri);
	}

	/**
	 * The image at path decoded small enough to fit width x height; null if unreadable.
	 */
	public static Bitmap convertToBitmap(String path, int width, int height) {
		return BitmapUtil.getImageScaleByPath(path, width, height);
	}

	/**
	 * Writes bitmap to path as a JPEG, making the folder if needed.
	 */
	public static void savePhoto2SDCard(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			log.e("savePhoto2SDCard " + path + ": " + e);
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

	/**
	 * Shows a head picture, rounded, in view: type 0 is one of the built-in heads in the assets
	 * ("head/<pic>.png"); any other type is a picture of the user's own at the address pic. An
	 * empty or missing figure shows the default head.
	 */
	public static void setHeadImg(HeadFigureBean figure, ImageView view) {
		String uri = "";
		if (figure != null && figure.getPic() != null && figure.getPic().length() > 0) {
			String pic = figure.getPic();
			if (figure.getPicType() == 0) {
				uri = "assets://head/" + (pic.indexOf('.') < 0 ? pic + ".png" : pic);
			} else if (pic.startsWith("/")) {
				uri = "file://" + pic;
			} else {
				uri = pic;
			}
		}
		ImageLoader.getInstance().displayImage(uri, view, SysApp.options_head);
	}
}
