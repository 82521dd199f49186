/*
 * Lists local images and videos in chosen folders whose paths are not among the source paths of
 * queued tasks. getUnBackFiles calls getAllFiles, which scans MediaStore for media whose parent
 * folder matches a "photo:" or "video:" entry in the given list. getAllFiles also gathers the
 * source paths of type 4 and 3 beans from TaskManager into records. The matches are then copied,
 * and each path found by contains is removed from the copy.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evvevex.cloudstorage.bean.AlbumImageShowBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetUnBackUpFileTask {
	private final String T = "GetNoBackUpFileTask";
	private CommonLog log = LogFactory.createLog(T);
	private Context ctx;
	/**
	 * Matches from the last getAllFiles call. The list is cleared at the start of each image scan.
	 */
	private List<AlbumImageShowBean> allImageBeans = new ArrayList<AlbumImageShowBean>();

	/**
	 * Source paths taken from the TaskManager queues. getAllFiles fills it and contains searches
	 * it.
	 */
	private ArrayList<String> records = new ArrayList<String>();
	private List<AlbumImageShowBean> imageBeans = new ArrayList<AlbumImageShowBean>();

	public GetUnBackUpFileTask(Context ctx) {
		this.ctx = ctx;
	}

	private void getAllFiles(List<String> mPaths) {
		// get albumimage
		Cursor cursor = ctx.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		allImageBeans.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				// Parent folder of the file, compared for exact equality. "/sdcard/DCIM/a.jpg"
				// gives "/sdcard/DCIM", which matches "photo:/sdcard/DCIM" but not
				// "photo:/sdcard".
				String tmpPath = path.substring(0, path.lastIndexOf("/"));

				for (String filePath : mPaths) {
					if (filePath.startsWith("photo:")) {
						// The prefix up to the first colon is stripped before comparing.
						filePath = filePath.substring(filePath.indexOf(":") + 1);
						if (tmpPath.equals(filePath)) {
							allImageBeans.add(new AlbumImageShowBean(path,
									4));
						}
					}
				}
			}
			cursor.close();
		}

		// video
		Cursor cursorVideo = ctx.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (cursorVideo != null) {
			while (cursorVideo.moveToNext()) {
				String path = cursorVideo.getString(cursorVideo
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				String tmpPath = path.substring(0, path.lastIndexOf("/"));
				for (String filePath : mPaths) {
					if (filePath.startsWith("video:")) {
						filePath = filePath.substring(filePath.indexOf(":") + 1);
						if (tmpPath.equals(filePath)) {
							allImageBeans.add(new AlbumImageShowBean(path,
									3));
						}
					}
				}
			}
			cursorVideo.close();
		}

		// 获取正在上传的图片
		List<FileBean> allOperations = new ArrayList<FileBean>();
		allOperations.addAll(TaskManager.getTask(1));
		allOperations.addAll(TaskManager.getTask(1005));
		log.v("allOperations.size:" + allOperations.size());
		if (allOperations != null && allOperations.size() > 0) {
			FileBean fb;
			for (Iterator<FileBean> iterator = allOperations.iterator(); iterator
					.hasNext();) {
				fb = iterator.next();
				// Only beans of type 4 or 3 are recorded, the same types given to the image and
				// video matches above.
				if (fb.getFileType() == 4
						|| fb.getFileType() == 3) {
					records.add(fb.getSourcePath());
				}
			}
			if (records != null)
				log.v("records.size:" + records.size());
		}
	}

	public List<AlbumImageShowBean> getUnBackFiles(List<String> mPaths) {
		getAllFiles(mPaths);
		imageBeans.clear();
		// Working on a copy lets the iterator remove entries without changing allImageBeans.
		imageBeans = new ArrayList<AlbumImageShowBean>(allImageBeans);
		log.v("allImageBeans:" + allImageBeans.size());
		AlbumImageShowBean ib;
		for (Iterator<AlbumImageShowBean> iterator = imageBeans.iterator(); iterator
				.hasNext();) {
			ib = iterator.next();
			String filePath = ib.getPath();
			if (contains(filePath)) {
				iterator.remove();
			}
		}
		return imageBeans;
	}

	/**
	 * Exact string match against each recorded path, a linear scan on every call.
	 */
	private boolean contains(String path) {
		for (String recordPath : records) {
			if (recordPath.equals(path)) {
				return true;
			}
		}
		return false;
	}

}
