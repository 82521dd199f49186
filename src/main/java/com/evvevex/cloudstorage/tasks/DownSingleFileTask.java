/*
 * Downloads one remote file into the app's download folder in the background, showing bytes, speed
 * and percent on the given views and then opening or reporting the result. doInBackground picks
 * between resuming and starting fresh by checking a ".cof" side file built from absPath; that file
 * holds the decimal count of bytes already written and is rewritten after every chunk.
 * onProgressUpdate and onPostExecute run on the UI thread, and setCancel is polled between chunks.
 * The Integer result is 1 for success, 0 for cancel and -1 for failure, and it drives both the
 * listener and onPostExecute.
 */
package com.evvevex.cloudstorage.tasks;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.DiskDownFileActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.LoginUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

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

/**
 * AsyncTask whose params are the download URL in params[0] and the path under the download folder
 * in params[1], with progress reported as three Integers.
 */
@SuppressLint("ShowToast")
public class DownSingleFileTask extends AsyncTask<String, Integer, Integer> {


    private ProgressBar progressBar;
    private TextView tvDownSpeed, tvDownSize;
    private long fileSize;

    /**
     * Byte count for a fresh download only; the resume branch uses its own local copy, which
     * starts from the value read from the config file.
     */
    private long downedSize = 0;
    private int downProgress = 0;
    private int downSpeed = 0;
    private DiskDownFileActivity uiActivity;
    /**
     * Set by setCancel and checked before the request and after each chunk is read, so a cancel
     * takes effect at the next chunk boundary.
     */
    private boolean isCancel = false;
    /**
     * When false, a successful download leaves the activity open and does not launch a viewer.
     */
    private boolean isOpen = true;
    /**
     * Time of the last speed label refresh, used in onProgressUpdate to limit refreshes to one per
     * second.
     */
    private long lastUpTime = 0;
    private iDownsLoadListener downloadListener;
    private String localPath;
    private String filename = "";
    /**
     * Relative path used only to name the ".cof" progress file under the local root folder.
     */
    private String absPath;

    public DownSingleFileTask(ProgressBar pd, TextView tvDownSpeed, TextView tvDownSize, long fileSize,
                              DiskDownFileActivity uiActivity, String absPath) {
        progressBar = pd;
        this.tvDownSpeed = tvDownSpeed;
        this.tvDownSize = tvDownSize;
        this.fileSize = fileSize;
        this.uiActivity = uiActivity;
        this.absPath = absPath;
        // The bar is always scaled 0 to 100 because the task publishes a percentage, not a byte
        // count.
        progressBar.setMax(100);
    }

    /**
     * 设置下载完成监听回调接口
     *
     * @param downComplete
     */
    public void setDowbLoadComplete(iDownsLoadListener downComplete) {
        downloadListener = downComplete;
    }

