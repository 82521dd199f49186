/*
 * Keeps a user's music playlists and their tracks in SQLite, in two tables: one of playlist names
 * tagged with a user id, and one of track rows tied to a playlist by its id. The constructor opens
 * the shared db field, and most methods check that field and return -1, null or false when it is
 * null. Reads turn cursor rows into MediaBean objects wrapped in FileBean, or into
 * MusicPlayListBean with a joined track count. addPlayListAndMusicInfo always ends by calling
 * cleanUp, which closes the database, so any later call on the same instance finds db null.
 */
package com.evvevex.cloudstorage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.comm.SysApp;

import java.util.ArrayList;
import java.util.Iterator;

public class MusicCloudDBHelper {
	final private String TAG = "MusicCloudDBHelper";
	/**
	 * With no explicit path, this suffix is appended to the current account's user id, so each
	 * account gets its own file; a user id of 42 gives "42_music.db".
	 */
	public final static String DB_NAME = "_music.db";
	public final static String TABLE_PLAY_LIST_MUSIC_INFO = "table_play_list_music_info";
	public final static String TABLE_PALY_LIST_NAME = "table_play_list_name";
	public final static String DB_UPLOAD = "music_result.db";

	private static final String MUSIC_ID = "_id"; //音乐表id：	键值、自增
	private static final String PLAY_LIST_ID = "_play_list_id"; //用户专辑id	
	private static final String MUSIC_PLAY_LIST_ID = "_music_play_list_id"; //音乐专辑id	键值
	private static final String MUSIC_FILE_NAME = "_music_file_name";//文件名
	private static final String MUSIC_NAME = "_music_name";//音乐名字
	private static final String MUSIC_ABS_PATH = "_music_abs_path";//网络绝对路径
	private static final String MUSIC_LOCAL_PATH = "_music_local_path";//本地路径
	private static final String MUSIC_FILE_TYPE = "_music_file_type";//文件类型
	private static final String MUSIC_ALBUM_NAME = "_music_album_name";//专辑名
	private static final String MUSIC_SINGER_NAME = "_music_singer_name";//歌手
	private static final String MUSIC_FILE_SIZE = "_music_size";  //文件大小
	private static final String MUSIC_SONG_ID = "_music_song_id";
	private static final String MUSIC_ALBUM_ID = "_music_album_id";
	private static final String MUSIC_HASH_CODE = "_music_hashcode";
	
	
	
	private static final String PLAY_LIST_NAME = "_play_list_name"; // 专辑名字	
	private static final String PLAY_LIST_USER_ID = "_play_list_use_id"; //用户id	
	

	/**
	 * Raising this makes DBOpenHelper.onUpgrade drop and recreate both tables, which discards
	 * every stored row. This applies only when the database is opened through the helper.
	 */
	public static final int DB_VERSION = 3;
	private SQLiteDatabase db;
	private DBOpenHelper dbOpenHelper;
	/**
	 * Overwritten by every getPlayListInfoByName and getAllPlayList call with that query's row
	 * count; it holds nothing between calls.
	 */
	private int playListCount = 0;

	/**
	 * 创建/打开DB
	 * 
	 * @param context
	 * @param dbName 数据库路径
	 */
	public MusicCloudDBHelper(Context context, String dbName) {
		// A given path is opened directly by file path, not through SQLiteOpenHelper, so no
		// version check or onUpgrade runs. onCreate is then called by hand to make sure both
		// tables exist, and IF NOT EXISTS makes that a no-op on an existing file.
		if (null != dbName) {
			dbOpenHelper = new DBOpenHelper(context, dbName);
			estableDB(dbName);
			dbOpenHelper.onCreate(db);
		} else {
			// Needs SysApp.currentAccount to be set. getWritableDatabase creates the file, or
			// upgrades it according to DB_VERSION, before returning.
			dbOpenHelper = new DBOpenHelper(context, SysApp.currentAccount.getUserId()+DB_NAME);
			db = dbOpenHelper.getWritableDatabase();
			Log.e("MusicCLoudDBHelper","db.getPath() = "+db.getPath());
		}
	}

