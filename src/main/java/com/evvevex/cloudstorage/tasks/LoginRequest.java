/*
 * Logs in to the cloud service on one background thread, using either a user name and password or
 * the saved user cookie, and then reports the result across the app. The ConnectCloud listener
 * gets the JSON reply. A success code (-1) is handed to appInit on the same executor, which saves
 * account data and then reports. Any other code is reported at once. onPostExecute stores the code
 * in SysApp.LOGIN_STATE, posts a LoginEvent and notifies the listeners registered in
 * LoginCallback. After cancel the executor refuses new work, so this instance cannot start another
 * login.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Context;

import com.evvevex.cloudstorage.bean.UserBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.core.ILoginListener;
import com.evvevex.cloudstorage.core.LoginCallback;
import com.evvevex.cloudstorage.event.LoginEvent;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.logincore.ConnectCloud;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {

    private CommonLog log = LogFactory.createLog("LoginRequest");
    /**
     * A single thread runs the login call and appInit one after the other, never at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String userName;
    private String psw;
    private Context mContext;

    public void doLogin(final String... paramsStr) {

        // In without-account mode it returns before LOGIN_STATE changes, and no listener is
        // notified.
        if (SysApp.isWithoutAccount) {
            log.v("isWithoutAccount == true");
            return;
        }

        // LOGIN_STATE holds -2 from here until onPostExecute stores the final code.
        SysApp.LOGIN_STATE = -2;

        final ConnectCloud login = new ConnectCloud(SysApp.getAppContext());

            // The listener is set before the login is submitted, so it is in place before any
            // reply can arrive.
            login.setListener(new ConnectCloud.loginLitener() {

                @Override
                public void callback(JSONObject result) {

                    log.v("result:" + result);
                    int code = JSON2BeanManager.getCode(result);
                    if (code == -1) {
                        // appInit does preference, database and network work, so it is queued on
                        // the executor instead of running in the callback.
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                appInit(result, paramsStr);
                            }
                        });
                    } else {
                        onPostExecute(code);
                    }
                }
            });

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Exactly two strings are used as user name and password. Any other count,
                // including none, falls back to the stored cookie.
                if (paramsStr.length == 2) {
                    login.doLogin(paramsStr);
                } else {
                    login.doLogin(SysApp.getUserCookie());
                }
            }
        });
    }

    public void cancel() {
        // shutdown lets tasks already queued finish but rejects later submissions.
        executor.shutdown();
    }

    private void appInit(JSONObject result, String... paramsStr) {
        // The code is read again with the local getCode, which gives -6 when "code" is absent or
        // null.
        int code = getCode(result);
        if (code == -1) {
            SysApp.currentAccount = JSON2BeanManager.getAccountBean(result);

            // Only a credential login records the user name and saves a UserBean stamped with the
            // time in seconds.
            if (paramsStr.length == 2) {
                userName = paramsStr[0];
                SysApp.getSp().putKv("login.user", userName);

                UserBean user = new UserBean();
                user.setUserName(userName);
                user.setSaveTime(System.currentTimeMillis() / 1000);
                SysApp.getDbUtil().insertOrUpUserdate(user);
            } else {
                // A cookie login keeps the current user's name.
                userName = SysApp.getCurrentUser();
            }
            // The cookie is stored in the region keyed by the user name.
            SysApp.getSp().putKv2Region(userName, "pwdcookie", SysApp.currentAccount.getCookie());
            SysApp.getSp().putKv("UserNickName", SysApp.currentAccount.getUsernick());

            SysApp.getSp().putKv("TerminalTotalSpace", SysApp.currentAccount.getCloudTerminalTotalSpace());
            SysApp.getSp().putKv("TerminalUsedSpace", SysApp.currentAccount.getCloudTerminalUsedSpace());

            SysApp.appInit(userName);

        }

        // -4 is narrowed by probing the server: reachable gives -6, unreachable gives -7.
        if (code == -4) {
            //检查服务器是否可连接
            boolean netUnit = NetUtil.checkServerNet("http://api.storage-service.example/api/client/is_connectable");
            if (netUnit) {
                code = -6;
            } else {
                code = -7;
            }
        }

        onPostExecute(code);
    }

    protected void onPostExecute(Integer result) {
        // The state is updated even in without-account mode. The event and the listeners are
        // skipped there.
        SysApp.LOGIN_STATE = result;

        Map maps = LoginCallback.getListener();
        if (!SysApp.isWithoutAccount) {
            EventBus.getDefault().post(new LoginEvent(result));
            Set keset = maps.keySet();
            for (Object obj : keset) {
                ILoginListener listener = (ILoginListener) maps.get(obj);
                listener.onLoginLisrener(result);
            }
            // The map is cleared, so each registered listener gets exactly one result.
            maps.clear();
        }
    }

    private static int getCode(JSONObject jsonObject) {
        // -6 is returned when the key is missing, is JSON null or is not an int.
        int code = -6;
        if (!jsonObject.isNull("code")) {
            try {
                code = jsonObject.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return code;
    }
}
