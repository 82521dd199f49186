/*
 * Keeps the set of auto-backup folders, watches them for file changes, and turns local files into
 * upload tasks. The folder list lives in the shared SysApp.autoBackUpFolderPath, with entries
 * prefixed "photo:" or "video:". initWatchingFolder adds or drops those default entries according
 * to the backup flags, and startWatching, stopWatching and updataPath run one MultiFileObserver
 * per entry. startUpload queues one file and skips it if it is already queued, while
 * startAutoUpload queues every file that GetUnBackUpFileTask reports for the folder list. Both
 * hand their FileBean lists to TaskManager and broadcast a start request when
 * SysApp.hasUpLoading() is true.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumImageShowBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FolderBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.MultiFileObserver;
import com.evvevex.cloudstorage.utils.DeviceUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutoBackUpTask {

    private Context ctx;

    private MultiFileObserver mMultiFileObserver;
    private static AutoBackUpTask backUptask;

    private final String T = "AutoBackUpTask";
    /**
     * startWatching adds every observer it starts to this list so that stopWatching can stop them;
     * stopWatching does not remove them from it.
     */
    private List<MultiFileObserver> fileObservers = new ArrayList<MultiFileObserver>();
    private CommonLog log = LogFactory.createLog(T);
    /**
     * 用于监听线程是停止，避免进入过多的线程
     */
    public volatile boolean isStopUp = false;

    private AutoBackUpTask(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Creates the shared instance on the first call and returns it after that; only the Context
     * passed on that first call is kept.
     */
    public static AutoBackUpTask getInstance(Context ctx) {
        if (backUptask == null)
            backUptask = new AutoBackUpTask(ctx);
        return backUptask;
    }

    /**
     * 将文件夹添加到备份文件夹列表,并保存到当前用户的配置中
     *
     * @param pfb
     */
    public void setDefaultFolder(FolderBean pfb) {
        String path = pfb.path;
        String folderName = pfb.foldername;
        // A null or empty path is ignored. Otherwise the entry goes into the in-memory list and is
        // also stored under the current user as the pair {folderName, path}.
        if (path != null && path.length() > 0) {
            SysApp.autoBackUpFolderPath.add(path);
            SysApp.getSp().putMultiKv2Region(SysApp.getCurrentUser(),
                    new String[][]{{folderName, path}});
        }
    }

    /**
     * 监听paths路径下发生变化的文件
     */
    public void startWatching() {


        List<String> paths = SysApp.autoBackUpFolderPath;
        //当文件夹更新时,备份文件夹不允许添加或删除文件夹,防止并发,添加同步锁
        synchronized (SysApp.autoBackUpFolderPath) {
            for (String path : paths) {
                //只取得文件地址,去除type
                path = path.substring(path.indexOf(":") + 1);
                mMultiFileObserver = new MultiFileObserver(ctx, path);
                fileObservers.add(mMultiFileObserver);//将新开启的线程添加进list,用于方便管理
                mMultiFileObserver.startWatching();
            }
        }
    }

    /**
     * Bit 1 of backupType selects photos and bit 2 selects videos. For each selected bit, the
     * matching SysApp flag decides between removing every entry with that prefix and adding a
     * default DCIM/Camera entry when none exists. For example, 3 with isBackUpPhoto true and
     * isBackUpVideo false adds "photo:" plus the DCIM path plus "/Camera" if it is missing, and
     * drops each "video:" entry.
     */
    public void initWatchingFolder(int backupType) {
        List<String> paths = SysApp.autoBackUpFolderPath;
        if ((backupType & 1) == 1) {
            if (!SysApp.isBackUpPhoto) {
                //删除存在的photo
                List<String> delFolders = new ArrayList<String>();
                //当文件夹更新时,备份文件夹不允许添加或删除文件夹,防止并发,添加同步锁
                synchronized (SysApp.autoBackUpFolderPath) {
                    for (String photoFolder : paths) {
                        if (photoFolder.startsWith("photo:")) {
                            // Matches are collected first and removed after the loop, because
                            // removing them during the for-each would throw
                            // ConcurrentModificationException.
                            delFolders.add(photoFolder);
                        }
                    }

                    SysApp.autoBackUpFolderPath.removeAll(delFolders);
                }
            } else {
                boolean isExistPhotoFolder = false;
                //当文件夹更新时,备份文件夹不允许添加或删除文件夹,防止并发,添加同步锁
                synchronized (SysApp.autoBackUpFolderPath) {
                    for (String s : paths) {
                        if (s.startsWith("photo:")) {
                            isExistPhotoFolder = true;
                        }
                    }
                }

                if (!isExistPhotoFolder) {
                    FolderBean pfb = new FolderBean();
                    // The photo and video defaults point at the same DCIM/Camera directory and
                    // differ only by their prefix.
                    pfb.path = "photo:" + Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM) + "/Camera";
                    pfb.foldername = "Camera";
                    setDefaultFolder(pfb);
                }
            }
        }
        if ((backupType & 2) == 2) {
            if (!SysApp.isBackUpVideo) {
                List<String> delFolders = new ArrayList<String>();
                //当文件夹更新时,备份文件夹不允许添加或删除文件夹,防止并发,添加同步锁
                synchronized (SysApp.autoBackUpFolderPath) {

                    for (String videoFolder : paths) {
                        if (videoFolder.startsWith("video:")) {
                            delFolders.add(videoFolder);
                        }
                    }

                    SysApp.autoBackUpFolderPath.removeAll(delFolders);
                }
            } else {
                boolean isExistVideoFolder = false;
                //当文件夹更新时,备份文件夹不允许添加或删除文件夹,防止并发,添加同步锁
                synchronized (SysApp.autoBackUpFolderPath) {
                    for (String s : paths) {
                        if (s.startsWith("video:")) {
                            isExistVideoFolder = true;
                        }
                    }
                }

                if (!isExistVideoFolder) {
                    FolderBean pfb = new FolderBean();
                    pfb.path = "video:" + Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM) + "/Camera";
                    pfb.foldername = "Camera";
                    setDefaultFolder(pfb);
                }
            }
        }
    }

    public void stopWatching() {
        synchronized (fileObservers) {
            for (MultiFileObserver mfo : fileObservers) {
                if (mfo != null) {
                    mfo.stopWatching();
                }
            }
        }

    }

    public void updataPath() {
        // Stopping first means that only observers built from the current folder list keep
        // watching once startWatching has run.
        stopWatching();
        startWatching();
    }

    /**
     * 开始上传单个文件
     */
    public void startUpload(String path, int type) {

        FileBean fb = new FileBean();
        fb.setSourcePath(path);

        boolean isExist = false;

        // Queued uploads are compared by exact source path, so a file that is already pending is
        // not added twice.
        List<FileBean> targetFiles = TaskManager.getTask(1);
        for (FileBean file : targetFiles) {
            if (file.getSourcePath().equals(fb.getSourcePath())) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {

            path.toLowerCase();
            String name = path.substring(path.lastIndexOf('/') + 1);
            fb.setFileName(name);

            // Takes the parent folder with its leading slash. For "/sdcard/DCIM/Camera/a.jpg" the
            // last '/' comes before "a.jpg" and the one before it precedes "Camera", so folder is
            // "/Camera" and upPath is "/" + the from string + the device name + "/Camera".
            String folder = path.substring(
                    path.lastIndexOf("/", path.lastIndexOf('/') - 1),
                    path.lastIndexOf('/'));
            String upPath = "/" + ctx.getString(R.string.from) + DeviceUtil.getDeviceName()
                    .trim() + folder;
            if (type == 3) {
                fb.setTargetpath(upPath);
            } else if (type == 4) {
                fb.setTargetpath(upPath);
            } else if (type == 6) {
                // Type 6 adds a millisecond timestamp to the name and takes the target from the
                // text after "Colud". "/x/Colud/docs/a.txt" becomes "/x/Colud/docs/a_123.txt",
                // giving target "/docs" and name "a_123.txt". The bean's source path stays the
                // original one, and types other than 3, 4 and 6 get no target.
                int index = path.lastIndexOf(".");
                String postfix = path.substring(index + 1);

                String tmpPath = path.substring(0, path.lastIndexOf("."));

                path = tmpPath + "_" + System.currentTimeMillis() + "." + postfix;

                String targetPath = path.substring(path.indexOf("Colud") + 5, path.lastIndexOf("/"));
                fb.setTargetpath(targetPath);
                String namedoc = path.substring(path.lastIndexOf('/') + 1);
                fb.setFileName(namedoc);
            }

            fb.setFileType(type);
            fb.setFileStatus(1000);

            String fileHash = null;
            // If hashing fails, the bean carries no hash but is still queued.
            try {
                fileHash = StringUtil.getFileSHA(fb.getSourcePath()).toLowerCase(Locale.getDefault());
                fb.setStrHashcode(fileHash);
            } catch (IOException e) {

                e.printStackTrace();
            }
            List<FileBean> flist = new ArrayList<FileBean>();
            flist.add(fb);
            TaskManager.addTaskList(flist, true, 1000);
            if (SysApp.hasUpLoading()) {
                sendStartUploadBroadcast();
            }

        }
    }

    /**
     * 将未备份的文件拼装成上传任务:子线程
     */
    public int startAutoUpload() {

        // Reset on each run so that a stop request from an earlier run does not end this one;
        // setting it from another thread ends the loop at its next file.
        isStopUp = false;
        GetUnBackUpFileTask getUnbackUpTask = new GetUnBackUpFileTask(ctx);
        List<FileBean> flist = new ArrayList<>();
        List<AlbumImageShowBean> unBackFiles = getUnbackUpTask.getUnBackFiles(
                SysApp.autoBackUpFolderPath);

        for (AlbumImageShowBean imageBean : unBackFiles) {
            if (isStopUp) {
                // Returning here discards everything gathered so far, so a stopped run queues
                // nothing.
                return -1;
            }
            if (imageBean == null) {
                continue;
            }
            FileBean fb = new FileBean();
            String localPath = imageBean.getPath();

            String name = localPath.substring(localPath.lastIndexOf('/') + 1);
            String folder = localPath.substring(
                    localPath.lastIndexOf("/", localPath.lastIndexOf('/') - 1),
                    localPath.lastIndexOf('/'));
            String upPath =
                    "/" + ctx.getString(R.string.from) + DeviceUtil.getDeviceName().trim() + folder;
            fb.setSourcePath(localPath);
            fb.setFileName(name);
            fb.setTargetpath(upPath);

            fb.setUserName(SysApp.getCurrentUser());

            fb.setFileType(imageBean.getFileType());
            fb.setFileStatus(1000);

            String fileHash = null;
            try {
                fileHash = StringUtil.getFileSHA(localPath).toLowerCase(Locale.getDefault());

                fb.setStrHashcode(fileHash);
            } catch (IOException e) {
                e.printStackTrace();
            }
            flist.add(fb);
        }
        TaskManager.addTaskList(flist, true, 1000);
        if (SysApp.hasUpLoading()) {
            sendStartUploadBroadcast();
        }
        // Returns the number of tasks queued, which is 0 when no unbacked file was found.
        return flist.size();
    }

    private void sendStartUploadBroadcast() {
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        intent.putExtra("status", 1011);
        ctx.sendBroadcast(intent);
    }
}
