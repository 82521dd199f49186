/*
 * Maps a URL to a cache file. getFile returns the file at the subclass's getSavePath location when
 * that file exists, and otherwise a File built from the URL string itself. clear deletes the
 * directory named by getCacheDir.
 */
package com.evvevex.cloudstorage.imgloader;

import android.content.Context;

import com.evvevex.cloudstorage.imgloader.utils.FileHelper;

import java.io.File;

public abstract class AbstractFileCache {

	private String dirString;

	public AbstractFileCache(Context context) {
		// The cache directory is read once, here, from the subclass, and reused by clear.
		dirString = getCacheDir();
	}

	public File getFile(String url) {
		String filename = getSavePath(url);
		File f = new File(filename);
		
		// With no cached copy, the URL is treated as a local path.
		if(f == null || !f.exists()){
			f = new File(url);
		}
		
		return f;
	}
	
	public void clear(){
		FileHelper.deleteDirectory(dirString);
	}
	
	/**
	 * 获取缓存路径
	 * @return
	 */
	public abstract String getCacheDir ();
	
	/**
	 * 获取写入缓存路径
	 * @param url
	 * @return 
	 */
	public abstract String getSavePath(String url);
}
