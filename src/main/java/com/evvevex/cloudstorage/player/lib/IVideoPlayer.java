/*
 * Contract by which a video view is told its display geometry.
 */
package com.evvevex.cloudstorage.player.lib;

public interface IVideoPlayer {

	/**
	 * 设置播放器在屏幕中的大小和位置
	 */
	public void setSurfaceSize(int width, int height, int sar_num, int sar_den, int windows_mode, int center);	
}
