/*
 * Image span placed in text that also remembers which attachment it shows: its kind, path, size,
 * file id and position in a list.
 */
package com.evvevex.cloudstorage.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

public class MyImageSpan extends ImageSpan {
	private int fileType = -1;
	private long fileSize ;
	private String filePath;
	private int file_id;
	/**
	 * Stays -1 until setListIndex is called.
	 */
	private int listIndex = -1;
	/**
	 * Values meant for fileType; neither the constructor nor setFileType checks that a given type
	 * is one of them.
	 */
	public static final int TYPE_ANNEX = 0 ;
	public static final int TYPE_TEXT = 1 ;
	public static final int TYPE_IMAGE = 2 ;
	public static final int TYPE_VIDEO = 3 ;
	public static final int TYPE_DOODLE = 4 ;
	public static final int TYPE_AUDIO = 5 ;
	/**
	 * fileSize and file_id keep 0 until their setters run.
	 */
	public MyImageSpan(Context context, Bitmap b,String filePath , int type) {
		super(context, b);
		this.fileType = type;
		this.filePath = filePath;
	}
	
	
	public String getFilePath()
	{
		return filePath;
	}

	public int getFileType() {
		return fileType;
	}
	

	public int getFile_id() {
		return file_id;
	}


	public void setFile_id(int file_id) {
		this.file_id = file_id;
	}


	public long getFileSize() {
		return fileSize;
	}


	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}


	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}


	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public int getListIndex() {
		return listIndex;
	}


	public void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}

}
