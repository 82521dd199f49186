package com.evvevex.cloudstorage.activities.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.HashMap;

/**
 * 正在播放的歌曲信息: what the player knows about the current track. The singer, album and cover come
 * from the file's own tags (parseMusicByFile for a local file, parseMusicByUrl for a cloud one);
 * progress and length (milliseconds) are set by the player while it runs. analysis is true once a
 * parse has finished for this track.
 */
public class MusicInfo {

	private static CommonLog log = LogFactory.createLog("MusicInfo");

	private String path;
	private String singer;
	private String album;
	private Bitmap musicBmp;
	private boolean analysis = false;
	private long progress;
	private long lenght;

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Reads the tags of the local file at path. A file without tags, or one the retriever cannot
	 * read, leaves the fields as they were.
	 */
	public void parseMusicByFile() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			readTags(retriever);
		} catch (RuntimeException e) {
			log.e("parseMusicByFile " + path + ": " + e);
		} finally {
			release(retriever);
		}
	}

	/**
	 * Reads the tags of a song streamed from url.
	 */
	public void parseMusicByUrl(String url) {
		path = url;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			readTags(retriever);
		} catch (RuntimeException e) {
			log.e("parseMusicByUrl " + url + ": " + e);
		} finally {
			release(retriever);
		}
	}

	private void readTags(MediaMetadataRetriever retriever) {
		String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (value != null) {
			singer = value;
		}
		value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		if (value != null) {
			album = value;
		}
		value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (value != null) {
			try {
				lenght = Long.parseLong(value);
			} catch (NumberFormatException e) {
				log.e("duration " + value);
			}
		}
		byte[] picture = retriever.getEmbeddedPicture();
		if (picture != null) {
			musicBmp = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		}
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			log.e("release: " + e);
		}
	}

	public String getSinger() {
		return singer;
	}

	public String getAlbum() {
		return album;
	}

	public Bitmap getMusicBmp() {
		return musicBmp;
	}

	public void setMusicBmp(Bitmap musicBmp) {
		this.musicBmp = musicBmp;
	}

	public boolean isAnalysis() {
		return analysis;
	}

	public void setAnalysis(boolean analysis) {
		this.analysis = analysis;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public void setLenght(long lenght) {
		this.lenght = lenght;
	}
}
