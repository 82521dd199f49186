/*
 * Serves as a base for sliding-menu activities. onCreate registers a receiver that finishes the
 * activity when the exit-app broadcast arrives, and onDestroy unregisters it. Each resume makes
 * the status bar translucent on API 19 and above and tints the system bars blue. Subclasses must
 * supply the three abstract methods.
 */
package com.evvevex.cloudstorage.comm;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.libs.SystemBarTintManager;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

public abstract class SlidingFragmentBaseActivity extends SlidingFragmentActivity {

    private ExitAppReceiver exitReceiver;
    /**
     * Overwritten by each onCreate, so it points at the most recently created subclass instance.
     */
    private static Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy. One exit broadcast finishes each subclass
        // activity that has been created and not yet destroyed.
        receiverInit();
        ctx = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The translucent flag needs API 19; older devices only get the tint calls below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.blue);
    }

    /**
     * Sets or clears only the translucent-status bit, keeping the other window flags. The
     * attributes must be written back with setAttributes to take effect.
     */
    @TargetApi(19)
    public void setTranslucentStatus(boolean light) {
        final Window win = getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        final int bit = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (light) {
            winParams.flags |= bit;
        } else {
            winParams.flags &= ~bit;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it lets super.onDestroy still run.
        try {
            unregisterReceiver(exitReceiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
            }
        }
        super.onDestroy();
        System.gc();
    }

    private void receiverInit() {
        exitReceiver = new ExitAppReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommConst.INTENT_ACTION_EXIT_APP);
        registerReceiver(exitReceiver, intentFilter);
    }

    public class ExitAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Calling equals on the constant gives false for a null action instead of throwing.
            if (CommConst.INTENT_ACTION_EXIT_APP.equals(action)) {
                finish();
            }
        }
    }

    // operation and close the bar under.
    public abstract void operBarVisible(boolean visible);

    public abstract ArrayList<FileBean> getSelectFiles();

    public abstract void getHandler(Handler handle);
}
