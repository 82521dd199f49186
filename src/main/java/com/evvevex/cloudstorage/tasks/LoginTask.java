/*
 * Logs a user in on a background thread and then, on the UI thread, either opens the main menu or
 * shows an error for the result code. A result of -1 is success: the user name is saved in
 * preferences and the user table, and the app is initialised for that user before the result
 * reaches the UI.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.AppMainMenuActivity;
import com.evvevex.cloudstorage.activities.LoginMainActivity;
import com.evvevex.cloudstorage.bean.UserBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.core.ZLoginBean;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.NetUtil;

/**
 * 用户登录任务类
 */
public class LoginTask extends AsyncTask<String, Integer, Integer> {
    private LoginMainActivity mActivity;
    private String userName;
    private String psw;

    public LoginTask(LoginMainActivity mActivity) {
        super();
        this.mActivity = mActivity;
    }

    @Override
    protected Integer doInBackground(String... paramsStr) {
        userName = paramsStr[0];
        // The first parameter is the user name and the second the password; both must be present
        // or indexing throws.
        psw = paramsStr[1];

        ZLoginBean ulb = new ZLoginBean(mActivity);
        int result = ulb.doLogin(userName, psw);
        if (result == -1) {
            SysApp.getSp().putKv("login.user", userName);
            UserBean bean = new UserBean();
            bean.setUserName(userName);
            SysApp.getDbUtil().insertOrUpUserdate(bean);
            SysApp.appInit(userName);
        }
        // 检查服务器网络是否可达
        if (result == -4
                && !NetUtil.checkServerNet("http://api.cloud-service.example/api/client/is_connectable")) {
            result = -7;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == -1) {
            Intent myintent = new Intent(mActivity, AppMainMenuActivity.class);
            mActivity.startActivity(myintent);
            // The login activity is finished after starting the main menu, so it does not stay on
            // the back stack.
            mActivity.finish();
            Toast.makeText(mActivity, mActivity.getString(R.string.loginSuccess),
                    Toast.LENGTH_SHORT).show();
        } else {
            AppCheckUtil.toastErrMsgByConnectResultCode(mActivity, result);
            // The progress dialog is dismissed only on failure; on success it is left to end with
            // the finishing activity.
            DialogUtil.cancelDialog();
        }
    }
}
