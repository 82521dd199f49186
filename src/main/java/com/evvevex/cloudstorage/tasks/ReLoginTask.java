/*
 * Runs a login attempt off the UI thread and sends the outcome to the main menu activity. A result
 * of -1 means success and reinitializes app state for the current user; any other code goes to the
 * failure callback.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;

import com.evvevex.cloudstorage.activities.AppMainMenuActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.core.ZLoginBean;
import com.evvevex.cloudstorage.utils.NetUtil;

/**
 * 自动重新登录任务
 *
 */
public class ReLoginTask extends AsyncTask<String, Integer, Integer>{
	private AppMainMenuActivity<?> mActivity;
	public ReLoginTask(AppMainMenuActivity<?> uiActivity){
		this.mActivity = uiActivity;
	}
	@Override
	protected Integer doInBackground(String... paramsStr) {
		ZLoginBean zLoginBean = new ZLoginBean(SysApp.getAppContext());
		int flag = zLoginBean.doLogin();
		if(flag == -1) {
			SysApp.appInit(SysApp.getCurrentUser());
		}
		// Turns -4 into -7 when the connectivity probe also fails, so the activity can report an
		// unreachable server separately.
		if(flag == -4 && !NetUtil.checkServerNet("http://api.cloudstorage.example/api/client/is_connectable")) {
			flag = -7;
		}
		return flag;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if(result == -1) {
			mActivity.doReLoginOver();
		}else {
			mActivity.doReLoginFail(result);
		}
	}

}
