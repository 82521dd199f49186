/*
 * Holds one shared link's fields. They are set one by one through setters and read back through
 * getters. There is no logic, check or derived value, so each number is stored exactly as given.
 */
package com.evvevex.cloudstorage.bean;

/**
 * 外链分享信息: one entry of the "links" list (JSON2BeanManager.getAllLinksBean). Times are in
 * seconds; fileType uses the file type codes of FileBean (0 folder, 2 audio, 3 video, 4 image,
 * 6 other).
 */
public class ShareLinkBean {

	private int linkId;
	private int shareId;
	private String url;
	private String fileName;
	private long fileSize;
	private int fileType;
	private long createTime;
	private int downloads;
	private int views;
	/**
	 * Starts as an empty string rather than null, so a bean whose description setter is never
	 * called still holds text.
	 */
	private String description = "";

	public int getLinkId() {
		return linkId;
	}

	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}

	public void setShareId(int shareId) {
		this.shareId = shareId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getDownloads() {
		return downloads;
	}

	public void setDownloads(int downloads) {
		this.downloads = downloads;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
