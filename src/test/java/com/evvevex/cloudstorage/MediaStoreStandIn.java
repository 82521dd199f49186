package com.evvevex.cloudstorage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.evvevex.cloudstorage.comm.SysApp;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * STAND-IN, test scope: the host's media store (the "media" authority behind MediaStore.Images,
 * MediaStore.Video and MediaStore.Audio), which Robolectric does not provide. It keeps one row per picture or
 * video file the test gives it, in an in-memory SQLite table with the columns the app reads
 * (_id, _data, _display_name, title, mime_type, bucket_id, bucket_display_name, datetaken,
 * date_added, _size, duration), answers the app's queries as SQL (the selection in parentheses,
 * as the platform provider builds it; an item URI ".../<id>" names that row alone), deletes rows
 * and tells observers of each change. The thumbnails and the albums (audio/albums, with their
 * album_art) tables are there and empty: no cover art. Register it with {@link #install()}.
 */
public class MediaStoreStandIn extends ContentProvider {

	/** The one of the test before, whose table is closed when the next test installs its own. */
	private static MediaStoreStandIn installed;

	private SQLiteDatabase db;

	/** Registers the stand-in as the host's "media" provider for this test. */
	public static void install() {
		if (installed != null) {
			installed.db.close();
		}
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		installed = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		String media = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
				+ " mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER,"
				+ " date_added INTEGER, _size INTEGER, duration INTEGER)";
		db.execSQL("CREATE TABLE images " + media);
		db.execSQL("CREATE TABLE video " + media);
		// songs: also their artist, album, music flag, media type (2) and folder (parent)
		db.execSQL("CREATE TABLE audio " + media.replace(")", ", artist TEXT, album TEXT, album_id INTEGER,"
				+ " is_music INTEGER, media_type INTEGER, parent INTEGER)"));
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, video_id INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		String p = uri.getPath();
		if (p.contains("/thumbnails")) {
			return "thumbnails";
		}
		if (p.contains("/audio/albums")) {
			return "albums";
		}
		// the files table (".../file") is asked only for audio folders, so it answers from the songs
		if (p.contains("/audio/") || p.endsWith("/file")) {
			return "audio";
		}
		return p.contains("/video/") ? "video" : "images";
	}

	/** The selection, narrowed to the one row an item URI (".../<id>") names. */
	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		return "_id=" + last + (selection == null ? "" : " AND (" + selection + ")");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		Cursor c = qb.query(db, projection, where(uri, selection), args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete(table(uri), where(uri, selection), args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// ----------------------------------------------------------------------------- the host's part

	/** A folder of the phone's shared storage (where DCIM is), e.g. folder("DCIM/Camera"), made if missing. */
	public static File folder(String relative) {
		File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
		File f = new File(root, relative);
		f.mkdirs();
		return f;
	}

	/** Writes a real JPEG picture of w x h to file and lists it in the media store, as the camera does. */
	public static File addPicture(File file, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x80);
			}
		}
		ImageIO.write(img, "jpg", file);
		return scanPicture(file);
	}

	/** Lists a picture file already on the phone in the media store, as the media scanner does. */
	public static File scanPicture(File file) {
		scan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", 0);
		return file;
	}

	/** Writes a video file of the given bytes and lists it with its duration in ms. */
	public static File addVideo(File file, byte[] content, long durationMs) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4", durationMs);
		return file;
	}

	/** Writes an audio file of the given bytes and lists it as a song of artist and album, in its folder. */
	public static File addSong(File file, byte[] content, String artist, String album, long durationMs) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		Uri row = scan(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, "audio/mpeg", durationMs);
		ContentValues v = new ContentValues();
		v.put("artist", artist);
		v.put("album", album);
		v.put("is_music", 1);
		v.put("media_type", 2);
		v.put("parent", file.getParentFile().getAbsolutePath().hashCode());
		SysApp.getAppContext().getContentResolver().update(row, v, "_id=" + ContentUris.parseId(row), null);
		return file;
	}

	private static Uri scan(Uri uri, File file, String mime, long durationMs) {
		String name = file.getName();
		File dir = file.getParentFile();
		ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("_display_name", name);
		v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		v.put("mime_type", mime);
		// the platform's bucket id: the hash of the lower-cased folder path
		v.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
		v.put("bucket_display_name", dir.getName());
		v.put("datetaken", file.lastModified());
		v.put("date_added", file.lastModified() / 1000);
		v.put("_size", file.length());
		v.put("duration", durationMs);
		return SysApp.getAppContext().getContentResolver().insert(uri, v);
	}
}
