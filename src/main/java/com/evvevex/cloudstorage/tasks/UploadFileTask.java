/*
 * Uploads one local file to a cloud server on a background thread, going to a private or a public
 * endpoint depending on whether the bean's target path starts with "/". Both paths first ask the
 * server whether enough free space remains. They then POST the file as a multipart entity whose
 * progress listener feeds publishProgress. When resuming from a nonzero offset, only a chunk
 * copied into a temporary file is sent. The private path first asks the server by hash whether the
 * file is already stored or where to resume, and for images it uploads and caches a thumbnail
 * after the last chunk. The fields offset, progress and totalSize are shared by the upload loops,
 * the listeners and onProgressUpdate. onPostExecute turns the integer result into bean status
 * codes, list-row views, database writes and broadcasts.
 */
package com.evvevex.cloudstorage.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IProgressCallBack;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.tasks.http.CustomMultipartEntity;
import com.evvevex.cloudstorage.utils.BitmapUtil;
import com.evvevex.cloudstorage.utils.CapacityUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.UploadTaskItemAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String parameters passed to execute are ignored; progress values are percentages (optionally
 * followed by a phase marker), and the Integer result is a status code read by onPostExecute and
 * the callback.
 */
public class UploadFileTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Bean being uploaded; status, size and transmitted-byte progress are written back into it as
     * the upload runs.
     */
    private FileBean file;
    /**
     * Optional listener; when it is null, onPostExecute sends a fallback broadcast instead of
     * calling it.
     */
    private IProgressCallBack callback;
    private File configFile;
    /**
     * Set only through setStop, which also cancels the task.
     */
    private boolean isStop;
    private long startTime;
    private final String logTag = "upTask";
    private CommonLog log = LogFactory.createLog(logTag);
    private Context mContext;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * Set by the watchdog timer task and cleared by stopTimer.
     */
    private boolean isBlock = true;

    private boolean isSuccess = false;
    /**
     * Holds the boolean returned by the last thumbnail upload.
     */
    private boolean isBitmap = true;

    /**
     * Byte length of the local file, taken at the start of each upload path and used as the
     * divisor for every percentage.
     */
    private long totalSize = 0;
    /**
     * Views of the list row showing this task; null when no row is bound, and re-read from the
     * bean by updateHolder.
     */
    private UploadTaskItemAdapter.SurfaceHolder surfaceHolder;
    /**
     * Byte position in the local file where the current chunk starts; the progress listeners read
     * it from the HTTP client's thread.
     */
    private long offset = 0;
    /**
     * Absolute number of bytes sent so far, computed as offset plus the bytes the current entity
     * has written.
     */
    private long progress = 0;

    /**
     * Chosen once in the constructor and used by doInBackground to pick the upload path.
     */
    private int upCloudFlag = 0;// 0:Private 1:Public

    /**
     * Bounds in pixels passed to BitmapUtil when building the image thumbnail.
     */
    private final int THUMBNAL_WIDTH = 300;
    private final int THUMBNAL_HEIGHT = 300;

    boolean isEnd = false;
    int j = 0;

    /**
     * getTargetPath must be non-null here. A path such as "/photos" selects the private path (0),
     * while "photos" selects the public one (1). The timer task is created eagerly so startTimer
     * has one ready.
     */
    public UploadFileTask(FileBean file, Context context) {
        super();
        this.file = file;
        this.mContext = context;
        this.surfaceHolder = file.getUpSurfaceHolder();
        if (file.getTargetPath().startsWith("/")) {
            upCloudFlag = 0;
        } else {
            upCloudFlag = 1;
        }
        initTimerTask();
    }

    /**
     * Must be set before execute for onPreExecute to report the initial zero progress to the
     * listener.
     */
    public void setUploadListener(IProgressCallBack callback) {
        this.callback = callback;
    }

    /**
     * Returns 1 when the server reports more free bytes than fileSize, and -301 when it does not;
     * with 1000 free and a fileSize of 1000 the result is -301 because the test is strict. A
     * missing token or a network failure returns -2, while a non-200 reply or a JSON parse failure
     * leaves -1. As a side effect it stores the reported total, used and free space on the current
     * account.
     */
    private int isDiskSpaceEnough(long fileSize) {
        LinkedList<BasicNameValuePair> nvps_SpaceInfo = new LinkedList<BasicNameValuePair>();
        nvps_SpaceInfo.add(new BasicNameValuePair("access_token",
                SysApp.currentAccount.getToken()));
        // sign
        String absPath_spaceInfo = "/api.php/1/account/info/";
        String tempString_spaceInfo = null;

        int returnCode = -1;
        if (null != SysApp.currentAccount.getToken()
                && SysApp.currentAccount.getToken().length() > 0) {
            // The sign is the MD5 of the API path followed by a query string carrying the token
            // and client credentials, so the server can check the request against the same string.
            tempString_spaceInfo = StringUtil.md5(absPath_spaceInfo
                    + "?access_token="
                    + SysApp.currentAccount.getToken()
                    + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
            nvps_SpaceInfo.add(new BasicNameValuePair("sign",
                    tempString_spaceInfo));
            nvps_SpaceInfo.add(new BasicNameValuePair("user_id",
                    String.valueOf(SysApp.currentAccount.getUserId())));
            // Form-encodes the token, sign and user id in UTF-8 so they are safe to append after
            // "?".
            final String spaceInfoQueryString = URLEncodedUtils.format(
                    nvps_SpaceInfo, "UTF-8");
            if (TextUtils.isEmpty(SysApp.currentAccount.getToken())) {
                return -1;
            }
            final String spaceInfoUrl = SysApp.currentAccount
                    .getCloudTerminalURL() + absPath_spaceInfo;
            HttpGet spaceInfoRequest = new HttpGet(spaceInfoUrl + "?"
                    + spaceInfoQueryString);
            // Sixty-second limits are applied to the connection-manager wait, the connect and the
            // socket read, and then set again by parameter name on the client.
            BasicHttpParams params = new BasicHttpParams();
            ConnManagerParams.setTimeout(params, 60 * 1000);
            HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
            HttpConnectionParams.setSoTimeout(params, 60 * 1000);
            HttpClient httpClient = null;
            httpClient = new DefaultHttpClient(params);
            httpClient.getParams().setParameter(
                    "http.connection.timeout", 60 * 1000);
            httpClient.getParams().setParameter(
                    "http.socket.timeout", 60 * 1000);
            try {
                HttpResponse spaceInfoResponse = httpClient
                        .execute(spaceInfoRequest);
                int spaceInfoStatusCode = spaceInfoResponse.getStatusLine()
                        .getStatusCode();
                if (200 == spaceInfoStatusCode) {
                    String spaceInfoString = EntityUtils.toString(
                            spaceInfoResponse.getEntity(), "UTF-8");

                    JSONObject joo;
                    joo = new JSONObject(spaceInfoString);
                    SysApp.currentAccount.setCloudTerminalTotalSpace(joo
                            .getString("total_space"));
                    SysApp.currentAccount.setCloudTerminalUsedSpace(joo
                            .getString("used_space"));
                    SysApp.currentAccount.setCloudTerminalFreeSpace(joo
                            .getString("free_space"));
                    // The free space arrives as a string and is parsed as a byte count before
                    // being compared.
                    long spaceleft = Long.parseLong(SysApp.currentAccount
                            .getCloudTerminalFreeSpace());
                    if (spaceleft > fileSize) {
                        returnCode = 1;
                    } else {
                        returnCode = -301;
                    }
                }
            } catch (ClientProtocolException e) {
                returnCode = -2;
            } catch (IOException e) {
                returnCode = -2;
            } catch (JSONException e) {
            }
        } else {
            returnCode = -2;
        }
        return returnCode;

    }

    /**
     * Runs on the background thread. A public target (flag 1) uses upFiles2PublicCloud; anything
     * else uses upFiles2PrivateCloud.
     */
    @Override
    protected Integer doInBackground(String... params) {
        return upCloudFlag == 1 ? upFiles2PublicCloud() : upFiles2PrivateCloud();

    }

    /**
     * For file type 4 it publishes the pair (100, 5) so the row shows the thumbnail text instead
     * of a percentage. It then builds a 300x300 thumbnail, uploads it with size tag "normal" and
     * caches it locally under the file hash. The result is 1 once uploadThumbBitmap returns
     * without throwing, whatever boolean it gives back, and -1 only when it throws. Other types
     * publish 100 and return 1.
     */
    private int upLoadThunbBitmap(File localFile, String fileHash, long fileSize, String filename) {
        int result = -1;
        int fileType = file.getFileType();
        if (4 == fileType) {
            publishProgress(100, 5);
            if (4 == fileType) {
                Bitmap iconBitmap = BitmapUtil.getLocalImgThumbnail(
                        localFile.getAbsolutePath(), THUMBNAL_WIDTH,
                        THUMBNAL_HEIGHT);
                try {
                    isBitmap = uploadThumbBitmap(iconBitmap, fileHash,
                            String.valueOf(fileSize), filename, "normal");
                    result = 1;
                } catch (Exception e) {
                    log.e("uploadThumbBitmap" + e);
                }

                // The local cache write is attempted even when the upload threw, and its own
                // failure only gets logged.
                try {
                    saveThumbAfterUpload(fileHash, iconBitmap);
                } catch (Exception e) {
                    log.e("saveThumbAfterUpload" + e);
                }
            }
        } else {
            publishProgress(100);
            result = 1;
        }
        return result;
    }

    public boolean isStop() {
        return isStop;
    }

    /**
     * Schedules a one-shot run 60 seconds from now. A cancelled java.util.Timer cannot schedule
     * again, and a TimerTask cannot be scheduled twice. Because stopTimer nulls both, this method
     * recreates whichever is missing before scheduling.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            initTimerTask();
        }

        if (mTimer != null && mTimerTask != null) {
            mTimer.schedule(mTimerTask, 1 * 60 * 1000);
        }
    }

    /**
     * Builds a task that, when it fires, only logs and leaves isBlock false; it fires only if 60
     * seconds pass without stopTimer or resetTimer.
     */
    private void initTimerTask() {
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    isBlock = true;
                    if (isBlock) {

                        log.e("isBlock");
                        isBlock = false;
                    }
                }
            };
        }
    }

    /**
     * 重置计时器
     */
    private void resetTimer() {
        // The private upload listener calls this on every transferred callback, so the one-shot
        // timer fires only after 60 seconds without any bytes being written. Each reset starts a
        // new Timer and its thread.
        stopTimer();
        startTimer();
    }

    /**
     * 停止计时器
     */
    private void stopTimer() {
        // Cancelling the Timer also ends its background thread, and nulling both fields lets
        // startTimer rebuild them.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        isBlock = false;
    }

    @Override
    protected void onPostExecute(Integer result) {
        log.i(" upLoad onPostExecute result:" + result);
        Intent ui = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
        int initStatus = file.getFileStatus();
        if (result == -1 || result == -301) {
            TaskManager.updateTaskStatus(file, 1001);

        }
        // Without a bound row, only a successful upload triggers the status 1002 broadcast.
        if (surfaceHolder == null) {
            if (result == 1) {
                file.setFileStatus(1005);
                file.setBackUpType(1);
                file.setCreateTime(System.currentTimeMillis() / 1000);
                ui.putExtra("status", 1002);
                mContext.sendBroadcast(ui);

            } else if (result == -1) {
                file.setFileStatus(1003);
                SysApp.getDbUtil().updateOperation(file);
            } else if (result == -2) {
                file.setFileStatus(1003);
                SysApp.getDbUtil().updateOperation(file);
            } else if (result == 0) {
                file.setFileStatus(1007);
            } else if (result == -301) {
                file.setFileStatus(1008);
            }

            // For -1 and -2 the database has already been updated, so TaskManager receives the
            // original status only for the other results.
            if (result != -1 && result != -2) {
                TaskManager.updateTaskStatus(file, initStatus);
            }
        } else {
            if (result == 1) {
                file.setFileStatus(1005);
                file.setBackUpType(1);
                file.setCreateTime(System.currentTimeMillis() / 1000);
                TaskManager
                        .updateTaskStatus(file, initStatus);

            } else if (result == -1) {
                file.setFileStatus(1003);
                surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFail));
                surfaceHolder.ivStatus
                        .setImageResource(R.drawable.task_status_fail);
                SysApp.getDbUtil().updateOperation(file);
            } else if (result == -2) {
                file.setFileStatus(1003);
                surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFail));
                surfaceHolder.ivStatus
                        .setImageResource(R.drawable.task_status_fail);
                SysApp.getDbUtil().updateOperation(file);
            } else if (result == 0) {
                file.setFileStatus(1007);
                TaskManager
                        .updateTaskStatus(file, initStatus);
                surfaceHolder.tvStatus.setText(mContext.getString(R.string.pauseing));
                surfaceHolder.ivStatus
                        .setImageResource(R.drawable.task_status_pause);
            } else if (result == -301) {
                file.setFileStatus(1008);
                surfaceHolder.ivStatus
                        .setImageResource(R.drawable.task_status_fail);
                surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFail));
                TaskManager
                        .updateTaskStatus(file, initStatus);

            }
            ui.putExtra("status", 1002);
            mContext.sendBroadcast(ui);

        }
        // Either the listener gets the raw result code, or a broadcast carrying status 1011 is
        // sent.
        if (callback != null) {
            callback.executeResult(result);
        } else {
            Intent iserver = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
            iserver.putExtra("status", 1011);
            mContext.sendBroadcast(iserver);
        }
    }

    @Override
    public void onPreExecute() {
        if (callback != null) {
            callback.progress(0L);
        }
        if (file.getFileStatus() != 1001) {
            file.setFileStatus(1001);
            Log.e("db", "onPreExecute");
            SysApp.getDbUtil().updateOperation(file);
        }

        if (surfaceHolder != null) {
            surfaceHolder.ivStatus.setImageDrawable(null);
            surfaceHolder.progress.setProgress(0);
            surfaceHolder.tvStatus.setText(String.format(mContext.getString(R.string.currentProgress), 0));
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (callback != null) {
            callback.progress(progress[0].intValue());
        }
        if (surfaceHolder != null) {
            int size = progress.length;
            if (size > 1) {

                // Thumbnail text is shown only for private targets, matching the flag chosen in
                // the constructor.
                if (progress[1] == 5 && file.getTargetPath().startsWith("/")) {
                    surfaceHolder.tvStatus.setText(mContext.getString(R.string.upThumb));
                }

            } else {
                int progressNum = progress[0];
                if (progressNum > 100) {
                    progressNum = 100;
                }
                file.setIntProgress(progressNum);
                if (surfaceHolder != null) {
                    surfaceHolder.progress.setProgress(progressNum);
                    surfaceHolder.tvStatus.setText(String.format(mContext.getString(R.string.currentProgress),
                            progressNum));
                }
            }
        }
    }

    // 保存缩略图到本地
    private void saveThumbAfterUpload(String hashcode, Bitmap iconBitmap)
            throws FileNotFoundException {
        String localFilePath = SysApp.LOCAL_THUMB_DIR + hashcode + ".zpng";
        FileOutputStream fos = new FileOutputStream(localFilePath);
        try {
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                log.e("close:" + e);
            }
        }
    }

    /**
     * cancel(true) interrupts the background thread if it is running. The upload loops and
     * progress listeners check isCancelled to save progress and shut down the HTTP connection.
     */
    public void setStop(boolean isStop) {
        this.isStop = isStop;
        stopTimer();
        this.cancel(true);
    }

    public void setBeanInitStatusCode() {
        // Changes only the in-memory bean; nothing is written to the database here.
        file.setFileStatus(1001);
    }

    public void updateHolder() {
        // Re-reads the row views from the bean, for example after the list has rebound this task
        // to a different row.
        surfaceHolder = file.getUpSurfaceHolder();
    }

    /**
     * Builds a multipart body by hand with a single part named "files" holding the bitmap as PNG;
     * PNG is lossless, so the quality argument has no effect. The query string carries the token,
     * hash, size, a sign from StringUtil.getSignStr and the thumbnail size tag. It returns true
     * only after the first line of the reply has been read, and false when no server URL is set or
     * any step throws. A null bitmap throws NullPointerException before the try block, which
     * reaches the caller.
     */
    private boolean uploadThumbBitmap(Bitmap iconBitmap, String fileHash,
                                      String fileSize, String fileName, String strSize)
            throws NullPointerException {
        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "******";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        iconBitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
        byte[] data = baos.toByteArray();

        String absPath = "/api.php/1/thumbnailup";
        String httpParams = "?access_token=" + SysApp.currentAccount.getToken()
                + "&hash=" + fileHash + "&size=" + fileSize + "&sign="
                + StringUtil.getSignStr(absPath) + "&thumbsize=" + strSize;

        boolean uploadStatus = false;
        if (null != SysApp.currentAccount.getCloudTerminalURL()
                && SysApp.currentAccount.getCloudTerminalURL().length() > 0) {
            String uploadThumbUrl = (SysApp.currentAccount.getCloudTerminalURL()+ absPath) + httpParams;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(uploadThumbUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(new Integer(60000));
                httpURLConnection.setReadTimeout(new Integer(60000));
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                httpURLConnection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                httpURLConnection.connect();
                DataOutputStream dos = new DataOutputStream(
                        httpURLConnection.getOutputStream());
                // Framing order: "--" plus the boundary and CRLF, the disposition header, a blank
                // line, the PNG bytes, CRLF, then the closing "--" plus the boundary plus "--".
                dos.writeBytes(twoHyphens + boundary + end);
                dos.writeBytes("Content-Disposition: form-data; name=\"files\"; filename=\""
                        + fileName + "\"" + end);
                dos.writeBytes(end);
                dos.write(data, 0, data.length);
                dos.writeBytes(end);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
                dos.flush();
                dos.close();

                InputStream is = httpURLConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader bReader = new BufferedReader(isr);

                String str = bReader.readLine();
                if (null != str) {
                    log.v("str  === " + str);
                }
                // Sets the row to 100 percent once the server has answered.
                publishProgress(100);
                is.close();
                // 关闭流
                httpURLConnection.disconnect();
                // 释放资源
                uploadStatus = true;
            } catch (Exception e) {
                log.e("e: " + e);
            } finally {
                if (null != httpURLConnection) {
                    httpURLConnection.disconnect();
                }
            }
        }
        return uploadStatus;
    }

    /**
     * 上传文件到个人空间
     */
    private Integer upFiles2PrivateCloud() {
        // Leading slashes are stripped and one trailing slash is added, so "//docs" becomes
        // "docs/" and "/" becomes an empty string.
        String targetPath = file.getTargetPath() + "/";
        while (true) {
            if (targetPath.startsWith("/")) {
                targetPath = targetPath.substring(1);
            } else {
                break;
            }
        }
        String filePath = file.getSourcePath();
        String filename = file.getFileName();
        String fileHash = file.getStrHashcode();
        File localFile = new File(filePath);
        totalSize = localFile.length();
        file.setFileSize(totalSize);
        // 2MB是缓存的大小可以自定义,如果内存比较小,可以根据当前可用内存确定缓存文件的大小
        long memorySize = getAvailMemory();
        int pageDataSize = 2 * 1024 * 1024;
        if (memorySize < pageDataSize) {
            pageDataSize = (int) memorySize / 2;
        }
        byte[] data = new byte[pageDataSize];

        // 检测上传文件是否超过可用空间，超过空间后续操作无法操作，不再进入
        long leftFilesize = totalSize - offset;
        int checkDiskSpaceFlag = isDiskSpaceEnough(leftFilesize);
        // Only a result of 1 continues; each negative space-check code is returned unchanged as
        // the task result.
        if (!(checkDiskSpaceFlag < 0)) {
            // 带MD5的文件上传接口，返回 -1 表示文件已上传完毕（秒传）
            // 大于等于0时为断点续传偏移位

            long upResult = uploadFileByHash(fileHash, targetPath + filename);
            offset = 0;
            if (upResult == -1)// 秒传成功
            {
                publishProgress(1);
                return 1;
            } else {
                // Only an offset inside the file is kept. For a 10000-byte file, 4000 gives offset
                // 4000, while 12000 or -5 leave it at 0 and the whole file is sent.
                if (upResult >= 0 && upResult < totalSize) {
                    offset = upResult;
                } else if (upResult >= totalSize) {
                    offset = 0;
                }

                long space = CapacityUtil.getUsedSpace();
                // 有断点续传偏移且剩余大小不小于已用空间时，按已用空间的4/5分段上传，否则整个文件一次上传
                long tempSpace = 0;
                // When resuming, the value from CapacityUtil.getUsedSpace sets the chunk size if
                // it is no larger than what remains. For example, totalSize 10000, offset 2000 and
                // space 5000 give tempSpace 4000, so num is 8000/4000 = 2. Otherwise tempSpace is
                // the whole file, and the remainder check makes num 1.
                if (offset > 0 && space <= totalSize - offset) {
                    tempSpace = 4 * space / 5;
                } else {
                    tempSpace = totalSize;
                }

                int num = (int) ((totalSize - offset) / tempSpace);
                if ((totalSize - offset) % tempSpace != 0) {
                    num++;
                }
                log.v("num:" + num);
                for (int i = 0; i < num; i++) {
                    log.v("i:" + i);
                    // Before each later chunk the server is asked again where to resume, since it
                    // may have stored more or fewer bytes than were sent.
                    if (i > 0) {// 第一次之后的上传需先询问断点续传的偏移位置，再上传
                        upResult = uploadFileByHash(fileHash, targetPath
                                + filename);
                        if (upResult == -1) {
                            publishProgress(1);
                            return 1;
                        }
                        if (upResult >= 0) {
                            offset = upResult;
                        }
                    }
                    log.e("offset:" + offset);
                    // For example, offset 4000 of 10000 bytes publishes 40.
                    publishProgress((int) (offset * 100.0F / totalSize));
                    // The first string is what gets signed: "/uploadFile?" plus the encoded target
                    // path and file name, with no leading slash. The buffer is then cleared and
                    // reused for the full request URL.
                    StringBuffer sb = new StringBuffer();
                    sb.append("/uploadFile");
                    sb.append("?");
                    sb.append(StringUtil.getEncodeStr(targetPath));
                    sb.append(StringUtil.getEncodeStr(filename));
                    String path = sb.toString();
                    sb.delete(0, sb.length());

                    sb.append(SysApp.currentAccount.getCloudTerminalURL());
                    sb.append("/uploadFile");
                    sb.append("?");
                    sb.append("access_token=");
                    sb.append(SysApp.currentAccount.getToken());
                    sb.append("&sign=");
                    sb.append(StringUtil.getUploadSignStr(path, mContext));
                    // The path parameter puts the leading "/" back in front of the stripped target
                    // path.
                    sb.append("&path=/");
                    sb.append(StringUtil.getEncodeStr(targetPath));
                    sb.append(StringUtil.getEncodeStr(filename));
                    sb.append("&hash=");
                    sb.append(fileHash);
                    sb.append("&offset=");
                    sb.append(offset);
                    sb.append("&size=");
                    sb.append(totalSize);
                    sb.append("&user_id=");
                    sb.append(SysApp.currentAccount.getUserId());
                    final String request = sb.toString();
                    log.v("request::" + path);
                    final HttpClient httpClient = new DefaultHttpClient();
                    HttpContext httpContext = new BasicHttpContext();
                    HttpPost httpPost = new HttpPost(request);
                    RandomAccessFile raf = null;
                    RandomAccessFile outputStream = null;
                    try {
                        // The listener runs on the thread writing the entity, and num is the
                        // number of bytes of this entity written so far. Each call records
                        // absolute progress and restarts the 60-second timer. On cancellation it
                        // saves progress and shuts down the client, so execute fails and the catch
                        // below returns -1.
                        CustomMultipartEntity multipartContent = new CustomMultipartEntity(
                                new CustomMultipartEntity.ProgressListener() {

                                    @Override
                                    public void transferred(long num) {
                                        progress = offset + num;
                                        publishProgress((int) (progress * 100.0F / totalSize));
                                        file.setTransmissionProgress(String
                                                .valueOf(progress));
                                        resetTimer();
                                        if (isCancelled()) {
                                            SysApp.getDbUtil()
                                                    .updateFileProgress(file);
                                            httpClient.getConnectionManager()
                                                    .shutdown();
                                        }
                                    }

                                });
                        raf = new RandomAccessFile(localFile,
                                "r");
                        if (isCancelled()) {
                            return -1;
                        }
                        // One temporary file, named after the upload, is reused for every chunk
                        // and deleted after each response.
                        String temppath = SysApp.LOCAL_ROOT_FLODER + "/temp/"
                                + file.getFileName();
                        final File tempFile = new File(temppath);
                        File parentFile = tempFile.getParentFile();
                        // When resuming, the loop seeks to offset and copies page-sized blocks
                        // into the temporary file until one more page would reach tempSpace. With
                        // a 2 MiB page and a 5 MiB tempSpace, it writes 2 MiB, continues because
                        // 2+2<5, writes 4 MiB, then stops because 4+2≥5, so this chunk is 4 MiB.
                        if (offset > 0) {
                            raf.seek(offset);
                            if (!parentFile.exists()) {
                                parentFile.mkdirs();
                            }
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            log.i("path:" + temppath);
                            tempFile.createNewFile();
                            outputStream = new RandomAccessFile(
                                    tempFile, "rw");
                            try {
                                int byteread = 0;
                                while ((byteread = raf.read(data)) != -1) {
                                    if (isCancelled()) {
                                        httpClient.getConnectionManager()
                                                .shutdown();
                                        return -1;
                                    }
                                    outputStream.write(data, 0, byteread);
                                    if (tempFile.length() + pageDataSize >= tempSpace) {
                                        log.i("break:" + tempFile.length());
                                        break;
                                    }

                                    publishProgress((int) (offset * 100.0F / totalSize));

                                }

                            } catch (IOException e) {
                                log.e("IOException:" + e);
                                return -1;
                            }
                            log.v("addPartTemp");
                            multipartContent.addPart("data", new FileBody(
                                    tempFile));
                        } else {
                            // From offset 0 the local file itself is the part, so nothing is
                            // copied.
                            multipartContent.addPart("data", new FileBody(
                                    localFile));
                        }
                        // The timer runs only around execute and is stopped once a response
                        // arrives.
                        startTimer();
                        httpPost.setEntity(multipartContent);
                        HttpResponse response = httpClient.execute(httpPost,
                                httpContext);

                        tempFile.delete();
                        int code = response.getStatusLine().getStatusCode();
                        stopTimer();
                        log.v("code:" + code);
                        // A 200 on the last chunk leads to the thumbnail step, whose result
                        // decides between 1 and -1. A 200 on an earlier chunk moves to the next
                        // iteration, and any other status ends the task with -1.
                        if (code == 200) {
                            if (i == num - 1) {
                                log.v("upLoadThunbBitmap:");
                                int result = upLoadThunbBitmap(localFile,
                                        fileHash, totalSize, filename);
                                return result == 1 ? 1
                                        : -1;
                            }
                        } else {
                            return -1;
                        }
                    } catch (Exception e) {
                        log.e("Exception:" + e);
                        stopTimer();
                        return -1;
                    } finally {
                        // Runs on every return path inside the try, so both file handles are
                        // closed even on success or cancellation.
                        closeQuietly(raf);
                        closeQuietly(outputStream);
                    }
                }
            }
        } else {
            return checkDiskSpaceFlag;
        }

        // Reached only when the loop finishes without its last chunk returning, for example when
        // num is 0.
        return -1;
    }

    /**
     * 上传文件到公共云
     */
    private Integer upFiles2PublicCloud() {
        String targetPath = file.getTargetPath() + "/";
        while (true) {
            if (targetPath.startsWith("/")) {
                targetPath = targetPath.substring(1);
            } else {
                break;
            }
        }
        String filePath = file.getSourcePath();
        String filename = file.getFileName();
        file.getStrHashcode();
        File localFile = new File(filePath);
        totalSize = localFile.length();
        file.setFileSize(totalSize);
        int pageDataSize = 2 * 1024 * 1024;// 2MB是缓存的大小可以自定义
        byte[] data = new byte[pageDataSize];
        // 检测上传文件是否超过可用空间，超过空间后续操作无法操作，不再进入
        long leftFilesize = totalSize - offset;
        int checkDiskSpaceFlag = isDiskSpaceEnough(leftFilesize);
        if (!(checkDiskSpaceFlag < 0)) {
            offset = 0;
            // 查询本地当前文件已经上传了多少
            offset = Long
                    .parseLong(SysApp.getDbUtil().queryFileProgress(file));
            long space = CapacityUtil.getUsedSpace();
            // 有断点续传偏移且剩余大小不小于已用空间时，按已用空间的4/5分段上传
            long tempSpace = Math.max(space, totalSize - offset);
            if (offset > 0 && space <= totalSize - offset) {
                tempSpace = 4 * space / 5;
            }
            int num = (int) ((totalSize - offset) / tempSpace);
            if ((totalSize - offset) % tempSpace != 0) {
                num++;
            }
            log.v("num:" + num);
            for (int i = 0; i < num; i++) {
                log.v("i:" + i);
                if (i > 0) {
                    // Later chunks start where the previous 200 reply left the stored progress.
                    offset = Long.parseLong(SysApp.getDbUtil()
                            .queryFileProgress(file));
                }
                log.v("offset:" + offset);
                publishProgress((int) (offset * 100.0F / totalSize));
                StringBuffer sb = new StringBuffer();
                sb.append(SysApp.currentAccount.getCloudTerminalURL());
                sb.append("/uploadFile2Public");
                sb.append("?");
                sb.append("path=");
                sb.append(StringUtil.getEncodeStr(targetPath));
                sb.append(StringUtil.getEncodeStr(filename));
                sb.append("&size=");
                sb.append(totalSize);
                sb.append("&offset=");
                sb.append(offset);
                // The server is told to overwrite only when resuming.
                if (offset > 0) {
                    sb.append("&over_write=true");
                }
                final String request = sb.toString();
                log.v("request::" + request);
                final HttpClient httpClient = new DefaultHttpClient();
                HttpContext httpContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(request);
                RandomAccessFile raf = null;
                RandomAccessFile outputStream = null;
                try {
                    CustomMultipartEntity multipartContent = new CustomMultipartEntity(
                            new CustomMultipartEntity.ProgressListener() {

                                @Override
                                public void transferred(long num) {
                                    progress = offset + num;
                                    publishProgress((int) (progress * 100.0F / totalSize));
                                    file.setTransmissionProgress(String
                                            .valueOf(progress));
                                    if (isCancelled()) {
                                        SysApp.getDbUtil().updateFileProgress(
                                                file);
                                        httpClient.getConnectionManager()
                                                .shutdown();
                                    }

                                }

                            });
                    raf = new RandomAccessFile(localFile, "r");
                    String temppath = SysApp.LOCAL_ROOT_FLODER + "/temp/"
                            + file.getFileName();
                    final File tempFile = new File(temppath);
                    File parentFile = tempFile.getParentFile();
                    // The temporary file is recreated here on every chunk, even when starting from
                    // 0.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    tempFile.createNewFile();
                    outputStream = new RandomAccessFile(
                            tempFile, "rw");
                    if (isCancelled()) {
                        httpClient.getConnectionManager().shutdown();
                        return -1;
                    }
                    if (offset > 0) {
                        raf.seek(offset);
                        try {
                            int byteread = 0;
                            while ((byteread = raf.read(data)) != -1) {
                                if (isCancelled()) {
                                    return -1;
                                }
                                publishProgress((int) (offset * 100.0F / totalSize));
                                outputStream.write(data, 0, byteread);
                                // Same stop rule as the private path: copying ends once another
                                // page would reach tempSpace.
                                if (tempFile.length() + pageDataSize >= tempSpace) {
                                    break;
                                }
                            }

                        } catch (IOException e) {

                        }
                        multipartContent.addPart("data",
                                new FileBody(tempFile));
                    } else {
                        multipartContent.addPart("data", new FileBody(localFile));
                    }
                    httpPost.setEntity(multipartContent);
                    HttpResponse response = httpClient.execute(httpPost,
                            httpContext);

                    // 服务器端返回的消息
                    String serverResponse = EntityUtils.toString(response
                            .getEntity());
                    int code = response.getStatusLine().getStatusCode();
                    log.v("code:" + code);

                    tempFile.delete();
                    if (code == 200) {
                        // Saving progress from the listener is what the next iteration reads back
                        // as its offset.
                        file.setTransmissionProgress(String.valueOf(progress));
                        SysApp.getDbUtil().updateFileProgress(file);
                        if (i == num - 1) {
                            log.v("upLoad end:");
                            return 1;
                        }
                    } else {
                        return -1;
                    }
                } catch (Exception e) {
                    log.e("Exception:" + e);
                    return -1;
                } finally {
                    closeQuietly(raf);
                    closeQuietly(outputStream);
                }
            }
            log.e("end:");
        } else {
            return checkDiskSpaceFlag;
        }
        return -1;

    }

    /**
     * 根据文件hash查询是否需要上传文件，这是实现秒传的第一步
     */
    private Long uploadFileByHash(String hashCode, String path) {
        StringBuffer sb = new StringBuffer();
        sb.append("/uploadFileByHash");
        sb.append("?");
        sb.append(StringUtil.getEncodeStr(path));

        sb.delete(0, sb.length());
        // The request URL carries the token, the sign for the path, the path with a leading "/",
        // the hash and the user id.
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/uploadFileByHash");
        sb.append("?");
        sb.append("access_token=");
        sb.append(SysApp.currentAccount.getToken());
        sb.append("&sign=");
        sb.append(StringUtil.getUploadSignStr(path, mContext));
        sb.append("&path=/");
        sb.append(StringUtil.getEncodeStr(path));
        sb.append("&hash=");
        sb.append(hashCode);
        sb.append("&user_id=");
        sb.append(SysApp.currentAccount.getUserId());

        // 覆盖写
        sb.append("&over_write=true");

        final String request = sb.toString();
        log.v("request::" + path);
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(request);
        try {
            HttpResponse response = httpClient.execute(httpPost, httpContext);
            String serverResponse = EntityUtils.toString(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                JSONObject wholeObject = new JSONObject(serverResponse);
                log.v("by hashcode wholeObject:" + wholeObject);
                if (JSON2BeanManager.getCode(wholeObject) == 0) {
                    return (long) -1;
                }
                // 2027断点续传
                else if (JSON2BeanManager.getCode(wholeObject) == 2027) {
                    try {
                        return wholeObject.getLong("offset");
                    } catch (JSONException e) {
                        return (long) -5;
                    }
                }
            }
        } catch (Exception e) {
            log.e("Exception:" + e);
            return (long) -5;
        }
        return (long) -5;

    }

    /**
     * Streams the file in chunked mode through a hand-built multipart body in 8 KiB reads,
     * updating progress and the bean after each write. Cancellation saves progress and stops
     * sending. It returns 1 after reading one line of the reply, and -1 if anything throws.
     */
    @Deprecated
    private Integer uploadFile(String filepath, String uploadUrl, long offset,
                               long totileSize) {
        int returnCode = -1;
        String end = "\r\n";
        String twoHyphens = "--";
        try {
            String boundary = "******";
            URL url = null;
            DataOutputStream dos = null;
            url = new URL(uploadUrl);

            HttpURLConnection httpURLConnection = null;

            httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setChunkedStreamingMode(128 * 1024);
            // 这两个参数要同时设定为true，因为既要向服务器写数据，也要从服务器读数据
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            // 请求方式要设定为POST(GET是默认方式)
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);

            // 2.计算整个POST请求的大小
            String dispositionHeader = "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
                    + filepath.substring(filepath.lastIndexOf("/") + 1)
                    + "\""
                    + end;
            // Counts the preamble bytes: CRLF, "--", the 6-character boundary, CRLF and the
            // disposition header, which is 12 bytes plus the header length.
            long lenght = end.length() * 1 + twoHyphens.length() * 1
                    + boundary.length() * 1 + end.length() * 1 + dispositionHeader.length()
                    * 1;

            httpURLConnection.setRequestProperty("Content-Length",
                    String.valueOf(totileSize - offset + lenght));

            dos = new DataOutputStream(httpURLConnection.getOutputStream());

            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes(dispositionHeader);
            dos.writeBytes(end);

            // 3.读取file的内容
            FileInputStream fis = new FileInputStream(filepath);
            int bufferSize = 8 * 1024;
            byte[] buffer = new byte[bufferSize]; // 8k
            int count = 0;
            // Progress starts at the given offset, so the percentage continues from earlier runs.
            progress = offset;
            log.e("offset:" + offset);
            while ((count = fis.read(buffer)) != -1) {
                if (isCancelled()) {
                    SysApp.getDbUtil().updateFileProgress(file);
                    break;
                }
                dos.write(buffer, 0, count);

                progress += count;

                publishProgress((int) ((float) (progress * 100) / totalSize));
                file.setTransmissionProgress(String.valueOf(progress));

            }
            log.e("ss:" + end.length() * 2 + twoHyphens.length() * 2
                    + boundary.length());
            fis.close();
            dos.flush();
            // 4.得到服务器的响应内容
            InputStream is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr, 8192);
            String result = br.readLine();
            log.d(result);
        } catch (Exception e) {
            e.printStackTrace();
            return returnCode;
        }

        return 1;
    }

    /**
     * Reads and discards up to n bytes in reads of at most 2 KiB, stopping early at end of stream,
     * and returns how many were consumed. For example, n = 5000 reads 2048, 2048 and 904 bytes. If
     * n is 0 or less, it returns 0 without reading.
     */
    private long skipBytesFromStream(InputStream inputStream, long n) {
        long remaining = n;
        int nr = 0;
        final int SKIP_BUFFER_SIZE = 2048;
        byte[] skipBuffer = null;
        if (skipBuffer == null) {
            skipBuffer = new byte[SKIP_BUFFER_SIZE];
        }

        byte[] localSkipBuffer = skipBuffer;

        if (n <= 0) {
            return 0;
        }

        while (remaining > 0) {
            try {
                nr = inputStream.read(localSkipBuffer, 0,
                        (int) Math.min(SKIP_BUFFER_SIZE, remaining));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (nr < 0) {
                break;
            }
            remaining -= nr;
        }
        return n - remaining;
    }

    /**
     * Close errors are only logged, so cleanup in the finally blocks cannot replace the value
     * being returned.
     */
    private void closeQuietly(RandomAccessFile f) {
        if (f != null) {
            try {
                f.close();
            } catch (IOException e) {
                log.e("close:" + e);
            }
        }
    }

    @SuppressWarnings("resource")
    public ByteArrayOutputStream parse(InputStream in) throws Exception {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            swapStream.write(ch);
        }

        return swapStream;
    }

    /**
     * Reports the system-wide available memory in bytes as seen by ActivityManager, which sizes
     * the copy buffer for private uploads.
     */
    private long getAvailMemory() {

        ActivityManager am = (ActivityManager) SysApp.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // 当前系统的可用内存
        return mi.availMem;
    }
}
