package com.evvevex.cloudstorage.observer;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;

/**
 * Watches the media store's images. When photo backup is on and the newest image lies in one of
 * the backup folders, it is queued for upload once.
 */
public class PhotoContentObserver extends ContentObserver {
	private static CommonLog log = LogFactory.createLog("PhotoContentObserver");

	private String lastPath;

	public PhotoContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		if (!SysApp.isBackUpPhoto) {
			return;
		}
		String path = newestImage();
		if (path == null || path.equals(lastPath) || !new File(path).isFile()) {
			return;
		}
		if (inBackUpFolder(path)) {
			lastPath = path;
			log.i("new photo: " + path);
			AutoBackUpTask.getInstance(SysApp.ctx).startUpload(path, 4);
		}
	}

	private String newestImage() {
		Cursor cursor = null;
		try {
			cursor = SysApp.ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			log.e("newestImage: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Backup folder entries carry a type before a colon ("photo:/sdcard/DCIM/Camera"); the path
	 * after it must be the image's folder.
	 */
	private static boolean inBackUpFolder(String path) {
		String folder = path.substring(0, path.lastIndexOf('/'));
		synchronized (SysApp.autoBackUpFolderPath) {
			for (String entry : SysApp.autoBackUpFolderPath) {
				if (entry.substring(entry.indexOf(':') + 1).equals(folder)) {
					return true;
				}
			}
		}
		return false;
	}
}
