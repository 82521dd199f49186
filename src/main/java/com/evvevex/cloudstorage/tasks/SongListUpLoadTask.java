/*
 * Backs up the current account's music database to the cloud under the .musicinfo folder.
 * doInBackground first runs the app status check. upLoadSongListFile then hashes the file and
 * tries uploadFileByHash, which lets the server take the file by its hash without the content
 * being sent. Only when that fails is the file posted as multipart data. The background result is
 * 1 on success or a negative code, and onPostExecute maps it to a toast and removes the screen's
 * masker.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.MusicMainActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.tasks.http.CustomMultipartEntity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SongListUpLoadTask extends AsyncTask<String, Integer, Integer> {
    private final String TAG = "SongListUpLoadTask";
    private MusicMainActivity uiActivity;
    public SongListUpLoadTask(MusicMainActivity uiActivity){
        this.uiActivity = uiActivity;
    }
    @Override
    protected Integer doInBackground(String... params) {
        // Work continues only when the check returns -1; any other value is returned as is and
        // shown by AppCheckUtil in onPostExecute.
        Integer result = AppCheckUtil.currentStatusCheck();
        if (result != -1) {
            return result;
        }
        // For user 42 this is the app's database "42_music.db".
        String pathOfDataBase = uiActivity.getDatabasePath(SysApp.currentAccount.getUserId() + "_music.db").getPath();
        // For user 7 the remote file becomes .musicinfo/7_music.db, since the name is the part of
        // the local path after its last slash.
        return upLoadSongListFile(".musicinfo", pathOfDataBase);
    }

    /**
     * 上传音乐信息数据库
     *
     * @param uploadPath    上传路径
     * @param sourceDBPath  本地数据库路径
     * @return              上传结果
     */
    private int upLoadSongListFile (final String uploadPath, final String sourceDBPath) {
        String targetFileName = sourceDBPath.substring(sourceDBPath.lastIndexOf("/") + 1);
        String individualUploadPath = uploadPath + "/";
        try {
            // The file's SHA is sent with both requests, and the full upload also sends the size
            // read once here, so the file is expected not to change while it is uploaded.
            String hashName = StringUtil.getFileSHA(sourceDBPath);
            File file = new File(sourceDBPath);
            long size = file.length();
            // A hash upload result of -5 is never returned from here; it only means the full
            // upload below must run.
            Integer result = uploadFileByHash(hashName, individualUploadPath + targetFileName);
            if(result == 1){
                Log.i(TAG,"uploadFileByHash:"+1);
                return 1;
            }

            StringBuilder sb = new StringBuilder();
            // The signature is computed over this string, the encoded folder and file name behind
            // "/uploadFile?", while the real request URL is built afresh in the same builder.
            String httpUrl = sb.append("/uploadFile?").append(StringUtil.getEncodeStr(individualUploadPath)).append(StringUtil.getEncodeStr(targetFileName)).toString();
            sb.delete(0, sb.length());
            sb.append(SysApp.currentAccount.getCloudTerminalURL());
            sb.append("/uploadFile?");
            sb.append("access_token=").append(SysApp.currentAccount.getToken());
            sb.append("&sign=").append(StringUtil.getUploadSignStr(httpUrl, uiActivity));//签名
            sb.append("&path=/").append(StringUtil.getEncodeStr(individualUploadPath)).append(StringUtil.getEncodeStr(targetFileName));//存储路径
            sb.append("&hash=").append(hashName);//hashName名字
            // The whole file is sent from offset 0, and over_write=true replaces any earlier
            // backup at the same path.
            sb.append("&offset=").append(0);
            sb.append("&size=").append(size);
            sb.append("&user_id=").append(SysApp.currentAccount.getUserId());
            sb.append("&over_write=true");
            String request = sb.toString();
            Log.v(TAG, "request::" + httpUrl);

            final HttpClient httpClient = new DefaultHttpClient();
            HttpContext httpContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(request);
            try {
                CustomMultipartEntity multipartContent = new CustomMultipartEntity(
                        new CustomMultipartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // Shutting down the connection manager while bytes are being
                                // written makes execute throw, which the catch turns into -2;
                                // onPostExecute still shows the cancel message because it checks
                                // isCancelled first.
                                if (SongListUpLoadTask.this.isCancelled()) {
                                    httpClient.getConnectionManager().shutdown();
                                }
                            }
                        });
                if (SongListUpLoadTask.this.isCancelled()) {
                    return -1;
                }
                multipartContent.addPart("data", new FileBody(file));
                httpPost.setEntity(multipartContent);
                HttpResponse response = httpClient.execute(httpPost, httpContext);
                String serverResponse = EntityUtils.toString(response.getEntity());
                int code = response.getStatusLine().getStatusCode();
                Log.v(TAG, "code:" + code);
                // Success needs HTTP 200 and a JSON "code" of 0; a 200 with another code gives -2,
                // while any other HTTP status falls through to -1 at the end.
                if (code == 200) {
                    JSONObject wholeObject = new JSONObject(serverResponse);
                    int status = wholeObject.getInt("code");
                    if(status == 0){
                        return 1;
                    }else{
                        return -2;
                    }
                }
                Log.v(TAG, "serverResponse:" + serverResponse);
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e);
                return -2;
            } finally {
                // Runs on every path out of the try, including the early returns, so each
                // request's connections are released.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (IOException e) {
            // An IOException raised before the request block is entered ends the upload with -1.
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 使用hashName上传文件
     * @param hashName         hash文件名
     * @param tempUploadPath    上传路径
     * @return      上传结果
     */
    private Integer uploadFileByHash(String hashName, String tempUploadPath) {

        StringBuilder sb = new StringBuilder();
        sb.append("/uploadFileByHash?").append(StringUtil.getEncodeStr(tempUploadPath));
        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/uploadFileByHash?");
        sb.append("access_token=");
        sb.append(SysApp.currentAccount.getToken());
        sb.append("&sign=");
        // Here the signature is computed over the raw target path alone.
        sb.append(StringUtil.getUploadSignStr(tempUploadPath, uiActivity));
        sb.append("&path=/");
        sb.append(StringUtil.getEncodeStr(tempUploadPath));
        sb.append("&hash=");
        sb.append(hashName);
        sb.append("&user_id=");
        sb.append(SysApp.currentAccount.getUserId());
        String httpPath = sb.toString();
        Log.v(TAG, "request::" + tempUploadPath);

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(httpPath);
        try {
            HttpResponse response = httpClient.execute(httpPost, httpContext);
            String serverResponse = EntityUtils.toString(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            Log.v(TAG, "code:" + code);
            if (code == 200) {
                JSONObject wholeObject = new JSONObject(serverResponse);
                // The status is read through JSON2BeanManager.getCode, and only HTTP 200 with code
                // 0 counts as a hash hit.
                int status = JSON2BeanManager.getCode(wholeObject);
                if (status == 0) {
                    return 1;
                }
            }
            Log.v(TAG, "serverResponse:" + serverResponse);
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e);
            // Errors and rejections both give -5, so the caller cannot tell a network failure from
            // a hash the server does not know; either way it falls back to the full upload.
            return -5;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return -5; // 按hash上传失败，需要重新上传
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.e(TAG, "result:" + result);
        // Cancellation is tested before the result, so a cancelled upload shows only the cancel
        // message, whatever code came back.
        if (isCancelled()) {
            ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.cancelOper), 3000);
        } else if (result == 1) {
            ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.backUpSuccess), 3000);
        }  else if (result == -1) {
            ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.backUpFail), 3000);
        } else if(result == -2){
            ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.net_bad), 3000);
        }else {
            // Covers the status-check codes passed through from doInBackground.
            AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, result);
        }
        // The masker is removed on every outcome, including cancellation.
        if (uiActivity != null) {
            uiActivity.removeMasker();
        }
    }

}
