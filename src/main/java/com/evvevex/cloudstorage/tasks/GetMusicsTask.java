/*
 * Loads every audio item from external media storage off the UI thread and turns each row into a
 * MusicShowBean with display name, artist, album-art path and an index letter. Paths recorded in
 * the local database as type-2 files with status 1005 are collected first, so one pass over the
 * cursor builds two lists: all songs, and songs whose path is not recorded. Both lists are sorted,
 * then markHeaders flags the first bean of each letter group. onPostExecute hands both lists to
 * the activity on the UI thread.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.PassMusicActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicShowBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GetMusicsTask extends AsyncTask<String, Integer, Boolean> {
	PassMusicActivity activity;
	ContentResolver cr;
	private ArrayList<MusicShowBean> allMusicBeans = new ArrayList<MusicShowBean>();
	/**
	 * Every queried song goes into allMusicBeans; a song also goes here only when its data path is
	 * not in records.
	 */
	private ArrayList<MusicShowBean> noBackMusicBeans = new ArrayList<MusicShowBean>();
	/** 记录当前显示的首字母 */
	private char nowChar = '0';
	/**
	 * Absolute paths taken from database rows; filled once per run, before the cursor loop checks
	 * each song against it.
	 */
	private ArrayList<String> records = new ArrayList<String>();

	/**
	 * Cuts s to at most length width units, counting a character as one unit when the high byte of
	 * its big-endian UTF-16 form is zero and as two otherwise; a wide character that would
	 * straddle the limit is dropped. Example: "ab中" with length 3 encodes as BOM, 00 61, 00 62, 4E
	 * 2D; the loop stops at i = 7 with n = 3, bytes[6] is nonzero, so i becomes 6 and the result
	 * is "ab".
	 */
	private static String bSubstring(String s, int length) throws Exception {
		byte[] bytes = s.getBytes("Unicode");
		int n = 0; // 表示当前的字节数
		int i = 2; // 要截取的字节数，从第3个字节开始
		for (; i < bytes.length && n < length; i++) {
			// 奇数位置，如3、5、7等，为UCS2编码中两个字节的第二个字节
			if (i % 2 == 1) {
				n++; // 在UCS2第二个字节时n加1
			} else {
				// 当UCS2编码的第一个字节不等于0时，该UCS2字符为汉字，一个汉字算两个字节
				if (bytes[i] != 0) {
					n++;
				}
			}
		}
		// 如果i为奇数时，处理成偶数
		if (i % 2 == 1) {
			// 该UCS2字符是汉字时，去掉这个截一半的汉字
			if (bytes[i - 1] != 0)
				i = i - 1;
			// 该UCS2字符是字母或数字，则保留该字符
			else
				i = i + 1;
		}

		return new String(bytes, 0, i, "Unicode");
	}

	public GetMusicsTask(PassMusicActivity context) {
		this.activity = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Kept in a field because getAlbumArt queries through cr, so getAlbumArt works only once
		// this line has run.
		cr = activity.getContentResolver();

		// Columns are read by position below: 0 title, 2 artist, 4 display name, 5 data path, 6
		// album id; reordering this array changes what each getString call reads.
		Cursor myCur = cr.query(Media.EXTERNAL_CONTENT_URI,
				new String[] { AudioColumns.TITLE, AudioColumns.DURATION,
						AudioColumns.ARTIST, AudioColumns._ID,
						AudioColumns.DISPLAY_NAME, AudioColumns.DATA,
						AudioColumns.ALBUM_ID }, null, null,
				AudioColumns.TITLE + " asc");
		ArrayList<FileBean> allOperations = SysApp.getDbUtil()
				.queryFileByStatus(1005);
		if (allOperations != null && allOperations.size() > 0) {
			for (FileBean fo : allOperations) {
				if (fo.getFileType() == 2
						&& fo.getFileStatus() == 1005)
					records.add(fo.getAbsPath());
			}

		}
		int sum = myCur.getCount();
		for (int i = 0; i < sum; i++) {
			MusicShowBean mb = new MusicShowBean();
			myCur.moveToPosition(i);
			String musicPath = myCur.getString(5);
			mb.setMusicPath(musicPath);
			// For titles over 24 characters the bean's name becomes the display name cut at its
			// last dot, with '/' turned into '-'; for example "a/b song.mp3" becomes "a-b song". A
			// display name with no dot is kept whole.
			if (myCur.getString(0).length() > 24) {
				try {
					Log.e("Music", "Title = " + myCur.getString(0).trim()
							+ " -------------   Music Name = "
							+ myCur.getString(4).trim());
					String musicTitle = bSubstring(myCur.getString(0).trim(),
							24);
					Log.e("musicTitile", musicTitle);
					String musicFileName = myCur.getString(4).trim();
					musicTitle = myCur
							.getString(4)
							.trim()
							.substring(
									0,
									musicFileName.lastIndexOf(".") >= 0 ? musicFileName
											.lastIndexOf(".") : musicFileName.length());

					Log.e("musicTitile2", "-=---------" + musicTitle);

					musicTitle = musicTitle.replace("/", "-");
					mb.setFilename(musicTitle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				String name = myCur.getString(0).trim();
				mb.setFilename(name);
			}
			// MediaStore reports a missing artist as the literal "<unknown>", which is shown as a
			// localized label instead.
			if (myCur.getString(2).equals("<unknown>")) {
				mb.setPeople(activity.getString(R.string.unknowArtist));
			} else {
				mb.setPeople(myCur.getString(2));
			}
			// When the album has no art row the lookup gives null and the setter is skipped.
			String artImgStr = getAlbumArt(myCur.getLong(6));
			if (artImgStr != null) {
				mb.setStrBitmapPath(artImgStr);
			}

			String filename = mb.getFilename();
			if (filename.length() > 0) {
				// The index letter is the upper-cased first character of the spelled-out name;
				// anything outside A to Z, or an empty spelling, files the song under '#'. For
				// example a name starting with "3" gives '3', which is below 'A', so '#'.
				String charsPath = StringUtil.cn2FirstSpell(filename);
				if (!charsPath.equals("")) {
					char firstChar = charsPath.toUpperCase().charAt(0);
					if (firstChar < 'A') {
						mb.setFirstChar('#');
					} else if (firstChar > 'Z') {
						mb.setFirstChar('#');
					} else {
						mb.setFirstChar(firstChar);
					}
				} else {
					mb.setFirstChar('#');
				}
			}
			if (!records.contains(musicPath)) {
				noBackMusicBeans.add(mb);
			}
			allMusicBeans.add(mb);
		}
		myCur.close();
		// 对查询的音乐列表进行排序
		Collections.sort(allMusicBeans);
		// Each markHeaders call resets the shared nowChar, so marking the second list does not
		// carry over the last letter of the first.
		markHeaders(allMusicBeans);
		// 对没有备份的文件进行同样的操作
		Collections.sort(noBackMusicBeans);
		markHeaders(noBackMusicBeans);
		return true;
	}

	/**
	 * After sorting, the first bean of each run of equal first characters is marked as a section
	 * header. nowChar starts each list at '0', which no assigned first character equals, so the
	 * first named bean is always a header.
	 */
	private void markHeaders(ArrayList<MusicShowBean> beans) {
		nowChar = '0';
		Iterator<MusicShowBean> musicItera = beans.iterator();
		while (musicItera.hasNext()) {
			MusicShowBean mb = musicItera.next();
			String musicName = mb.getFilename();

			if (musicName != null & !musicName.equals("")) {
				char tempChar = mb.getFirstChar();
				if (tempChar != nowChar) {
					mb.setTopBean(true);
				} else {
					mb.setTopBean(false);
				}
				nowChar = tempChar;
			}
		}
	}

	/**
	 * Reads the album_art column for one album id through the albums content URI and returns the
	 * first row's value, or null when the query yields no rows.
	 */
	private String getAlbumArt(long albumId) {
		String mUriAlbums = "content://media/external/audio/albums";
		String[] projection = new String[] { "album_art" };
		Cursor cur = cr.query(
				Uri.parse(mUriAlbums + "/" + Long.toString(albumId)),
				projection, null, null, null);
		String album_art = null;
		if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
			cur.moveToNext();
			album_art = cur.getString(0);
		}
		cur.close();
		Log.d("zzz", "album_art  === " + album_art);
		return album_art;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread after doInBackground; the activity receives both finished lists
		// before the loading mask is removed.
		activity.updateBeans(allMusicBeans, noBackMusicBeans);
		activity.removeMasker();
	}
}
