package com.evvevex.cloudstorage.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the plain screens. Like SlidingFragmentBaseActivity, each instance registers an exit
 * receiver in onCreate and removes it in onDestroy, so one INTENT_ACTION_EXIT_APP broadcast
 * (sent by SysApp.exitApp) finishes every live screen.
 */
public class BaseActivity extends Activity {

    private ExitAppReceiver exitReceiver;

    /** The app-wide image loader that SysApp configures; screens display images through it. */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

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

    /** Sets or clears the translucent status bar flag, as SlidingFragmentBaseActivity does. */
    public void setTranslucentStatus(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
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
