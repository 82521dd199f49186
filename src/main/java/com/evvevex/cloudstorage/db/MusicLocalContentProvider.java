/*
 * Loads audio entries from the Android MediaStore into one shared list of FileBean wrappers that
 * callers read back through getMusicList and getMusicCount. Each query method clears and refills
 * that list, so it holds only the result of the latest call: single tracks, per-group song counts,
 * or per-folder song counts. Track queries keep only rows whose file still exists on disk.
 * Directory listing escapes the path and then reuses the track loader.
 */
package com.evvevex.cloudstorage.db;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class MusicLocalContentProvider {

	private static final String TAG = "MusicLocalContentProvider";
	private MusicLocalContentProvider musicLoader;
	/**
	 * Sort column constants; getFileType maps each of them to a small type code.
	 */
	public static String SORT_ORDER_ALBUM = MediaStore.Audio.Media.ALBUM; // 专辑
	public static String SORT_ORDER_SINGER = MediaStore.Audio.Media.ARTIST; // 演出者
	public static String SORT_ORDER_DATA = MediaStore.Audio.AudioColumns.DATA; // 本地路径

	private Context context;

	private List<FileBean> musicList = new ArrayList<FileBean>();
	private int musicCount = 0;
	private ContentResolver contentResolver;
	/**
	 * All track queries in this class read external-storage audio.
	 */
	private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private String where = "mime_type in ('audio/mpeg','audio/x-ms-wma') and bucket_display_name <> 'audio' and is_music > 0 ";
	/**
	 * Default order, used whenever a caller passes a null sort and always by localMusicCount.
	 */
	private String sortOrder = MediaStore.Audio.Media.TITLE;

	public MusicLocalContentProvider(Context contexts) {

		this.context = contexts;
		// musicLoader is still null during construction, so the resolver is always taken from the
		// context here.
		if (musicLoader == null) {
			contentResolver = context.getContentResolver();
		}

		musicCount = 0;
	}

	public void initLocalMusicList(String mSelection, String[] mSelectionArgs,
			String sort) {

		// Reset before querying, so a null or empty cursor leaves the count at zero while
		// musicList keeps its previous contents.
		musicCount = 0;
		
		Cursor cursor = contentResolver.query(contentUri, // ContentProvider的uri
				null, // 要指定什么＂列＂，
				mSelection, // ＂行＂之间的关系，如id > 20，parentId = 131，传null为所有
				mSelectionArgs, // 选择条件的参数
				sort != null ? sort : sortOrder);// 排序关系，传null 为默认排序

		if (cursor == null) {
			Log.v(TAG, "Line(37  )   Music Loader cursor == null.");
		} else if (!cursor.moveToFirst()) {
			Log.v(TAG, "Line(39  )   Music Loader cursor.moveToFirst() returns false.");
			cursor.close();
		} else {

			// The list is cleared only once the cursor has at least one row.
			musicList.clear();
			// Starts at the row count and is lowered for each row whose file is missing, so it
			// ends equal to musicList.size(). For example, 10 rows with 2 missing files give a
			// count of 8.
			musicCount = cursor.getCount();

			// Column indexes are looked up once, before the loop, and reused for every row.
			int displayNameCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE); // 游标显示名称列
			int album_idCol = cursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM);// 专辑名称
			int idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID);// 行序号
			int musicDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);// 持续时间
			int musicSize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);// 媒体的数据的大小，以字节为单位
			int musicSingerName = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);// 艺术家名称
			int dataCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);// 文件路径
			int albumId = cursor.getColumnIndex("album_art");// 专辑封面

			int album_id = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);// 专辑的id
			try {
			do {
				FileBean mediaFileInfo = null;
				MediaBean musicMessage = null;
				// DISPLAY_NAME is the file name, stored as fileName, while TITLE further down
				// becomes musicName.
				String currentTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));

				String logStr = ""; // 过程信息到logStr来看

				String musicTitle = cursor.getString(displayNameCol);
				logStr += musicTitle + "  -----  ";
				// MediaStore reports absent tags as "<unknown>"; these and nulls are replaced by
				// the app's localized placeholder.
				if (musicTitle == null || musicTitle.equals("<unknown>")) {
					musicTitle = context.getString(R.string.unkown);
				}

				String album = cursor.getString(album_idCol);
				logStr += (album + "  -----  ");
				if (album == null || album.equals("<unknown>")) {
					album = context.getString(R.string.unkown);
				}

				long id = cursor.getLong(idCol);

				int durationTime = cursor.getInt(musicDuration);

				long musicsize = cursor.getLong(musicSize);

				String artistName = cursor.getString(musicSingerName);
				if (artistName == null || artistName.equals("<unknown>")) {
					artistName = context.getString(R.string.unkown);
				}

				logStr += (artistName + "  -----  ");

				String uri = cursor.getString(dataCol);

				logStr += uri;

				mediaFileInfo = new FileBean();
				musicMessage = new MediaBean();
				musicMessage.setMusicName(musicTitle);
				musicMessage.setFileName(currentTitle);
				musicMessage.setAlbumName(album);

				musicMessage.setSingerName(artistName);

				musicMessage.setMusicId(id);

				musicMessage.setDuration(durationTime);

				musicMessage.setFileSize(musicsize);

				musicMessage.setLocalPath(uri);

				// Rows whose DATA path no longer exists on disk are counted out and never reach
				// musicList.
				if (!FileUtil.exists(uri)) {
					musicCount--;
				} else {
					musicMessage.setSongId(id);
					musicMessage.setAlbumId(cursor.getLong(album_id));
					// getColumnIndex gives -1 when album_art is not part of the result, and in
					// that case no cover path is set.
					if (albumId > 0) {
						String thumbPath = cursor.getString(albumId);
						musicMessage.setMusicImg(thumbPath);
					}
					mediaFileInfo.setMediaBean(musicMessage);

					musicList.add(mediaFileInfo);

				}

			} while (cursor.moveToNext());
			} finally {
				// The finally block closes the cursor even when reading a row throws.
				cursor.close();
			}
		}
	}
	
	
	/**
	 * Groups tracks by the given column and stores one entry per group. musicName holds the group
	 * value and fileCount holds that group's song count. For example, with sort = ALBUM and rows
	 * "A" with 3 songs and "B" with 2, musicList gets two entries, musicCount is 2 and the logged
	 * allCount is 5.
	 */
	public void localMusicCount(String sort) {
		
		musicCount = 0;
		String num_of_songs = "num_of_songs";
		int allCount = 0;
		// The provider wraps the selection in parentheses, so ") group by ( sort" yields WHERE
		// (_id is not null) group by (sort).
		Cursor cursor = contentResolver.query(contentUri, // ContentProvider的uri
				new String[]{sort,"count("+sort+") as "+ num_of_songs} , // 要指定什么＂列＂，
				"_id is not null" + ") group by ( " + sort, // 按指定列分组
				null,
				this.sortOrder);// 排序关系

		if (cursor == null) {
			Log.v(TAG, "Line(37  )   Music Loader cursor == null.");
		} else if (!cursor.moveToFirst()) {
			Log.v(TAG, "Line(39  )   Music Loader cursor.moveToFirst() returns false.");
			cursor.close();
		} else {

			musicList.clear();
			musicCount = cursor.getCount();

			int displayNameCol = cursor.getColumnIndex(sort); 
			int count = cursor
					.getColumnIndex(num_of_songs);
			
			
			do {
				FileBean mediaFileInfo = null;
				MediaBean musicMessage = null;

				String musicTitle = cursor.getString(displayNameCol);
				int numCount = cursor.getInt(count);
				allCount += numCount;
				if (musicTitle == null || musicTitle.equals("<unknown>")) {
					musicTitle = context.getString(R.string.unkown);
				}

				mediaFileInfo = new FileBean();
				musicMessage = new MediaBean();
				musicMessage.setFileCount(numCount);
				musicMessage.setMusicName(musicTitle);

				mediaFileInfo.setMediaBean(musicMessage);
				musicList.add(mediaFileInfo);

			} while (cursor.moveToNext());
			cursor.close();
			Log.e("MusicLocalContentProvider", "allCount = "+allCount);
		}
	}

	

	/**
	 * Each item is matched by the MediaStore _ID held in its MediaBean's musicId. Items without a
	 * MediaBean are skipped.
	 */
	public void deleteAudioByName(ArrayList<FileBean> al) {
		int delCount = al.size();
		if (delCount > 0) {
			Iterator<FileBean> it = al.iterator();
			while (it.hasNext()) {
				FileBean fileNode = it.next();
				if (fileNode.hasMediaBean()) {
					MediaBean ib = fileNode.getMediaBean();
					String keyId = MediaStore.Audio.AudioColumns._ID + "="
							+ ib.getMusicId();
					contentResolver.delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, keyId,
							null);
				}

			}
		}
	}

	public void queryCountAudioByDir() {
		String num_of_songs = "num_of_songs";
		String mProjection[] = { MediaStore.Files.FileColumns.DATA,
				"count(" + "parent" + ") as "
						+ num_of_songs };
		// MEDIA_TYPE 2 is MediaStore's audio type. The same parenthesis trick groups files by
		// their parent folder, and each group returns one file's DATA path.
		String mSelection = MediaStore.Files.FileColumns.MEDIA_TYPE
				+ " = 2 )  group by ( " + "parent";
		musicList.clear();
		Cursor cursor = contentResolver.query(
				MediaStore.Files.getContentUri("external"), mProjection,
				mSelection, null, null);
		if (cursor != null) {

			int index_data = cursor
					.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			int index_num_of_songs = cursor.getColumnIndex(num_of_songs);
			while (cursor.moveToNext()) {
				FileBean fileNode = new FileBean();
				MediaBean item = new MediaBean();
				int song_num = cursor.getInt(index_num_of_songs);
				item.setFileCount(song_num);

				String filepath = cursor.getString(index_data);
				// For "/sdcard/Music/a.mp3" this gives folderpath "/sdcard/Music" and foldername
				// "Music". The sample file path is kept as absPath.
				String folderpath = filepath.substring(0,
						filepath.lastIndexOf(File.separator));
				String foldername = folderpath.substring(folderpath
						.lastIndexOf(File.separator) + 1);
				item.setMusicName(foldername);
				item.setLocalPath(folderpath);
				// Folders that no longer exist are left out of musicList.
				if (FileUtil.exists(folderpath)) {
					item.setAbsPath(filepath);
					fileNode.setMediaBean(item);
					musicList.add(fileNode);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Fills musicList with the tracks that sit directly in dirPath. The results carry the same
	 * file-exists filter and title sort as initLocalMusicList.
	 */
	public void queryListAudioByDir(String dirPath) {

		// 只查询该目录下的直接文件，不含子目录
		String mSelection = MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\' AND "
				+ MediaStore.Audio.Media.DATA + " NOT LIKE ? ESCAPE '\\'";
		// For dirPath "/sdcard/Music", "/sdcard/Music/%" takes files under it and
		// "/sdcard/Music/%/%" drops those one level deeper or more.
		String escapedDir = escapeLike(dirPath);
		String[] mSelectionArgs = { escapedDir + "/%", escapedDir + "/%/%" };
		this.initLocalMusicList(mSelection, mSelectionArgs, null);

	}

	private static String escapeLike(String s) {
		// Backslashes are escaped first so the escapes added for % and _ are not doubled. For
		// example, "my_dir" becomes "my\_dir", which matches only a literal underscore under
		// ESCAPE '\'.
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/**
	 * Returns 1 for album, 2 for artist, 3 for data path, and 0 for null or any other column.
	 */
	private int getFileType(String sortOrder) {
		int nReturn = 0;
		if (sortOrder != null) {
			if (sortOrder.equals(MusicLocalContentProvider.SORT_ORDER_ALBUM)) {
				nReturn = 1;
			} else if (sortOrder
					.equals(MusicLocalContentProvider.SORT_ORDER_SINGER)) {
				nReturn = 2;
			} else if (sortOrder
					.equals(MusicLocalContentProvider.SORT_ORDER_DATA)) {
				nReturn = 3;
			}
		}
		return nReturn;
	}

	/**
	 * Returns the live internal list, which the next query clears and refills.
	 */
	public List<FileBean> getMusicList() {
		return musicList;
	}

	public int getMusicCount() {

		return musicCount;
	}

	public Uri getMusicUriById(long id) {

		// Builds the track's content URI by appending the id to the external audio URI, for
		// example .../audio/media/42.
		return ContentUris.withAppendedId(contentUri, id);
	}
}
