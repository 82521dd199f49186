/*
 * Builds one AlbumVideoShowBean per video in external media storage on a background thread,
 * filling in path, title, display name, MIME type, thumbnail file path, a micro thumbnail bitmap
 * and a clock-style duration. onPostExecute then passes the list to the activity and removes its
 * loading mask.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;

import com.evvevex.cloudstorage.activities.VideoLocalActivity;
import com.evvevex.cloudstorage.bean.AlbumVideoShowBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GetShowVideoTask extends AsyncTask<String, Integer, Boolean> {
	private VideoLocalActivity activity;
	private ArrayList<AlbumVideoShowBean> videoBeans;

	public GetShowVideoTask(VideoLocalActivity activity) {
		this.activity = activity;
		videoBeans = new ArrayList<AlbumVideoShowBean>();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// A null projection returns all columns, so every column below is located by name rather
		// than by position.
		Cursor cursor = activity.managedQuery(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);
		String[] thumbColumns = { Thumbnails.DATA, Thumbnails.VIDEO_ID };

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		// ARGB_4444 uses two bytes per pixel instead of four, halving the memory of each micro
		// thumbnail held in the beans.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		ContentResolver contentResolver = activity.getContentResolver();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (cursor.moveToFirst()) {
			do {
				AlbumVideoShowBean vb = new AlbumVideoShowBean();
				int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
				// Looks up a stored thumbnail file for this video id; when none exists the thumb
				// path stays unset, while the bitmap below is still requested through
				// Thumbnails.getThumbnail.
				Cursor thumbCursor = activity.managedQuery(
						Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
						Thumbnails.VIDEO_ID + "=" + id, null, null);
				if (thumbCursor.moveToFirst()) {
					vb.setThumbPath(thumbCursor.getString(thumbCursor
							.getColumnIndex(Thumbnails.DATA)));
				}

				vb.setPath(cursor.getString(cursor
						.getColumnIndexOrThrow(MediaColumns.DATA)));

				vb.setTitle(cursor.getString(cursor
						.getColumnIndexOrThrow(MediaColumns.TITLE)));

				vb.setDisplayname(cursor.getString(cursor
						.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME)));

				vb.setThumbnailBitmap(Thumbnails.getThumbnail(contentResolver,
						id, Images.Thumbnails.MICRO_KIND, options));
				vb.setMimeType(cursor.getString(cursor
						.getColumnIndexOrThrow(MediaColumns.MIME_TYPE)));

				// A Date formatted in UTC prints as a clock-style duration in any default
				// zone: 90000 ms prints 00:01:30.
				long duration = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

				// 按UTC时区格式化为时长
				vb.setStrVedioTime(sdf.format(new Date(duration)));
				videoBeans.add(vb);
			} while (cursor.moveToNext());
		}
		// onPostExecute does not read this result; it forwards the collected list in every case.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		activity.updateBeans(videoBeans);
		activity.removeMasker();
	}
}
