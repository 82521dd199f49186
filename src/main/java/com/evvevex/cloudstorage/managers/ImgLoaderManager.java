/*
 * Shows a note image in an ImageView, preferring a local copy in the .notes folder under the app
 * root, named after the URL's last segment. When no copy exists, it displays from the URL through
 * ImageLoader and queues a background save through BitmapUtil.
 */
package com.evvevex.cloudstorage.managers;

import android.widget.ImageView;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.BitmapUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**  
 * Description: 图片加载管理器
 */
public class ImgLoaderManager {
	/**
	 * Shared by all calls; at most three saves run at the same time.
	 */
	private static ExecutorService executor = Executors.newScheduledThreadPool(3);
	private static CommonLog log = LogFactory.createLog("ImgLoaderManager");
	
	/**
	 * 密码信息图片加载，本地缓存不存在时加载并在后台保存
	 * @param serverUrl
	 * @param iconView
	 */
	public static void loadPwdInfoImg(String serverUrl, ImageView iconView) {
		int index = serverUrl.lastIndexOf("/");
		final String name = serverUrl.substring(index + 1);
		final File file = new File(SysApp.LOCAL_ROOT_FLODER + "/.notes/" + name);
		log.i("file path:" + file.getPath());
		if (file.exists()) {
			String path = "file://" + SysApp.LOCAL_ROOT_FLODER + "/.notes/" + name;
			ImageLoader.getInstance().displayImage(path, iconView,
					SysApp.options_img, null);
		} else {
			log.e("file not exists:");
			serverUrl = serverUrl.startsWith("/storage/")? "file://" + serverUrl : serverUrl;
			final String path = serverUrl;
			ImageLoader.getInstance().displayImage(serverUrl, iconView,
					SysApp.options_img, null);
			// The save runs on the pool rather than the calling thread, with the same name used
			// for the local lookup.
			executor.submit(new Runnable() {
				@Override
				public void run() {
					BitmapUtil.saveBitmapFromImageLoader(path, name);
				}
			});
		}
	}
	
}
