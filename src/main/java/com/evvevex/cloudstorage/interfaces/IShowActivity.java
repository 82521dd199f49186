/*
 * Base activity for list screens. Subclasses must handle the list task's result Bundle and add a
 * mask layer. Mask removal, task registration, check-state changes and auto load-more do nothing
 * unless overridden.
 */
package com.evvevex.cloudstorage.interfaces;

import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.comm.BaseActivity;

public abstract class IShowActivity extends BaseActivity {

	/**
	 * 获取list任务回调
	 * 
	 * @param extra
	 */
	public abstract void onPostExecuteTask(Bundle extra);

	/**
	 * 添加笼罩层
	 */
	public abstract void addMaskLayer();

	/**
	 * 移除笼罩层
	 */
	public void removeMaskLayer() {
	}
	
	/**
	 * 设置任务
	 */
	public void setRunTask(AsyncTask asyncTask) {
		
	}
	
	/**
	 * 重新设置选中状态
	 */
	public void resetCheckPosition(int num) {
	}
	
	/**
	 * 设置选中状态
	 */
	public void setCheckState(boolean isChecked ,int index) {
		
	}
	
	/**
	 * 自动加载更多
	 */
	public void autoLoadMore(int startItem) {
		
	}
}
