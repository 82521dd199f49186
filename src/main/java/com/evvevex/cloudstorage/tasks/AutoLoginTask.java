/*
 * Runs the login in the background and stores its code in SysApp.LOGIN_STATE on the UI thread. On
 * -1 it calls SysApp.getCurrentUser, reactivates failed transfers and broadcasts status 1015 and
 * 1005. On -4 it probes a second address and reports -7 if that one is also unreachable.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.comm.TaskOperator;
import com.evvevex.cloudstorage.core.ZLoginBean;
import com.evvevex.cloudstorage.utils.NetUtil;

/**
 * 自动登录操作
 *  
 */
public class AutoLoginTask extends AsyncTask<String, Integer, Integer> {

	public AutoLoginTask() {

	}

	@Override
	protected Integer doInBackground(String... paramsStr) {
		ZLoginBean lb;
		lb = new ZLoginBean(SysApp.getAppContext());
		int result = lb.doLogin();

		if (result == -1) // 重新激活失败的任务并通知传输界面刷新
		{
			SysApp.getCurrentUser();
			TaskOperator.activateFailTask();
			Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
			intent.putExtra("status", 1015);
			SysApp.getAppContext().sendBroadcast(intent);
			intent.putExtra("status", 1005);
			SysApp.getAppContext().sendBroadcast(intent);
		}

		if (result == -4) // 用另一个地址检测服务器是否可连接
		{
			// -4 stays as is when the second address answers.
			if (!NetUtil.checkServerNet("http://api.service.example/api/client/is_connectable"))
				result = -7;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.e("NetChanged", "自动登录结果:" + result);
		SysApp.LOGIN_STATE = result;
	}
}
