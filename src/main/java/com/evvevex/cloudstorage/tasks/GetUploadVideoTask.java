/*
 * Builds VideoBean entries for the videos in external MediaStore on a background thread and hands
 * them to PassVideoActivity. For each video row it looks up a thumbnail file path by VIDEO_ID,
 * loads a micro thumbnail bitmap and formats the duration as a clock string. onPostExecute passes
 * the list to updateBeans and calls removeMasker unless the task was cancelled.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.evvevex.cloudstorage.activities.PassVideoActivity;
import com.evvevex.cloudstorage.bean.VideoBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GetUploadVideoTask extends AsyncTask<String, Integer, Boolean> {
	private PassVideoActivity activity;
	private ArrayList<VideoBean> videoBeans;

	public GetUploadVideoTask(PassVideoActivity activity) {
		this.activity = activity;
		videoBeans = new ArrayList<VideoBean>();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		VideoBean vb;
		Cursor cursor = activity.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		// ARGB_4444 stores two bytes per pixel, half of ARGB_8888, which keeps each thumbnail
		// bitmap smaller.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;

		ContentResolver contentResolver = activity.getContentResolver();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Any exception, including one from a null cursor, ends the loop silently, and videos
			// added before it stay in the list.
			if (cursor.moveToFirst()) {
				do {
					vb = new VideoBean();
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					// A second query per video fetches the stored thumbnail path. When no row
					// matches, the thumb path is left unset.
					Cursor thumbCursor = activity.getContentResolver().query(
							MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
							MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
					if (thumbCursor.moveToFirst()) {
						vb.setThumbPath(thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)));
					}
					thumbCursor.close();
					
					vb.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
					vb.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
					vb.setDisplayname(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
					vb.setThumbnailBitmap(MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
							id, MediaStore.Images.Thumbnails.MICRO_KIND, options));
					vb.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
					// For example, 125000 ms formats as "00:02:05". Because HH only runs to 23,
					// durations of 24 hours or more wrap.
					long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
					// formatted in UTC so the time shows the plain duration
					vb.setStrVedioTime(sdf.format(new Date(duration)));
					
					videoBeans.add(vb);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			
		}
		if (cursor != null) {
			cursor.close();
		}
		// The Boolean result is always null, and onPostExecute does not read it.
		return null;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A cancelled task leaves the activity untouched, including its masker.
		if (!isCancelled()) {
			activity.updateBeans(videoBeans);
			activity.removeMasker();
		}
	}

}
