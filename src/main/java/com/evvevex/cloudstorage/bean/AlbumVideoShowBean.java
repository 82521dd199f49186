/*
 * Holds the display data for one video: name, MIME type, path, duration text, thumbnail as a
 * bitmap and as a path, title and a check flag. It has no logic beyond getters and setters.
 */
package com.evvevex.cloudstorage.bean;

import android.graphics.Bitmap;

/**
 * 视频文件bean
 */
public class AlbumVideoShowBean {
	private String displayname;
	private String mimeType;
	private String path;
	/**
	 * The duration is kept as ready-made text; the bean does no formatting.
	 */
	private String strVedioTime;
	/**
	 * The bitmap is held directly, so it stays in memory for as long as the bean does.
	 */
	private Bitmap thumbnailBitmap;
	private String title;
	private String thumbPath;
	/**
	 * Selection flag for list screens, false until set.
	 */
	private boolean isChecked;

	public String getDisplayname() {
		return displayname;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getPath() {
		return path;
	}

	public String getStrVedioTime() {
		return strVedioTime;
	}

	public Bitmap getThumbnailBitmap() {
		return thumbnailBitmap;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public String getTitle() {
		return title;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setStrVedioTime(String strVedioTime) {
		this.strVedioTime = strVedioTime;
	}

	public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
		this.thumbnailBitmap = thumbnailBitmap;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
