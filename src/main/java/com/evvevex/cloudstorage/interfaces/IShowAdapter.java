/*
 * List adapter base that subclasses fill with pages of FileBean through updateCloudFile, given a
 * start item and whether to notify. They also handle task results, clearing, album display mode
 * and inserting a folder entry. getFileSize does nothing by default.
 */
package com.evvevex.cloudstorage.interfaces;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.evvevex.cloudstorage.bean.FileBean;

import java.util.ArrayList;

/**
 * 结果转化接口
 * 
 */
public abstract class IShowAdapter extends BaseAdapter {
	
	public abstract void updateCloudFile(ArrayList<FileBean> mdata,
			boolean notifyFlag, int startItem);

	public abstract void onPostExecuteTask(Bundle extra);
	
	public abstract void clear();
	
	/**
	 * 设置是否显示原图、文件夹数、文件数
	 */
	public abstract void changeShowMessage(boolean isAlbumType);
	
	/**
	 * 获取文件夹下文件大小
	 */
	public void getFileSize(int num) {
		
	}
	
	/**
	 * 插入一条文件夹上传状态
	 */
	public abstract boolean addNewFolder(String path);
}