    protected Integer doInBackground(String... params) {
        // Starts as success; the catch blocks lower it to -1 and the cancel checks return 0.
        int flag = 1;
        if (!NetUtil.isLogin()) {
            return -1;
        }
        String configFilepath = SysApp.LOCAL_ROOT_FLODER + "/" + absPath + ".cof";
        long speedTime = 0;
        if (isCancel) {
            flag = 0;
            return flag;
        }
        // A config file left by an earlier run means part of the file is on disk, so the task
        // resumes from the recorded offset.
        if (FileUtil.hadFileDowned(configFilepath)) { // 需要断点续传
            InputStream inputStream = null;
            RandomAccessFile outputStream = null;
            RandomAccessFile configOutputStream = null;
            HttpURLConnection urlCon;
            BufferedReader br;
            // 续传时使用局部的已下载大小
            long downedSize = 0;
            try {
                checkInside(SysApp.LOCAL_ROOT_FLODER + "/", configFilepath);
                // 初始配置文件
                File configFile = new File(configFilepath);
                FileInputStream in = new FileInputStream(configFile);
                br = new BufferedReader(new InputStreamReader(in));
                try {
                    // A first line that is not a number restarts the resume from offset 0 rather
                    // than failing.
                    downedSize = Long.parseLong(br.readLine());
                } catch (NumberFormatException e) {
                    downedSize = 0;
                }
                in.close();
                br.close();
                configOutputStream = new RandomAccessFile(configFile, "rw");

                // 下载本地文件
                localPath = SysApp.LOCAL_ROOT_FLODER + "/download/" + params[1];
                checkInside(SysApp.LOCAL_ROOT_FLODER + "/download/", localPath);
                File file = new File(localPath);
                // 如果不存在就创建该文件在指定公共目录
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                outputStream = new RandomAccessFile(file, "rw");
                // 下载文件
                outputStream.seek(downedSize);
                URL downUrl = new URL(params[0]);
                urlCon = (HttpURLConnection) downUrl.openConnection();
                urlCon.setConnectTimeout(60000);
                // 设置开始下载位置
                String start = "bytes=" + downedSize + "-";
                urlCon.setRequestProperty("Range", start);
                urlCon.setRequestProperty("User-Agent", "NetFox");
                inputStream = urlCon.getInputStream();
                byte buffer[] = new byte[1024];
                int writeSize = 0;
                long lastTime = System.currentTimeMillis();
                // read returns -1 at end of stream, so the loop stops there; a 0 return would also
                // stop it.
                while ((writeSize = inputStream.read(buffer)) > 0) {
                    // 如果取消下载，关闭已经打开的流
                    long currentTime = System.currentTimeMillis();
                    if (currentTime == lastTime) {
                        if (writeSize > 0) {
                            downSpeed = writeSize;
                        } else {
                            downSpeed = 0;
                        }
                    } else {
                        // Integer division runs before the multiply, so 1024 bytes over 2 ms gives
                        // 512 * 1000 = 512000 bytes per second, while 1024 bytes over 1100 ms
                        // gives 0.
                        downSpeed = (int) (writeSize / (currentTime - lastTime)) * 1000;
                    }
                    lastTime = currentTime;
                    if (isCancel) {
                        flag = 0;
                        return flag;
                    }
                    // 记录起始时间
                    long startTimeNum = System.currentTimeMillis();
                    // 输出文件流
                    outputStream.write(buffer, 0, writeSize);
                    downedSize = downedSize + writeSize;
                    // Percent of the expected size, for example 512 of 2048 bytes gives 25; the
                    // float division keeps this from truncating to 0 before the multiply.
                    downProgress = (int) (1.0F * downedSize / fileSize * 100);
                    // 计算执行时间
                    if (lastTime == 0) {
                        lastTime = System.currentTimeMillis();
                    } else {
                        long nowTimeNum = System.currentTimeMillis() - startTimeNum;
                        if (speedTime > 200) {
                            speedTime = 0;
                        } else {
                            speedTime += nowTimeNum;
                        }
                    }

                    // 写入文件配置文件,更新进度
                    configOutputStream.seek(0);
                    configOutputStream.write(("" + downedSize).getBytes());
                    publishProgress((int) downedSize, downSpeed, downProgress);
                }
                // One last publish after the loop shows the final totals even when no chunk came
                // through.
                publishProgress((int) downedSize, downSpeed, downProgress);
                urlCon.disconnect();
                // The progress file is removed only after the stream ends normally; on cancel or
                // error it stays so the next run resumes.
                configFile.delete();
            } catch (MalformedURLException e) {
                flag = -1;
            } catch (IOException e) {
                flag = -1;
            } finally {
                // A null input stream means the connection never produced data, so the task closes
                // what it opened and returns -1; a return here replaces any value returned from
                // the try block.
                if (inputStream == null) {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (configOutputStream != null) {
                            configOutputStream.close();
                        }
                    } catch (IOException e) {
                    }
                    return -1;
                } else {
                    // On the normal and cancel paths all three streams were opened, so they are
                    // closed here and flag is kept unless a close fails.
                    try {
                        inputStream.close();
                        outputStream.close();
                        configOutputStream.close();
                    } catch (IOException e) {
                        return -1;
                    }
                }
            }
            return flag;
        } else {// 不需要续传
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            RandomAccessFile configOutputStream = null;
            HttpURLConnection urlCon;
            try {
                URL downUrl = new URL(params[0]);
                Log.i("", "downUrl:" + downUrl);
                urlCon = (HttpURLConnection) downUrl.openConnection();
                // The connection is opened before the local path is checked or created, so a
                // network failure leaves no new file on disk.
                inputStream = urlCon.getInputStream();

                // 下载本地文件
                localPath = SysApp.LOCAL_ROOT_FLODER + "/download/" + params[1];
                checkInside(SysApp.LOCAL_ROOT_FLODER + "/download/", localPath);
                File file = new File(localPath);
                // 如果不存在就创建该文件在指定公共目录
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
                outputStream = new FileOutputStream(file);

                // 创建配置文件
                File configFile = new File(configFilepath);
                // Deleting first clears any content left in an existing file, so the progress
                // record starts empty.
                if (configFile.exists()) {
                    configFile.delete();
                }
                configFile.createNewFile();
                configOutputStream = new RandomAccessFile(configFile, "rw");
                // 下载文件
                byte buffer[] = new byte[1024];
                int writeSize = 0;
                long startTimeNum = System.currentTimeMillis();
                long lastTime = System.currentTimeMillis();
                while ((writeSize = inputStream.read(buffer)) > 0) {
                    // 如果取消下载，关闭已经打开的流

                    long currentTime = System.currentTimeMillis();
                    // Here cancel is checked before the speed is computed, so a cancelled chunk is
                    // never written or counted.
                    if (isCancel) {
                        flag = 0;
                        return flag;
                    }
                    if (currentTime == lastTime) {
                        if (writeSize > 0) {
                            downSpeed = writeSize;
                        } else {
                            downSpeed = 0;
                        }
                    } else {
                        downSpeed = (int) (writeSize / (currentTime - lastTime)) * 1000;
                    }
                    lastTime = currentTime;
                    outputStream.write(buffer, 0, writeSize);
                    downedSize = downedSize + writeSize;
                    downProgress = (int) (1.0F * downedSize / fileSize * 100);
                    // 计算执行时间
                    if (lastTime == 0) {
                        lastTime = System.currentTimeMillis();
                    } else {
                        long nowTimeNum = System.currentTimeMillis() - startTimeNum;
                        if (speedTime > 200) {
                            speedTime = 0;
                        } else {
                            speedTime += nowTimeNum;
                        }
                    }
                    // 写入文件配置文件,更新进度
                    configOutputStream.seek(0);
                    configOutputStream.write((downedSize + "").getBytes());
                    publishProgress((int) downedSize, downSpeed, downProgress);
                    // startTimeNum is reset after each chunk, so the next elapsed-time measurement
                    // covers only the next iteration.
                    startTimeNum = System.currentTimeMillis();
                }
                publishProgress((int) downedSize, downSpeed, downProgress);
                outputStream.flush();
                urlCon.disconnect();
                configFile.delete();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                flag = -1;
            } catch (IOException e) {
                e.printStackTrace();
                flag = -1;
            } finally {
                // Any exception while closing, including one from a stream that was never opened,
                // makes the result -1.
                try {
                    if (configOutputStream != null) {
                        configOutputStream.close();
                    }
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                    return -1;
                }
            }
            return flag;
        }
    }

    /**
     * Resolves both paths to canonical form and rejects any target that does not sit under
     * baseDir. The trailing separator stops "/root/download" from accepting "/root/downloadX/f";
     * ".." parts and symbolic links are resolved before comparing.
     */
    private static void checkInside(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("Path outside of " + base);
        }
    }

    protected void onPreExecute() {
    }

    /**
     * values[0] is bytes downloaded, values[1] is speed in bytes per second and values[2] is
     * percent, in the order doInBackground publishes them.
     */
    protected void onProgressUpdate(Integer... values) {
        tvDownSize.setText(StringUtil.getSuitByteUnit(values[0]) + " / ");
        // The size and bar change on every chunk, but the speed label changes at most once per
        // second.
        if (System.currentTimeMillis() - lastUpTime >= 1000) {
            tvDownSpeed.setText(uiActivity.getString(R.string.speed) + StringUtil.getSuitByteUnit(values[1]) + "/s");
            lastUpTime = System.currentTimeMillis();
        }
        progressBar.setProgress(values[2]);
    }

    protected void onPostExecute(Integer result) {
        // A null result counts as a failure, so the switch always gets a defined code.
        if (result == null) {
            result = -1;
        }
        // The listener is told before any UI work, and it receives the same result, including
        // cancels and failures.
        if (downloadListener != null) {
            downloadListener.downloadComplete(result);
        }
        switch (result) {
            case 0:
                // The label is set twice and ends with the cancelDown text, while the toast shows
                // cancelByOne.
                tvDownSpeed.setText(uiActivity.getString(R.string.cancelByOne));
                ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.cancelByOne), 2 * 1000);
                tvDownSpeed.setText(uiActivity.getString(R.string.cancelDown));
                break;
            case 1:
                // On success the task records the operation and tries to open the file with a
                // matching app, and in every case it then closes the activity.
                if (isOpen) {
                    tvDownSpeed.setText(uiActivity.getString(R.string.downEnd));

                    uiActivity.saveOperation();
                    try {
                        // 查找并启动对应程序打开当前文件
                        uiActivity.startActivity(FileUtil.getSuitIntent(new File(localPath)));
                    } catch (ActivityNotFoundException e) {
                        // No app can handle this file type, so the user is shown the saved path
                        // instead.
                        ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.doNotOpenWay) + localPath, 3000);
                    }
                    uiActivity.finish();
                }
                break;
            case -1:
                tvDownSpeed.setText(uiActivity.getString(R.string.downFail));
                // The toast text depends on LoginUtil.detector, with net_cannot_use shown when it
                // returns false, and the activity closes after either one.
                if (LoginUtil.detector(uiActivity)) {
                    Toast.makeText(uiActivity.getApplicationContext(), R.string.delete_file_fail_no_file, 2 * 1000).show();
                } else {
                    ToastUtil.TextToast(uiActivity.getApplicationContext(), R.string.net_cannot_use, 2 * 1000);
                }
                uiActivity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only sets a flag, so the running download notices it at its next chunk and returns 0.
     */
    public void setCancel() {
        isCancel = true;
    }

    public void setIsOpen(boolean b) {
        isOpen = b;
    }

    /**
     * 文件下载完成后回调接口
     */
    public interface iDownsLoadListener {
        /**
         * Called on the UI thread from onPostExecute with 1, 0 or -1.
         */
        public void downloadComplete(int result);
    }
}
