/*
 * Loads local songs through a content provider, the recently played records and the cached cloud
 * playlist in the background, and reports each stage to MusicMainActivity through progress codes
 * 1, 2 and 4. After a status check it can ask the cloud terminal for the audio file count. Unless
 * a playlist is already loaded and no download was requested, it then downloads the user's music
 * database to LOCAL_ROOT_FLODER/result.db, copies it to the app's database path and rereads the
 * playlist. The integer result is 1 on success, -1 for missing login data, URL or folder, -2 for
 * network failure, -4/-5/-6 for server errors, or any code from AppCheckUtil. onPostExecute turns
 * that code into a message and removes the screen mask.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.MusicMainActivity;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicCloudDBHelper;
import com.evvevex.cloudstorage.db.MusicLocalContentProvider;
import com.evvevex.cloudstorage.db.MusicRecentlyDBHelper;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取所有音乐信息,获取本地音乐、下载云服务器音乐信息
 *
 */
public class GetAllMusicInfoTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Receives progress and the final result, and also serves as the Context for the provider, the
     * DB helpers and the database path lookup.
     */
    private MusicMainActivity uiActivity; // 用于实现异步回调获取数据
    private MusicLocalContentProvider musicLoader; // 本地歌曲 Provider
    /**
     * Null until initSongList first runs; whether it has entries decides if the download step can
     * be skipped.
     */
    private ArrayList<MusicPlayListBean> webBeans; // 网络歌曲信息列表
    private static final String TAG = "GetAllMusicInfoTask"; // 调试标记
    /**
     * When true, the download runs even if webBeans already has entries, and a success refreshes
     * the UI with code 2 and shows the restore toast.
     */
    private boolean isNeedDown = false; // 是否需要下载云服务器上的音乐信息
    private boolean isNeedCloudMusic = false; // 是否需要读取云端音乐信息
    private MusicRecentlyDBHelper recentlyHelper; // 最近播放信息操作 Helper
    /**
     * Set only from the "count" field of a successful reply; onProgressUpdate reads it for stage
     * 4.
     */
    private int netVideoNum = 0; // 云服务器上的音频文件数量

    public GetAllMusicInfoTask(MusicMainActivity uiActivity, boolean isNeedDown, boolean isNeedCloudMusic) {
        this.uiActivity = uiActivity;
        this.isNeedDown = isNeedDown;
        this.isNeedCloudMusic = isNeedCloudMusic;
    }

    /**
     * Steps run in a fixed order: local and recent data, cached playlist, status check, optional
     * count query, optional database download, reread. Any early return skips all later steps.
     */
    @Override
    protected Integer doInBackground(String... params) {
        // 获取本地音乐信息
        musicLoader = new MusicLocalContentProvider(uiActivity.getBaseContext());
        musicLoader.initLocalMusicList(null, null, null);

        // 获取最近播放的音乐信息
        recentlyHelper = new MusicRecentlyDBHelper(uiActivity);
        // The helper keeps what it loaded; stage 1 of onProgressUpdate reads its count from this
        // same instance.
        recentlyHelper.getAllMusicPlayList();
        publishProgress(1);

        // 已有音乐列表
        initSongList();
        // Stage 2 hands over the playlist from the existing local database before any network
        // work, so the UI still has cached data if later steps fail.
        publishProgress(2);

        // 返回结果码
        int resultCode = 0;
        // A value of -1 means the status is usable; any other value ends the task and is passed
        // through unchanged as the result.
        int currentResultCode = AppCheckUtil.currentStatusCheck();
        if (-1 != currentResultCode) {
            resultCode = currentResultCode;
            return resultCode;
        }
        // 获取云服务器上的音频文件数量
        if (isNeedCloudMusic) {
            String absPath = "/getMusicCount?";
            netVideoNum = 0;
            // An empty token returns -1, which onPostExecute treats as not logged in.
            if (TextUtils.isEmpty(SysApp.currentAccount.getToken())) {
                resultCode = -1;
                return resultCode;
            }
            String token = SysApp.currentAccount.getToken();
            List<BasicNameValuePair> musicParams = new LinkedList<BasicNameValuePair>();
            musicParams.add(new BasicNameValuePair("access_token", token));
            musicParams.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
            // The sign is the MD5 of the path followed by the token and the client credentials;
            // only the digest goes into the query, the credentials do not.
            String strSign = absPath + "access_token=" + token + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
            String clientSign = StringUtil.md5(strSign);
            musicParams.add(new BasicNameValuePair("sign", clientSign));

            // absPath already ends in "?", so the encoded parameters append directly, e.g.
            // ".../getMusicCount?access_token=...&user_id=...&sign=...".
            String param = URLEncodedUtils.format(musicParams, "UTF-8");
            if ((SysApp.currentAccount.getCloudTerminalURL() == null) || (SysApp.currentAccount.getCloudTerminalURL().length() <= 0)) {
                resultCode = -1;
                return resultCode;
            }
            String baseUrl = SysApp.currentAccount.getCloudTerminalURL() + absPath;
            HttpGet getMethod = new HttpGet(baseUrl + param);
            Log.d(TAG, "url --------- " + baseUrl); // 调试语句

            // 60 s connect and read timeouts; the finally block shuts the connection manager down
            // on every exit, including the returns inside the try.
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
            try {
                HttpResponse response = httpClient.execute(getMethod);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject object = new JSONObject(responseString);
                    int code = object.getInt("code");
                    // An HTTP 200 whose JSON code is not 0 still counts as a server error (-4).
                    if (code != 0) { // 0 - 成功
                        resultCode = -4;
                        return resultCode;
                    }
                    netVideoNum = 0;
                    // 音频文件数量
                    netVideoNum = object.getInt("count");
                    publishProgress(4);
                } else if (statusCode == 401) {
                    resultCode = -5; // HTTP 状态码 - 401
                    return resultCode;
                } else if (statusCode == 404) {
                    resultCode = -6; // HTTP 状态码 - 404
                    return resultCode;
                } else {
                    resultCode = -4; // HTTP 状态码 - 非200
                    return resultCode;
                }
            } catch (org.json.JSONException e) {
                resultCode = -4;
                return resultCode;
            } catch (ClientProtocolException e) {
                resultCode = -4;
                return resultCode;
            } catch (IOException e) {
                resultCode = -2;
                return resultCode;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Also reached after a successful count query; with data present and no forced download
        // the task ends here without touching files.
        if (webBeans != null && webBeans.size() > 0 && !isNeedDown) {
            // 网络歌曲列表有数据,并且不需要重新下载数据
            resultCode = 1;
            return resultCode;
        }
        if ((SysApp.LOCAL_ROOT_FLODER == null) || (SysApp.LOCAL_ROOT_FLODER.length() <= 0)) {
            resultCode = -1;
            return resultCode;
        }
        // Fixed download target, replaced on every run.
        String locaDBPath = SysApp.LOCAL_ROOT_FLODER + "/" + "result.db";
        File localDBFile = new File(locaDBPath);
        // 删除旧的缓存数据文件
        if (localDBFile.exists()) {
            localDBFile.delete();
        }
        System.currentTimeMillis();
        InputStream inputStream = null;
        FileOutputStream fileOutStream = null;
        try {
            // 下载云服务器 DB 数据文件
            String absPath = "/api.php/1/files/panbox/.musicinfo/" + SysApp.currentAccount.getUserId() + "_music.db";
            if ((SysApp.currentAccount.getCloudTerminalURL() == null) || (SysApp.currentAccount.getCloudTerminalURL().length() <= 0)) {
                resultCode = -1;
                return resultCode;
            }
            String httpUrl = SysApp.currentAccount.getCloudTerminalURL() + absPath;
            // Signed like the count request, but the query is built by hand rather than
            // URL-encoded.
            String clientSign = StringUtil.md5(absPath + "?access_token=" + SysApp.currentAccount.getToken() + "&client_id="
                    + "YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
            httpUrl += ("?access_token=" + SysApp.currentAccount.getToken() + "&sign=" + clientSign + "&user_id=" + SysApp.currentAccount.getUserId());

            Log.d(TAG, "url --------- " + SysApp.currentAccount.getCloudTerminalURL() + absPath); // 调试语句
            URL url = new URL(httpUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set here; reads use the connection's default.
            conn.setConnectTimeout(60000);

            // HttpURLConnection throws FileNotFoundException here for a missing remote file, which
            // the catch below turns into success.
            inputStream = conn.getInputStream();
            // 将数据保存到 SysApp.LOCAL_ROOT_FLODER 目录下
            File tempFile = new File(locaDBPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile.createNewFile();
            fileOutStream = new FileOutputStream(tempFile);
            byte[] tmpBytes = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1.
            while ((len = inputStream.read(tmpBytes)) > 0) {
                fileOutStream.write(tmpBytes, 0, len);
            }

            fileOutStream.flush();
            conn.disconnect();
            // 将下载下来的 db 数据文件复制导本地对应位置
            String locaMusicPath = uiActivity.getDatabasePath(SysApp.currentAccount.getUserId() + "_music.db").getPath();
            File musicDBFile = new File(locaMusicPath);
            if (musicDBFile.exists()) {
                musicDBFile.delete();
            }

            // Reads back the downloaded result.db and reuses the same 1 KB buffer.
            FileInputStream inf = new FileInputStream(localDBFile);
            FileOutputStream outf = null;
            try {
                outf = new FileOutputStream(musicDBFile);
                int byteread;
                while ((byteread = inf.read(tmpBytes)) > 0) {
                    // buffer 字节 从文件中读入缓冲区
                    outf.write(tmpBytes, 0, byteread); // 将读取的字节写入新文件
                }
            } finally {
                // The nested finally closes the input file even if closing the output throws.
                try {
                    if (outf != null) {
                        outf.close();
                    }
                } finally {
                    inf.close();
                }
            }

            resultCode = 1;
        } catch (MalformedURLException e) {
            resultCode = -2;
            return resultCode;
        } catch (IOException e) {
            // 云端没有音乐信息文件时按成功处理
            if (e instanceof FileNotFoundException) {
                // Execution continues past the catch, so initSongList still runs and the result is
                // 1.
                resultCode = 1;
            } else {
                resultCode = -2;
                return resultCode;
            }
        } finally {
            // Just to make sure close Stream or not
            try {
                // Errors while closing are ignored so they cannot replace the result code.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
            } catch (Exception e2) {
            }
        }
        System.currentTimeMillis();
        // Rereads the playlist after the database is replaced, so a forced download delivers the
        // new list to onPostExecute.
        initSongList();
        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Cancellation is checked first and overrides any result.
        if (this.isCancelled()) { // 该异步任务被取消
            ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.cancelOper), 3000);
        } else if (result == 1) { // 执行成功
            // On success without a forced download nothing is shown here; stage 2 already
            // delivered the list.
            if (isNeedDown) { // 是否需要下载
                uiActivity.updateUI(null, webBeans, 0, 0, 2);
                Toast.makeText(uiActivity.getBaseContext(), uiActivity.getString(R.string.restoreSuccess), Toast.LENGTH_LONG).show();
            }
        } else { // 执行失败
            // Codes below -1 go to the shared error-message helper.
            if (result < -1) { // -1 以下的错误码
                AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, result);
            } else if (result == -1) { // 未登陆
                // 设置自动重新登录属性值
                SysApp.LOGIN_STATE = -10;
                Toast.makeText(uiActivity.getBaseContext(), uiActivity.getString(R.string.relogin), Toast.LENGTH_LONG).show();
            } else if (result == -2) {
                Toast.makeText(uiActivity.getBaseContext(), uiActivity.getString(R.string.net_bad), Toast.LENGTH_LONG).show();
            }
        }
        // The mask is removed after every outcome, including cancellation and errors.
        if (uiActivity != null) {
            uiActivity.removeMasker(); // 取消屏幕上锁
        }
    }

    /**
     * 获取云端音乐信息
     */
    private void initSongList() {
        // The helper is released right after the read; each call replaces webBeans with a new
        // list.
        MusicCloudDBHelper dbhelper = new MusicCloudDBHelper(uiActivity, null);
        webBeans = dbhelper.getAllPlayList(SysApp.currentAccount.getUserId());
        dbhelper.cleanUp();
    }

    /**
     * called while executing
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is used; codes 1, 2 and 4 each pass a different set of arguments to
        // updateUI.
        int statusCode = values[0];
        if (statusCode == 1) { // 更新本地已存歌曲的数量 、最近播放歌曲的数量
            uiActivity.updateUI(musicLoader, webBeans, recentlyHelper.getRecenltyCount(), 0, statusCode);
        }
        if (statusCode == 2) { // 更新云端音乐信息
            uiActivity.updateUI(null, webBeans, 0, 0, statusCode);
        }
        if (statusCode == 4) { // 更新云端 云服务器上的音频文件数量
            uiActivity.updateUI(null, null, 0, netVideoNum, statusCode);
        }
    }
}
