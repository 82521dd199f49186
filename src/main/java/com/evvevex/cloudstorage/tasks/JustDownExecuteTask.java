/*
 * Downloads one remote file for a FileBean on an AsyncTask worker thread and reports progress and
 * outcome to an optional list-row holder and through broadcasts. doInBackground builds a signed
 * URL from SysApp values and streams the response into a "z"-suffixed partial file, rewriting a
 * byte count in a ".cof" side file after each chunk so a later run can resume. It returns 1 when
 * done, 0 when stopped, -1 on error or missing setup, -2 on HTTP 404 and -8 when storage is short.
 * onPostExecute maps that code to bean status, database updates and broadcasts, and on success
 * renames the partial file.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.comm.TaskOperator;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.utils.CapacityUtil;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.view.adapter.DownTaskItemAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 文件只下不显示
 */
public class JustDownExecuteTask extends AsyncTask<String, Integer, Integer> {
    private final String TAG = "downTask";
    private Context mContext;
    private FileBean bean;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * Stays true until the response stream is obtained, so the 60-second timer task reports a
     * blocked download only while connecting or waiting for the server.
     */
    private boolean isBlock = true;

    public JustDownExecuteTask(FileBean bean, Context mContext) {
        super();
        this.bean = bean;
        this.mContext = mContext;
        // Taken from the bean at construction; it may be null, and every UI update below checks
        // for that, treating null as a download running with no visible row.
        this.holder = bean.getDownSurfaceHolder();
    }

    private DownTaskItemAdapter.SurfaceHolder holder;
    private boolean isStop;// 是否停止下载任务标识
    /**
     * Both paths are set in doInBackground and read in onPostExecute, which renames the first to
     * the second when the result is 1.
     */
    private String downingFilepath;
    private String downoverFilepath;
    /**
     * Set in whichever branch doInBackground takes, so onPostExecute can delete the side file
     * after a successful rename; it stays null if doInBackground returned before either branch.
     */
    private File configFile;

