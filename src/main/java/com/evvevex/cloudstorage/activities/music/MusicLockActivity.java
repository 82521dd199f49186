/*
 * Shows a lock-screen page over the keyguard with the current song, a clock and previous, play and
 * next buttons, and dismisses itself when the user drags the content right. onCreate binds the
 * views, reads the screen size, fills the clock and registers a minute-tick receiver that keeps
 * the clock current. onResume makes the activity the player's listener and starts the animation,
 * and onPause detaches it. Player callbacks store the cover bitmap and post message 1, whose
 * handler refreshes the song, artist and cover views. A release past half the screen width, a Home
 * press, or stopping while the app process is in the background each finish the activity.
 */
package com.evvevex.cloudstorage.activities.music;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.managers.MediaPlayerManager.IMediaEventListener;
import com.evvevex.cloudstorage.utils.HomeWatcher;
import com.evvevex.cloudstorage.utils.HomeWatcher.OnHomePressedListener;

import java.util.List;

public class MusicLockActivity extends BaseActivity implements
        OnClickListener, IMediaEventListener {

    private final static String TAG = "MusicLockActivity";
    private RelativeLayout lockBg;
    private RelativeLayout lockMove;
    private ImageView albumImage;
    private ImageView lockBgAlbum;
    private TextView songName;
    private TextView singerName;
    private TextView timeText = null;
    private TextView dateText = null;
    private ImageView lockPre;
    private ImageView lockPlay;
    private ImageView lockNext;
    private ImageView lockanim;
    private SysApp app;
    private MediaPlayerManager musicPlayer;
    private HomeWatcher mHomeWatcher;
    private TimeChangedReceiver timeReceiver = null;
    /**
     * Cover bitmap from the latest getMediaInfo call; the handler shows the default image while it
     * is null.
     */
    private Bitmap disCover = null;
    /**
     * X position where the current drag started; mMoveX is the drag offset from it, kept until
     * release decides whether to unlock.
     */
    private int mDownMoveX = 0;
    private int mMoveX = 0;
    /**
     * Created fresh on each ACTION_DOWN at lockMove's size; ACTION_MOVE and ACTION_UP reuse it, so
     * they rely on a down event having come first.
     */
    RelativeLayout.LayoutParams params = null;
    FrameLayout.LayoutParams bgParams = null;
    AnimationDrawable lockAnimation;
    /**
     * Filled once by getSreenInfo in onCreate; the release check tests for 0 so an unread width
     * never unlocks.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Handles only message 1, sent by getMediaInfo, and redraws the song, artist and cover views
     * from the player's current values.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // An empty or null name falls back to the unknown-song string; the artist
                    // falls back the same way below.
                    if (!TextUtils.isEmpty(musicPlayer.getMusicName())) {
                        songName.setText(musicPlayer.getMusicName());
                    } else {
                        songName.setText(R.string.unkown);
                    }

                    String singerString = musicPlayer.getSinger();
                    if (!TextUtils.isEmpty(singerString)) {
                        singerName.setText(singerString);
                    } else {
                        singerName.setText(R.string.unknown_artist);
                    }

                    if (disCover != null) {
                        albumImage.setImageBitmap(disCover);
                    } else {
                        albumImage.setImageResource(R.drawable.default_play_activity_bg1);
                    }
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView; the two flags let the page
        // show over the keyguard and dismiss it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lockscreen);
        lockBg = (RelativeLayout) findViewById(R.id.lockbg);
        lockMove = (RelativeLayout) findViewById(R.id.lockmove);
        albumImage = (ImageView) findViewById(R.id.albumimage);
        lockBgAlbum = (ImageView) findViewById(R.id.lockbgalbum);
        songName = (TextView) findViewById(R.id.songname);
        singerName = (TextView) findViewById(R.id.singername);
        timeText = (TextView) findViewById(R.id.time);
        dateText = (TextView) findViewById(R.id.date);
        lockPre = (ImageView) findViewById(R.id.lock_pre);
        lockPre.setOnClickListener(this);
        lockPlay = (ImageView) findViewById(R.id.lock_play);
        lockPlay.setOnClickListener(this);
        lockNext = (ImageView) findViewById(R.id.lock_next);
        lockNext.setOnClickListener(this);
        lockanim = (ImageView) findViewById(R.id.lockanim);
        app = (SysApp) getApplicationContext();
        musicPlayer = MediaPlayerManager.getInstance();

        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                MusicLockActivity.this.finish();

            }

            @Override
            public void onHomeLongPressed() {

            }
        });
        // The clock is filled here right away, because the TIME_TICK receiver only fires at the
        // next minute change.
        getSreenInfo();
        setTimeInfo();
        registerTimeReciver();
    }

    private void getSreenInfo() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        //得到宽度
        screenWidth = dm.widthPixels;
        //得到高度
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHomeWatcher.startWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so player callbacks reach this page only while it is in
        // the foreground.
        musicPlayer.setMediaListener(this);
        // The animation is read from the view's background once and cached for later resume and
        // stop calls.
        if (lockAnimation == null) {
            lockAnimation = (AnimationDrawable) lockanim.getBackground();
        }
        lockAnimation.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        musicPlayer.setMediaListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHomeWatcher.stopWatch();
        // lockAnimation is always assigned in onResume, which runs before any onStop.
        lockAnimation.stop();
        // If the whole app process has gone to the background, the page finishes instead of
        // waiting to be shown again.
        if (isBackground(this)) {
            MusicLockActivity.this.finish();
        }
    }

    private void setTimeInfo() {
        final String[] weekdays = getResources().getStringArray(R.array.weekday);
        Time t = new Time();
        t.setToNow();
        // Time.month counts from 0, so 1 is added; for example 9:05 on March 7 gives "09:05" and
        // "03.07 " followed by the weekday name.
        int month = t.month + 1;
        int day = t.monthDay;
        int hour = t.hour;
        int minute = t.minute;
        int weekDay = t.weekDay;

        String timeString = "";
        if (hour < 10) {
            timeString += "0";
        }
        timeString += hour + ":";

        if (minute < 10) {
            timeString += "0";
        }

        timeString += minute;
        timeText.setText(timeString);
        String dateString = "";
        if (month < 10) {
            dateString += "0";
        }
        dateString += month + ".";

        if (day < 10) {
            dateString += "0";
        }

        dateString += day + " ";
        // Time.weekDay runs from 0 for Sunday to 6, so the weekday array needs seven entries in
        // that order.
        dateString += weekdays[weekDay];
        dateText.setText(dateString);
    }

    /**
     * Returns true only when the process named after this package has IMPORTANCE_BACKGROUND; any
     * other importance, or no matching process, gives false.
     */
    public static boolean isBackground(Context context) {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int newX = (int) event.getX();
        int newY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The params are sized to lockMove so that changing only the left margin later
                // slides it without resizing.
                params = new RelativeLayout.LayoutParams(
                        lockMove.getWidth(), lockMove.getHeight());
                mDownMoveX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:

                // Example: with a screen width of 1080, a down at x 100 and a move to x 400 give
                // an offset of 300, so lockBg grows to 1380 wide and lockMove shifts right by 300.
                // Leftward offsets are ignored.
                mMoveX = newX - mDownMoveX;
                if (mMoveX >= 0) {

                    bgParams = new FrameLayout.LayoutParams(screenWidth + mMoveX, lockBg.getHeight());
                    lockBg.setLayoutParams(bgParams);
                    params.setMargins(mMoveX, 0, 0, 0);
                    lockMove.setLayoutParams(params);
                }
                break;
            case MotionEvent.ACTION_UP:
                // With a width of 1080 the threshold is 540, so releasing at offset 600 unlocks
                // while releasing at 300 snaps both views back.
                if ((screenWidth > 0) && (mMoveX > (screenWidth / 2))) {
                    MusicLockActivity.this.finish();

                } else {
                    mMoveX = 0;
                    mDownMoveX = 0;
                    bgParams = new FrameLayout.LayoutParams(screenWidth, lockBg.getHeight());
                    lockBg.setLayoutParams(bgParams);
                    params.setMargins(0, 0, 0, 0);
                    lockMove.setLayoutParams(params);
                }
                // Release is always consumed; down and move events fall through to the default
                // handler after updating state.
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_pre:
                musicPlayer.playPrevioce();
                break;
            case R.id.lock_play:
                // A true result shows the pause icon and false the play icon.
                if (musicPlayer.playOrPauseMusic()) {
                    lockPlay.setBackgroundResource(R.drawable.lockscreen_pause);
                } else {
                    lockPlay.setBackgroundResource(R.drawable.lockscreen_play);
                }
                break;
            case R.id.lock_next:
                musicPlayer.playNext();
                break;
            default:
                break;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerTimeReciver in onCreate so the minute receiver does not outlive the
        // page.
        unRegisterTimeReciver();

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key is consumed and does nothing, so it cannot close the lock screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ret = true;
        } else {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                finish();
            }
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Checks whether the top activity of the most recent task has a class name containing
     * MusicLockActivity.
     */
    private boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 获得当前运行的task(任务)
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // 得到当前task的顶部Activity
        ComponentName cn = taskInfo.get(0).topActivity;
        if (cn.getClassName().contains("MusicLockActivity")) {
            return true;
        }
        return false;
    }

    private class TimeChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // TIME_TICK arrives once a minute, which is the clock's resolution.
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                setTimeInfo();
            }
        }

    }

    private void registerTimeReciver() {
        // The null check stops a second registration of the same receiver.
        if (timeReceiver == null) {
            timeReceiver = new TimeChangedReceiver();
            registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    private void unRegisterTimeReciver() {
        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
        }
    }

    @Override
    public void getMediaInfo(MusicInfo media) {
        // The bitmap is stored before posting, so the handler finds it when it runs and redraws
        // the views.
        disCover = media.getMusicBmp();
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public void onError(int errCode) {

    }

    @Override
    public void onProgress(int type, long time) {
        // The arguments are ignored; each progress report resyncs the play button with the
        // player's status.
        int status = musicPlayer.getCurrentStatus();
        // status 3: playing
        if (status == 3) {
            lockPlay.setBackgroundResource(R.drawable.lockscreen_pause);
        } else {
            lockPlay.setBackgroundResource(R.drawable.lockscreen_play);
        }
    }

    @Override
    public void getMediaTime(long duration) {

    }

    @Override
    public void getMediaName(String name) {
        // Uses the same fallback to the unknown-song string as the handler.
        if (!TextUtils.isEmpty(name)) {
            songName.setText(name);
        } else {
            songName.setText(R.string.unkown);
        }
    }
}
