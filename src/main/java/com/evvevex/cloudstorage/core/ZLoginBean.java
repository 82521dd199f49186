package com.evvevex.cloudstorage.core;

import android.content.Context;

import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.logincore.ConnectCloud;

import org.json.JSONObject;

/**
 * A login that blocks until it is done, for tasks that already run off the main thread
 * (LoginTask, AutoLoginTask, ReLoginTask). It returns ConnectCloud's result code (-1 signed in).
 * On success SysApp.currentAccount becomes the account of the answer and the answer's cookie is
 * saved for the user, so a later doLogin() can sign in again without the password.
 */
public class ZLoginBean {

	private ConnectCloud connectCloud;
	private JSONObject answer;

	public ZLoginBean(Context context) {
		connectCloud = new ConnectCloud(context);
		connectCloud.setListener(new ConnectCloud.loginLitener() {
			@Override
			public void callback(JSONObject result) {
				answer = result;
			}
		});
	}

	/**
	 * Signs in with a user name and a password.
	 */
	public int doLogin(String userName, String password) {
		connectCloud.doLogin(userName, password);
		return takeAnswer(userName);
	}

	/**
	 * Signs the current user in again with the cookie saved at the last login.
	 */
	public int doLogin() {
		String userName = SysApp.getCurrentUser();
		connectCloud.doLogin(SysApp.getUserCookie());
		return takeAnswer(userName);
	}

	private int takeAnswer(String userName) {
		int code = JSON2BeanManager.getCode(answer);
		if (code == -1) {
			CloudAccountBean account = JSON2BeanManager.getAccountBean(answer);
			account.setUserAccount(userName);
			SysApp.currentAccount = account;
			SysApp.getSp().putKv2Region(userName, CommConst.PWDCOOKIE, account.getCookie());
		}
		return code;
	}
}
