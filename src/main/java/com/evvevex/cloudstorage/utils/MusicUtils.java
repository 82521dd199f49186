package com.evvevex.cloudstorage.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Cover art of songs in the media store.
 */
public class MusicUtils {
	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	/**
	 * The cover of a song: its album's art when the album has one, else the art stored with the
	 * song itself. When neither exists, the app's icon if allowDefault is set, else null.
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault) {
		Bitmap bitmap = null;
		if (albumId >= 0) {
			bitmap = decode(context, ContentUris.withAppendedId(ALBUM_ART, albumId));
		}
		if (bitmap == null && songId >= 0) {
			bitmap = decode(context, Uri.parse("content://media/external/audio/media/" + songId + "/albumart"));
		}
		if (bitmap == null && allowDefault) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					context.getApplicationInfo().icon);
		}
		return bitmap;
	}

	private static Bitmap decode(Context context, Uri uri) {
		ParcelFileDescriptor pfd = null;
		try {
			pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (pfd == null) {
				return null;
			}
			return BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
		} catch (FileNotFoundException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (pfd != null) {
				try {
					pfd.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
