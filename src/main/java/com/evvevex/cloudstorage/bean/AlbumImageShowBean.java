/*
 * Describes one local image or file for upload lists: its path, a numeric file type and one
 * selection flag.
 */
package com.evvevex.cloudstorage.bean;

import com.evvevex.cloudstorage.interfaces.IUploadShowBean;

/**
 * 图片文件bean
 */
public class AlbumImageShowBean implements IUploadShowBean {

	private String path;
	private boolean isChoose;
	private int fileType;

	/** An image (type 4, as GetUnBackUpFileTask marks images). */
	public AlbumImageShowBean(String path) {
		this(path, 4);
	}

	/**
	 * The type is stored as given, with no check against known types.
	 */
	public AlbumImageShowBean(String path, int type) {
		this.path = path;
		this.fileType = type;
	}

	public String getPath() {
		return path;
	}

	public int getFileType() {
		return this.fileType;
	}

	public boolean isSelected() {
		return isChoose;
	}

	public void setSelected(boolean isChoose) {
		this.isChoose = isChoose;
	}

	/** The same selection state as isSelected. */
	public boolean isChecked() {
		return isChoose;
	}

	/**
	 * Writes the same flag as setSelected, so the two pairs of methods never disagree.
	 */
	public void setChecked(boolean isChoose) {
		this.isChoose = isChoose;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
