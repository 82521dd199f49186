package com.evvevex.cloudstorage.bean;

import java.io.Serializable;

/**
 * One piece of a note's content: a text piece (contentType 1, content holds the text) or a file
 * (any other type, content holds its path: a local path while fileId is 0, the cloud path under
 * the local root once uploaded and fileId is the server's id). totalSize is the file's size in
 * bytes.
 */
public class NoteContentType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int contentType;
	private String content;
	private int fileId;
	private long totalSize;

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
}
