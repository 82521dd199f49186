/*
 * Keeps a per-user history of played music in a local SQLite table. Rows are always scoped to
 * SysApp.currentAccount's user id. Each public method opens the database lazily through getDb and
 * closes it with cleanUp before returning, so the db field only lives for the length of one call.
 * Single and batch inserts go through insertMusicInfo, which first deletes any row for the same
 * path and then inserts a fresh one. Because the new row gets a larger autoincrement _id, and
 * reads sort by _id descending, a replayed track moves to the top of the list.
 */
package com.evvevex.cloudstorage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.comm.SysApp;

import java.util.ArrayList;
import java.util.Iterator;

public class MusicRecentlyDBHelper {

	public static final String DB_NAME = "DB_MUSIC_RECENTLY_LIST.db";
	public static final String Music_TABLE_NAME = "TABLE_MUSIC_RECENTLY_PLAY";
	public static final int DB_VERSION = 1;

	private static final String MUSIC_ID = "_id";
	private static final String MUSIC_PLAY_LIST_ID = "_music_play_list_id";
	private static final String MUSIC_FILE_NAME = "_music_file_name";
	private static final String MUSIC_NAME = "_music_name";
	private static final String MUSIC_ABS_PATH = "_music_abs_path";
	private static final String MUSIC_LOCAL_PATH = "_music_local_path";
	private static final String MUSIC_FILE_TYPE = "_music_file_type";
	private static final String MUSIC_ALBUM_NAME = "_music_album_name";
	private static final String MUSIC_SINGER_NAME = "_music_singer_name";
	private static final String MUSIC_SONG_ID = "_music_song_id";
	private static final String MUSIC_FILE_SIZE = "_music_size";
	private static final String MUSIC_HASH_CODE = "_music_hashcode";
	private static final String MUSIC_USER_ID = "_music_user_id";
	private static final String MUSIC_ALBUM_ID = "_music_album_id";

	private final String TAG = "MusicRecentlyDBHelper";
	private DBOpenHelper dbOpenHelper;
	/**
	 * Opened on demand by each public method and closed and cleared by cleanUp; insertMusicInfo
	 * relies on a caller having opened it.
	 */
	private SQLiteDatabase db;
	/**
	 * Row count from the last getAllMusicPlayList call, read back through getRecenltyCount.
	 */
	private int recenlty = 0;

