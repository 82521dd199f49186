package com.evvevex.cloudstorage.bean;

import java.io.Serializable;

/**
 * 音乐信息: the media details a FileBean carries for a song (or, for a folder row, its song count),
 * filled from MediaStore by MusicLocalContentProvider and from the play list tables by the music
 * DB helpers. Serializable because FileBean holds it and is itself serialized.
 */
public class MediaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** MediaStore id for local songs, row id in the play list tables. */
	private long musicId;
	private int playListId;
	private String fileName;
	private String musicName;
	/** The file's path in the cloud, empty for a song that only exists on the device. */
	private String absPath;
	private String localPath;
	private int fileType;
	private String albumName;
	private String singerName;
	private long fileSize;
	private long songId;
	private long albumId;
	private String strHashcode;
	/** Duration in milliseconds, as MediaStore gives it. */
	private int duration;
	/** Number of songs of a folder or album row. */
	private int fileCount;
	/** Path of the album art, when MediaStore has one. */
	private String musicImg;

	public long getMusicId() {
		return musicId;
	}

	public void setMusicId(long musicId) {
		this.musicId = musicId;
	}

	public int getPlayListId() {
		return playListId;
	}

	public void setPlayListId(int playListId) {
		this.playListId = playListId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMusicName() {
		return musicName;
	}

	public void setMusicName(String musicName) {
		this.musicName = musicName;
	}

	public String getAbsPath() {
		return absPath;
	}

	public void setAbsPath(String absPath) {
		this.absPath = absPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getSongId() {
		return songId;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getStrHashcode() {
		return strHashcode;
	}

	public void setStrHashcode(String strHashcode) {
		this.strHashcode = strHashcode;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public void setMusicImg(String musicImg) {
		this.musicImg = musicImg;
	}
}
