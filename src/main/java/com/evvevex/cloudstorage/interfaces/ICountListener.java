/*
 * Callback interface with one method that takes an integer file count.
 */
package com.evvevex.cloudstorage.interfaces;

/**
 * 页面底部选中的文件数和总大小
 * 
 */
public interface ICountListener {
	public void changeCount(int fileSize);
}
