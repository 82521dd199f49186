/*
 * Builds the two local music lists the screen shows: every audio file on external storage that
 * still exists on disk, and the subset whose path is not among the app database's status-1005,
 * type-2 records. doInBackground gathers those record paths and walks a MediaStore audio query.
 * For each song it fills a MusicShowBean with title, artist, album art path and index letter. It
 * then sorts both lists and flags the first bean of each letter run. onPostExecute posts both
 * lists in one SearchLocalMusicEvent on the default EventBus.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicShowBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.SearchLocalMusicEvent;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class SearchLocalMusicsTask extends AsyncTask<String, Integer, Boolean> {

    private CommonLog log = LogFactory.createLog("SearchLocalMusicsTask");
    private Context mContext = null;
    /**
     * Set at the start of doInBackground and reused by getAlbumArt, so getAlbumArt works only
     * after that point.
     */
    ContentResolver cr;

    private ArrayList<MusicShowBean> allMusicBeans = new ArrayList<MusicShowBean>();// 全部音乐

    private ArrayList<MusicShowBean> noBackMusicBeans = new ArrayList<MusicShowBean>();// 未备份音乐

    /**
     * Letter of the previous bean while marking group headers; it starts at '0', which no letter
     * computed below (A–Z or '#') equals, so the first bean always starts a group.
     */
    private char nowChar = '0';// 当前首字母

    /**
     * Source paths of recorded music files; a MediaStore path found here keeps that song out of
     * noBackMusicBeans.
     */
    private ArrayList<String> records = new ArrayList<String>();

    private String sortOrder = MediaStore.Audio.Media.ALBUM;

    public SearchLocalMusicsTask(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the longest prefix of s whose width is at most length, counting a character with a
     * non-zero high byte as 2 and any other as 1, and never splitting a 2-unit character. The
     * "Unicode" charset is UTF-16 with a byte-order mark, so after the mark each char takes two
     * bytes. Example: "a中b" with length 2 reaches n=2 on the first byte of 中, exits with i=5,
     * steps back to 4 and returns "a".
     */
    private static String bSubstring(String s, int length) throws Exception {
        byte[] bytes = s.getBytes("Unicode");
        int n = 0;
        int i = 2; // 当i=2时表示过滤掉无意义的前两个字节
        for (; i < bytes.length && n < length; i++) {
            if (i % 2 == 1) {
                n++; // 在UCS2第二个字节时n加1
            } else {
                // 偶数位置，如2、4等为UCS2编码中两个字节的第一个字节
                // 当UCS2编码的第一个字节不等于0时，该UCS2字符为汉字，一个汉字算两个字节
                if (bytes[i] != 0) {
                    n++;
                }
            }
        }
        // 如果i为奇数时，处理成偶数
        if (i % 2 == 1) {
            // 该UCS2字符是汉字时，去掉这个截一半的汉字
            if (bytes[i - 1] != 0) {
                i = i - 1;
            }
            // 该UCS2字符是字母或数字，则保留该字符
            else {
                i = i + 1;
            }
        }
        // Decoding with the same charset consumes the leading byte-order mark, so the mark never
        // appears in the result.
        return new String(bytes, 0, i, "Unicode");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        cr = mContext.getContentResolver();

        // The query fetches only files the database lists with status 1005; the loop keeps those
        // whose file type is 2.
        ArrayList<FileBean> allOperations = SysApp.getDbUtil().queryFileByStatus(1005);

        if (allOperations != null && allOperations.size() > 0) {
            for (Iterator iterator = allOperations.iterator(); iterator.hasNext();) {
                FileBean fo = (FileBean) iterator.next();
                if (fo.getFileType() == 2 && fo.getFileStatus() == 1005) {
                    records.add(fo.getSourcePath());
                }
            }
        }

        // The album order here is only the starting order for the stable Collections.sort calls
        // below.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID }, null, null, sortOrder);

        // The finally block closes the cursor even if building a bean throws.
        try {
        if (cursor != null && cursor.moveToFirst()) {
            allMusicBeans.clear();
            cursor.getCount();

            int displayNameCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);

            cursor.getColumnIndex(MediaStore.Audio.Media._ID);

            int artistCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

            int urlCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);

            do {
                String title = cursor.getString(displayNameCol);
                // A null value or MediaStore's unknown marker is shown as the app's own unknown
                // text; the same applies to the artist below.
                if (title == null || title.equals(MediaStore.UNKNOWN_STRING)) {
                    title = mContext.getString(R.string.unkown);
                }
                String artist = cursor.getString(artistCol);
                if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                    artist = mContext.getString(R.string.unkown);
                }
                String url = cursor.getString(urlCol);
                MusicShowBean musicInfo = new MusicShowBean();
                musicInfo.setFilename(title);
                musicInfo.setPeople(artist);
                musicInfo.setMusicPath(url);
                // Rows whose file is gone from disk are left out of both lists.
                if (FileUtil.exists(url)) {
                    // Column 6 is ALBUM_ID, the seventh entry of the projection above, so changing
                    // the order of that array breaks this read.
                    long albumId = cursor.getLong(6);

                    String str_img = getAlbumArt(albumId);
                    if (str_img != null) {
                        musicInfo.setStrBitmapPath(str_img);
                    }

                    String filename = musicInfo.getFilename();

                    if (filename.length() > 0) {
                        // The index letter is the upper-cased first character of cn2FirstSpell's
                        // result; anything outside A–Z, or an empty result, files the song under
                        // '#'.
                        String fullString = StringUtil.cn2FirstSpell(filename);
                        if (!fullString.equals("")) {
                            char charPath = fullString.toUpperCase().charAt(0);
                            if (charPath >= 'A' && charPath <= 'Z') {
                                musicInfo.setFirstChar(charPath);
                            } else {
                                musicInfo.setFirstChar('#');
                            }
                        } else {
                            musicInfo.setFirstChar('#');
                        }
                    }
                    // The same bean object goes into both lists, so any flag set on it is seen
                    // through both lists.
                    if (!records.contains(url)) {
                        this.noBackMusicBeans.add(musicInfo);
                    }
                    this.allMusicBeans.add(musicInfo);
                }
            } while (cursor.moveToNext());
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The order comes from MusicShowBean's own comparison; a bean becomes a header when its
        // letter differs from the previous non-empty bean's, e.g. letters A, A, B, # give true,
        // false, true, true.
        Collections.sort(allMusicBeans);
        for (Iterator iterator = allMusicBeans.iterator(); iterator.hasNext();) {
            MusicShowBean mb = (MusicShowBean) iterator.next();
            String musicName = mb.getFilename();
            if (!TextUtils.isEmpty(musicName)) {
                Character tempChar = mb.getFirstChar();
                if (tempChar.compareTo(nowChar) != 0) {
                    mb.setTopBean(true);
                } else {
                    mb.setTopBean(false);
                }
                nowChar = tempChar;
            }
        }

        // Reset so the first bean of the second list also starts a group.
        nowChar = '0';
        Collections.sort(noBackMusicBeans);
        // This pass writes to the same bean objects as the pass above, so a song in both lists
        // ends up with the flag computed here.
        for (Iterator iterator = noBackMusicBeans.iterator(); iterator.hasNext();) {
            MusicShowBean mb = (MusicShowBean) iterator.next();
            String musicName = mb.getFilename();
            if (!TextUtils.isEmpty(musicName)) {
                Character tempChar = mb.getFirstChar();
                if (tempChar.compareTo(nowChar) != 0) {
                    mb.setTopBean(true);
                } else {
                    mb.setTopBean(false);
                }
                nowChar = tempChar;
            }
        }
        return true;
    }

    /**
     * Queries the album's row under the albums content URI and returns its album_art path, or null
     * when the album has no row.
     */
    private String getAlbumArt(long albumId) {
        String mUriAlbums = "content://media/external/audio/albums";
        String[] projection = new String[] { "album_art" };
        Cursor cur = cr.query(Uri.parse(mUriAlbums + "/" + Long.toString(albumId)), projection, null, null, null);
        String album_art = null;
        if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
            cur.moveToNext();
            album_art = cur.getString(0);
        }
        cur.close();
        return album_art;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after the scan, and the event carries both list objects.
        EventBus.getDefault().post(new SearchLocalMusicEvent(allMusicBeans, noBackMusicBeans));
    }
}