	public MusicRecentlyDBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	public void cleanUp() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * true opens the readable database and false opens the writable one.
	 */
	public void getDb(boolean rw) {

		if (rw) {
			db = dbOpenHelper.getReadableDatabase();
		} else {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Reads the current user's rows newest first, ordered by _id descending. It returns an empty
	 * list when there are none and null when no database could be opened, and it closes the
	 * database afterwards.
	 */
	public ArrayList<FileBean> getAllMusicPlayList() {
		this.recenlty = 0;
		ArrayList<FileBean> musicArrayList = new ArrayList<FileBean>();
		if (db == null) {
			getDb(true);
		}

		if (db != null) {
			Cursor c = db.query(Music_TABLE_NAME, null, MUSIC_USER_ID + "="
					+ SysApp.currentAccount.getUserId(), null, null, null,
					MUSIC_ID + " DESC");
			// The count is stored before reading so getRecenltyCount matches the size of the
			// returned list.
			this.recenlty = c.getCount();
			if (recenlty > 0) {
				c.moveToFirst();
				for (int i = 0; i < recenlty; i++) {
					MediaBean cb = new MediaBean();
					FileBean fileNode = new FileBean();
					cb.setMusicId(c.getInt(c.getColumnIndex(MUSIC_ID)));
					cb.setPlayListId(c.getInt(c
							.getColumnIndex(MUSIC_PLAY_LIST_ID)));
					cb.setFileName(c.getString(c
							.getColumnIndex(MUSIC_FILE_NAME)));
					cb.setMusicName(c.getString(c.getColumnIndex(MUSIC_NAME)));
					cb.setAbsPath(c
							.getString(c.getColumnIndex(MUSIC_ABS_PATH)));
					cb.setLocalPath(c.getString(c
							.getColumnIndex(MUSIC_LOCAL_PATH)));
					cb.setFileType(c.getInt(c.getColumnIndex(MUSIC_FILE_TYPE)));
					cb.setAlbumName(c.getString(c
							.getColumnIndex(MUSIC_ALBUM_NAME)));
					cb.setSingerName(c.getString(c
							.getColumnIndex(MUSIC_SINGER_NAME)));
					cb.setFileSize(c.getInt(c.getColumnIndex(MUSIC_FILE_SIZE)));
					cb.setSongId(c.getLong(c.getColumnIndex(MUSIC_SONG_ID)));
					cb.setAlbumId(c.getLong(c.getColumnIndex(MUSIC_ALBUM_ID)));
					cb.setStrHashcode(c.getString(c.getColumnIndex(MUSIC_HASH_CODE)));
					fileNode.setMediaBean(cb);
					fileNode.setMediaBeanFlag(true);
					musicArrayList.add(fileNode);
					c.moveToNext();
				}

			}
			c.close();

			cleanUp();
		} else {
			musicArrayList = null;
		}
		return musicArrayList;

	}

	public int getRecenltyCount() {
		return this.recenlty;
	}

	/**
	 * Returns 1 when the row was written and -1 on any failure or when no database opened. A
	 * FileBean without a MediaBean is stored using its file name as both file and music name, and
	 * its source path as the absolute path.
	 */
	public long insertMusicOneInfo(FileBean fileNode) {
		long Id = -1;
		if (db == null) {
			getDb(false);
		}
		if (db != null) {
			try {
				if (fileNode.hasMediaBean()) {
					MediaBean mLocalMusic = fileNode.getMediaBean();
					Id = insertMusicInfo(mLocalMusic.getFileName(),
							mLocalMusic.getMusicName(),
							mLocalMusic.getAbsPath(),
							mLocalMusic.getLocalPath(),
							mLocalMusic.getFileType(),
							mLocalMusic.getAlbumName(),
							mLocalMusic.getSingerName(),
							mLocalMusic.getFileSize(),
							mLocalMusic.getStrHashcode(),
							mLocalMusic.getSongId(), mLocalMusic.getAlbumId());
				} else {
					Id = insertMusicInfo(fileNode.getFileName(),
							fileNode.getFileName(), fileNode.getSourcePath(),
							null, fileNode.getFileType(), null, null,
							fileNode.getFileSize(), fileNode.getStrHashcode(),-1,
							-1);
				}
				if (Id == 1)
					Log.e(TAG, "insertMusicOneInfo is success");
			} catch (Exception e) {
				e.printStackTrace();
				Id = -1;
			}
		}
		Log.e(TAG, "insertMusicOneInfo is f");
		cleanUp();
		return Id;

	}

	/**
	 * Only one path column is written: the absolute path when it is non-empty, otherwise the local
	 * path. That same column is used for the delete. For example, abs "" and local "/sdcard/a.mp3"
	 * delete and insert by MUSIC_LOCAL_PATH. Returns 1 after both statements run and -1 on an
	 * exception or a null db.
	 */
	private long insertMusicInfo(String musicFileName, String musicName,
			String musicAbsPath, String musicLocalPath, int fileType,
			String musicAlbumName, String musicArtist, long fileSize, String hashCode,long songID,
			long albumID) {
		long Id = -1;
		SQLiteDatabase db = this.db;
		try {
			if (db != null) {
				// 先删除同一路径的旧记录，再插入新记录
				String deleteStr = "DELETE FROM " + Music_TABLE_NAME + " WHERE ";
				String deWhere = "";
				boolean absExist = false;
				if (musicAbsPath != null && !musicAbsPath.equals("")) {
					absExist = true;
				}
				if (absExist) {
					deleteStr += (MUSIC_ABS_PATH + "=?");
					deWhere = musicAbsPath;
				} else {
					deleteStr += (MUSIC_LOCAL_PATH + "=?");
					deWhere = musicLocalPath;
				}
				deleteStr += " AND " + MUSIC_USER_ID + "="
						+ SysApp.currentAccount.getUserId();

				Log.d(TAG, "MUSIC_ABS_PATH = " + musicAbsPath
						+ "   MUSIC_LOCAL_PATH = " + musicLocalPath);
				// Removing the old row for this path and user keeps one row per path, so the
				// re-inserted row gets a new, larger _id.
				db.execSQL(deleteStr, new Object[] { deWhere });
				String intsetStr = "INSERT INTO " + Music_TABLE_NAME + "("
						+ MUSIC_FILE_NAME + "," + MUSIC_NAME + ","
						+ (absExist ? MUSIC_ABS_PATH : MUSIC_LOCAL_PATH) + ","
						+ MUSIC_ALBUM_NAME + "," + MUSIC_SINGER_NAME + ","
						+ MUSIC_FILE_SIZE + "," + MUSIC_HASH_CODE + "," + MUSIC_SONG_ID + ","
						+ MUSIC_USER_ID + "," + MUSIC_ALBUM_ID + "," + MUSIC_FILE_TYPE
						+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(intsetStr, new Object[] { musicFileName, musicName,
						(!absExist ? musicLocalPath : musicAbsPath),
						musicAlbumName, musicArtist, fileSize, hashCode ,songID,
						SysApp.currentAccount.getUserId(),albumID, fileType});
				Id = 1;

			}

		} catch (Exception e) {
			e.printStackTrace();
			Id = -1;
		}
		return Id;

	}

	/**
	 * Runs every insert inside one transaction and returns 1 when it commits. insertMusicInfo
	 * catches its own exceptions, so a failing item does not stop the others from being attempted.
	 * Items without a MediaBean are stored with a null music name.
	 */
	public long insertMusicListInfo(ArrayList<FileBean> musicList) {
		long Id = -1;
		if (db == null) {
			getDb(false);
		}
		if (db != null) {
			try {
				db.beginTransaction();
				if (musicList != null) {
					Iterator<FileBean> it = musicList.iterator();
					while (it.hasNext()) {
						FileBean fileNode = it.next();
						if (fileNode.hasMediaBean()) {
							MediaBean mLocalMusic = fileNode.getMediaBean();
							insertMusicInfo(mLocalMusic.getFileName(),
									mLocalMusic.getMusicName(),
									mLocalMusic.getAbsPath(),
									mLocalMusic.getLocalPath(),
									mLocalMusic.getFileType(),
									mLocalMusic.getAlbumName(),
									mLocalMusic.getSingerName(),
									mLocalMusic.getFileSize(),
									mLocalMusic.getStrHashcode(),
									mLocalMusic.getSongId(),
									mLocalMusic.getAlbumId());
						} else {
							insertMusicInfo(fileNode.getFileName(), null,
									fileNode.getSourcePath(), null,
									fileNode.getFileType(), null, null,
									fileNode.getFileSize(), fileNode.getStrHashcode(),-1,
									-1);
						}
					}
				}
				db.setTransactionSuccessful();
				Id = 1;
			} catch (Exception e) {
				e.printStackTrace();
				Id = -1;
			} finally {
				db.endTransaction();
			}

		}
		cleanUp();
		return Id;
	}

	/**
	 * Inserts each MediaBean item as a new row without the delete-by-path step, keeping its
	 * play-list id. Null optional fields are left out so their columns stay NULL, and song and
	 * album ids are not written. Items without a MediaBean are skipped.
	 */
	public void savedAsSQL(ArrayList<FileBean> musicList) {
		if (db == null) {

			getDb(false);

		}

		Iterator<FileBean> it = musicList.iterator();
		while (it.hasNext()) {
			FileBean fileNode = it.next();
			if (fileNode.hasMediaBean()) {
				MediaBean cb = fileNode.getMediaBean();
				ContentValues intsetvalues = new ContentValues();
				intsetvalues.put(MUSIC_PLAY_LIST_ID, cb.getPlayListId());
				intsetvalues.put(MUSIC_FILE_NAME, cb.getFileName());
				if (cb.getMusicName() != null)
					intsetvalues.put(MUSIC_NAME, cb.getMusicName());
				intsetvalues.put(MUSIC_ABS_PATH, cb.getAbsPath());
				intsetvalues.put(MUSIC_LOCAL_PATH, cb.getLocalPath());
				intsetvalues.put(MUSIC_FILE_TYPE, cb.getFileType());
				if (cb.getAlbumName() != null)
					intsetvalues.put(MUSIC_ALBUM_NAME, cb.getAlbumName());
				if (cb.getSingerName() != null)
					intsetvalues.put(MUSIC_SINGER_NAME, cb.getSingerName());
				intsetvalues.put(MUSIC_FILE_SIZE, cb.getFileSize());
				if (cb.getStrHashcode() != null)
					intsetvalues.put(MUSIC_HASH_CODE, cb.getStrHashcode());
				intsetvalues.put(MUSIC_USER_ID,
						SysApp.currentAccount.getUserId());
				db.insert(Music_TABLE_NAME, null, intsetvalues);
			}

		}
		cleanUp();

	}

	/**
	 * Rewrites the row with this _id for the current user and returns the number of rows changed,
	 * or -1 when no database opened. Null name, album, artist and hash are not put, so those
	 * columns keep their old values.
	 */
	public long updateMusicInfo(int id, int playListId, String musicFileName,
			String musicName, String musicAbsPath, String musicLocalPath,
			String fileType, String musicAlbumName, String musicArtist,
			int fileSize, String hashCode) {
		long Id = -1;
		if (db == null) {
			getDb(false);
		}

		if (db != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(MUSIC_PLAY_LIST_ID, playListId);
			initialValues.put(MUSIC_FILE_NAME, musicFileName);
			if (musicName != null)
				initialValues.put(MUSIC_NAME, musicName);
			initialValues.put(MUSIC_ABS_PATH, musicAbsPath);
			initialValues.put(MUSIC_LOCAL_PATH, musicLocalPath);
			initialValues.put(MUSIC_FILE_TYPE, fileType);
			if (musicAlbumName != null)
				initialValues.put(MUSIC_ALBUM_NAME, musicAlbumName);
			if (musicArtist != null)
				initialValues.put(MUSIC_SINGER_NAME, musicArtist);
			initialValues.put(MUSIC_FILE_SIZE, fileSize);
			if (hashCode != null)
				initialValues.put(MUSIC_HASH_CODE, hashCode);
			initialValues.put(MUSIC_USER_ID,
					SysApp.currentAccount.getUserId());
			Id = db.update(Music_TABLE_NAME, initialValues, MUSIC_ID + "="
					+ id + " AND " + MUSIC_USER_ID + "="
					+ SysApp.currentAccount.getUserId(), null);

		}
		cleanUp();
		return Id;
	}

	/**
	 * A row is deleted only when _id, file name and user id all match. Returns the number deleted,
	 * or -1 when no database opened.
	 */
	public long deleteMusicInfo(int nIndex, String fileName) {
		long Id = -1;
		if (db == null) {
			getDb(false);
		}

		if (db != null) {
			Id = db.delete(Music_TABLE_NAME, MUSIC_ID + "=" + nIndex + " and "
					+ MUSIC_FILE_NAME + "=?" + " AND "
					+ MUSIC_USER_ID + "="
					+ SysApp.currentAccount.getUserId(),
					new String[] { String.valueOf(fileName) });
		}
		cleanUp();
		return Id;
	}

	/**
	 * With isAll, every row of the current user is removed and musicList is not read. Otherwise
	 * each MediaBean item is deleted by its musicId and file name.
	 */
	public void deleteAllMusicInfo(ArrayList<FileBean> musicList, boolean isAll) {
		long Id = -1;
		if (db == null) {
			getDb(false);
		}

		if (isAll) {
			if (db != null) {
				Id = db.delete(Music_TABLE_NAME, MUSIC_USER_ID
						+ "=" + SysApp.currentAccount.getUserId(), null);
			}
		} else {
			Iterator<FileBean> it = musicList.iterator();
			while (it.hasNext()) {
				FileBean fileNode = it.next();
				if (fileNode.hasMediaBean()) {
					MediaBean cb = fileNode.getMediaBean();
					Id = db.delete(Music_TABLE_NAME, MUSIC_ID + "=? and "
							+ MUSIC_FILE_NAME + "=? AND " + MUSIC_USER_ID + "="
							+ SysApp.currentAccount.getUserId(), new String[] {
							new Long(cb.getMusicId()).toString(),
							cb.getFileName() });
				}
			}
		}

		cleanUp();

	}

	/**
	 * The helper is created with DB_NAME and DB_VERSION, and changing the version runs onUpgrade.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// The autoincrement _id gives later rows larger ids, which is the order the
			// newest-first read relies on. file name is the only NOT NULL column.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ Music_TABLE_NAME
					+ " ("
					+ MUSIC_ID
					+ " integer primary key autoincrement, "
					+ MUSIC_PLAY_LIST_ID
					+ " integer,"
					+ MUSIC_FILE_NAME
					+ " text not null,"
					+ MUSIC_NAME
					+ " text, "
					+ MUSIC_ABS_PATH
					+ " text, "
					+ MUSIC_LOCAL_PATH
					+ " text, "
					+ MUSIC_FILE_TYPE
					+ " integer, "
					+ MUSIC_ALBUM_NAME
					+ " text,"
					+ MUSIC_SINGER_NAME
					+ " text,"
					+ MUSIC_FILE_SIZE
					+ " integer,"
					+ MUSIC_SONG_ID
					+ " integer,"
					+ MUSIC_ALBUM_ID
					+ " integer,"
					+ MUSIC_USER_ID
					+ " integer,"
					+ MUSIC_HASH_CODE + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table and recreates it empty, so all stored history is lost.
			db.execSQL("DROP TABLE IF EXISTS " + Music_TABLE_NAME);
			onCreate(db);
		}

	}

}