	/**
	 * Setting db to null afterwards makes methods that check db take their failure branch instead
	 * of touching a closed connection.
	 */
	public void cleanUp() {
		if (null != db) {
			db.close();
			db = null;
		}
	}

	/**
	 * 建立DB
	 */
	private void estableDB(String bdPath) {
		// Only opens when db is still null, so calling this again keeps the existing connection.
		if (null == db) {
			Log.d("zzz", "path   ====   " + bdPath);
			db = SQLiteDatabase.openOrCreateDatabase(bdPath, null);
		}
	}

	/**
	 * 单项查询根据专辑ID
	 * @param playList_id
	 * @return
	 */
	public ArrayList<FileBean> getAllMusicByPlayListId(int playList_id){
		ArrayList<FileBean> playListArray = new ArrayList<FileBean>();
		if (null != db) {
			// The id is an int, so concatenating it into the filter needs no bound arguments.
			// There is no ORDER BY, so rows come back in whatever order SQLite produces.
			Cursor cursor = db.query(TABLE_PLAY_LIST_MUSIC_INFO, null,
					MUSIC_PLAY_LIST_ID + " = "+playList_id, null, null, null, null);
			int count = cursor.getCount();
			if (0 < count) {
				cursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					MediaBean cb = new MediaBean();
					FileBean fileBean = new FileBean();
					cb.setMusicId(cursor.getInt(cursor.getColumnIndex(MUSIC_ID)));
					cb.setPlayListId(cursor.getInt(cursor.getColumnIndex(MUSIC_PLAY_LIST_ID)));
					cb.setFileName(cursor.getString(cursor.getColumnIndex(MUSIC_FILE_NAME)));
					cb.setMusicName(cursor.getString(cursor.getColumnIndex(MUSIC_NAME)));
					cb.setAbsPath(cursor.getString(cursor.getColumnIndex(MUSIC_ABS_PATH)));
					cb.setLocalPath(cursor.getString(cursor.getColumnIndex(MUSIC_LOCAL_PATH)));
					cb.setFileType(cursor.getInt(cursor.getColumnIndex(MUSIC_FILE_TYPE)));
					cb.setAlbumName(cursor.getString(cursor.getColumnIndex(MUSIC_ALBUM_NAME)));
					cb.setSingerName(cursor.getString(cursor.getColumnIndex(MUSIC_SINGER_NAME)));
					cb.setFileSize(cursor.getInt(cursor.getColumnIndex(MUSIC_FILE_SIZE)));
					cb.setSongId(cursor.getLong(cursor.getColumnIndex(MUSIC_SONG_ID)));
					cb.setAlbumId(cursor.getLong(cursor.getColumnIndex(MUSIC_ALBUM_ID)));
					cb.setStrHashcode(cursor.getString(cursor.getColumnIndex(MUSIC_HASH_CODE)));
					fileBean.setMediaBean(cb);
					fileBean.setMediaBeanFlag(true);
					playListArray.add(fileBean);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return playListArray;
		}
		// Returns null, not an empty list, when the database is closed; callers can tell "no
		// database" apart from "no tracks".
		return null;
	}
	
	
	//建音乐表
	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Private helper that owns the schema; it is used both as a SQLiteOpenHelper and to run
		 * onCreate by hand on a database opened by path.
		 */
		public DBOpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is INTEGER PRIMARY KEY AUTOINCREMENT, so it is the rowid that last_insert_rowid
			// reports. The playlist id column has no foreign key, so removing a playlist never
			// removes its tracks; the delete methods below remove them explicitly.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAY_LIST_MUSIC_INFO +
					" (" + MUSIC_ID + " integer primary key autoincrement, " + MUSIC_PLAY_LIST_ID + " integer," + MUSIC_FILE_NAME + " text not null," +
					MUSIC_NAME + " text, " + MUSIC_ABS_PATH +" text, " + MUSIC_LOCAL_PATH + " text, " + 
					MUSIC_FILE_TYPE + " integer, " + MUSIC_ALBUM_NAME + " text" + 
					"," + MUSIC_SINGER_NAME + " text" + "," + MUSIC_FILE_SIZE 
					+ " integer" + "," + MUSIC_SONG_ID+ " integer" + "," + MUSIC_ALBUM_ID+ " integer" + "," + MUSIC_HASH_CODE + " text" + ")");
			
