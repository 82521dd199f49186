/*
 * Exports the user's contacts to a local SQLite file and uploads it to the account's phonebook
 * folder in the background. doInBackground runs a connection check, reads all contacts, rewrites
 * result.db under SysApp.LOCAL_ROOT_FLODER and passes it to startUploadFileSync. Along the way it
 * publishes codes 0, 1, 5 and 2, which onProgressUpdate shows as status text in that order. The
 * integer result, together with resultCode from the check, decides which toast onPostExecute shows
 * and what the activity is told. The upload sends the file as multipart POSTs of at most 2 MiB of
 * data each, and each request names its byte offset in the query string.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.ContactOperaActivity;
import com.evvevex.cloudstorage.bean.ContactsBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.ContactsDBHelper;
import com.evvevex.cloudstorage.managers.ContactsManager;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ContactsBackupTask extends AsyncTask<String, Integer, Integer> {
    private ContactOperaActivity uiActivity;
    private TextView tvStatus;

    private final String T = "ContactsBackupTask";
    private CommonLog log = LogFactory.createLog(T);
    /**
     * Holds the value from AppCheckUtil.currentStatusCheck, where -1 means the check passed. On a
     * -2 result, any other value points to the check rather than to the upload.
     */
    private int resultCode = -1;

    public ContactsBackupTask(ContactOperaActivity uiActivity, TextView tvStatus) {
        this.uiActivity = uiActivity;
        this.tvStatus = tvStatus;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Any code other than -1 ends the backup before contacts are read, and the code stays in
        // resultCode so that onPostExecute can explain it.
        resultCode = AppCheckUtil.currentStatusCheck();
        if (resultCode != -1) return -2;
        publishProgress(1);

        ArrayList<ContactsBean> webBeans = null;
        // An Error or a RuntimeException from getAllContacts is reported as -1.
        try {
            webBeans = new ContactsManager(uiActivity).getAllContacts();
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }

        // Codes 1, 5 and 2 move the status text from reading contacts, to saving, to uploading.
        publishProgress(5);

        String fileName = "result.db";
        String target = SysApp.LOCAL_ROOT_FLODER + "/" + fileName;

        File f1 = new File(target);
        // A result.db left from an earlier run is deleted before the helper is built on the same
        // path; the outcome of the delete is not checked.
        if (f1.exists()) {
            f1.delete();
        }

        //在sqlit生成前调用是否停止,否则容易出现sqlit无法删除
        if (isCancelled()) {
            return 0;
        }

        ContactsDBHelper dbHelper = new ContactsDBHelper(uiActivity, target);
        // Writing and cleanUp both finish before the upload reads the file's hash and length.
        dbHelper.savedAsSQL(webBeans);
        dbHelper.cleanUp();


        publishProgress(2);

        // Returns 1, -1 or -2 from the upload, which onPostExecute treats as success, read failure
        // and network failure.
        return startUploadFileSync(target);
    }

    @Override
    protected void onPostExecute(Integer result) {
        boolean backUpSuccess = false;
        log.v("result:" + result);
        // A cancelled task counts as success for the activity callback, so the activity receives 1
        // just as it does after a finished backup.
        if (isCancelled()) {
            ToastUtil.TextToast(uiActivity,
                    uiActivity.getString(R.string.cancelOper), 3000);
            backUpSuccess = true;
        } else if (result == 1) {
            backUpSuccess = true;
            ToastUtil.TextToast(uiActivity,
                    uiActivity.getString(R.string.backUpSuccess), 3000);
        } else if (result == -1) {
            backUpSuccess = false;
            ToastUtil.TextToast(uiActivity,
                    uiActivity.getString(R.string.backUpFail), 3000);
        } else if (result == -2) {
            backUpSuccess = false;

            // A resultCode other than -1 means the status check failed, so its own message is
            // shown. A resultCode of -1 means the check passed and the -2 came from the upload.
            if (resultCode != -1) {
                AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, resultCode);
            } else {
                ToastUtil.TextToast(uiActivity,
                        uiActivity.getString(R.string.net_bad), 3000);
            }
        }

        //当uiActivity不为null,才对ui进行相应的操作
        if (uiActivity != null) {
            uiActivity.removeMasker();
            uiActivity.onPostExecute(backUpSuccess ? 1 : 0);
        }
    }

    @Override
    protected void onPreExecute() {

        publishProgress(0);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only codes 0, 1, 2 and 5 change the text; any other value leaves it unchanged.
        int type = values[0];
        if (type == 0) {
            tvStatus.setText(uiActivity.getString(R.string.init));
        }
        if (type == 1) {
            tvStatus.setText(uiActivity.getString(R.string.getContact));
        }
        if (type == 2) {
            tvStatus.setText(uiActivity.getString(R.string.uping));
        }
        if (type == 5) {
            tvStatus.setText(uiActivity.getString(R.string.saving));
        }

    }

    /**
     * 直接将文件写入到流中,按2M分块上传
     *
     * @param filePath
     * @return 1 成功, -1 读取文件失败, -2 网络请求失败
     */
    protected int startUploadFileSync(String filePath) {

        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "******";
        // Always 0 here, so availableDataSize equals the whole file length.
        int uploadedlocalFilePos = 0;
        int each_maxSize = 1024 * 1024 * 2;

        long offset = 0;

        byte[] buffer = new byte[each_maxSize];
        File file = new File(filePath);

        // 文件名
        String filename = filePath.substring(filePath.lastIndexOf("/") + 1);

        String fileHash = null;
        try {
            // The hash is lower-cased with Locale.CHINA; a hashing failure returns -1 before any
            // request is sent.
            fileHash = StringUtil.getFileSHA(filePath).toLowerCase(Locale.CHINA);
        } catch (IOException e) {
            log.e("e4:" + e);
            return -1;
        }
        long allSize = file.length();
        long availableDataSize = allSize - uploadedlocalFilePos;
        // Splits the file into whole 2 MiB chunks plus a remainder. A 5242880-byte file gives
        // uploadNum 2 and leftFilesize 1048576, sent at offsets 0, 2097152 and 4194304. A file
        // under 2 MiB gives uploadNum 0 and goes out in a single request at offset 0.
        int uploadNum = (int) (availableDataSize / each_maxSize);
        long leftFilesize = availableDataSize % each_maxSize;

        String putPath = "/api.php/1/files_put/panbox/.phonebook/" + filename;
        // The query carries the token, hash, total size, a signature over putPath, the user id and
        // over_write=true; only the offset appended later differs between requests.
        String httpData = "?access_token=" + SysApp.currentAccount.getToken()
                + "&hash=" + fileHash
                + "&size=" + allSize
                + "&sign=" + StringUtil.getSignStr(putPath)
                + "&user_id=" + SysApp.currentAccount.getUserId()
                + "&over_write=true";
        String head = SysApp.currentAccount.getCloudTerminalURL() + putPath;
        String basePutString = head + httpData;
        RandomAccessFile rf = null;
        if (uploadNum > 0) {
            for (int i = 0; i < uploadNum; i++) {
                try {
                    // Each chunk reopens the file and seeks to offset, and the finally block
                    // closes it whatever the read outcome. A failure to open or read returns -1
                    // before this chunk is sent.
                    rf = new RandomAccessFile(file, "r");
                    rf.seek(offset);
                    rf.read(buffer, 0, each_maxSize);
                } catch (FileNotFoundException e) {
                    log.e("FileNotFoundException:" + e);
                    return -1;
                } catch (IOException e) {
                    log.e("e6:" + e);
                    return -1;
                } finally {
                    closeQuietly(rf);
                }

                HttpURLConnection con = null;
                try {
                    URL url = new URL(basePutString + "&offset=" + offset);
                    con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(60000*1);
                    con.setReadTimeout(60000*1);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Charset", "UTF-8");
                    con.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + boundary);

                    DataOutputStream ds = new DataOutputStream(con.getOutputStream());
                    // The body is a single multipart part named "files" that carries the file
                    // name, with the chunk bytes placed between the part header and the closing
                    // boundary.
                    ds.writeBytes(twoHyphens + boundary + end);
                    ds.writeBytes("Content-Disposition: form-data; " + "name=\"files\"; filename=\""
                            + filename + "\"" + end);
                    ds.writeBytes(end);

                    // The whole buffer is written, which is 2 MiB for every chunk in this loop.
                    ds.write(buffer, 0, buffer.length);

                    ds.writeBytes(end);
                    ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                    ds.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String responseLine;
                    try {
                        // Only the first line of the response is read, and it is then parsed as
                        // JSON.
                        responseLine = reader.readLine();
                    } finally {
                        reader.close();
                        ds.close();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(responseLine);
                        // A non-empty "rev" ends the whole upload with 1 at this point. If "rev"
                        // is missing or the line is not JSON, JSONObject throws, the exception is
                        // printed, and the loop moves on to the next offset.
                        String rev = (String) jsonObject.get("rev");
                        if (rev != null && !"".equals(rev)) {
                            return 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ds.close();
                    offset = offset + each_maxSize;
                } catch (Exception e) {
                    log.e("e7:" + e);
                    e.printStackTrace();
                    return -2;
                } finally {
                    if (con != null) con.disconnect();
                }
            }

            // The remainder buffer is sized exactly to leftFilesize. When the length is a multiple
            // of 2 MiB it is empty, and the last request sends a part with no bytes at the final
            // offset.
            buffer = new byte[(int) leftFilesize];
            try {
                rf = new RandomAccessFile(file, "r");
                rf.seek(offset);
                rf.read(buffer);
            } catch (FileNotFoundException e) {
                return -1;
            } catch (IOException e) {
                return -1;
            } finally {
                closeQuietly(rf);
            }

            HttpURLConnection con = null;
            try {
                URL url = new URL(basePutString + "&offset=" + offset);

                con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                con.setConnectTimeout(60000*1);
                con.setReadTimeout(60000*1);
                DataOutputStream ds = new DataOutputStream(con.getOutputStream());
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; " + "name=\"files\"; filename=\""
                        + filename + "\"" + end);
                ds.writeBytes(end);
                ds.write(buffer, 0, buffer.length);
                ds.writeBytes(end);
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                ds.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // The reply to the last chunk is only logged; reaching the end without an
                // exception returns 1.
                String responseLine = reader.readLine();
                Log.d("dqq", "result === ***********" + responseLine);
                reader.close();
                ds.close();
            } catch (Exception e) {
                log.e("e8:" + e);
                return -2;
            } finally {
                if (con != null) con.disconnect();
            }
        } else {
            // A file under 2 MiB is read whole into a buffer of its exact length, and the int cast
            // holds because allSize is below 2097152 on this branch.
            buffer = new byte[(int) allSize];
            try {
                rf = new RandomAccessFile(file, "r");
                rf.read(buffer);
            } catch (FileNotFoundException e) {
                return -1;
            } catch (IOException e) {
                return -1;
            } finally {
                closeQuietly(rf);
            }

            HttpURLConnection con = null;
            try {
                URL url = new URL(basePutString + "&offset=" + 0);

                con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                con.setConnectTimeout(60000*1);
                con.setReadTimeout(60000*1);
                DataOutputStream ds = new DataOutputStream(con.getOutputStream());
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; " + "name=\"files\"; filename=\""
                        + filename + "\"" + end);
                ds.writeBytes(end);
                ds.write(buffer, 0, buffer.length);
                ds.writeBytes(end);
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                ds.flush();
                // On this branch the output stream is closed before the response is read.
                ds.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String responseLine = reader.readLine();
                log.v("result2 ===" + responseLine);
                reader.close();
            } catch (Exception e) {
                log.e("e9:" + e);
                return -2;
            } finally {
                if (con != null) con.disconnect();
            }

        }
        return 1;
    }

    /**
     * Skips a null file, as when opening it failed, and swallows an IOException from close so that
     * it cannot replace the result the caller returns.
     */
    private static void closeQuietly(RandomAccessFile rf) {
        if (rf == null) return;
        try {
            rf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
