/*
 * A sticky foreground service that runs at most one upload and one download task at a time, driven
 * by integer status codes that arrive as broadcasts to MsgReceiver. Each task's result callback
 * clears its field and calls the matching start method again, so files queued in TaskManager run
 * one after another. On the first start command a Timer begins two jobs: every minute
 * TimeCheckTask checks the connection and login state and may requeue failed tasks, and every 10
 * seconds TimerGetNotification polls message flags and feeds sendNotification. onCreate registers
 * with EventBus, registers the receiver and takes a wake lock; onDestroy undoes each of these.
 */
package com.evvevex.cloudstorage.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.AppStartActivity;
import com.evvevex.cloudstorage.activities.FriendsShareActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.HeartBeatEvent;
import com.evvevex.cloudstorage.event.ShareNotifyEvent;
import com.evvevex.cloudstorage.interfaces.IProgressCallBack;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;
import com.evvevex.cloudstorage.tasks.DownLoadFileTask;
import com.evvevex.cloudstorage.tasks.UploadFileTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 后台上传下载服务服务
 * 
 */
@TargetApi(11)
public class DownUpService extends Service {

    private final String T = "DownUpService";

    private boolean isStartService = true;

    private CommonLog log = LogFactory.createLog(T);

    private Context mContext;

    /**
     * Shared by both start methods, which overwrite its "status" extra before each send: 1002
     * after an upload starts, 1001 after a download starts. Its action differs from the one
     * MsgReceiver listens for, so these broadcasts do not come back into this service.
     */
    private Intent uiIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");

    /**
     * Null means no download is running; startDownloadTask only creates a new task while this is
     * null.
     */
    private DownLoadFileTask downTask;

    private UploadFileTask upTask;

    /**
     * Runs the 1100 initialisation off the main thread; being single-threaded, repeated 1100
     * requests run in order. Shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    // 电源锁
    private PowerManager.WakeLock mWakeLock;

    private Notification notification;

    private Notification.Builder builder;

    private NotificationManager nm;

    /**
     * Loaded from the per-user "msg_notify" setting in onCreate and replaced by each
     * ShareNotifyEvent.
     */
    private boolean isGetShareMsg = true;

    /**
     * Counts minute ticks on which the check returns -1 while LOGIN_STATE is -1. It is not reset
     * here, so after the tenth such tick every later one also retries the failed tasks.
     */
    private int timeNum = 0;

    /**
     * Stays null until the first onStartCommand; the null check there keeps repeated start
     * commands from scheduling the jobs twice.
     */
    private Timer timer = null;

    /**
     * 开启上传任务
     */
    private synchronized void startUploadTask() {

        // Nothing starts unless SysApp reports pending uploads.
        if (!SysApp.hasUpLoading()) {
            return;
        }

        // An existing task is kept only while TaskManager still reports an executing file for
        // 1001. Otherwise the task is stale, so it is cancelled and cleared, and the recursive
        // call picks the next ready file. The method is synchronized, and the lock is reentrant,
        // so the recursion does not block.
        if (upTask != null) {

            FileBean executeFile = TaskManager.getExecuteFileBean(1001);
            if (executeFile == null) {
                if (upTask != null) {
                    upTask.cancel(true);
                    upTask = null;
                }
                startUploadTask();
            }

            return;
        }

        FileBean uploadFile = TaskManager.getReadyUploadFile();

        // A null file means the upload queue is empty, so the service goes idle until another
        // start code arrives.
        if (uploadFile == null) {
            return;
        }

        upTask = new UploadFileTask(uploadFile, DownUpService.this);

        upTask.setUploadListener(new IProgressCallBack() {

            @Override
            public void progress(long current) {

            }

            // Any status, success or failure, clears the task and starts the next one, which
            // chains the queue. The progress callback is empty.
            @Override
            public void executeResult(int status) {
                if (upTask != null) {
                    upTask.cancel(true);
                    upTask = null;
                }

                startUploadTask();
            }
        });

        try {
            // Below Ice Cream Sandwich plain execute() is used; newer versions run on the executor
            // supplied by SysApp. A RuntimeException from starting is only printed, and the
            // broadcast below is still sent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                upTask.execute();
            } else {
                upTask.executeOnExecutor(SysApp.getExecutorNum());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        uiIntent.putExtra("status", 1002);
        mContext.sendBroadcast(uiIntent);
    }

    /**
     * 开启下载任务
     */
    private synchronized void startDownloadTask() {

        FileBean downloadFile = new FileBean();

        // Mirrors the upload path, but with 1002 as the executing-file type and no pending-work
        // precheck; a null ready file ends the chain.
        if (downTask != null) {

            FileBean executeFile = TaskManager.getExecuteFileBean(1002);
            if (executeFile == null) {
                if (downTask != null) {
                    downTask.cancel(true);
                    downTask = null;
                }
                startDownloadTask();
            }
            return;
        }

        downloadFile = TaskManager.getReadyDownloadFile();

        if (downloadFile == null) {
            return;
        }

        downTask = new DownLoadFileTask(downloadFile, DownUpService.this);
        downTask.setDownloadListener(new IProgressCallBack() {

            @Override
            public void progress(long current) {

            }

            @Override
            public void executeResult(int status) {
                if (downTask != null) {
                    downTask.cancel(true);
                    downTask = null;
                }
                startDownloadTask();
            }
        });
        // Unlike the upload path, no exception handling wraps the start here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            downTask.execute();
        } else {
            downTask.executeOnExecutor(SysApp.getExecutorNum());
        }

        uiIntent.putExtra("status", 1001);
        mContext.sendBroadcast(uiIntent);
    }

