/*
 * Starts the app process and keeps its shared state in static fields that the rest of the app
 * reads and writes. onCreate sets ctx first, then the crash handler, the image loader and the
 * request and media managers. When isWithoutAccount is false it also sets up the database, a
 * one-minute timer and a photo observer. appInit runs per user after login: it fills paths,
 * settings and the backup folder list, then sets LOGIN_STATE to -1, the value the timer waits for
 * before it calls serviceInit. exitApp resets LOGIN_STATE to -10 and stops DownUpService. The last
 * part caches cloud directory listings as JSON arrays under one lock.
 */
package com.evvevex.cloudstorage.comm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.db.DBUtil;
import com.evvevex.cloudstorage.event.ShareNotifyEvent;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.observer.PhotoContentObserver;
import com.evvevex.cloudstorage.receivers.SysTimeChangedReceiver;
import com.evvevex.cloudstorage.services.DownUpService;
import com.evvevex.cloudstorage.tasks.DownLoadFileTask;
import com.evvevex.cloudstorage.utils.CrashHandler;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.SpUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.facebook.stetho.Stetho;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SysApp extends Application {
    private static CommonLog log = LogFactory.createLog("App");
    private static final String T = "App";
    private static SysApp instance;
    /**
     * Set first in onCreate; getSp, getDbUtil, serviceInit, isServerWorked and initImageLoader all
     * read it, so they need onCreate to have run.
     */
    public static Context ctx;
    // 未登录状态
    public static int LOGIN_STATE = -10;

    /**
     * Built by initImageLoader; null until onCreate has run it.
     */
    public static DisplayImageOptions options_head;
    public static DisplayImageOptions options_img;

    // 图片查看文件夹绝对路径
    public static String NOW_ABS_FILEPATH = "";
    public static String NOW_ABS_IMG_FOLDER_PATH = "";

    private static SpUtil spUtil;

    private static DBUtil dbUtil;
    public static long AUTO_LOGIN_TIME = 0;

    public static String APP_ALBUM_PATH = "";

    public static String DISK_NOW_FILEPATH = "";

    public static String DOWN_OVER_TASK_FILE_PATH = "";

    public static String DOWN_TASK_FILE_PATH = "";
    /**
     * A synchronized wrapper guards single calls only; iterating it needs a synchronized block on
     * the list itself, as appInit does for autoBackUpFolderPath.
     */
    public static List<FileBean> rootList = Collections.synchronizedList(new ArrayList<FileBean>());

    public static DownLoadFileTask downTaskHandler;

    // 相册列表 布局模式
    public static int intTakePhotoMode = 2;
    /**
     * Read by hasUpLoading; appInit reloads it from the user's isUploadWithWifi setting.
     */
    public static boolean isUploadWithWifi = true;

    public static Boolean isFloatViewShow = true;

    public static boolean isBackUpPhoto = false;
    public static boolean isBackUpVideo = false;
    public static boolean isBackUpDoc = true;

    public static String LOCAL_ROOT_FLODER = "";
    public static String LOCAL_SAVE_FOLDER_PATH = "";
    public static String LOCAL_THUMB_DIR = "";
    public static String LOCAL_NOTE_CACHE = "";
    public static String LOGIN_PASSWORD = "";

    public static String LANGUAGE = "en";

    private static List<Activity> mList = new LinkedList<Activity>();

    public static String NOW_MOVE_ABS_FILEPATH = "";
    public static String nowChooseMovePath = "";

    public static String strAlbumUploadPath = "";
    public static String strVideoUploadPath = "";
    public static String strMusicUploadPath = "";
    public static String strDocUploadPath = "";
    public static String sendToCloudPath = "";
    public static String downloadPath = "";

    private static String currentUserName = "";

    public static String UserNickName = "";


    public static boolean isPlaying = false;
    public static String UPLOAD_OVER_TASK_FILE_PATH = "";
    public static String UPLOAD_TASK_FILE_PATH = "";
    public static String WAIT_TASK_FILE_PATH = "";


    /**
     * Rebuilt by appInit under its own lock, where a path is added only if the list does not
     * already hold it.
     */
    public static List<String> autoBackUpFolderPath = Collections.synchronizedList(new ArrayList<String>());

    // 好友和分组
    public static List<MyFriendGroupBean> friendGroup = Collections.synchronizedList(new ArrayList<MyFriendGroupBean>());

    public static boolean isFloatServiceStart = false;

    public static int batterPercent = 0;

    /**
     * Starts as an empty bean; getCurrentUser fills its account name from the stored login.user,
     * exitApp clears it, and appInit copies its terminal fields.
     */
    public static CloudAccountBean currentAccount = new CloudAccountBean();

    public static boolean isWithoutAccount = false;

    public static int allEventFlag = 0;

    public static boolean isMsgFromFriends = false;
    public static boolean isMsgFromStrangers = false;

    /**
     * Tested together with isServerWorked by serviceInit and appInit; TimeCheckTask sets it back
     * to false after each serviceInit call.
     */
    public static  boolean isServiceRun = false;

    /**
     * Created by getExecutorNum on first use.
     */
    private static ExecutorService LIMITED_TASK_EXECUTOR;

    private static final int CWJ_HEAP_SIZE = 6291456;

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    public static boolean isDebug = false;

    public static AssetManager assets = null;

    // The terminal's address, token and space figures. appInit sets them from currentAccount,
    // which the login answer fills; the space tasks refresh the three space figures.
    public static String TerminalURL = "";
    public static String app_token = "";
    public static String TerminalTotalSpace = null;
    public static String TerminalUsedSpace = null;
    public static String TerminalFreeSpace = null;

    // The stored cookie that a relogin sends.
    public static String SERVER_COOKIE = "";

    // Cloud directory listings already loaded, by directory path: the entries of the loaded pages
    // and the total count the server reported.
    private static final Map<String, JSONArray> dirMap = new HashMap<String, JSONArray>();
    /**
     * Both maps are read and changed only while holding the lock of dirMap, so a listing and its
     * total stay in step.
     */
    private static final Map<String, Integer> dirSizeMap = new HashMap<String, Integer>();
    /**
     * Runs on the Timer's own thread once a minute, scheduled by serviceCheck. It acts only while
     * LOGIN_STATE is -1, so nothing starts before appInit sets up a user or after exitApp resets
     * the state to -10. Because it then sets isServiceRun to false, the next tick's serviceInit
     * calls startService again unless other code sets the flag true in between.
     */
    class TimeCheckTask extends TimerTask {

        @Override
        public void run() {
            if (LOGIN_STATE == -1) {
                serviceInit();
                isServiceRun = false;
            }
        }

    }

    /**
     * Created once by serviceCheck and kept, so a later call does not add a second schedule.
     */
    private Timer timer;
    public boolean islogServiceStart = false;

    /**
     * ctx must be set before initImageLoader, which reads it for the assets, and before getDbUtil
     * and serviceCheck. instance is assigned only after the image loader, so getAppContext returns
     * null until then, and RequestManager receives the assigned instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this.getApplicationContext();

        CrashHandler crashHandler =CrashHandler.getInstance();
        crashHandler.init(ctx);


        initImageLoader(this.getApplicationContext());
        instance = this;

        RequestManager.getInstance(instance);
        musicPlayer = MediaPlayerManager.getInstance();

        // The database, the minute timer and the photo observer are set up only when
        // isWithoutAccount is false; appInit does the per-user part later.
        if(!isWithoutAccount) {
            dbUtil = getDbUtil();
            serviceCheck();
            observerInit();
        }

        // Stetho inspection is wired only when isDebug is true.
        if(isDebug)
        Stetho.initialize(Stetho
                .newInitializerBuilder(ctx)
                .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(ctx))
                .build());
    }

    /**
     * Returns null before onCreate assigns instance.
     */
    public static Context getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        log.v("onTrimMemory level:" + level);
        // This clears for levels up to TRIM_MEMORY_UI_HIDDEN (20), which includes the
        // running-moderate, low and critical levels. Background levels such as 40, 60 and
        // 80 clear as well.
        if (level <= 20 || level >= 40) {
            ImageLoader.getInstance().clearMemoryCache();
            // System.gc is only a hint to the runtime.
            System.gc();
        }
    }

    /**
     * ACTION_TIME_TICK is delivered only to receivers registered in code, which is why it is
     * registered here. The timer's first run is immediate, then every 60000 ms.
     */
    private void serviceCheck() {
        IntentFilter mIntentFilter = new IntentFilter(
                Intent.ACTION_TIME_TICK);// 监听系统分钟级别时间变化
        SysTimeChangedReceiver timeLog = new SysTimeChangedReceiver();
        registerReceiver(timeLog, mIntentFilter);
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimeCheckTask(), 0, 1 * 60 * 1000);
        }
    }

    /**
     * Lazily opens the cloud.sp store with ctx, so the first call must come after onCreate.
     */
    public static SpUtil getSp() {
        if (spUtil == null) {
            spUtil = SpUtil.getInstance(ctx, "cloud.sp");
        }
        return spUtil;
    }

    /**
     * Lazily opens panbox.db at version 1; onCreate calls it early when an account is in use.
     */
    public static DBUtil getDbUtil() {
        if (dbUtil == null) {
            dbUtil = DBUtil.getInstance(ctx, "panbox.db", 1);
        }
        return dbUtil;
    }

    /**
     * Only the locale's country counts: zh_TW gives country TW and so en, while en_CN gives zh_cn.
     * The result is also stored in LANGUAGE.
     */
    public static String getCountryCode() {
        if (ctx.getResources().getConfiguration().locale.getCountry().equals(
                "CN")) {
            LANGUAGE = "zh_cn";
        } else {
            LANGUAGE = "en";
        }
        return LANGUAGE;
    }

    /**
     * Prefers the name in currentAccount, otherwise falls back to the stored login.user value and
     * copies it into currentAccount so later calls skip the store. With neither it returns null
     * and sets LOGIN_STATE to the logged-out value.
     */
    public static String getCurrentUser() {
        String user = null;

        if (!TextUtils.isEmpty(currentAccount.getUserAccount())) {
            user = currentAccount.getUserAccount();
        } else {
            Object obj = getSp().get("login.user");
            if (obj != null && obj.toString().length() > 0) {
                currentAccount.setUserAccount(String.valueOf(obj));
                user = currentAccount.getUserAccount();
            } else {
                // 未登录状态
                LOGIN_STATE = -10;
            }
        }
        return user;

    }

    /**
     * Returns the pwdcookie value from the current user's region, or null when there is no current
     * user or no stored cookie.
     */
    public static String getUserCookie() {
        String cookieStr = null;
        if (getCurrentUser()!= null){
            Object obj = getSp().getKvOfRegion(getCurrentUser(), "pwdcookie");
            cookieStr = obj == null ? null : String.valueOf(obj);
        }
        return cookieStr;
    }

    /**
     * Only sets currentUserName; getCurrentUser reads currentAccount and the store, not this
     * field.
     */
    public static void setCurrentUser(String username) {
        currentUserName =username;
    }

    /**
     * Starts DownUpService when no running instance is found or isServiceRun is false, then always
     * sends the three status broadcasts, whose codes the receivers interpret. The return value is
     * the check made before any start, so it is false on a call that has to start the service.
     */
    public static boolean serviceInit() {
        boolean isServerWorked = false;
        isServerWorked = isServerWorked();
        if (!isServerWorked || !isServiceRun) {
            ctx.startService(new Intent(ctx, DownUpService.class));
            log.v("startService");
        }

        Intent itStartTasks = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        itStartTasks.putExtra("status", 1015);
        ctx.sendBroadcast(itStartTasks);

        Intent itGetImg = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
        itGetImg.putExtra("status", 1002);
        ctx.sendBroadcast(itGetImg);

        Intent itChangeCac = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
        itChangeCac.putExtra("status", 1001);
        ctx.sendBroadcast(itChangeCac);

        return isServerWorked;
    }

    /**
     * appInit sends this instead of starting the service when the service is already running.
     */
    public static void taskFilesInit() {
        Intent it = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        it.putExtra("status", 1100);
        ctx.sendBroadcast(it);
    }

    /**
     * Creates one pool of 10 threads on the first call and returns that same pool afterwards, so
     * at most 10 submitted tasks run at once.
     */
    public static ExecutorService getExecutorNum(){
        if (LIMITED_TASK_EXECUTOR == null){
            LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(10);
        }
        return LIMITED_TASK_EXECUTOR;
    }

    /**
     * Expects login to have filled currentAccount before the call, since the terminal address,
     * token, space figures and nick name are copied from it. userName names the region that
     * per-user settings are read from.
     */
    public static void appInit(String userName){

        getCountryCode();

        TerminalURL = currentAccount.getCloudTerminalURL();
        app_token = currentAccount.getToken();
        TerminalTotalSpace = currentAccount.getCloudTerminalTotalSpace();
        TerminalUsedSpace = currentAccount.getCloudTerminalUsedSpace();
        TerminalFreeSpace = currentAccount.getCloudTerminalFreeSpace();
        UserNickName = currentAccount.getUsernick();

        // The player is reset on each login; lock-screen listening follows the user's
        // lockScreenSet_display setting, default false, and stays off when there is no user name.
        if (musicPlayer != null){
            musicPlayer.reset();
            if (TextUtils.isEmpty(userName)){
                musicPlayer.isListenerLockScreen(false);
            }else{
                musicPlayer.isListenerLockScreen(getSp().Object2boolean(getSp().getKvOfRegion(userName, "lockScreenSet_display", "false")));
            }
        }

        // Example: with external storage at /sdcard the root becomes /sdcard/Cloud, thumbnails
        // /sdcard/Cloud/Cloud_cache/ and the album /sdcard/Cloud/Cloud_album; otherwise the same
        // names sit under the data directory.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 系统根目录
            LOCAL_ROOT_FLODER = Environment.getExternalStorageDirectory().getPath()
                    + "/" + "Cloud";
            // 初始化缩略图存储地址
            LOCAL_THUMB_DIR = Environment.getExternalStorageDirectory().getPath()
                    + "/" + "Cloud/Cloud_cache/";
            // 本地相册目录
            APP_ALBUM_PATH = Environment.getExternalStorageDirectory().getPath()
                    + "/" + "Cloud/Cloud_album";

        } else {
            LOCAL_ROOT_FLODER = Environment.getDataDirectory().getPath() + "/"
                    + "Cloud";
            LOCAL_THUMB_DIR = Environment.getDataDirectory().getPath() + "/"
                    + "Cloud/Cloud_cache/";

            APP_ALBUM_PATH = Environment.getDataDirectory().getPath() + "/"
                    + "Cloud/Cloud_album";

        }

        //日记根目录
        LOCAL_NOTE_CACHE = LOCAL_ROOT_FLODER + "/"
                + ".NOTE_FILE_CACHE";

        // The note cache path is built from the root, so the root must be chosen first. Each
        // directory is created with its parents when missing, and the result of mkdirs is not
        // checked.
        File fisDir = new File(LOCAL_ROOT_FLODER);
        if (!fisDir.exists()) {
            fisDir.mkdirs();
        }

        File fisThumdDir = new File(LOCAL_THUMB_DIR);
        if (!fisThumdDir.exists()) {
            fisThumdDir.mkdirs();
        }
        File fisAlnbunDir = new File(APP_ALBUM_PATH);
        if (!fisAlnbunDir.exists()) {
            fisAlnbunDir.mkdirs();
        }

        File noteCache = new File(LOCAL_NOTE_CACHE);
        if (!noteCache.exists()) {
            noteCache.mkdirs();
        }

        if (!isWithoutAccount){

            // A missing msg_notify entry marks the first setup for this user. Only then are the
            // three notify switches defaulted to true and the event posted. Note these three keys
            // use the notify name as the region and the user id as the key, the reverse of the
            // settings below.
            Object msg_object = getSp().getKvOfRegion("msg_notify", currentAccount.getUserId());
            if (msg_object == null){
                getSp().putKv2Region("msg_notify", currentAccount.getUserId(), true);

                Object shack_object = getSp().getKvOfRegion("shack_notify", currentAccount.getUserId());
                Object voice_object = getSp().getKvOfRegion("voice_notify", currentAccount.getUserId());

                if (shack_object == null){
                    getSp().putKv2Region("shack_notify", currentAccount.getUserId(), true);
                }

                if (voice_object == null){
                    getSp().putKv2Region("voice_notify", currentAccount.getUserId(), true);
                }

                EventBus.getDefault().post(new ShareNotifyEvent(true));
            }

            // The values below are per user, read from the region named by userName.
            Object ouploadWithWifi = getSp().getKvOfRegion(userName, "isUploadWithWifi");
            isUploadWithWifi = getSp().Object2boolean(ouploadWithWifi);

            Object odownPath = getSp().getKvOfRegion(userName, "downloadPath");

            // Relies on LOCAL_ROOT_FLODER being set above: with no stored choice and root
            // /sdcard/Cloud, downloads go to /sdcard/Cloud/download.
            downloadPath = odownPath == null ? LOCAL_ROOT_FLODER + "/download" : String.valueOf(odownPath);

            Object oImgBack = getSp().getKvOfRegion(userName, "isAutoUpImg");
            isBackUpPhoto = getSp().Object2boolean(oImgBack);

            Object oVideoBack = getSp().getKvOfRegion(userName, "isAutoUpVideo");
            isBackUpVideo = getSp().Object2boolean(oVideoBack);


            Object oStrAlbumUpPath = getSp().getKvOfRegion(userName, "upImglCloudPath");
            // Each cloud upload target defaults to the cloud root "/" when the user has not stored
            // one.
            strAlbumUploadPath = oStrAlbumUpPath == null ? "/" : String.valueOf(oStrAlbumUpPath);

            Object oStrVideoUpPath = getSp().getKvOfRegion(userName, "upVideolCloudPath");
            strVideoUploadPath = oStrVideoUpPath == null ? "/" : String.valueOf(oStrVideoUpPath);

            Object oStrMusicUpPath = getSp().getKvOfRegion(userName, "upMusiclCloudPath");
            strMusicUploadPath = oStrMusicUpPath == null ? "/" : String.valueOf(oStrMusicUpPath);

            Object oStrDocUpPath = getSp().getKvOfRegion(userName, "upDoclCloudPath");
            strDocUploadPath = oStrDocUpPath == null ? "/" : String.valueOf(oStrDocUpPath);

            Object oSendToCloudPath = getSp().getKvOfRegion(userName, "send2CloudPath");
            sendToCloudPath = oSendToCloudPath == null ? "/" : String.valueOf(oSendToCloudPath);

            // From here on, each TimeCheckTask tick calls serviceInit.
            LOGIN_STATE = -1;

            List<String> stringList = Collections.synchronizedList(new ArrayList<String>());
            // Map2List turns the entries of the user's region into a list of strings that the loop
            // below filters.
            stringList = getSp().Map2List(getSp().geMultiKvOfRegion(userName));

            // The list is cleared and refilled under its own lock, the same lock its synchronized
            // wrapper uses, so readers that lock it never see it half built.
            synchronized (autoBackUpFolderPath) {
                autoBackUpFolderPath.clear();
                for (String backUpfolderPath : stringList) {
                    // A stored value counts as a backup folder only when the key named by its last
                    // path segment holds that same path. Example: /sdcard/DCIM/Camera gives key
                    // Camera and is kept when Camera maps to /sdcard/DCIM/Camera. A value with no
                    // slash uses the whole string as the key, and one ending in a slash uses an
                    // empty key.
                    String folderName = backUpfolderPath.substring(backUpfolderPath.lastIndexOf("/") + 1);
                    Object oFolderName = getSp().getKvOfRegion(userName, folderName);
                    if (oFolderName != null && String.valueOf(oFolderName).equals(backUpfolderPath) && !autoBackUpFolderPath.contains(backUpfolderPath)) {
                        autoBackUpFolderPath.add(backUpfolderPath);
                    }
                }
            }

            currentUserName =userName;

            // If DownUpService is not running or isServiceRun is false, it is started; otherwise
            // the running service is only told to load its task files.
            boolean isServerWorked = isServerWorked();
            if (!isServerWorked || !isServiceRun) {
                ctx.startService(new Intent(ctx, DownUpService.class));
            } else {
                taskFilesInit();
            }
        }
    }

    /**
     * Watches the external images table and its descendants; the observer's Handler is on the main
     * looper, so its callbacks run on the main thread.
     */
    private static void observerInit(){
        Uri imageUri = Uri.parse("content://media/external/images/media");
        ContentResolver resoler = ctx.getContentResolver();
        resoler.registerContentObserver(imageUri, true, new PhotoContentObserver(
                new Handler(ctx.getMainLooper())));
    }

    /**
     * 退出程序
     *
     * @param delAccount
     */
    public static void exitApp(boolean delAccount) {

        // The user name is read before currentAccount is cleared and login.user removed.
        // getCurrentUser looks in those two places, so afterwards it would return null and the
        // cookie and token would stay.
        if (delAccount) {
            String ouser = getCurrentUser();
            currentAccount.setUserAccount(null);
            getSp().remove("login.user");
            if (ouser != null) {
                Object ocookie = getSp().getKvOfRegion(ouser, "pwdcookie");

                Object otoken = getSp().getKvOfRegion(ouser,
                        "app_token");
                // Only keys that exist are removed.
                if (ocookie != null)
                    getSp().remove(ouser, "pwdcookie");
                if (otoken != null)
                    getSp().remove(ouser, "app_token");
            }
        }
        // The steps below run on every exit, with or without delAccount: LOGIN_STATE -10 stops
        // TimeCheckTask from calling serviceInit, the exit broadcast goes to the receivers of that
        // action, and DownUpService is stopped.
        if (musicPlayer != null){
            musicPlayer.destory();
        }

        LOGIN_STATE = -10;
        currentUserName = null;
        friendGroup.clear();

        Intent intent = new Intent("Intent.action.exit.app");
        ctx.sendBroadcast(intent);

        ctx.stopService(new Intent(ctx, DownUpService.class));
    }

    /**
     * Returns true whenever uploads are not limited to Wi-Fi; when they are, it returns true only
     * if NetUtil.getAPNType returns 1.
     */
    public static boolean hasUpLoading() {
        if (!SysApp.isUploadWithWifi) {
            return true;
        }
        if (SysApp.isUploadWithWifi) {
            if (NetUtil.getAPNType(ctx) == 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Drops only the image memory cache; the disk cache stays.
     */
    @Override
    public void onLowMemory() {
        ImageLoader.getInstance().clearMemoryCache();
        log.i("onLowMemory");
        super.onLowMemory();
    }

    /**
     * Set in onCreate from MediaPlayerManager; appInit and exitApp check it for null before use.
     */
    private static MediaPlayerManager musicPlayer;

    /**
     * Scans up to 1024 running services and compares each class name with DownUpService's full
     * name. It reports whether the service component is running and does not read the isServiceRun
     * flag.
     */
    public static boolean isServerWorked() {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(1024);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().toString()
                    .equals("com.evvevex.cloudstorage.services.DownUpService")) {
                isWork = true;
            }
        }
        return isWork;
    }

    /**
     * The cached entries of directory path, or null when it has not been loaded.
     */
    public static JSONArray getDir(String path) {
        // Returns the cached array itself, so changes a caller makes to it show in the cache
        // without the lock.
        synchronized (dirMap) {
            return dirMap.get(path);
        }
    }

    /**
     * The total entry count the server reported for path, 0 when it has not been loaded.
     */
    public static int getSize(String path) {
        // Locks dirMap rather than dirSizeMap, as every method here does for both maps.
        synchronized (dirMap) {
            Integer size = dirSizeMap.get(path);
            return size == null ? 0 : size;
        }
    }

    /**
     * Adds one loaded page of path to the cache and records the total. Entries whose "path" is
     * already cached are not added again, so storing a listing read from the cache changes
     * nothing but the total.
     */
    public static void inertMap(String path, JSONArray contents, int size) {
        // A null path or page is ignored, and neither map changes.
        if (path == null || contents == null) {
            return;
        }
        synchronized (dirMap) {
            JSONArray cached = dirMap.get(path);
            if (cached == null) {
                cached = new JSONArray();
                dirMap.put(path, cached);
            }
            // The identity test skips copying when the caller passes the cached array back. Each
            // other entry is added only when no cached entry has the same path, which costs one
            // scan of the cache per entry. Example: a cache of /a,/b plus a page of /b,/c with
            // size 30 gives /a,/b,/c and a total of 30.
            if (cached != contents) {
                for (int i = 0; i < contents.length(); i++) {
                    JSONObject entry = contents.optJSONObject(i);
                    if (entry != null && indexOfEntry(cached, entry.optString("path")) < 0) {
                        cached.put(entry);
                    }
                }
            }
            dirSizeMap.put(path, size);
        }
    }

    /**
     * Linear search on the path field, returning -1 when nothing matches. optString gives an empty
     * string when path is missing, so entries without a path all match each other.
     */
    private static int indexOfEntry(JSONArray entries, String entryPath) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && entry.optString("path").equals(entryPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the cached listing of path, so the next load of it asks the server.
     */
    public static void removeDir(String path) {
        synchronized (dirMap) {
            dirMap.remove(path);
            dirSizeMap.remove(path);
        }
    }

    /**
     * Removes the entry at index from the cached listing of dirName and lowers its total by one.
     */
    public static void removeJsonElement(String dirName, int index) {
        // An unknown directory or an out-of-range index leaves both maps unchanged. Later entries
        // shift down by one, so an index a caller holds beyond index now points one entry further
        // on. The total does not go below 0: 25 becomes 24, and 0 stays 0.
        synchronized (dirMap) {
            JSONArray cached = dirMap.get(dirName);
            if (cached == null || index < 0 || index >= cached.length()) {
                return;
            }
            cached.remove(index);
            Integer size = dirSizeMap.get(dirName);
            if (size != null && size > 0) {
                dirSizeMap.put(dirName, size - 1);
            }
        }
    }

    /**
     * Writes the new path of a renamed file into its cached entry at index in dirName.
     */
    public static void renameJsonElement(String dirName, int index, FileBean file) {
        synchronized (dirMap) {
            JSONArray cached = dirMap.get(dirName);
            if (cached == null || index < 0 || index >= cached.length()) {
                return;
            }
            // Only the path field is rewritten; other fields of the entry keep their old values. A
            // missing directory or a bad index does nothing.
            JSONObject entry = cached.optJSONObject(index);
            if (entry != null) {
                try {
                    entry.put("path", file.getAbsPath());
                } catch (JSONException e) {
                    log.e("renameJsonElement:" + e);
                }
            }
        }
    }

    /**
     * Forgets every cached listing.
     */
    public static void clearMap() {
        // Clears both maps in one locked step, so no reader sees a listing without its total.
        synchronized (dirMap) {
            dirMap.clear();
            dirSizeMap.clear();
        }
    }

    /**
     * Configures the shared ImageLoader and builds the two display option sets other code uses. It
     * ends by reading ctx, so ctx must already be set.
     */
    public static void initImageLoader(Context context) {

        // The disk cache directory comes from StorageUtils.getOwnCacheDirectory, under the same
        // Cloud/Cloud_cache/ name that appInit uses for thumbnails.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "Cloud/Cloud_cache/");

        // Three loader threads take tasks in FIFO order. Images in memory are capped at 480 by
        // 800, only one size per image is kept, and WeakMemoryCache lets the garbage collector
        // reclaim them. LimitedAgeDiscCache takes its age in seconds: 24*60*60 = 86400, so disk
        // files expire after one day.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .threadPoolSize(3)
                .memoryCacheExtraOptions(480, 800) // default = device screen dimensions
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new WeakMemoryCache())
                .diskCache(new LimitedAgeDiscCache(cacheDir, 24 * 60 * 60))
                .build();

        ImageLoader.getInstance().init(config);

        // For avatars, RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. Failures and
        // empty URIs show the default user image, and corners are rounded with radius 120.
        options_head = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.ic_main_userimg_default)
                .showImageOnFail(R.drawable.ic_main_userimg_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .displayer(new RoundedBitmapDisplayer(120))
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // Other images use one loading drawable for loading, empty URI and failure, and are
        // subsampled by a whole-number factor when decoded.
        options_img = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.image_loading_drawable)
                .showImageForEmptyUri(R.drawable.image_loading_drawable)
                .showImageOnFail(R.drawable.image_loading_drawable)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        assets = ctx.getAssets();
    }

}