			// Column order here is id, name, user id. addPlayListAndMusicInfo inserts positionally
			// with VALUES(?,?,?) and relies on it.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PALY_LIST_NAME +
					" (" + PLAY_LIST_ID + " integer primary key autoincrement, " + 
					PLAY_LIST_NAME +" text not null" + "," + PLAY_LIST_USER_ID +" integer" + ")");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all data before the tables are rebuilt.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAY_LIST_MUSIC_INFO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PALY_LIST_NAME);
			onCreate(db);
		}
	}

	/**
	 * 查询某播放列表信息
	 * 
	 * @param playListName
	 * @return
	 */
	public MusicPlayListBean getPlayListInfoByName(String playListName,int userId) {
		MusicPlayListBean playList = null;
		if (null != db) {
			// The LEFT JOIN keeps a playlist with no tracks, and count(b._id) counts only matched
			// rows, so an empty playlist reports 0, not 1. Playlist 5 with three tracks yields one
			// row with music_count 3. Grouping by name folds same-named playlists of one user into
			// a single row.
			String segSql = "SELECT a.* , count(b."+MUSIC_ID+") AS music_count FROM " + 
					TABLE_PALY_LIST_NAME+" AS a LEFT JOIN "+   
					TABLE_PLAY_LIST_MUSIC_INFO+" AS b ON a."+PLAY_LIST_ID+" = b."+MUSIC_PLAY_LIST_ID+
					" WHERE a."+PLAY_LIST_USER_ID+"=? AND a."+PLAY_LIST_NAME+"=? "+
					"GROUP BY a."+PLAY_LIST_NAME+" ORDER BY a."+PLAY_LIST_ID;
			Cursor cursor = db.rawQuery(segSql, new String[]{String.valueOf(userId),playListName});
			playListCount = cursor.getCount();
			// Only the first row is read, even if the query returned more.
			if(0 < playListCount){
				cursor.moveToFirst();
				playList = new MusicPlayListBean();
				playList.setPlayListId(cursor.getInt(cursor.getColumnIndex(PLAY_LIST_ID)));
				Log.d(TAG, "PLAY_LIST_ID = "+playList.getPlayListId());
				playList.setPlayListName(cursor.getString(cursor.getColumnIndex(PLAY_LIST_NAME)));
				playList.setMusicCount(cursor.getInt(cursor.getColumnIndex("music_count")));
			}
			cursor.close();
		}
		return playList;
	}

	/**
	 * 音乐插入专辑
	 * @return
	 */
	public long insertMusicInfo(int playListId, String fileName, String musicName, String absPath, 
			String localPath, int fileType,String albumName, String singerName, 
			long fileSize,long songId, long albumId, String hashCode) {
		long rtInsert = -1;
		if (null != db) {
			// The non-empty absolute path is the key when present; otherwise the local path is
			// used, even if it is null.
			boolean isAbsPath = false;
			if(null != absPath && !absPath.equals("")){
				isAbsPath = true;
			}
			
			// Delete-then-insert acts as an upsert keyed on the chosen path. For absPath "/a.mp3"
			// and playListId 7, the row with that path in playlist 7 is deleted first. With
			// playListId 0 or less, rows with that path in every playlist are removed.
			String whereStr = "DELETE FROM "+TABLE_PLAY_LIST_MUSIC_INFO + " WHERE ";
            Object[] argb = null;
            if(isAbsPath){
            	whereStr += MUSIC_ABS_PATH + "=?";
            	argb = new Object[]{absPath};
            }else{
            	whereStr += MUSIC_LOCAL_PATH+ "=?";
            	argb = new Object[]{localPath};
            }
            if(playListId > 0){
            	whereStr += " AND "+MUSIC_PLAY_LIST_ID+"=?";
            	// Rebuilt with the path first so the arguments match the placeholder order: path,
            	// then playlist id.
            	argb =new Object[]{argb[0], playListId};
            }
            Log.d(TAG, "MUSIC_ABS_PATH = "+absPath+"   MUSIC_LOCAL_PATH = "+localPath);
            db.execSQL(whereStr, argb);
			
			// Only one of the two path columns is written, so the other stays NULL in the new row.
			String strInsert = "INSERT INTO "+ TABLE_PLAY_LIST_MUSIC_INFO +"("+
			                   MUSIC_PLAY_LIST_ID+","+MUSIC_FILE_NAME+","+MUSIC_NAME+","+
							  (isAbsPath ? MUSIC_ABS_PATH : MUSIC_LOCAL_PATH)+","+
							  MUSIC_FILE_TYPE+","+MUSIC_ALBUM_NAME+","+MUSIC_SINGER_NAME+","+
							  MUSIC_FILE_SIZE + ","+MUSIC_SONG_ID +"," + MUSIC_ALBUM_ID +","+ MUSIC_HASH_CODE +")" +
							  " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			db.execSQL(strInsert,
					new Object[] { 
					playListId,fileName, musicName,
					isAbsPath ? absPath : localPath,fileType,albumName,
					singerName,fileSize, songId, albumId, hashCode});
			// last_insert_rowid is per connection and equals the new _id because _id is the rowid.
			rtInsert = DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
		}
		return rtInsert;
	}

	/**
	 * All inserts share one transaction, so the batch commits or rolls back as a whole. A null
	 * list commits nothing and still returns 1.
	 */
	public int savedMusicToSongList(ArrayList<FileBean> songs, int playListId) {
		try {
			db.beginTransaction();
			if(null != songs){
				for(FileBean file: songs){
					if(file.hasMediaBean()){
						MediaBean song = file.getMediaBean();
						insertMusicInfo(playListId, song.getFileName(), song.getMusicName(),
								song.getAbsPath(), song.getLocalPath(),song.getFileType(),
								song.getAlbumName(),song.getSingerName(), song.getFileSize(), 
								song.getSongId(), song.getAlbumId(), song.getStrHashcode());
					}else{
						// A plain FileBean uses its file name as both file and music name, and its
						// source path as the absolute path. Song and album ids are stored as 0,
						// and album and singer as NULL.
						insertMusicInfo(playListId, file.getFileName(), file.getFileName(),
								file.getSourcePath(), null,file.getFileType(),
								null,null, file.getFileSize(), 0, 0, file.getStrHashcode());
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The finally block still runs, and because setTransactionSuccessful was skipped,
			// endTransaction rolls back every insert of this call.
			return -1;
		} finally {
			db.endTransaction();
		}
		return 1;
	}

	/**
	 * 查询所有播发列表信息,
	 * 以播放列表id排序
	 * @param userId
	 * @return
	 */
	public ArrayList<MusicPlayListBean> getAllPlayList(int userId) {
		ArrayList<MusicPlayListBean> playListArray = new ArrayList<MusicPlayListBean>();
		if (null != db) {
			// Same join and per-name grouping as getPlayListInfoByName, without the name filter,
			// ordered by playlist id.
			String segSql = "SELECT a.* , count(b."+MUSIC_ID+") AS music_count FROM " + 
					TABLE_PALY_LIST_NAME+" AS a LEFT JOIN "+   
					TABLE_PLAY_LIST_MUSIC_INFO+" AS b ON a."+PLAY_LIST_ID+" = b."+MUSIC_PLAY_LIST_ID+
					" WHERE a."+PLAY_LIST_USER_ID+"=? "+"GROUP BY a."+PLAY_LIST_NAME+" ORDER BY a."+PLAY_LIST_ID;
			Cursor cursor = db.rawQuery(segSql, new String[]{String.valueOf(userId)});
			playListCount = cursor.getCount();
			if (0 < playListCount) {
				cursor.moveToFirst();
				for (int i = 0; i < playListCount; i++) {
					MusicPlayListBean cb = new MusicPlayListBean();
					cb.setPlayListId(cursor.getInt(cursor.getColumnIndex(PLAY_LIST_ID)));
					Log.d(TAG, "PLAY_LIST_ID = "+cb.getPlayListId());
					cb.setPlayListName(cursor.getString(cursor.getColumnIndex(PLAY_LIST_NAME)));
					cb.setMusicCount(cursor.getInt(cursor.getColumnIndex("music_count")));
					playListArray.add(cb);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}else{
			playListArray = null;
		}
		return playListArray;
	}
	
	
	/**
	 * 更新音频文件数据（不包含abspath、filename、filetype）
	 * 根据abspath
	 * @return
	 */
	public long updateMusicInfo(String absPath, String musicName, String albumName,String singerName){
		long updateF = -1;
		if (null != db) {
			// Without a non-empty absPath, no update runs and -1 is returned.
			String whereClause = null;
			String[] whereArgs = null;
			if(null != absPath && !absPath.equals("")){
				whereClause = MUSIC_ABS_PATH + "=?"; 
				whereArgs = new String[]{absPath};
			}
			if(null != whereClause){
				// Null arguments are left out, so those columns keep their values. If all three
				// are null the values are empty, Android's update throws, and the catch leaves -1.
				ContentValues values = new ContentValues();
				if(null != musicName)
					values.put(MUSIC_NAME, musicName);
				if(null != albumName)
					values.put(MUSIC_ALBUM_NAME, albumName);
				if(null != singerName)
					values.put(MUSIC_SINGER_NAME, singerName);
				try{
				// Matches by path alone, so every playlist holding that file is updated. Returns
				// the number of rows changed.
				updateF = db.update(TABLE_PLAY_LIST_MUSIC_INFO, values, whereClause, whereArgs);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return updateF;
		
	}
	
	/**
	 * 根据音乐id和文件名移除音乐
	 * @return
	 */
	public long deleteMusicInfo(int music_id, String fileName){
             long deleteF = -1;
		
		if (null != db) {
             // 文件名中的单引号需转义
             deleteF = db.delete(TABLE_PLAY_LIST_MUSIC_INFO, MUSIC_ID+"="+music_id+
            		 " and "+MUSIC_FILE_NAME+"='"+String.valueOf(fileName).replace("'", "''")+"'", null);
		}
		
		return deleteF;
	}
	
	/**
	 * 新建播放列表
	 * @return
	 */
	public long insertPlayListInfo(String playListName, int userId) {
		long rtInsert = -1;
		if (null != db) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(PLAY_LIST_NAME, playListName);
			contentValues.put(PLAY_LIST_USER_ID, userId);
			// Android's insert returns the new playlist id, or -1 on failure, for example when a
			// null name breaks the NOT NULL rule.
			rtInsert = db.insert(TABLE_PALY_LIST_NAME, null, contentValues);
		}
		return rtInsert;
	}
	/**
	 * 更新播放列表名称
	 * @return
	 */
	public long updateMusicInfo(int playListId, String playListName, int userId) {
		long rtUpdate = -1;
		if (null != db) {
			ContentValues contentValues = new ContentValues();
			// A null name falls back to the id as text; playlist 9 would be renamed "9". The
			// update only applies when the user id matches as well.
			contentValues.put(PLAY_LIST_NAME, null != playListName ? playListName : String.valueOf(playListId));
			rtUpdate = db.update(TABLE_PALY_LIST_NAME,contentValues, PLAY_LIST_ID+"="+playListId+
					" and "+PLAY_LIST_USER_ID+"="+userId, null);
		}
		return rtUpdate;
	}
	/**
	 * 删除播放列表及其音乐
	 * @return
	 */
	public long deletePlayList(int playListId, String playListName, int userId) {
		long rtDelete = -1;
		if (null != db) {
			 rtDelete = db.delete(TABLE_PALY_LIST_NAME, PLAY_LIST_ID + "="
                    + playListId+" and "+PLAY_LIST_USER_ID+"="+userId, null);
			 // Tracks are removed only when the playlist row belonged to this user and was
			 // deleted. The return value then becomes the number of tracks removed, so deleting a
			 // playlist with no tracks returns 0.
			 if(rtDelete > 0){ 
				 rtDelete = db.delete(TABLE_PLAY_LIST_MUSIC_INFO, MUSIC_PLAY_LIST_ID+" = "+playListId, null);
			 } 
		} 
		return rtDelete;
	}
	/**
	 * 删除多个专辑
	 * @param mutlPlayList
	 * @param userId
	 * @return
	 */
	public long deleteMutlPlayList(ArrayList<MusicPlayListBean> mutlPlayList, int userId) {
		long rtDelete = -1;
		if (null != db) {
			// The list must be non-null; iterator() is called before any check.
			Iterator<MusicPlayListBean> iterator = mutlPlayList.iterator();
			try {
				db.beginTransaction();
				String sqlDeleteList = "DELETE FROM "+TABLE_PALY_LIST_NAME+" WHERE "+
				PLAY_LIST_ID+"=? AND "+PLAY_LIST_USER_ID+"=?";
				String sqlDeleteMusic = "DELETE FROM "+TABLE_PLAY_LIST_MUSIC_INFO+" WHERE "+MUSIC_PLAY_LIST_ID+
				"=?";
				// Each playlist row is deleted only for this user, but its tracks are deleted by
				// playlist id alone. Any exception rolls back the whole batch and leaves -1.
				while (iterator.hasNext()) {
					MusicPlayListBean bean = iterator.next();
					db.execSQL(sqlDeleteList,
							new Object[] { bean.getPlayListId(),userId});
					db.execSQL(sqlDeleteMusic,
							new Object[] { bean.getPlayListId()});
				}
				db.setTransactionSuccessful();
				rtDelete = 1;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		return rtDelete;
	}

	/**
	 * 查询用户的所有播放列表
	 * @param userId
	 * @return
	 */
	public ArrayList<MusicPlayListBean> getAllMusicPlayList(int userId) {
		ArrayList<MusicPlayListBean> al = new ArrayList<MusicPlayListBean>();
		if (null != db) {
			// Reads only the playlist table: no track count, and no grouping by name, unlike
			// getAllPlayList.
			Cursor cursor = db.query(TABLE_PALY_LIST_NAME, null,
					  PLAY_LIST_USER_ID+"=?", new String[]{String.valueOf(userId)}, null, null, null);
			int count = cursor.getCount();
			if (0 < count) {
				cursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					MusicPlayListBean playList = null;
					playList = new MusicPlayListBean();
					playList.setPlayListId(cursor.getInt(cursor
							.getColumnIndex(PLAY_LIST_ID)));
					playList.setPlayListName(cursor.getString(cursor
							.getColumnIndex(PLAY_LIST_NAME)));
					playList.setUserId(userId);
					al.add(playList);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}else{
			al = null;
		}
		return al;
	}
	
	/**
	 * 删除所有播放列表及对应的音乐
	 */
	public void deleteAllPlayListAndMusicInfo(int userId){
		if(null != db){
			// Tracks go first because the subquery finds them through the playlist rows; deleting
			// the playlists first would leave their tracks behind. The two statements are not
			// wrapped in a transaction.
			String segSql = "DELETE FROM "+TABLE_PLAY_LIST_MUSIC_INFO+" WHERE "+MUSIC_PLAY_LIST_ID+" IN (SELECT "+
					PLAY_LIST_ID+" FROM "+TABLE_PALY_LIST_NAME+" WHERE "+PLAY_LIST_USER_ID+"="+userId+")";
			db.execSQL(segSql);
			db.execSQL("DELETE FROM "+TABLE_PALY_LIST_NAME+" WHERE "+PLAY_LIST_USER_ID+"="+userId);
		}
	}
	
	/**
	 * 删除播放列表的所有音乐或所选音乐
	 */
	public long deleteAllMusicInfo(ArrayList<FileBean> mutlPlayList, boolean isAll, int playListId){
		long rtDelete = -1;
		try {
			// When isAll is set, the list is ignored and every track of playListId is removed.
			if(isAll){
				if(null != db){
					rtDelete = db.delete(TABLE_PLAY_LIST_MUSIC_INFO,MUSIC_PLAY_LIST_ID+"="+playListId, null);
				}
			}else{
				int selectCount = 0;
				String segSql = null;
				// Builds an OR chain of track ids; ids 3 and 8 give "_id=3 OR _id=8". Entries
				// without a MediaBean are skipped, and if none remain no delete runs and -1 is
				// returned. A null list or closed db throws inside the try and also leaves -1.
				for(FileBean file : mutlPlayList){
					if(file.hasMediaBean()){
						MediaBean bean = file.getMediaBean();
						if(0 == selectCount){
							segSql = MUSIC_ID+"=";
						}else{
							segSql += " OR "+MUSIC_ID+"=";
						}
						segSql += bean.getMusicId();
						selectCount++;
					}
				}
				if(selectCount > 0)
					rtDelete = db.delete(TABLE_PLAY_LIST_MUSIC_INFO,segSql, null);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return rtDelete;
	}
	
	/**
	 * 根据专辑ID查询音乐
	 */
	public ArrayList<FileBean> getAllMusicListByPalyListId(ArrayList<MusicPlayListBean> array){
		ArrayList<FileBean> al = new ArrayList<FileBean>();
		// Null or empty input returns an empty list even when db is closed; null is returned only
		// for a closed db with a non-empty input.
		if(null == array || array.size() <=0){
			return al;
		}
		if(null != db){
			String segSql = "";
			int index = 0;
			 // Joins the playlist ids with OR; playlists 2 and 5 give "_music_play_list_id=2 OR
			 // _music_play_list_id=5".
			 for(MusicPlayListBean bean : array){
				 if(0 < index){
					 segSql += " OR ";
				 }
				 segSql+=MUSIC_PLAY_LIST_ID+"="+bean.getPlayListId();
				 index ++;
			 }
			 Cursor cursor = db.query(TABLE_PLAY_LIST_MUSIC_INFO, null,
			 	  segSql, null, null, null, null);
			 int count = cursor.getCount();
			 if(0 < count){
				 cursor.moveToFirst();
				 for (int i = 0; i < count; i++) {
					 MediaBean cb = new MediaBean();
					 FileBean fileBean = new FileBean();
						cb.setMusicId(cursor.getInt(cursor.getColumnIndex(MUSIC_ID)));
						cb.setPlayListId(cursor.getInt(cursor.getColumnIndex(MUSIC_PLAY_LIST_ID)));
						cb.setFileName(cursor.getString(cursor.getColumnIndex(MUSIC_FILE_NAME)));
						cb.setMusicName(cursor.getString(cursor.getColumnIndex(MUSIC_NAME)));
						cb.setAbsPath(cursor.getString(cursor.getColumnIndex(MUSIC_ABS_PATH)));
						cb.setLocalPath(cursor.getString(cursor.getColumnIndex(MUSIC_LOCAL_PATH)));
						cb.setFileType(cursor.getInt(cursor.getColumnIndex(MUSIC_FILE_TYPE)));
						cb.setAlbumName(cursor.getString(cursor.getColumnIndex(MUSIC_ALBUM_NAME)));
						cb.setSingerName(cursor.getString(cursor.getColumnIndex(MUSIC_SINGER_NAME)));
						cb.setFileSize(cursor.getInt(cursor.getColumnIndex(MUSIC_FILE_SIZE)));
						cb.setSongId(cursor.getLong(cursor.getColumnIndex(MUSIC_SONG_ID)));
						cb.setAlbumId(cursor.getLong(cursor.getColumnIndex(MUSIC_ALBUM_ID)));
						cb.setStrHashcode(cursor.getString(cursor.getColumnIndex(MUSIC_HASH_CODE)));
						fileBean.setMediaBean(cb);
						fileBean.setMediaBeanFlag(true);
						al.add(fileBean);
						cursor.moveToNext();
				 }
			 }
			 cursor.close();
		}else{
			al = null;
		}
		return al;
	}
	
	/** 
	 * 
	 * 添加音乐专辑信息到数据库
	 * @return
	 */
	public boolean addPlayListAndMusicInfo(ArrayList<MusicPlayListBean> al, ArrayList<FileBean> fs){
		// With no playlists it returns true at once, and any tracks in fs are not inserted.
		if(null == al || al.size() <= 0){
			return true;
		}else{
			boolean rtTransaction = false;
			int cntM = al.size();
			if(null != fs){
				cntM += fs.size();
			}
			// A transaction is used only for more than 50 rows in total. Three playlists and 60
			// files give 63 and one transaction; 10 plus 20 gives 30, so each statement commits on
			// its own and a failure keeps the rows already written.
			if(cntM > 50){
				rtTransaction = true;
			}
			try {
				String strInsert = "";
				Object[] argb = null;
				if(rtTransaction){ 
					db.beginTransaction();
				}
				// 批量插入
				strInsert = "INSERT INTO "+TABLE_PALY_LIST_NAME+" VALUES(?,?,?)";
				// Inserts by position with the playlist's own id. A duplicate id throws, and the
				// catch returns false.
				for (MusicPlayListBean bean : al) {
					db.execSQL(strInsert,
							new Object[] { bean.getPlayListId(),
							bean.getPlayListName(),bean.getUserId()});
				}
				strInsert = "INSERT INTO "+ TABLE_PLAY_LIST_MUSIC_INFO +"("+
				   MUSIC_ID +","+
                   MUSIC_PLAY_LIST_ID+","+MUSIC_FILE_NAME+","+ 
				   MUSIC_NAME+","+ MUSIC_ABS_PATH+","+MUSIC_LOCAL_PATH+","+
				   MUSIC_FILE_TYPE+","+MUSIC_ALBUM_NAME+","+MUSIC_SINGER_NAME+","+
				   MUSIC_FILE_SIZE + ","+MUSIC_SONG_ID +"," + MUSIC_ALBUM_ID +","+ MUSIC_HASH_CODE +")" +
				   " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// A null fs counts as empty. Plain FileBeans without a MediaBean are skipped, and
				// each track keeps its given _id.
				for(FileBean file : null != fs ? fs : new ArrayList<FileBean>()){
					if(file.hasMediaBean()){
						MediaBean bean = file.getMediaBean();
						argb = new Object[] {bean.getMusicId(),bean.getPlayListId(),bean.getFileName(),
						bean.getMusicName(),bean.getAbsPath(),
						bean.getLocalPath(),bean.getFileType(),bean.getAlbumName(),
						bean.getSingerName(),bean.getFileSize(),
						bean.getSongId(),bean.getAlbumId(),bean.getStrHashcode()};
						
						db.execSQL(strInsert, argb);
					}
				}
				if(rtTransaction){ 
					db.setTransactionSuccessful();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally { 
				if(rtTransaction){ 
					db.endTransaction();
				}
				// Runs on success and failure alike, so this instance's database is closed after
				// every call that gets past the empty check.
				cleanUp();
			}
			return true;
		}
	}
}
