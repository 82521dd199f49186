/*
 * Reacts to each connectivity broadcast by reading the mobile and Wi-Fi network info and updating
 * the shared SysApp.LOGIN_STATE. If neither network is connected it marks the app offline;
 * otherwise it asks AppCheckUtil to log in again.
 */
package com.evvevex.cloudstorage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

/**
 * 网络状态改变广播接收器
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    private final String T = "NetChanged";

    private CommonLog log = LogFactory.createLog(T);

    private long lastLoginTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // When both queries return null there is nothing to judge, so the broadcast is ignored and
        // the login state stays as it was.
        if (wifi == null && gprs == null) {
            return;
        }

        // Offline only when each network is either missing or not connected; one connected network
        // is enough to take the else branch.
        if ((wifi == null || !wifi.isConnected()) && (gprs == null || !gprs.isConnected())) {

            netOffLine();
        } else {

            // States -2 and -1 skip the re-login; any other state, including the -3 written by
            // netOffLine, triggers one when a network is back.
            if (SysApp.LOGIN_STATE != -2
                    && SysApp.LOGIN_STATE != -1) {
                AppCheckUtil.reLogin();
            }

        }
    }

    /**
     * 掉线处理
     */
    private void netOffLine() {

        SysApp.LOGIN_STATE = -3;
    }
}
