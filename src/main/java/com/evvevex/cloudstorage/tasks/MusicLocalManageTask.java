/*
 * Loads local audio through MusicLocalContentProvider in the background and hands the loaded list
 * to an IShowActivity. The request code passed to execute picks a query: all music, a count
 * grouped by directory, album or artist, or the tracks of one directory, album or artist.
 * typeString names the filter value. If it matches the localized unknown label, it is replaced by
 * MediaStore.UNKNOWN_STRING so that it matches the stored value. onPostExecute always ships the
 * provider's current list, whichever query ran.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.db.MusicLocalContentProvider;
import com.evvevex.cloudstorage.interfaces.IShowActivity;

import java.io.Serializable;

public class MusicLocalManageTask extends AsyncTask<Integer, Integer, Integer> {

    /**
     * Request codes read from params[0] of execute.
     */
    public static final int MUSIC_LOCAL_QUERY_ALL = 2000;
    public static final int MUSIC_LOCAL_QUERY_BY_DIR_COUNT = 2001;
    public static final int MUSIC_LOCAL_QUERY_BY_DIR_LIST = 2002;
    public static final int MUSIC_LOCAL_QUERY_BY_ALBUM_COUNT = 2003;
    public static final int MUSIC_LOCAL_QUERY_BY_ALBUM_LIST = 2004;
    public static final int MUSIC_LOCAL_QUERY_BY_ARTIST_COUNT = 2005;
    public static final int MUSIC_LOCAL_QUERY_BY_ARTIST_LIST = 2006;
    public static final int MUSIC_LOCAL_DELETE = 2010;

    private IShowActivity uiActivity;
    private String typeString;
    private MusicLocalContentProvider musicLoader;

    public MusicLocalManageTask(IShowActivity musicActivity) {
        this.uiActivity = musicActivity;
    }

    public MusicLocalManageTask(IShowActivity musicActivity, String typeString) {
        this.uiActivity = musicActivity;
        this.typeString = typeString;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // The provider is created fresh on each run. onPostExecute reads its list, so this must
        // run first.
        musicLoader = new MusicLocalContentProvider(uiActivity.getApplicationContext());

        if (null != typeString && typeString.equals(uiActivity.getString(R.string.unkown))) {
            typeString = MediaStore.UNKNOWN_STRING;
        }

        // params[0] must be present. The Integer is unboxed for each comparison with the int
        // constants.
        if (params[0] == MUSIC_LOCAL_QUERY_ALL) {
            musicLoader.initLocalMusicList(null, null, null);
        } else if (params[0] == MUSIC_LOCAL_QUERY_BY_DIR_COUNT) {
            musicLoader.queryCountAudioByDir();
        } else if (params[0] == MUSIC_LOCAL_QUERY_BY_DIR_LIST) {
            musicLoader.queryListAudioByDir(typeString);
        } else if (params[0] == MUSIC_LOCAL_QUERY_BY_ALBUM_COUNT) {
            // Count requests pass the column to group by.
            musicLoader.localMusicCount(MediaStore.Audio.Media.ALBUM);
        } else if (params[0] == MUSIC_LOCAL_QUERY_BY_ALBUM_LIST) {
            //单引号转义，避免名称中的引号破坏查询条件
            String where = MediaStore.Audio.Media.ALBUM + "='" + String.valueOf(typeString).replace("'", "''") + "'";
            musicLoader.initLocalMusicList(where, null, null);
        } else if (params[0] == MUSIC_LOCAL_QUERY_BY_ARTIST_COUNT) {
            musicLoader.localMusicCount(MediaStore.Audio.Media.ARTIST);
        } else if (params[0] == MUSIC_LOCAL_QUERY_BY_ARTIST_LIST) {
            // Same quoting as the album query: an artist O'Neil gives ARTIST='O''Neil'. A null
            // typeString becomes the text null through String.valueOf.
            String where = MediaStore.Audio.Media.ARTIST + "='" + String.valueOf(typeString).replace("'", "''") + "'";
            musicLoader.initLocalMusicList(where, null, null);
        } else if (params[0] == MUSIC_LOCAL_DELETE) {
        }

        // Always 1. The result does not reflect how the query went.
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (null != uiActivity) {
            Bundle bundler = new Bundle();
            // The cast requires the provider's list to implement Serializable at runtime. The
            // bundle carries result 4009 and the item count.
            bundler.putSerializable("musicLocalList", (Serializable) musicLoader.getMusicList());
            bundler.putInt("result", 4009);
            bundler.putInt("itemnum", musicLoader.getMusicList().size());
            uiActivity.onPostExecuteTask(bundler);
        }
    }
}