    @Override
    protected Integer doInBackground(String... params) {
        String filePath = bean.getAbsPath();
        long filesize = bean.getFileSize();

        // 判断文件空间是否足够
        if (!CapacityUtil.isStorageEnough(filesize)) {
            // Returning before any file or network work means nothing is created on disk when
            // space is short.
            return -8;
        }

        int progress = 0;
        String fileurl = filePath;
        String httpUrl = "";
        long downsize = 0;

        // 未获取到服务器地址
        if (SysApp.TerminalURL == null || SysApp.TerminalURL.length() <= 0) {
            return -1;
        }

        // 判断用户是否登录成功（成功则有app_token值，否则没有）
        if (SysApp.app_token == null || SysApp.app_token.length() <= 0) {
            return -1;
        }

        // 在文件路径中添加/api.php/1/files/panbox前缀
        fileurl = "/api.php/1/files/panbox" + fileurl;
        // 对新文件路径进行编码处理
        fileurl = StringUtil.getEncodeStr(fileurl);
        // 合成远程服务器下载路径
        httpUrl = SysApp.TerminalURL + fileurl;

        // 计算sign加密值
        String sign = StringUtil.getSignStr(fileurl, mContext);
        // The query string is appended after signing, so neither the token nor the sign itself is
        // part of the signed text.
        httpUrl += "?access_token=" + SysApp.app_token + "&sign=" + sign;

        HttpURLConnection conn = null;
        InputStream is = null;
        String configFilepath = "";
        RandomAccessFile raf = null;
        RandomAccessFile configRaf = null;

        long last = 0;
        long time = 0;

        // All three local paths mirror the remote path under the local root; for a remote
        // "/docs/a.txt" they end in "/docs/a.txt.cof", "/docs/a.txtz" and "/docs/a.txt".
        configFilepath = SysApp.LOCAL_ROOT_FLODER + "/" + filePath + ".cof";
        bean.setDownConfigPath(configFilepath);

        downingFilepath = SysApp.LOCAL_ROOT_FLODER + "/" + filePath + "z";
        downoverFilepath = SysApp.LOCAL_ROOT_FLODER + "/" + filePath;

        String localRoot = SysApp.LOCAL_ROOT_FLODER + "/";
        // Any path that, once canonical, falls outside the local root ends the task with -1 before
        // any file is opened.
        if (!isInsideFolder(localRoot, configFilepath)
                || !isInsideFolder(localRoot, downingFilepath)
                || !isInsideFolder(localRoot, downoverFilepath)) {
            return -1;
        }

        // 文件是否已经下载过，但未下载完毕
        if (FileUtil.hadFileDowned(configFilepath)) {
            Log.e(TAG, "\u6587\u4ef6\u66fe\u7ecf\u4e0b\u8f7d\u8fc7\uff0c\u4f46\u662f\u672a\u4e0b\u8f7d\u5b8c\u6bd5,\u8fdb\u5165\u65ad\u70b9\u7eed\u4f20");
            try {
                startTimer();
                BufferedReader br = null;
                File downingFile = null;
                configFile = new File(configFilepath);
                br = new BufferedReader(new InputStreamReader(new FileInputStream(
                        configFile)));
                long downedSize = 0;
                try {
                    // The side file holds the count as decimal text on its first line; if it does
                    // not parse, downedSize stays 0 and the partial file is rewritten from its
                    // start.
                    downedSize = Long.parseLong(br.readLine());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "err");
                } finally {
                    br.close();
                }
                Log.e(TAG, "downedSize+" + downedSize);

                // 临时文件
                configRaf = new RandomAccessFile(configFile, "rw");

                downingFile = new File(downingFilepath);
                raf = new RandomAccessFile(downingFile, "rw");
                // Mode "rw" creates the partial file if it is missing, and seeking to the saved
                // count lines new bytes up with the range requested below.
                raf.seek(downedSize); // 跳到上次下载的位置

                int len = 0;
                byte[] buffer = new byte[4096];
                Log.e(TAG, "\u7f51\u7edc\u8fde\u63a5\u521d\u59cb\u5316+");
                URL url = new URL(httpUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(60 * 1000);

                // 设置续传位置
                String rang = "bytes=";
                // An open-ended range such as "bytes=512000-" asks the server for everything from
                // that offset to the end.
                rang += downedSize + "-";
                conn.setRequestProperty("RANGE", rang);
                conn.setRequestProperty("User-Agent", "NetFox");
                int responseCode = conn.getResponseCode();

                // Only 404 gets its own code; other error statuses make getInputStream throw an
                // IOException, which is caught below and returns -1.
                if (responseCode == 404) {
                    return -2;
                }

                is = conn.getInputStream();

                isBlock = false;
                Log.e(TAG, "\u521d\u59cb\u5316\u5de5\u4f5c\u5b8c\u6bd5\uff0c\u8fdb\u884c\u4e0b\u8f7d\u64cd\u4f5c");

                // read returns -1 at end of stream, which ends the loop; the stop flag is checked
                // before writing, so a chunk read after a stop request is dropped.
                while ((len = is.read(buffer)) > 0) {
                    // 检查是否有停止标识
                    if (isStop()) {
                        return 0;
                    }

                    raf.write(buffer, 0, len);

                    downedSize += len;
                    // 生成下载完成百分比
                    progress = (int) ((downedSize * 1.0f / filesize) * 100);

                    if (last == 0) {
                        last = System.currentTimeMillis();
                    } else {
                        time += (System.currentTimeMillis() - last);
                        if (time > 1000) {
                            time = 0;
                            last = System.currentTimeMillis();
                        }
                    }

                    // The count is written after the data, so the stored value never exceeds the
                    // bytes already in the partial file; since the count only grows, its text is
                    // never shorter than the earlier text, so writing from offset 0 fully replaces
                    // it.
                    byte[] recordBytes = (downedSize + "").getBytes();
                    configRaf.seek(0);
                    configRaf.write(recordBytes);
                    publishProgress(progress);
                }
                publishProgress(progress);
                // Returning from inside the try still runs the finally block, which closes all
                // streams and disconnects on every exit path.
                return 1;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } finally {
                try {
                    if (is != null) is.close();
                    if (raf != null) raf.close();
                    if (configRaf != null) configRaf.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e2) {
                }
            }
        } else {
            FileOutputStream fos = null;
            try {
                startTimer();
                URL url = new URL(httpUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(60 * 1000);
                String rang = "bytes=";
                // downsize is still 0 here, so this branch always requests the whole file.
                rang += downsize + "-";
                conn.setRequestProperty("RANGE", rang);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                int responseCode = conn.getResponseCode();
                if (responseCode == 404) {
                    return -2;
                }

                is = conn.getInputStream();
                // The flag is cleared only after the server answered and the stream opened,
                // matching the resume branch.
                isBlock = false;
                File downingFile = new File(downingFilepath);
                // An existing partial file is removed so stale bytes beyond the new data cannot
                // remain when the download starts over.
                if (downingFile.exists()) {
                    downingFile.delete();
                }
                File parent = downingFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                downingFile.createNewFile();

                fos = new FileOutputStream(downingFile);
                byte[] buffer = new byte[4096];
                int len = 0;
                configFile = new File(configFilepath);

                // The side file is recreated empty so the count written in the loop starts from a
                // clean file.
                if (configFile.exists()) {
                    configFile.delete();
                }

                // 生成config临时文件
                if (!configFile.getParentFile().exists()) {
                    configFile.getParentFile().mkdirs();
                }
                configFile.createNewFile();
                raf = new RandomAccessFile(configFile, "rw");
                while ((len = is.read(buffer)) > 0) {
                    if (isStop()) {
                        return 0;
                    }

                    fos.write(buffer, 0, len);
                    downsize += len;
                    progress = (int) ((downsize * 1.0f / filesize) * 100);

                    if (last == 0) {
                        last = System.currentTimeMillis();
                    } else {
                        time += (System.currentTimeMillis() - last);
                        if (time > 1 * 1000) {
                            time = 0;
                            last = System.currentTimeMillis();
                        }
                    }
                    // Same scheme as the resume branch: the count is rewritten at offset 0 after
                    // each chunk is written to the partial file.
                    raf.seek(0);
                    byte[] recordBytes = (downsize + "").getBytes();
                    raf.write(recordBytes);
                    publishProgress(progress);
                }

                publishProgress(progress);
                fos.flush();
                fos.close();
                conn.disconnect();
                raf.close();
                is.close();
                return 1;
            } catch (MalformedURLException e) {
                Log.e(TAG, "e:" + e);
                return -1;
            } catch (IOException e1) {
                Log.e(TAG, "e1:" + e1);
                return -1;
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (raf != null) raf.close();
                    if (is != null) is.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e2) {
                }
            }
        }
    }

