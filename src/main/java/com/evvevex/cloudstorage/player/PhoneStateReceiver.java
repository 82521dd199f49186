/*
 * Pauses both players when a call rings or is answered and resumes them when the line goes idle,
 * rebroadcasting each change app-wide as an incoming-call or call-ended intent. SysApp.isPlaying
 * marks playback that a call interrupted, so only what this receiver paused is restarted.
 */
package com.evvevex.cloudstorage.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.player.libUtil.VLCInstance;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

public class PhoneStateReceiver extends BroadcastReceiver {

    private CommonLog log = LogFactory.createLog("PhoneStateReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        final LibVLC mLibVLC = VLCInstance.get();

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            Intent newIntent = new Intent(PlayerCommConst.INCOMING_CALL_INTENT);
            SysApp.getAppContext().sendBroadcast(newIntent);

            // Ringing then off-hook arrives as two events; on the second the player is already
            // paused, so the flag stays true until idle.
            if (mLibVLC.isPlaying()) {
                SysApp.isPlaying = true;
                MediaPlayerManager.getInstance().pause();
                mLibVLC.pause();
            }
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            Intent newIntent = new Intent(PlayerCommConst.CALL_ENDED_INTENT);
            SysApp.getAppContext().sendBroadcast(newIntent);

            // Cleared after resuming so a later idle event with no interrupted session does
            // nothing.
            if (SysApp.isPlaying) {
                mLibVLC.play();
                MediaPlayerManager.getInstance().play();
                SysApp.isPlaying = false;
            }
        }
    }
}
