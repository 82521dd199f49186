/*
 * Singleton that plays audio through a LibVLC engine over a playlist of FileBean entries, each a
 * local file or a cloud file whose play URL is resolved asynchronously. play(int) picks and wraps
 * the index, playNewMedia loads the URI into the list player, and play() starts it and arms the
 * Handler's timed messages. The Handler polls once a second while playing to publish progress to
 * the one IMediaEventListener, treats long stalls as errors, and calls playByMode at track end.
 * Metadata is parsed on a thread pool and posted back through the Handler, which keeps it only if
 * its URI still equals mediaUri. isStop, currentPlayStatus, currentPlayPosition and mediaUri are
 * shared by user calls, URL callbacks and the Handler.
 */
package com.evvevex.cloudstorage.managers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.MusicInfo;
import com.evvevex.cloudstorage.activities.music.MusicLockActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicRecentlyDBHelper;
import com.evvevex.cloudstorage.player.LibVLC;
import com.evvevex.cloudstorage.player.Media;
import com.evvevex.cloudstorage.player.MediaWrapperListPlayer;
import com.evvevex.cloudstorage.player.libUtil.MediaBrowser;
import com.evvevex.cloudstorage.player.libUtil.MediaWrapper;
import com.evvevex.cloudstorage.player.libUtil.VLCInstance;
import com.evvevex.cloudstorage.utils.MusicUtils;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaPlayerManager {
    private CommonLog log = LogFactory.createLog("MediaPlayerManager");

    private static MediaPlayerManager instance = null;
    /**
     * Status values held in currentPlayStatus and passed to onProgress; they are instance fields,
     * so callers read them through an instance, and the Handler's case 2 compares against the
     * literal 2, which is BUFFERING.
     */
    public final int READY = 0;
    public final int BUFFERING = 2;
    public final int PLAYING = 3;
    public final int PAUSE = 4;
    public final int PLAY_END = 5;
    public final int REPLAY = 6;
    public final int STOP = 7;
    /**
     * Assigned only when the CPU check in the constructor passes.
     */
    private LibVLC mLibVLC;
    private MediaBrowser mMediaBrowser;
    private MediaWrapperListPlayer mMediaListPlayer;
    /**
     * URI last loaded by playNewMedia; the parse callbacks compare against it to drop results for
     * a track that is no longer current, and the -2 message checks that this URI is reachable.
     */
    private String mediaUri = "";
    private MusicRecentlyDBHelper dbHelper = null;
    private Context mContext;
    private Intent zdLockIntent = null;
    private String currentPath = "";
    private Media media;
    /**
     * Index into mediaList of the current track; play(int) wraps it into range.
     */
    private int currentPlayPosition = 0;
    private boolean isRegister = false;
    private int currentPlayStatus = 0;
    private List<FileBean> mediaList = new ArrayList<>();
    /**
     * Set by stopFromUser and cleared by every play entry point; asynchronous URL callbacks and
     * playNewMedia check it so a URL that resolves late does not start playback after the user
     * stopped.
     */
    private boolean isStop = false;
    /**
     * -1 means no pending seek; otherwise the next poll reports this value once instead of the
     * engine time.
     */
    private long seekPosition = -1;
    private ExecutorService executor = Executors.newScheduledThreadPool(5);
    private MediaWrapper newMedia = null;
    /**
     * Holds at most one entry, keyed by the current artwork bitmap bm, so getFilterDrawable
     * returns null once bm changes to another bitmap.
     */
    private HashMap<Bitmap, Drawable> filterDrawable = new HashMap<>();
    private MusicInfo playMusicInfo = new MusicInfo();
    private Bitmap bm;
    private String musicName = "";
    private String singer = "";
    private String musicAlbum = "";
    private IMediaEventListener mediaListener;
    /**
     * On an incompatible CPU only the context is set; the engine, list player, database helper and
     * lock intent stay null.
     */
    private MediaPlayerManager(Context ctx)
    {
        mContext = ctx;
        if (!VLCInstance.testCompatibleCPU(mContext))
        {
            log.e("不兼容手机CPU ");
        }
        else
        {
            mLibVLC = VLCInstance.get();
            mLibVLC.setRate(1.0F);
            mLibVLC.setHardwareAcceleration(0);
            mMediaListPlayer = MediaWrapperListPlayer.getInstance(mLibVLC); //创建一个列表播放器
            dbHelper = new MusicRecentlyDBHelper(ctx);
            zdLockIntent = new Intent(ctx, MusicLockActivity.class);
            // NEW_TASK is needed because the lock activity is started from the application context
            // in the screen-off receiver.
            zdLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * Creates the instance on first call with the application context, so the singleton never
     * holds an Activity.
     */
    public static MediaPlayerManager getInstance()
    {
        if (instance == null) {
            instance = new MediaPlayerManager(SysApp.getAppContext());
        }
        return instance;
    }

    /**
     * isRegister keeps the receiver from being registered twice or unregistered when it is not
     * registered; an IllegalArgumentException from unregistering is ignored. Only SCREEN_OFF is
     * registered here.
     */
    public void isListenerLockScreen(boolean isListener)
    {
        if (isListener)
        {
            if (isRegister) return;
            isRegister = true;
            IntentFilter mScreenOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
            SysApp.getAppContext().registerReceiver(this.mScreenOffReceiver, mScreenOffFilter);
        }
        else if (this.isRegister)
        {
            this.isRegister = false;
            try
            {
                SysApp.getAppContext().unregisterReceiver(this.mScreenOffReceiver);
            }

            catch (IllegalArgumentException e) {}
        }
    }

    /**
     * Replays the current state to a new listener: media info and length only if parsing has
     * finished, then the name and the current status with progress 0. Passing null only clears the
     * listener.
     */
    public void setMediaListener(IMediaEventListener mediaListener) {
        this.mediaListener = mediaListener;
        if (mediaListener == null) {
            return;
        }
        if (getPlayMusicInfo().isAnalysis()) {
            mediaListener.getMediaInfo(getPlayMusicInfo());
            mediaListener.getMediaTime(mLibVLC.getLength());
        }
        mediaListener.getMediaName(musicName);
        mediaListener.onProgress(currentPlayStatus, 0);
    }


    /**
     * Replaces the contents of the existing list, wrapping each MediaBean in a FileBean flagged as
     * a media bean.
     */
    public void setLocalMediaList(List<MediaBean> mediaList) {
        this.mediaList.clear();
        for (MediaBean mLocalMusicBean : mediaList) {
            FileBean file = new FileBean();
            file.setMediaBeanFlag(true);
            file.setMediaBean(mLocalMusicBean);
            this.mediaList.add(file);
        }
    }

    /**
     * Stores the caller's list itself, so later clear() and add() calls in reset, addMedia or
     * playCloudMedia change the caller's list too.
     */
    public void setMediaList(List<FileBean> mediaList) {
        this.mediaList = mediaList;
    }

    public void addMedia(MediaBean musicBean) {
        FileBean file = new FileBean();
        file.setMediaBeanFlag(true);
        file.setMediaBean(musicBean);
        mediaList.add(file);
    }

    public List<FileBean> getMediaList() {
        return mediaList;
    }

    /**
     * Starts or resumes the engine. With an empty list it reports onError(-3) and does nothing
     * else. Pending timers are removed first so repeated calls do not stack them; then message 1
     * polls after 1 s, -2 checks the URL after 10 s, and -1 fails the track after 60 s unless a
     * poll that sees playback cancels it.
     */
    public void play() {
        if (mediaList.size() == 0) {
            if (mediaListener != null) {
                mediaListener.onError(-3);
            }
            return;
        }
        mLibVLC.play();
        currentPlayStatus = BUFFERING;
        mHandler.removeMessages(1);
        mHandler.removeMessages(-1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(-2);
        mHandler.sendEmptyMessageDelayed(1, 1000);
        //60s  安全时间
        mHandler.sendEmptyMessageDelayed(-1, 60 * 1000l);
        mHandler.sendEmptyMessageDelayed(-2, 10 * 1000l);
    }

    /**
     * Stops current playback first. Out-of-range indexes wrap: with 5 entries, -1 becomes 4 and 5
     * becomes 0.
     */
    public void play(int index) {
        isStop = false;
        stop();
        if (mediaList.size() == 0) {
            return;
        }
        currentPlayStatus = BUFFERING;
        if (index < 0) {
            index = mediaList.size() - 1;
        } else if (index >= mediaList.size()) {
            index = 0;
        }
        if (index >= 0 && index < mediaList.size()) {
            currentPlayPosition = index;
        } else {
            index = currentPlayPosition;
        }
        FileBean filebean = mediaList.get(index);
        // Media-bean entries play the local file if it exists; otherwise an absolute path turns
        // the entry into a cloud file (file type 2, cloud type 2001) whose URL is resolved. Other
        // entries resolve their URL from the FileBean itself.
        if (filebean.hasMediaBean()) {
            MediaBean music = filebean.getMediaBean();
            playMusicInfo.setAnalysis(false);
            if (!TextUtils.isEmpty(music.getLocalPath()) && new File(music.getLocalPath()).exists()) {
                // Metadata parsing, the recent-play record and the name update happen only if the
                // engine could parse the file.
                if (playNewMedia(music.getLocalPath())) {
                    parseLocalMedia(music);
                    save2db(filebean);
                    currentPath = music.getLocalPath();
                    if (mediaListener != null) {
                        mediaListener.getMediaName(music.getMusicName());
                    }
                    musicName = music.getMusicName();
                } else {
                    if (mediaListener != null) {
                        mediaListener.onError(-1);
                    }
                }
            } else if (!TextUtils.isEmpty(music.getAbsPath())) {
                playMusicInfo.setAnalysis(false);
                filebean.setSourcePath(music.getAbsPath());
                filebean.setFileType(2);
                filebean.setFileName(music.getMusicName());
                filebean.setFileSize(music.getFileSize());
                filebean.setCloudType(2001);
                musicName = filebean.getFileName();
                if (mediaListener != null) {
                    mediaListener.getMediaName(filebean.getFileName());
                }
                StringUtil.getPlayUrl(filebean, new StringUtil.IListenerDownLoadUrl() {
                    @Override
                    public void onListenerDownLoadUrl(String downloadUrl) {
                        // URL resolution is asynchronous, so a stopFromUser call made meanwhile
                        // must keep this callback from starting playback.
                        if (!isStop) {
                            playCloudMedia(downloadUrl);
                        }
                    }
                });
                currentPath = music.getAbsPath();
                save2db(filebean);
            } else {
                log.e("error: music not exist");
                if (mediaListener != null) {
                    mediaListener.onError(-1);
                }
            }
        } else {
            if (mediaListener != null) {

                mediaListener.getMediaName(filebean.getFileName());
            }
            save2db(filebean);
            currentPath = filebean.getSourcePath();
            musicName = filebean.getFileName();
            StringUtil.getPlayUrl(filebean, new StringUtil.IListenerDownLoadUrl() {
                @Override
                public void onListenerDownLoadUrl(String downloadUrl) {
                    if (!isStop) {
                        playCloudMedia(downloadUrl);
                    }
                }
            });
        }
    }

    /**
     * Records the track in the recent-play database unless its cloud type is 2002, 2003 or 2004.
     */
    private void save2db(FileBean filebean) {
        if (filebean.getCloudType() != 2003
                && filebean.getCloudType() != 2004
                && filebean.getCloudType() != 2002) {
            dbHelper.insertMusicOneInfo(filebean);
        }
    }

    /**
     * The resolver returns "error" on failure; message -1 then stops, advances to the next track
     * and reports the error.
     */
    private void playCloudMedia(String downloadUrl) {
        if (downloadUrl.equals("error")) {
            mHandler.sendEmptyMessage(-1);
        } else {

            playMusicInfo.setAnalysis(false);
            if (playNewMedia(downloadUrl)) {
                parseCloudMedia(downloadUrl);
            }
        }
    }

    /**
     * Returns true when it started or resumed playback and false when it paused.
     */
    public boolean playOrPauseMusic() {
        boolean isRet = false;
        isStop = false;
        if (currentPlayStatus == PLAYING) {
            pause();
        } else {
            play();
            isRet = true;
        }
        return isRet;
    }

    /**
     * Replaces the whole playlist with this single file at position 0; only cloud type 2001 is
     * saved to the recent-play database.
     */
    public void playCloudMedia(FileBean file) {
        isStop = false;
        currentPlayPosition = 0;
        mediaList.clear();
        mediaList.add(file);
        currentPath = file.getSourcePath();
        musicName = file.getFileName();
        if (file.getCloudType() == 2001) {
            dbHelper.insertMusicOneInfo(file);
        }
        StringUtil.getPlayUrl(file, new StringUtil.IListenerDownLoadUrl() {
            @Override
            public void onListenerDownLoadUrl(String downloadUrl) {
                // parseCloudMedia runs even if playNewMedia fails; its result is then dropped by
                // the mediaUri check unless the URI was already current.
                playMusicInfo.setAnalysis(false);
                playNewMedia(downloadUrl);
                parseCloudMedia(downloadUrl);
            }
        });
    }

    /**
     * Returns false without loading when the user has stopped or when the engine cannot parse the
     * URI. On success the list player holds only this one item, mediaUri records it, and play()
     * arms the Handler timers.
     */
    private boolean playNewMedia(String uri) {
        if (isStop) {
            currentPlayStatus = BUFFERING;
            return false;
        }
        if (mLibVLC.isPlaying()) {
            mLibVLC.stop();
        }
        currentPlayStatus = BUFFERING;
        media = new Media(mLibVLC, uri);
        if (media.parse()) {
            media.release();
            mMediaListPlayer.getMediaList().clear();
            newMedia = new MediaWrapper(media);
            mMediaListPlayer.getMediaList().add(newMedia);
            mMediaListPlayer.playIndex(0);
            mediaUri = uri;
            play();
            return true;
        }
        return false;
    }

    /**
     * Cancels every timer so nothing polls or times out while paused; play() arms them again.
     */
    public void pause()
    //暂停
    {
        mLibVLC.pause();
        mHandler.removeMessages(1);
        mHandler.removeMessages(-1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(-2);

        currentPlayStatus = PAUSE;

    }

    /**
     * Setting isStop before stopping makes pending URL callbacks and playNewMedia refuse to start
     * the track.
     */
    public void stopFromUser() {
        isStop = true;
        stop();
    }

    /**
     * Leaves isStop untouched, so track changes that call it do not block later URL callbacks.
     */
    public void stop()
    //停止
    {
        if (mLibVLC != null) {
            mLibVLC.stop();
        }
        currentPlayStatus = STOP;
        mHandler.removeMessages(1);
        mHandler.removeMessages(-1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(-2);
    }

    /**
     * Stops playback, unregisters the screen-off receiver if registered, closes the database
     * helper and destroys the engine.
     */
    public void destory() {
        stop();
        if(isRegister)isListenerLockScreen(false);
        dbHelper.cleanUp();
        if (mLibVLC != null) {
            mLibVLC.destroy();
        }
    }

    /**
     * Clears the playlist, metadata, pending seek and drawable cache but keeps the engine and the
     * listener.
     */
    public void reset() {
        isStop = false;
        stop();
        currentPlayStatus = 0;
        mediaList.clear();
        musicName = "";
        singer = "";
        musicAlbum = "";
        playMusicInfo = new MusicInfo();
        seekPosition = -1;
        currentPath = "";
        if (filterDrawable.size() > 0)
            filterDrawable.clear();
    }

    /**
     * Relies on play(int) wrapping: at the last of 5 entries, position 4 + 1 = 5 plays entry 0.
     */
    public void playNext() {
        isStop = false;
        stop();
        play(currentPlayPosition + 1);
    }

    /**
     * At position 0, 0 - 1 = -1 wraps to the last entry.
     */
    public void playPrevioce() {
        isStop = false;
        stop();
        play(currentPlayPosition - 1);
    }


    /**
     * The mode is stored as a preference value, turned to a string and parsed to an int; all-loop
     * is the default, and an unknown mode plays nothing.
     */
    private void playByMode() {
        int mode = Integer.valueOf(SysApp.getSp().get("PLAY_MUSIC_MODIFY", CommConst.PLAY_MUSIC_MODE_V_ALL_LOOP).toString());
        switch (mode) {
            case CommConst.PLAY_MUSIC_MODE_V_ALL_LOOP:
                playNext();
                break;
            case CommConst.PLAY_MUSIC_MODE_V_SINGLE_LOOP:
                play(currentPlayPosition);
                break;
            case CommConst.PLAY_MUSIC_MODE_V_RANDOM:
                // Example with 5 entries at position 3: a draw of 3 becomes 5, which play(int)
                // wraps to 0. With 1 entry the draw is always 0, so it becomes 2 and wraps back to
                // 0.
                Random r = new Random(System.currentTimeMillis());
                int index = r.nextInt(mediaList.size());
                if (index == currentPlayPosition) {
                    index = currentPlayPosition + 2;
                }
                currentPlayPosition = index;
                play(currentPlayPosition);
                break;
        }
    }


    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {

        // Created once and reused, so reenableKeyguard acts on the same lock that disabled the
        // keyguard.
        private KeyguardManager mKeyguardManager = null;
        private KeyguardManager.KeyguardLock mKeyguardLock = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log.i(intent.toString());
            // Acts only while audio is playing and the per-user lockScreenSet_display setting
            // exists and is not "false". It then disables the keyguard and opens the music lock
            // screen; a screen-off with the music stopped gives the keyguard back.
            if (action.equals("android.intent.action.SCREEN_OFF") || action.equals("android.intent.action.SCREEN_ON")) {
                Object o = SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "lockScreenSet_display");
                if (o == null || String.valueOf(o).equals("false")) return;
                if (mLibVLC.isPlaying()) {
                    if (mKeyguardLock == null) {
                        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        mKeyguardLock = mKeyguardManager.newKeyguardLock("zdLock 1");
                    }
                    mKeyguardLock.disableKeyguard();
                    SysApp.getAppContext().startActivity(zdLockIntent);
                } else if (mKeyguardLock != null) {
                    mKeyguardLock.reenableKeyguard();
                }
            }
        }
    };

    /**
     * The poll timer restarts so the next tick reports the seek target; while paused no tick is
     * sent and seekPosition waits until playback resumes.
     */
    public void seek(long time) {
        mLibVLC.setTime(time);
        playMusicInfo.setProgress(time);
        seekPosition = time;
        mHandler.removeMessages(1);
        if (currentPlayStatus != PAUSE) {
            mHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    private void parseCloudMedia(final String uri) {
        // Parsing runs on a pool thread. Results are applied on the main thread, and only while
        // uri is still the current media.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final MusicInfo musicInfo = new MusicInfo();
                musicInfo.parseMusicByUrl(uri);
                musicInfo.setAnalysis(true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!uri.equals(mediaUri)) return;
                        singer = musicInfo.getSinger();
                        musicAlbum = musicInfo.getAlbum();
                        playMusicInfo = musicInfo;
                        bm = musicInfo.getMusicBmp();
                        if (mediaListener != null) mediaListener.getMediaInfo(musicInfo);
                    }
                });
            }
        });
    }

    /**
     * Singer and album come from the MediaBean, not from parsed tags; artwork is loaded from the
     * song and album ids. The result is kept only if the local path still equals mediaUri, which
     * playNewMedia set to that path.
     */
    private void parseLocalMedia(final MediaBean media) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final MusicInfo musicInfo = new MusicInfo();
                musicInfo.setPath(media.getLocalPath());
                musicInfo.parseMusicByFile();
                final Bitmap artwork = MusicUtils.getArtwork(mContext, media.getSongId(), media.getAlbumId(), false);
                musicInfo.setMusicBmp(artwork);
                musicInfo.setAnalysis(true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!media.getLocalPath().equals(mediaUri)) return;
                        singer = media.getSingerName();
                        musicAlbum = media.getAlbumName();
                        bm = artwork;
                        playMusicInfo = musicInfo;
                        if (mediaListener != null) mediaListener.getMediaInfo(musicInfo);
                    }
                });
            }
        });
    }

    /**
     * Returns the drawable cached for the current bitmap, or null if none was set for it.
     */
    public Drawable getFilterDrawable() {
        return filterDrawable.get(bm);
    }

    public void setFilterDrawable(Drawable mDrawable) {
        filterDrawable.clear();
        filterDrawable.put(bm, mDrawable);
    }

    public int getCurrentStatus() {
        return currentPlayStatus;
    }

    /**
     * Falls back to a string resource when the singer is empty; getAlbum does the same for the
     * album.
     */
    public String getSinger() {
        return TextUtils.isEmpty(singer) ? mContext.getString(R.string.unknown_artist) : singer;
    }

    public String getAlbum() {
        return TextUtils.isEmpty(musicAlbum) ? mContext.getString(R.string.unkown) : musicAlbum;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String name) {
        this.musicName = name;
    }

    public MusicInfo getPlayMusicInfo() {
        return playMusicInfo;
    }

    /**
     * Handler bound to the Looper of the thread that created the manager. Message 1 polls
     * progress, -1 fails the track, -2 checks URL reachability and 2 rechecks a stall.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only a failed request matters: it sends -1, and a successful response is
                // ignored.
                case - 2:
                    RequestManager.checkUrlRequest(mediaUri, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mHandler.sendEmptyMessage(-1);
                        }
                    });
                    break;
                // With tracks in the list it advances to the next one and reports -1; with an
                // empty list it only reports -2.
                case -1:
                    log.e("err:");
                    //播放错误
                    stop();
                    if (mediaList.size() > 0) {
                        playNext();
                        if(mediaListener!=null){
                            mediaListener.onError(-1);
                        }
                    } else {
                        if (mediaListener != null) {
                            mediaListener.onError(-2);
                        }
                    }
                    break;
                // While playing, each tick cancels the pending failure and URL checks and arms a
                // new 1 s poll and a 30 s failure timeout, so -1 fires only after 30 s without a
                // tick that sees playback.
                case 1:
                    if (mLibVLC.isPlaying()) {
                        if (mLibVLC.getLength() >= mLibVLC.getTime()) {
                            currentPlayStatus = PLAYING;
                        } else {
                            currentPlayStatus = PLAY_END;
                            playByMode();
                        }
                        mHandler.removeMessages(-1);
                        mHandler.removeMessages(-2);
                        mHandler.removeMessages(2);
                        if (mediaListener != null) {
                            playMusicInfo.setLenght(mLibVLC.getLength());
                            playMusicInfo.setProgress(mLibVLC.getTime());
                            if (seekPosition > 0) {
                                mediaListener.onProgress(currentPlayStatus, seekPosition);
                                seekPosition = -1;
                            } else {
                                mediaListener.onProgress(currentPlayStatus, mLibVLC.getTime());
                            }
                            //目前有播放时间
                            mediaListener.getMediaTime(mLibVLC.getLength());
                        } else {
                            log.e("没有设置事件监听");
                        }
                        //如果正在播放 1s 检测一次
                        mHandler.sendEmptyMessageDelayed(1, 1 * 1000l);
                        //30s  安全时间
                        mHandler.sendEmptyMessageDelayed(-1, 30 * 1000l);
                    } else {
                        //未开始播放
                        if (mLibVLC.getLength() * mLibVLC.getTime() == 0) {
                            currentPlayStatus = BUFFERING;
                            mHandler.sendEmptyMessageDelayed(1, 1 * 1000l);
                        } else {
                            //到播放结束
                            if (mLibVLC.getLength() > 0
                                    && mLibVLC.getLength() - mLibVLC.getTime() <= 1000
                                    ) {
                                currentPlayStatus = PLAY_END;
                                log.e("play end,play next");
                                playByMode();
                            }
                            //30s 检测一次
                            else {
                                log.e("play stop");
                                currentPlayStatus = BUFFERING;
                                mHandler.sendEmptyMessageDelayed(2, 30 * 1000l);
                            }
                        }
                        if (mediaListener != null) {
                            mediaListener.onProgress(currentPlayStatus, mLibVLC.getTime());
                        }
                    }
                    break;
                case 2:
                    // Still buffering after the 30 s wait counts as the end of the track;
                    // otherwise polling resumes.
                    if (currentPlayStatus == 2) {
                        currentPlayStatus = PLAY_END;
                        playByMode();
                    } else {
                        mHandler.sendEmptyMessageDelayed(1, 1 * 1000l);
                    }
                    break;
            }
        }
    };

    /**
     * Times are engine milliseconds and statuses are the constants above. onError receives -1 when
     * a track fails, -2 when it fails with an empty list and -3 when play() is called with an
     * empty list.
     */
    public interface IMediaEventListener {
        public void onProgress(int status, long time);

        public void getMediaInfo(MusicInfo musicInfo);

        public void getMediaName(String name);

        public void getMediaTime(long time);
        public void onError(int status);
    }
}