    public boolean isStop() {
        return isStop;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing, and the trailing
     * separator stops a sibling such as "/root2" from matching base "/root"; an IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 开启关闭的timer
     */
    private void startTimer() {
        // The timer and task are nulled by stopTimer, so each run after a stop builds fresh ones;
        // a cancelled TimerTask cannot be scheduled again.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                public void run() {
                    // Runs once on the timer thread 60 seconds after scheduling; if the stream has
                    // still not opened, it sets the bean to status 1004, updates the task to 1002
                    // and broadcasts status 2001.
                    if (isBlock == true) {
                        LogFactory.createLog("uploadBlock").i("\u4e0b\u8f7d\u6587\u4ef6   ===   " + bean.getFileName());
                        Intent it = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
                        bean.setFileStatus(1004);
                        TaskOperator.updataTaskStatus(bean, 1002);
                        it.putExtra("status", 2001);
                        mContext.sendBroadcast(it);
                    } else {
                        LogFactory.createLog("uploadBlock").i("\u6b63\u5e38\u5173\u95ed   ===   " + bean.getFileName());
                    }
                }
            };
        }

        // This is a single one-shot schedule; startTimer is called once per doInBackground run,
        // before the connection opens.
        if (mTimer != null && mTimerTask != null)
            mTimer.schedule(mTimerTask, 1000 * 60l);
    }

    /**
     * 关闭定时器
     */
    public void stopTimer() {
        // Timer.cancel discards any scheduled run, so a finished or stopped download no longer
        // triggers the blocked report.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        LogFactory.createLog("uploadClose").i("\u5173\u95ed\u7ebf\u7a0b   ===   " + (bean != null ? bean.getFileName() : "closed"));
    }

    @Override
    protected void onPostExecute(Integer result) {
        Intent it = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        Intent actIt = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
        // The bean status from before this method changes it is passed to TaskOperator as the
        // earlier status in each branch below.
        int initStatus = bean.getFileStatus();
        Log.e(TAG, "initStatus:" + initStatus);
        LogFactory.createLog("DOWNTASK").error("\u4efb\u52a1\u5b8c\u6210\uff0c\u7f16\u7801result = " + result);
        stopTimer();

        if (result == -301) {
            Log.d(TAG, "failed filename is  ===  " + bean.getFileName());
            bean.setFileStatus(1004);
            TaskOperator.updataTaskStatus(bean, initStatus);
            it.putExtra("status", 1001);
            mContext.sendBroadcast(it);
        }

        // Re-read from the bean so a holder attached after the task began is the one updated.
        holder = bean.getDownSurfaceHolder();

        /*
         * holder为空后进入后台下载。
         */
        if (holder == null) {
            // 成功
            if (result == 1) {
                bean.setFileStatus(1006);
                TaskOperator.updataTaskStatus(bean, initStatus);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
                File file = new File(downingFilepath);
                File fileOver = new File(downoverFilepath);
                file.renameTo(fileOver);
                if (configFile != null) {
                    configFile.delete();
                }
            } else if (result == -1) {
                bean.setFileStatus(1004);
                SysApp.getDbUtil().updataOperation(bean);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
            } else if (result == 0) {
                bean.setFileStatus(1009);
                TaskOperator.updataTaskStatus(bean, initStatus);
            } else if (result == -8) {
                bean.setFileStatus(1010);
                TaskOperator.updataTaskStatus(bean, initStatus);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
                it.putExtra("status", 1001);
                mContext.sendBroadcast(it);
            } else if (result == -2) {
                bean.setFileStatus(1011);
                TaskOperator.updataTaskStatus(bean, initStatus);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
            }
            // With no holder this extra status 1001 broadcast is sent for every result code, after
            // any branch-specific broadcasts.
            it.putExtra("status", 1001);
            mContext.sendBroadcast(it);
        } else {
            // 成功
            if (result == 1) {
                holder.pbDownload.setProgress(100);
                holder.tvStatus.setText(mContext.getString(R.string.downEnd));
                bean.setFileStatus(1006);
                TaskOperator.updataTaskStatus(bean, initStatus);
                actIt.putExtra("status", 1001);
                mContext.sendBroadcast(actIt);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
                File file = new File(downingFilepath);
                File fileOver = new File(downoverFilepath);
                file.renameTo(fileOver);
                if (configFile != null) {
                    configFile.delete();
                }
            } else if (result == -1) {
                holder.tvStatus.setText(mContext.getString(R.string.downFail));
                holder.ivStatus.setImageResource(R.drawable.task_status_fail);
                bean.setFileStatus(1004);
                SysApp.getDbUtil().updataOperation(bean);
                actIt.putExtra("status", 1001);
                mContext.sendBroadcast(actIt);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
            } else if (result == 0) {
                holder.tvStatus.setText(mContext.getString(R.string.pauseing));
                bean.setFileStatus(1009);
                holder.ivStatus.setImageResource(R.drawable.task_status_pause);
            } else if (result == -8) {
                holder.tvStatus.setText(mContext.getString(R.string.downFailBySpace));
                holder.ivStatus.setImageResource(R.drawable.task_status_fail);
                bean.setFileStatus(1010);
                TaskOperator.updataTaskStatus(bean, initStatus);
                actIt.putExtra("status", 1001);
                mContext.sendBroadcast(actIt);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
            } else if (result == -2) {
                holder.tvStatus.setText(mContext.getString(R.string.downFailDelFile));
                holder.ivStatus.setImageResource(R.drawable.task_status_fail);
                bean.setFileStatus(1011);
                TaskOperator.updataTaskStatus(bean, initStatus);
                actIt.putExtra("status", 1001);
                mContext.sendBroadcast(actIt);
                it.putExtra("status", 2001);
                mContext.sendBroadcast(it);
            }
        }

        if (result == 1) {
            switch (bean.getFileType()) {
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        // AsyncTask calls this instead of onPostExecute after cancel, so routing it through 0
        // applies the same stopped handling as a return of 0 from the read loop.
        onPostExecute(0);
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the database records status 1002 before
        // any network work starts.
        bean.setFileStatus(1002);
        SysApp.getDbUtil().updataOperation(bean);
        if (holder != null) {
            holder.pbDownload.setMax(100);
            holder.pbDownload.setVisibility(View.VISIBLE);
            holder.ivStatus.setImageDrawable(null);
            String text = String.format(mContext.getString(R.string.currentProgress), 0);
            holder.tvStatus.setText(text);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // The bean keeps the last percentage even when no holder is attached to display it.
        bean.setIntProgress(progress);
        if (holder != null) {
            holder.pbDownload.setProgress(progress);
            String text = String.format(mContext.getString(R.string.currentProgress),
                    progress);
            holder.tvStatus.setText(text);
        }
    }

    /**
     * The read loops check isStop between reads, and cancel(true) also interrupts the worker
     * thread. After cancel, AsyncTask calls onCancelled instead of onPostExecute, and it hands 0,
     * the stopped result, on to onPostExecute.
     */
    public void setStop(boolean isStop) {
        // The flag is set before the timer stops and the task is cancelled, so a read loop that
        // wakes from the interrupt sees it and returns 0.
        this.isStop = isStop;
        stopTimer();
        cancel(true);
    }

    public void updateSurfaceHoder() {
        // Lets the caller point this task at a holder newly set on the bean, so later progress
        // updates reach the current row.
        holder = bean.getDownSurfaceHolder();
    }

}
