package com.evvevex.cloudstorage.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that hold support fragments. As in BaseActivity, each instance registers an
 * exit receiver in onCreate and removes it in onDestroy, so one INTENT_ACTION_EXIT_APP broadcast
 * (sent by SysApp.exitApp) finishes every live screen.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private ExitAppReceiver exitReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitReceiver = new ExitAppReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommConst.INTENT_ACTION_EXIT_APP);
        registerReceiver(exitReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        if (exitReceiver != null) {
            try {
                unregisterReceiver(exitReceiver);
            } catch (IllegalArgumentException e) {
                // not registered: nothing to remove
            }
            exitReceiver = null;
        }
        super.onDestroy();
    }

    public class ExitAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (CommConst.INTENT_ACTION_EXIT_APP.equals(intent.getAction())) {
                finish();
            }
        }
    }
}
