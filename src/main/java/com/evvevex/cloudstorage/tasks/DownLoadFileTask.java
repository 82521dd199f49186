/*
 * Downloads one FileBean's file in the background, resuming from a partial copy when one exists,
 * and reports progress and outcome to an optional callback, the row's view holder, the task
 * database and broadcasts. onPreExecute records the start, then doInBackground checks for a
 * finished local copy, measures the partial file, checks free space, waits for StringUtil to
 * supply a URL and hands off to downloadFile. downloadFile streams an HTTP Range response into a
 * file whose name is the final name plus "z". onPostExecute turns the integer result into a file
 * status, renames the partial file on success and refreshes the row. A Timer that only logs is
 * armed around each wait, and setStop cancels the task, which the copy loop checks between chunks.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IProgressCallBack;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.CapacityUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.DownTaskItemAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DownLoadFileTask extends AsyncTask<String, Integer, Integer>
{
    private final String TAG = "downTask";
    
    private FileBean bean;
    
    private Context mContext;
    
    /**
     * Row views for this task; when null every UI update is skipped. It is taken from the bean in
     * the constructor, in updateSurfaceHoder and again in onPostExecute.
     */
    private DownTaskItemAdapter.SurfaceHolder holder;
    
    private IProgressCallBack callback;
    
    private CommonLog log = LogFactory.createLog(TAG);
    
    /**
     * Written only by setStop and read only by isStop; the copy loop stops through AsyncTask
     * cancellation instead.
     */
    private boolean isStop;
    
    /**
     * Partial path (final path plus "z"), chosen by downloadFile; onPostExecute renames it to
     * downoverFilepath on result 1.
     */
    private String downingFilepath;
    
    private String downoverFilepath;
    
    private File configFile;
    
    /**
     * Watchdog timer and its task; the task only logs once sixty seconds pass without stopTimer
     * being called.
     */
    private Timer mTimer = null;
    
    private TimerTask mTimerTask = null;
    
    /**
     * Set by the StringUtil listener; doInBackground polls until it is non-empty, and the values
     * "error" or a path starting with /storage/ select other outcomes.
     */
    private String downloadUrl = null;
    
    /**
     * On message 0 shows the failed text and icon if a row is bound; other messages are ignored.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    if (holder != null)
                    {
                        holder.tvStatus.setText(SysApp.getAppContext().getString(R.string.downFail));
                        holder.ivStatus.setImageResource(R.drawable.task_status_fail);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * The holder is read from the bean only now, so a row bound later needs updateSurfaceHoder.
     */
    public DownLoadFileTask(FileBean bean, Context context)
    {
        this.bean = bean;
        this.mContext = context;
        this.holder = bean.getDownSurfaceHolder();
    }
    
    /**
     * 下载方式监听器
     */
    public void setDownloadListener(IProgressCallBack callback)
    {
        this.callback = callback;
    }
    
    /**
     * Returns 1 when the finished file already exists in the download folder or the URL is a
     * /storage/ path, -8 when free space is short of the remaining bytes, and otherwise the result
     * of downloadFile.
     */
    @Override
    protected Integer doInBackground(String... params)
    {
        // 判断文件在本地是否存在
        File file = new File(SysApp.downloadPath + "/" + bean.getFileName());
        if (file.exists())
        {
            return 1;
        }
        else
        {
            long filesize = bean.getFileSize();
            publishProgress(0);
            long downsize = getDownloadedSize(bean);
            // With 2,500 of 10,000 bytes on disk the bar starts at 25; the 1f factor makes the
            // division floating point, so a zero file size gives no exception.
            publishProgress((int) ((downsize * 100 * 1f) / filesize));
            // 判断存储是否充足
            if (!CapacityUtil.isStorageEnough(filesize - downsize))
            {
                // Only the missing bytes must fit: 10,000 minus 2,500 needs 7,500 free.
                return -8;
            }
            else
            {
                // The URL arrives through a listener, so the thread polls downloadUrl below until
                // the listener has set it.
                StringUtil.getDownloadUrl(bean, new StringUtil.IListenerDownLoadUrl()
                {
                    @Override
                    public void onListenerDownLoadUrl(String url)
                    {
                        downloadUrl = url;
                        log.v("downloadUrl:" + downloadUrl);
                    }
                });
                // Arms the 60-second watchdog for the wait; it logs if no URL has arrived by then
                // but does not end the wait.
                startTimer();
                // 等待下载地址返回
                while (TextUtils.isEmpty(downloadUrl))
                {
                    
                }
                stopTimer();
                // A URL starting with /storage/ is taken as a file already on the device, so
                // success is reported without downloading.
                if (downloadUrl.startsWith("/storage/"))
                {
                    return 1;
                }
                return downloadFile(downsize);
            }
        }
        
    }
    
    public boolean isStop()
    {
        return isStop;
    }
    
    /**
     * Creates the timer and task lazily and schedules one run after 60 seconds. A TimerTask can be
     * scheduled only once, so stopTimer must null both between calls, which every caller here does
     * by pairing start and stop.
     */
    private void startTimer()
    {
        if (mTimer == null)
        {
            mTimer = new Timer();
        }
        
        if (mTimerTask == null)
        {
            mTimerTask = new TimerTask()
            {
                
                @Override
                public void run()
                {
                    log.e("下载阻塞");
                    
                }
            };
        }
        if (mTimer != null && mTimerTask != null)
        {
            mTimer.schedule(mTimerTask, 60000);
        }
    }
    
    /**
     * A cancelled Timer can never schedule again, so both objects are dropped; the null checks
     * make repeated calls harmless.
     */
    public void stopTimer()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
    
    /**
     * Runs on the UI thread. The callback, if set, receives the raw result, otherwise a status
     * 1001 broadcast goes out; another status 1001 broadcast is sent at the end in every case.
     */
    @Override
    protected void onPostExecute(Integer result)
    {
        Intent ui = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
        
        // Status before this method changes it, passed to TaskManager.updateTaskStatus along with
        // the updated bean.
        int initStatus = bean.getFileStatus();
        
        if (callback != null)
        {
            callback.executeResult(result);
        }
        else
        {
            Intent isetvice = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
            isetvice.putExtra("status", 1001);
            SysApp.getAppContext().sendBroadcast(isetvice);
        }
        
        log.v("initStatus:" + initStatus + "result:" + result);
        
        if (result == -301)
        {
            bean.setFileStatus(1004);
            // 更新数据库当前任务的状态
            TaskManager.updateTaskStatus(bean, initStatus);
        }
        // Re-read because the row may have been rebound while the task ran. Both branches set the
        // same statuses, but result 0 is saved through TaskManager only when no row is bound.
        holder = bean.getDownSurfaceHolder();
        if (holder == null)
        {
            if (result == 1)
            {
                bean.setFileStatus(1006);
                TaskManager.updateTaskStatus(bean, initStatus);// 更新数据库当前任务的状态
                
                // downingFilepath is still empty when doInBackground returned 1 before
                // downloadFile ran, so then nothing is renamed.
                if (!TextUtils.isEmpty(downingFilepath))
                {
                    File file = new File(downingFilepath);
                    if (file.exists())
                    {
                        file.renameTo(new File(downoverFilepath));
                    }
                }
                if (configFile != null)
                {
                    configFile.delete();
                }
            }
            else if (result == -1)
            {
                // Result -1 is saved through the database helper directly rather than TaskManager.
                bean.setFileStatus(1004);
                SysApp.getDbUtil().updateOperation(bean);
            }
            else if (result == 0)
            {
                bean.setFileStatus(1009);
                TaskManager.updateTaskStatus(bean, initStatus);
            }
            else if (result == -8)
            {
                bean.setFileStatus(1010);
                TaskManager.updateTaskStatus(bean, initStatus);
            }
            else if (result == -2)
            {
                bean.setFileStatus(1011);
                TaskManager.updateTaskStatus(bean, initStatus);
            }
        }
        else
        {
            if (result == 1)
            {
                holder.pbDownload.setProgress(100);
                holder.tvStatus.setText(SysApp.getAppContext().getString(R.string.downEnd));
                bean.setFileStatus(1006);
                TaskManager.updateTaskStatus(bean, initStatus);// 更新数据库当前任务的状态
                
                if (!TextUtils.isEmpty(downingFilepath))
                {
                    File file = new File(downingFilepath);
                    if (file.exists())
                    {
                        file.renameTo(new File(downoverFilepath));
                    }
                }
                if (configFile != null)
                {
                    configFile.delete();
                }
                
            }
            else if (result == -1)
            {
                holder.tvStatus.setText(SysApp.getAppContext().getString(R.string.downFail));
                holder.ivStatus.setImageResource(R.drawable.task_status_fail);
                bean.setFileStatus(1004);
                SysApp.getDbUtil().updateOperation(bean);
            }
            else if (result == 0)
            {
                holder.tvStatus.setText(SysApp.getAppContext().getString(R.string.pauseing));
                bean.setFileStatus(1009);
                holder.ivStatus.setImageResource(R.drawable.task_status_pause);
            }
            else if (result == -8)
            {
                holder.tvStatus.setText(SysApp.getAppContext().getString(R.string.downFailBySpace));
                holder.ivStatus.setImageResource(R.drawable.task_status_fail);
                bean.setFileStatus(1010);
                TaskManager.updateTaskStatus(bean, initStatus);
            }
            else if (result == -2)
            {
                holder.tvStatus.setText(SysApp.getAppContext().getString(R.string.downFailDelFile));
                holder.ivStatus.setImageResource(R.drawable.task_status_fail);
                bean.setFileStatus(1011);
                TaskManager.updateTaskStatus(bean, initStatus);
            }
        }
        ui.putExtra("status", 1001);
        SysApp.getAppContext().sendBroadcast(ui);
    }
    
    /**
     * Marks the task 1002 in the database before background work starts and sets the bar's maximum
     * to 100 to match the percentages published later.
     */
    @Override
    public void onPreExecute()
    {
        log.i("onPreExecute");
        bean.setFileStatus(1002);
        SysApp.getDbUtil().updateOperation(bean);// 改变任务的状态
        if (callback != null)
        {
            callback.progress(0);
        }
        if (holder != null)
        {
            holder.pbDownload.setMax(100);
        }
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        int progressNum = progress[0];
        // Kept on the bean so a row bound later can show the current percentage.
        bean.setIntProgress(progressNum);
        if (holder != null)
        {
            holder.pbDownload.setVisibility(View.VISIBLE);
            // The status icon is cleared while the bar shows progress.
            holder.ivStatus.setImageDrawable(null);
            holder.pbDownload.setProgress(progressNum);
            String text =
                String.format(SysApp.getAppContext().getString(R.string.currentProgress), progressNum);
            holder.tvStatus.setText(text);
        }
        
    }
    
    /**
     * cancel(true) also interrupts the worker; the copy loop sees isCancelled after its next read,
     * saves the byte count and returns 0.
     */
    public void setStop(boolean isStop)
    {
        this.isStop = isStop;
        stopTimer();
        cancel(true);
        
    }
    
    public void updateSurfaceHoder()
    {
        holder = bean.getDownSurfaceHolder();
    }
    
    /**
     * Chooses the partial and final paths, requests bytes from downsize onward and writes them
     * into the partial file. Returns 1 on completion, 0 on cancellation, -2 on HTTP 404, and -1
     * for an empty or "error" URL, a path outside the download folder, or an I/O failure.
     */
    public Integer downloadFile(long downsize)
    {
        long filesize = bean.getFileSize();
        int downProgress = 0;
        if (TextUtils.isEmpty(downloadUrl) || downloadUrl.equals("error"))
        {
            return -1;
        }
        publishProgress(downProgress);
        // A partial size at or beyond the full size cannot be resumed, so the download restarts at
        // byte 0.
        if (downsize >= filesize)
        {
            downsize = 0;
        }
        if (downsize > 0)
        {
            // Resumes only when the partial file beside the bean's target path exists; otherwise
            // the download restarts in the download folder.
            if (new File(bean.getTargetPath() + "z").exists())
            {
                downingFilepath = bean.getTargetPath() + "z";
                downoverFilepath = bean.getTargetPath();
            }
            else
            {
                // 断点有问题
                downsize = 0;
                downingFilepath = SysApp.downloadPath + "/" + bean.getFileName() + "z";
                downoverFilepath = SysApp.downloadPath + "/" + bean.getFileName();
                // Rejects file names that would resolve outside the download folder, such as ones
                // containing "../".
                if (!isInDownloadFolder(downingFilepath) || !isInDownloadFolder(downoverFilepath))
                {
                    return -1;
                }
            }
        }
        else
        {
            downingFilepath = SysApp.downloadPath + "/" + bean.getFileName() + "z";
            downoverFilepath = SysApp.downloadPath + "/" + bean.getFileName();
            if (!isInDownloadFolder(downingFilepath) || !isInDownloadFolder(downoverFilepath))
            {
                return -1;
            }
        }
        
        // Pointing the target path at the final name lets getDownloadedSize find its "z" file on
        // the next run.
        bean.setTargetpath(downoverFilepath);
        
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        RandomAccessFile outputStream = null;
        try
        {
            startTimer();
            conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(60 * 1000);// 设置超时时间为60秒
            // An open-ended range such as bytes=2500- asks for everything from that offset on.
            String range = "bytes=" + downsize + "-";
            conn.setRequestProperty("Range", range);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // On 404 up to one buffer of the error body is logged and -2 is returned without
            // touching any file.
            if (conn.getResponseCode() == 404)
            {
                log.e("code:" + conn.getResponseCode());
                InputStream in = conn.getErrorStream();
                byte[] bytes = new byte[111256];
                if (in != null)
                {
                    in.read(bytes);
                    in.close();
                    String content = new String(bytes);
                    log.e("content:" + content);
                }
                return -2;
            }
            inputStream = conn.getInputStream();
            
            File tempFile = new File(downingFilepath);
            File parentFile = tempFile.getParentFile();
            if (!parentFile.exists())
            {
                parentFile.mkdirs();
            }
            
            // A missing partial file means the offset no longer matches any saved bytes, so
            // writing restarts at 0.
            if (!tempFile.exists())
            {
                tempFile.createNewFile();
                downsize = 0;
            }
            
            outputStream = new RandomAccessFile(tempFile, "rw");
            byte[] buffer = new byte[5 * 1024];
            int readSize = 0;
            // Seeking to downsize places resumed bytes directly after those already saved.
            outputStream.seek(downsize);
            while ((readSize = inputStream.read(buffer)) > 0)
            {
                // The watchdog is stopped per chunk and re-armed after writing, so it logs only
                // when one read stalls for 60 seconds.
                stopTimer();
                if (isCancelled())
                {
                    outputStream.close();
                    // Persists the bytes written so far so the next run can resume from them.
                    bean.setTransmissionProgress(String.valueOf(downsize));
                    SysApp.getDbUtil().updateFileProgress(bean);
                    return 0;// 暂停
                }
                outputStream.write(buffer, 0, readSize);
                downsize += readSize;
                // After 7,500 of 10,000 bytes this gives 75.
                downProgress = (int) ((downsize * 100 * 1f) / filesize);
                
                log.v("downsize:" + downsize);
                publishProgress(downProgress);
                
                if (callback != null)
                {
                    // The callback receives a byte count, not the percentage sent to the row.
                    callback.progress(downsize);
                }
                startTimer();
            }
            publishProgress(downProgress);
            conn.disconnect();
            inputStream.close();
            outputStream.close();
            
            stopTimer();
            // The hash is taken from the "z" file before it is renamed and only when the bean has
            // none; a hashing failure still returns 1.
            if (TextUtils.isEmpty(bean.getStrHashcode()))
            {
                try
                {
                    String fileHash = StringUtil.getFileSHA(downingFilepath).toLowerCase(Locale.CHINA);
                    
                    bean.setStrHashcode(fileHash);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            return 1;
        }
        catch (MalformedURLException e)
        {
            log.e("e:" + e);
            return -1;
            
        }
        catch (IOException e)
        {
            log.e("e3:" + e);
            
            return -1;
        }
        finally
        {
            // Runs on every return path, including the pause and 404 returns, so streams and the
            // connection are released there too.
            stopTimer();
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    log.e("e4:" + e);
                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    log.e("e5:" + e);
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
    
    /**
     * 获取当前下载的文件大小
     * 
     * @param file
     * @return 已下载的字节数
     */
    private boolean isInDownloadFolder(String path)
    {
        // Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
        // separator keeps a sibling such as /downloads2/x from matching /downloads; an IOException
        // counts as outside.
        try
        {
            String base = new File(SysApp.downloadPath + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    private long getDownloadedSize(FileBean file)
    {
        long downsize = 0;
        
        // Uses the target path from the bean field, returning the "z" file's length or 0 when it
        // is absent.
        File oldFile = new File(bean.getTargetPath() + "z");
        if (oldFile.exists())
        {
            downsize = oldFile.length();
        }
        return downsize;
    }
    
}
