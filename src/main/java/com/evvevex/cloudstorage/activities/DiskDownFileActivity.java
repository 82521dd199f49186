/*
 * Shows the progress of one file download and opens the file once it is done. onCreate reads the
 * FileBean from the "cloud" extra, cancels any unfinished download stored in
 * SysApp.downTaskHandler, and starts a DownLoadFileTask. The task's callback updates the byte
 * count and the progress bar. A Timer samples that count every 200 ms to work out the speed, and
 * the handler redraws both labels. Result 1 records the download in the database, opens the file
 * and finishes; any other result shows a failure toast. The back and cancel buttons stop the
 * timer, cancel the task and delete the partial file.
 */
package com.evvevex.cloudstorage.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IProgressCallBack;
import com.evvevex.cloudstorage.tasks.DownLoadFileTask;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 页面下载文件展示
 */

public class DiskDownFileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 当前页面
     */
    private Context mContext;
    /**
     * 返回按钮
     */
    private ImageView btnBack;
    /**
     * 取消按钮
     */
    private Button btnCancel;
    /**
     * 进度条
     */
    private ProgressBar pbDown;
    /**
     * 标题文件名
     */
    private TextView tvTopFilename;
    /**
     * 中部显示的文件名
     */
    private TextView tvMidFilename;

    private ImageView ivFileImage;
    /**
     * 速度
     */
    private TextView tvDownSpeed;
    /**
     * 已占的大小
     */
    private TextView tvDownedFileSize;
    /**
     * 总大小为
     */
    private TextView tvAllFileSize;

    /**
     * Comes from the intent; its file name builds every local path under SysApp.downloadPath.
     */
    private FileBean cloudFile;

    /** idpic */
    private int[] images = new int[]{R.drawable.folder, R.drawable.img_doc, R.drawable.img_music,
            R.drawable.img_video, R.drawable.img_photo, R.drawable.img_doc, R.drawable.img_doc};

    /**
     * 读取速度部分
     */
    private long lastProgress = 0;
    /**
     * Bytes received so far; written by the progress callback and read by TimeCheckTask on the
     * timer thread.
     */
    private long nowProgress = 0;
    /**
     * Bytes per second, computed by TimeCheckTask and only shown when the handler next runs.
     */
    private long speed = 0;
    private Timer timer = null;

    /**
     * Ignores the message contents and redraws both labels from the current fields, so any message
     * triggers a refresh.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            tvDownedFileSize.setText(StringUtil.getSuitByteUnit(nowProgress) + " / ");
            tvDownSpeed.setText(getString(R.string.speed) + StringUtil.getSuitByteUnit(speed) + "/s");
        };
    };

    /**
     * 读取网络文件的异步线程
     */
    private DownLoadFileTask downloadTask;

    /**
     * System back only finishes; unlike the two buttons, it leaves the timer and download task
     * running.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.down_back:
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
                if(downloadTask != null){
                    downloadTask.cancel(true);
                    downloadTask = null;

                    // Removes the partial file at downloadPath/fileName + "z", but only when a task
                    // was still held.
                    File file = new File(SysApp.downloadPath + "/" + cloudFile.getFileName() + "z");

                    if(file.exists()){
                        file.delete();
                    }
                }
                finish();
                break;
            case R.id.down_cancel:
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
                // Same steps as the back arrow: the partial file is removed only while a task
                // reference is still held.
                if(downloadTask != null){
                    downloadTask.cancel(true);
                    downloadTask = null;

                    File file = new File(SysApp.downloadPath + "/" + cloudFile.getFileName() + "z");

                    if(file.exists()){
                        file.delete();
                    }
                }
                finish();
                break;
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disk_down_file_layout);
        mContext = this;
        btnBack = (ImageView) findViewById(R.id.down_back);
        btnBack.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.down_cancel);
        btnCancel.setOnClickListener(this);

        pbDown = (ProgressBar) findViewById(R.id.progressBar);

        tvTopFilename = (TextView) findViewById(R.id.file_nametop);
        tvMidFilename = (TextView) findViewById(R.id.file_namemid);

        tvDownSpeed = (TextView) findViewById(R.id.sudu);
        tvDownedFileSize = (TextView) findViewById(R.id.daxiao);
        tvAllFileSize = (TextView) findViewById(R.id.all);
        ivFileImage = (ImageView) findViewById(R.id.iv_file_image);

        // The intent must carry a FileBean under "cloud"; missing extras throw here.
        cloudFile = (FileBean) getIntent().getExtras().getSerializable("cloud");

        String filename = cloudFile.getFileName();
        final long fileSize = cloudFile.getFileSize();
        String strFileSize = StringUtil.getSuitByteUnit(fileSize);

        tvAllFileSize.setText(strFileSize);

        tvDownSpeed.setText(getString(R.string.readyDown));
        cloudFile.getSourcePath();
        int fileType = cloudFile.getFileType();
        ivFileImage.setImageResource(images[fileType]);
        tvMidFilename.setText(filename);

        // Only one download is tracked app-wide, so an unfinished earlier task is cancelled before
        // this one replaces it.
        if (null != SysApp.downTaskHandler && !SysApp.downTaskHandler.isCancelled()) {
            SysApp.downTaskHandler.cancel(true);
        }

        // Created before the task starts because the first progress report, 0, schedules the speed
        // sampler on it.
        timer = new Timer();

        downloadTask = new DownLoadFileTask(cloudFile, mContext);
        SysApp.downTaskHandler = downloadTask;
        downloadTask.setDownloadListener(new IProgressCallBack() {
            @Override
            public void progress(long progress) {

                // A report of 0 starts the 200 ms sampler. Positive reports store the count and
                // refresh the labels. Negative values leave the labels alone but still reach the
                // progress bar.
                if(progress == 0){
                    nowProgress = progress;
                    timer.schedule(new TimeCheckTask(), 0, 200);
                }else if(progress > 0){
                    nowProgress = progress;
                    handler.sendEmptyMessage(0);
                }

                if(fileSize == 0){
                    pbDown.setProgress(0);
                }else{
                    // Percent of the whole file: 3,000 of 12,000 bytes gives 3,000 * 100 / 12,000
                    // = 25. The multiplication is done in long, and a zero size is handled above
                    // to avoid dividing by zero.
                    pbDown.setProgress((int) (progress * 100 / fileSize));
                }
            }

            @Override
            public void executeResult(int result) {
                // Sampling stops on every outcome; clearing the field also keeps the buttons from
                // cancelling the timer a second time.
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
                if(result != 1){
                    ToastUtil.TextToast(mContext, getString(R.string.downFail), 2000);
                }else{
                    tvDownSpeed.setText(getString(R.string.downEnd));
                    saveOperation();
                    // saveOperation runs first and sets the target path to downloadPath/fileName,
                    // which is the path opened here.
                    openFileAfterDown(cloudFile.getTargetPath());
                    finish();
                }

            }
        });

        downloadTask.execute();
    }

    /**
     * 跳转打开文件
     */
    public void openFileAfterDown(String localPath){
        // If no installed app handles the file's intent, a toast is shown instead of crashing.
        File file = new File(localPath);
        Intent fileIntent = FileUtil.getSuitIntent(file);
        try {
            startActivity(fileIntent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.TextToast(this, getString(R.string.doNotOpenWay), 3000);
        }

    }

    /**
     * Marks the file as downloaded and fills in any missing SHA hash, lowercased, from the local
     * copy. It then sets the current account and local path and stores the record. If hashing
     * throws IOException, the hash stays empty and the record is still inserted.
     */
    public void saveOperation(){
        cloudFile.setFileStatus(CommConst.FILE_STATUS_DOWN_OVER);
        if(TextUtils.isEmpty(cloudFile.getStrHashcode())){
            try {
                String downHash = StringUtil.getFileSHA(SysApp.downloadPath + "/" + cloudFile.getFileName()).toLowerCase(Locale.CHINA);
                cloudFile.setStrHashcode(downHash);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        cloudFile.setUserName(SysApp.currentAccount.getUserAccount());

        cloudFile.setTargetpath(SysApp.downloadPath + "/" + cloudFile.getFileName());

        SysApp.getDbUtil().insertOperation(cloudFile);

    }

    /**
     * Runs on the Timer's thread every 200 ms; five samples make a second. For example, a count
     * going from 40,000 to 64,000 bytes in one tick gives 24,000 * 5 = 120,000 bytes per second.
     */
    class TimeCheckTask extends TimerTask {
        @Override
        public void run() {
            speed = (nowProgress - lastProgress) * 5;
            lastProgress = nowProgress;
        }
    }

}
