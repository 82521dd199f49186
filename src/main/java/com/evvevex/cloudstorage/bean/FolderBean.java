/*
 * Plain public-field holder for one folder's name, path, id, type, file count, thumbnail bitmap
 * and checked state.
 */
package com.evvevex.cloudstorage.bean;

import android.graphics.Bitmap;

/**
 * 文件夹
 */

public class FolderBean 
{
	//文件夹名字
	public String fileName;
	//文件夹路径
	public String path;
	//文件夹ID
	public String folderId;
	//文件夹类型
	public String type;
	
	public String foldername;
	//文件数量
	public int count = 0;
	
	public Bitmap bitmap;
	public long fileId;
	public boolean isChecked = false;
}
