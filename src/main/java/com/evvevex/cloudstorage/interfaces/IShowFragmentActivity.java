/*
 * Sliding-menu fragment activity base. Subclasses must handle the list task's result Bundle, while
 * task registration, auto load-more from a start item and mask removal are no-ops unless
 * overridden.
 */
package com.evvevex.cloudstorage.interfaces;

import android.os.AsyncTask;
import android.os.Bundle;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

public abstract class IShowFragmentActivity extends SlidingFragmentActivity {

	/**
	 * 获取list任务回调
	 * 
	 * @param extra
	 */
	public abstract void onPostExecuteTask(Bundle extra);

	/**
	 * 设置任务
	 */
	public void setRunTask(AsyncTask asyncTask) {

	}
	
	/**
	 * 自动加载更多
	 */
	public void autoLoadMore(int startItem) {
		
	}
	
	/**
	 * 移除笼罩层
	 */
	public void removeMaskLayer() {
		
	}
}