    /**
     * 暂停上传任务
     */
    private void pauseUploadTask(boolean isNext) {

        FileBean uploadFile = new FileBean();
        // Cancels and drops the current upload. With isNext true, the next ready file, if any,
        // starts at once in a new task.
        if (upTask != null) {
            upTask.cancel(true);
            upTask = null;
        }

        if (isNext) {
            if (SysApp.hasUpLoading()) {
                uploadFile = TaskManager.getReadyUploadFile();
                if (uploadFile != null) {
                    upTask = new UploadFileTask(uploadFile, DownUpService.this);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        upTask.execute();
                    } else {
                        upTask.executeOnExecutor(SysApp.getExecutorNum());
                    }
                }

            }
        }
    }

    /**
     * 暂停下载任务
     */
    private void pauseDownloadTask(boolean isNext) {

        FileBean downloadFile = new FileBean();
        // Cancels the current download. With isNext true, the next ready download is started
        // without the pending-work check the upload variant makes.
        if (downTask != null) {
            downTask.cancel(true);
            downTask = null;
        }

        if (isNext) {
            downloadFile = TaskManager.getReadyDownloadFile();
            if (downloadFile != null) {
                downTask = new DownLoadFileTask(downloadFile, DownUpService.this);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    downTask.execute();
                } else {
                    downTask.executeOnExecutor(SysApp.getExecutorNum());
                }
            }

        }
    }

    /**
     * 获取电源锁，保持CPU运行
     */
    private void acquireWakeLock() {

        // Creates the lock only once. A partial wake lock keeps the CPU running with the screen
        // off for as long as the service holds it, from onCreate until releaseWakeLock in
        // onDestroy.
        if (null == mWakeLock) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "dqq");

            if (null != mWakeLock) {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * 释放电源锁
     */
    private void releaseWakeLock() {
        // Clearing the field lets a later acquireWakeLock create a fresh lock.
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive the stub below, through which they can start or stop
        // TimeCheckService.
        return (IBinder) service_1;
    }

    private Service_1 service_1 = new Service_1.Stub() {

        @Override
        public void stopService() throws RemoteException {
            Intent intent = new Intent(DownUpService.this, TimeCheckService.class);
            DownUpService.this.stopService(intent);

        }

        @Override
        public void startService() throws RemoteException {
            Intent intent = new Intent(DownUpService.this, TimeCheckService.class);
            DownUpService.this.startService(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Registration lets onEventMainThread receive ShareNotifyEvent; onDestroy unregisters the
        // same object.
        EventBus.getDefault().register(mContext);
        acquireWakeLock();

        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        registerReceiver(msgReceiver, intentFilter);

        // The stored value goes through String.valueOf and Boolean.valueOf, so only the text
        // "true", in any case, gives true. A missing value gives false here, whereas isNotice
        // treats a missing value as true. This needs SysApp.currentAccount to be set before the
        // service is created.
        Object isMsgNotify = SysApp.getSp().getKvOfRegion(
                "msg_notify",
                SysApp.currentAccount.getUserId());
        if (isMsgNotify != null && Boolean.valueOf(String.valueOf(isMsgNotify))) {
            isGetShareMsg = true;
        } else {
            isGetShareMsg = false;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, not only the first.
        SysApp.taskFilesInit();
        if (timer == null) {
            timer = new Timer();
            // Both jobs run first at once and then every 60000 ms and every 10000 ms, sharing the
            // Timer's single background thread.
            timer.schedule(new TimeCheckTask(), 0, 1000 * 60);
            timer.schedule(new TimerGetNotification(), 0, 1000 * 10);
        }

        // 获取通知管理器
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // 定制notification,点击该通知后启动AppStartActivity
        Intent i = new Intent(this, AppStartActivity.class);
        // The string resource id of the app name is reused as the request code.
        PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name,
                i, 0);

        // Jelly Bean and later use the platform builder's build(); older versions use the compat
        // builder's getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(this).setAutoCancel(true)

                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.open_app))
                    .setContentIntent(contentIntent).setSmallIcon(R.drawable.icon_small)
                    .setWhen(System.currentTimeMillis()).build();
        } else {

            notification = new NotificationCompat.Builder(this).setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.open_app))
                    .setContentIntent(contentIntent).setSmallIcon(R.drawable.icon_small)
                    .setWhen(System.currentTimeMillis()).getNotification();

        }
        // Runs as a foreground service under id 1, separate from id 0, which sendNotification uses
        // for message alerts; cancelling 0 clears any message alert still shown.
        startForeground(1, notification);
        nm.cancel(0);
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, so the timers
        // and foreground state are set up again.
        return START_STICKY;
    }

    // 监控子进程，未运行时重新启动
    private void monitorChildProess() {
        // The loop has no sleep and no exit. It polls the process list continuously, and on each
        // pass where the ":child" process is absent it starts TimeCheckService through the binder.
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    boolean isChildProessRun = isProessRunning(
                            DownUpService.this,
                            "com.evvevex.cloudstorage:child");
                    if (!isChildProessRun) {
                        try {
                            log.e("重新启动监控进程: " + service_1);
                            service_1.startService();

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }.start();
    }

    @Override
    public void onDestroy() {
        log.e("down and up service is destory");
        // Tasks are cancelled but the fields are not cleared. Cancelling the timer stops both
        // periodic jobs, and shutdown lets an already submitted 1100 job finish while refusing new
        // ones.
        if (downTask != null) {
            downTask.cancel(true);
        }
        if (upTask != null) {
            upTask.cancel(true);
        }
        if (timer != null) {
            timer.cancel();
        }
        executor.shutdown();

        EventBus.getDefault().unregister(mContext);

        ((NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        stopSelf();
        releaseWakeLock();
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    /**
     * 发送通知
     * 
     */
    private void sendNotification(int notificationEvent) {

        // Bit 1 flags messages from friends and bit 2 from strangers. For example, event 3 sets
        // both flags and event 2 sets only the strangers flag. The HeartBeatEvent is posted even
        // when notices are turned off.
        if ((notificationEvent & 1) == 1) {
            SysApp.isMsgFromFriends = true;
        } else {
            SysApp.isMsgFromFriends = false;
        }

        if (((notificationEvent & 2) == 2)) {
            SysApp.isMsgFromStrangers = true;
        } else {
            SysApp.isMsgFromStrangers = false;
        }

        EventBus.getDefault().post(
                new HeartBeatEvent(notificationEvent));

        // The user setting gates only the status-bar alert.
        if (!isNotice()) {
            return;
        }

        // Changes the foreground notification object in place; it is rebuilt below and replaces
        // the field.
        notification.icon = R.drawable.icon_small;
        notification.tickerText = getString(R.string.receive_msg);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Object isVoiceNotify = SysApp.getSp().getKvOfRegion(
                "voice_notify",
                SysApp.currentAccount.getUserId());

        // Only an explicit false turns the sound off. Masking with 0xfe clears DEFAULT_SOUND (bit
        // value 1) and drops the custom sound. A missing or true setting plays the bundled raw
        // sound.
        if (isVoiceNotify != null && (!Boolean.valueOf(String.valueOf(isVoiceNotify)))) {
            notification.defaults &= 0xfe;
            notification.sound = null;
        } else {
            notification.sound = Uri.parse("android.resource://" + getPackageName() + "/"
                    + R.raw.msg_notify_one);
        }
        Object isShackNotify = SysApp.getSp().getKvOfRegion(
                "shack_notify",
                SysApp.currentAccount.getUserId());

        // The same rule for vibration: 0xfd clears DEFAULT_VIBRATE (bit value 2), and otherwise
        // vibration is added to the defaults.
        if (isShackNotify != null && (!Boolean.valueOf(String.valueOf(isShackNotify)))) {
            notification.defaults &= 0xfd;
        } else {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        Intent intent = new Intent(mContext, FriendsShareActivity.class);
        PendingIntent pend = PendingIntent.getActivity(mContext, 0, intent, 0);

        // On N and later recoverBuilder keeps the icon, sound and defaults set above and replaces
        // the title, text and tap target. Older versions copy those fields into a compat builder
        // by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.receive_msg)).setContentIntent(pend).build();
        } else {
            notification = new NotificationCompat.Builder(mContext).setSmallIcon(notification.icon)
                    .setTicker(notification.tickerText).setSound(notification.sound)
                    .setDefaults(notification.defaults).setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.receive_msg)).setContentIntent(pend).getNotification();
        }
        // Id 0 replaces any earlier message alert rather than adding a new one.
        nm.notify(0, notification);
    }

    private boolean isNotice() {
        Object isMsgNotify = SysApp.getSp().getKvOfRegion(
                "msg_notify",
                SysApp.currentAccount.getUserId());
        // A missing setting is stored as true for the current user, so message notices default to
        // on.
        if (isMsgNotify == null) {
            SysApp.getSp().putKv2Region("msg_notify",
                    SysApp.currentAccount.getUserId(), true);
            isMsgNotify = true;
        }
        return Boolean.valueOf(String.valueOf(isMsgNotify));
    }

    private MsgReceiver msgReceiver;

    /** Queues the paused and failed tasks of taskType again, then broadcasts status to start them. */
    private void restartAll(int taskType, final int status) {
        // The flag passed to the callback is ignored. The broadcast loops back into MsgReceiver,
        // so restartAll(2, 1001) ends in startDownloadTask.
        TaskManager.restartAllTask(taskType, new TaskManager.TaskCallback() {
            @Override
            public void executeResult(int flag) {
                Intent start = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
                start.putExtra("status", status);
                sendBroadcast(start);
            }
        });
    }

    public class MsgReceiver extends BroadcastReceiver {
        private final String TAG = "MsgReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "status" extra yields 0 and falls to the default case, which
            // ignores it.
            int statusNum = intent.getIntExtra("status", 0);
            switch (statusNum) {
                case 1001:
                    startDownloadTask();
                    break;
                case 1002:
                    // Stops the running download and moves on to the next one, while 3001 and 1003
                    // stop it without starting another.
                    pauseDownloadTask(true);
                    break;
                case 3001:
                case 1003:
                    pauseDownloadTask(false);
                    break;
                case 5012:
                    // Download again: paused and failed downloads are queued again, then started
                    restartAll(2, 1001);
                    break;
                case 1011:
                    startUploadTask();
                    break;
                case 1012:
                    pauseUploadTask(true);
                    break;
                case 3011:
                case 1013:
                    pauseUploadTask(false);
                    break;
                case 5011:
                    // Upload again: paused and failed uploads are queued again, then started
                    restartAll(1, 1015);
                    break;
                case 1015:
                    startDownloadTask();
                    startUploadTask();
                    break;
                case 1100:
                    // 初始化任务列表，并按设置开启或停止自动备份
                {
                    // The blocking task-list load runs on the executor. Bit 1 of backupType stands
                    // for photos and bit 2 for videos, so backing up both gives 3, while 0 stops
                    // folder watching. The start calls are posted back to the main looper, where
                    // the receiver's own start calls also run.
                    executor.submit(new Runnable() {

                        @Override
                        public void run() {

                            TaskManager.taskInit(SysApp.getCurrentUser());

                            int backupType = 0;
                            if (SysApp.isBackUpPhoto) {
                                backupType |= 1;
                            }
                            if (SysApp.isBackUpVideo) {
                                backupType |= 2;
                            }

                            if (backupType > 0) {
                                AutoBackUpTask.getInstance(SysApp.getAppContext())
                                        .initWatchingFolder(backupType);
                                AutoBackUpTask.getInstance(SysApp.getAppContext())
                                        .startWatching();
                                AutoBackUpTask.getInstance(SysApp.getAppContext())
                                        .startAutoUpload();
                            } else {
                                AutoBackUpTask.getInstance(SysApp.getAppContext())
                                        .stopWatching();
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    startDownloadTask();
                                    startUploadTask();
                                }
                            });
                        }

                    });

                }
                    break;
                case 3000:

                    // Tasks are only cancelled and the fields stay set. A later start call finds
                    // the field non-null and clears it only if TaskManager reports no executing
                    // file.
                    if (downTask != null) {
                        downTask.cancel(true);
                    }
                    if (upTask != null) {
                        upTask.cancel(true);
                    }

                    break;
                case 9001:

                    // Forwards a refresh to the running task, if any; no task means the code is
                    // ignored.
                    if (downTask != null) {
                        downTask.updateSurfaceHoder();
                    }

                    break;
                case 9011:

                    if (upTask != null) {
                        upTask.updateHolder();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    private class TimeCheckTask extends TimerTask {

        private final String T = "TimeCheckTask";

        TimeCheckTask() {

        }

        @Override
        public void run() {

            // Runs on the Timer thread every minute. A result of -1 counts only while LOGIN_STATE
            // is -1; on the tenth such tick failed tasks are reactivated, and if either task list
            // (2 or 1) is non-empty, status 1015 restarts both queues. A result of -1 in any other
            // state does nothing. The codes -11, -12 and -13 are copied into LOGIN_STATE, and any
            // other result triggers a re-login unless the state is -2.
            int num = AppCheckUtil.isIPCorrect();

            switch (num) {
                case -1:
                    if (SysApp.LOGIN_STATE == -1) {
                        timeNum++;
                        if (timeNum >= 10) {
                            TaskManager.activateFailTask();
                            if (TaskManager.getTask(2).size() > 0
                                    || TaskManager.getTask(1).size() > 0) {

                                Intent refreshIntent = new Intent(
                                        "com.evvevex.homedisk.DOWN_UP_RECEIVER");
                                refreshIntent.putExtra("status", 1015);

                                getApplication().sendBroadcast(refreshIntent);
                            }
                        }
                        return;
                    }
                    break;
                case -11:
                    SysApp.LOGIN_STATE = -11;
                    break;
                case -12:
                    SysApp.LOGIN_STATE = -12;
                    break;
                case -13:
                    SysApp.LOGIN_STATE = -13;
                    break;
                default:
                    if (SysApp.LOGIN_STATE != -2) {
                        AppCheckUtil.reLogin();
                    }
                    break;
            }

        }

    }

    /**
     * 验证进程是否存活
     */
    public static boolean isProessRunning(Context context, String proessName) {

        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list gives false. Names must match exactly, and the loop checks every
        // entry without stopping early.
        List<ActivityManager.RunningAppProcessInfo> lists = activityManager.getRunningAppProcesses();
        if (lists != null) {
            for (ActivityManager.RunningAppProcessInfo info : lists) {
                if (info.processName.equals(proessName)) {
                    isRunning = true;
                }
            }
        }
        return isRunning;
    }

    class TimerGetNotification extends TimerTask {

        @Override
        public void run() {
            // Each 10-second tick sets this flag, then requests the message flags.
            SysApp.isServiceRun = true;
            RequestManager.getNotificationFlagsRequest(
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            log.v("notification" + response + "");
                            // Only a positive result leads to sendNotification, which reads its
                            // bits; 0 or a negative value is ignored, and request errors are only
                            // logged.
                            int event = JSON2BeanManager.isNewMsg(response);

                            if (event > 0) {
                                sendNotification(event);
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            log.e("notifivation  err: " + error);
                        }
                    });
        }
    }

    /**
     * With greenrobot EventBus, the onEventMainThread name makes this handler run on the main
     * thread.
     */
    public void onEventMainThread(ShareNotifyEvent shareNotifyEvent) {
        isGetShareMsg = shareNotifyEvent.getShareNotifyEvent();
    }
}
