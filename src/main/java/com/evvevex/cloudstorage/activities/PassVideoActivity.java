/*
 * Lets the user tick local videos in a grid and queue the ticked ones for upload to a chosen cloud
 * folder. onCreate starts GetUploadVideoTask to fill the VideoGridAdapter, and updateBeans passes
 * loaded lists on to the adapter. On confirm, a background thread turns each ticked VideoBean into
 * a FileBean carrying a lowercased SHA hash, hands the batch to TaskManager and broadcasts a
 * status intent. The handler then closes the dialog and shows a toast on the main thread. The
 * volatile isRun flag is shared between that thread and the dialog cancel, back and destroy paths,
 * any of which can stop the loop early.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.VideoBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.interfaces.IUploadShowBean;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.tasks.GetUploadVideoTask;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.VideoGridAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 视频备份
 *
 */
public class PassVideoActivity extends IUploadActivity implements View.OnClickListener {
    private final String T = "PassVideoActivity";
    private GridView video_gridView;// 显示所有视频的gridview
    private VideoGridAdapter adapter;
    private ImageView back;

    private TextView text;
    private Button all_select;// 全选
    private ArrayList<VideoBean> videoBeans;
    private CommonLog log = LogFactory.createLog("PassVideoActivity");
    private TextView tvUploadPath;
    private LinearLayout llPassTo;
    private TextView tvUploadFolderName;
    /**
     * Starts from the last saved video upload path: "/" is shown as my cloud, "" as public cloud,
     * and anything else by its last path segment.
     */
    private String strTargetPath = SysApp.strVideoUploadPath;
    private String strTargetFolder;
    private Button btnSure;
    /**
     * Copied into every FileBean built in addVieoTask; nothing in this class changes it from 0.
     */
    private int cloudType = 0;
    private Button btnSelectAll;
    private boolean isSelectAll;
    /**
     * Read by the upload thread on each loop pass and cleared from the main thread, hence
     * volatile. It starts true and is cleared only by the dialog cancel, back, destroy, or the
     * loop reaching the end of the list.
     */
    private volatile boolean isRun = true;// 是否继续添加上传任务
    /**
     * Count of ticked beans, recomputed by updateSelectNum before each confirm.
     */
    private int selectNum;

    private GetUploadVideoTask getVideoTask = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 matches the request started from the "transfer to" row in
        // onClick, so only a chosen target folder is handled here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                // choose_path comes back from MoveToNetActivity and is checked against the same
                // "/" and "" cases that onCreate uses.
                strTargetPath = data.getStringExtra("choose_path");
                if (strTargetPath.equals("/")) {
                    tvUploadFolderName.setText(getString(R.string.myCloud));
                } else if (strTargetPath.equals("")) {
                    tvUploadFolderName.setText(getString(R.string.publiccloud));
                } else {
                    // Example: "/a/b/clips" gives "clips"; a path with no '/' keeps its whole
                    // text, because lastIndexOf returns -1 and the substring starts at 0.
                    strTargetFolder = strTargetPath.substring(strTargetPath.lastIndexOf('/') + 1);
                    tvUploadFolderName.setText(strTargetFolder);
                }

                // Only a changed path is written back, both to the static SysApp field and to
                // per-user storage under upVideolCloudPath, so the next visit starts in the same
                // folder.
                if (!strTargetPath.equals(SysApp.strVideoUploadPath)) {
                    SysApp.strVideoUploadPath = strTargetPath;
                    SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "upVideolCloudPath", strTargetPath);
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 传送至
            case R.id.ll_upload_path_choose:
                Intent intent = new Intent(this, MoveToNetActivity.class);
                startActivityForResult(intent, 1001);
                break;
            // 确认Button
            case R.id.upload_sure:
                // Nothing ticked: the user is asked to choose first.
                updateSelectNum();
                if (selectNum <= 0) {
                    ToastUtil.TextToast(getApplicationContext(), getString(R.string.chooseFiletoUp), 2000);
                } else {
                    // The dialog appears after a 500 ms delay. Cancelling it clears isRun, so the
                    // upload thread stops at its next loop pass and queues only the beans it has
                    // built so far.
                    DialogUtil.dialogDelayShow(this, "", 500, new DialogUtil.onCancelDialogListener() {
                        @Override
                        public void cancelDialog() {
                            isRun = false;
                            DialogUtil.cancelDialog();
                        }
                    });
                    if (NetUtil.checkNetState(this)) {
                        // Reset here because an earlier cancel or finished run leaves it false.
                        isRun = true;
                        new Thread() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                // The adapter's list is copied so the loop's iterator runs over
                                // its own list. Hashing every ticked file happens on this thread,
                                // off the main thread.
                                ArrayList<IUploadShowBean> selectList = new ArrayList<IUploadShowBean>(adapter.getVideoBeans());
                                int addTaskCount = addVieoTask(selectList, strTargetPath);
                                msg.what = 1;
                                msg.obj = addTaskCount;
                                handler.sendMessage(msg);
                            }
                        }.start();
                    } else {
                        // No network: a what=0 message makes the handler close the dialog and show
                        // the no-network toast.
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }

                }
                break;

            // 视频上传界面back按钮
            case R.id.passvideo_back:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Created with the activity on the main thread, so its messages run there. what 0 means no
     * network; what 1 means tasks were queued, with the queued count in obj. Both cases close the
     * dialog first.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeMasker();
            DialogUtil.cancelDialog();
            switch (msg.what) {
                case 0:
                    ToastUtil.TextToast(getApplicationContext(), getString(R.string.net_cannot_use), 2000);
                    break;
                case 1:
                    int addTaskCount = Integer.valueOf(String.valueOf(msg.obj));
                    ToastUtil.TextToast(getApplicationContext(), getString(R.string.addUpTask), 2000);
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }
    };

    public void removeMasker() {
        DialogUtil.cancelDialog();
    }


    @SuppressLint({"SimpleDateFormat", "CutPasteId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pass_video_activity);
        back = (ImageView) findViewById(R.id.passvideo_back);
        back.setOnClickListener(this);
        all_select = (Button) findViewById(R.id.passvideo_all);
        all_select.setOnClickListener(this);
        llPassTo = (LinearLayout) findViewById(R.id.ll_upload_path_choose);
        llPassTo.setOnClickListener(this);

        text = (TextView) findViewById(R.id.show_textview);
        tvUploadPath = (TextView) findViewById(R.id.tv_upload_path);
        tvUploadFolderName = (TextView) findViewById(R.id.tv_folder_name);
        // chooseNum is a format string filled with the ticked count; it starts at 0 and
        // updateSelectNum refreshes it.
        tvUploadPath.setText(String.format(getString(R.string.chooseNum), 0));
        if (SysApp.strVideoUploadPath.equals("/")) {
            tvUploadFolderName.setText(getString(R.string.myCloud));
        } else if (SysApp.strVideoUploadPath.equals("")) {
            tvUploadFolderName.setText(getString(R.string.publiccloud));
        } else {
            tvUploadFolderName.setText(SysApp.strVideoUploadPath.substring(SysApp.strVideoUploadPath.lastIndexOf('/') + 1));
        }

        btnSure = (Button) findViewById(R.id.upload_sure);
        btnSure.setOnClickListener(this);


        video_gridView = (GridView) findViewById(R.id.gridView_video);
        videoBeans = new ArrayList<VideoBean>();
        adapter = new VideoGridAdapter(this, videoBeans);
        getVideoTask = new GetUploadVideoTask(this);
        DialogUtil.loadProgress(this, "");
        // Below API 14 the task uses plain execute(); from 14 on it runs on the executor supplied
        // by SysApp.
        if (Build.VERSION.SDK_INT < 14) {
            getVideoTask.execute();
        } else {
            getVideoTask.executeOnExecutor(SysApp.getExecutorNum());
        }


        video_gridView.setAdapter(adapter);

        // Same view id as all_select, so this listener replaces the activity's own onClick for
        // that button. Each tap flips isSelectAll and applies it to every bean through the
        // adapter.
        btnSelectAll = (Button) findViewById(R.id.passvideo_all);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelectAll) {
                    isSelectAll = true;
                } else {
                    isSelectAll = false;
                }
                adapter.selectAll(isSelectAll);
            }
        });
    }

    @Override
    public void updateSelectNum() {
        // Also replaces the videoBeans field with the adapter's list, so the field follows
        // whatever the adapter currently holds.
        videoBeans = adapter.getVideoBeans();
        selectNum = 0;
        for (VideoBean videoBean : videoBeans) {
            if (videoBean.isChecked()) {
                selectNum++;
            }
        }
        tvUploadPath.setText(String.format(getString(R.string.chooseNum), selectNum));
    }


    public void updateBeans(ArrayList<VideoBean> list) {
        adapter.updateBeans(list);
    }

    /**
     * Builds one FileBean per ticked VideoBean, in list order, until the list ends or isRun is
     * cleared. A file whose SHA read throws IOException is logged and skipped, so the returned
     * count can be lower than selectNum: 3 ticked with one unreadable gives 2. The whole batch
     * goes to TaskManager in one call after the loop, and the status 1011 broadcast follows even
     * when the batch is empty.
     */
    private int addVieoTask(ArrayList<IUploadShowBean> selectVideoList, String strTargetPath) {
        int count = 0;
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        List<FileBean> taskList = new ArrayList<FileBean>();
        synchronized (selectVideoList) {
            Iterator<IUploadShowBean> iterator = selectVideoList.iterator();
            // Reaching the end of the iterator sets isRun false, which ends the loop in the normal
            // case; a flag cleared from another thread ends it early.
            while (isRun) {
                if (iterator.hasNext()) {
                    VideoBean vb = (VideoBean) iterator.next();
                    if (vb.isChecked()) {
                        FileBean cf = new FileBean();
                        String url = vb.getPath();
                        String fileHash;
                        try {
                            // The hash is lowercased with the default locale before it is stored
                            // on the FileBean.
                            fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.getDefault());
                            cf.setSourcePath(url);
                            cf.setFileName(vb.getDisplayname());
                            cf.setTargetpath(strTargetPath);
                            cf.setFileType(CommConst.FILE_TYPE_VIDEO);
                            cf.setUserName(SysApp.getCurrentUser());
                            cf.setCloudType(cloudType);
                            cf.setFileStatus(CommConst.FILE_STATUS_READY_UP);
                            cf.setStrHashcode(fileHash);

                        } catch (IOException e) {
                            log.e("IOException e:" + e);
                            e.printStackTrace();
                            continue;
                        }
                        count++;
                        taskList.add(cf);
                    }
                } else {
                    isRun = false;
                }
            }
            /* 添加上传任务 */
            TaskManager.addTaskList(taskList, true, CommConst.FILE_STATUS_READY_UP);
        }
        // The 1011 status goes to the DOWN_UP_RECEIVER action after the batch is queued;
        // onBackPressed and onDestroy send the same status whenever they find isRun still true.
        intent.putExtra("status", 1011);
        sendBroadcast(intent);
        return count;
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag stops a running upload loop. Since isRun starts true, this broadcast
        // is also sent when no upload was ever started.
        if (isRun) {
            isRun = false;
            Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
            intent.putExtra("status", 1011);
            sendBroadcast(intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (isRun) {
            isRun = false;
            DialogUtil.cancelDialog();
            Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
            intent.putExtra("status", 1011);
            sendBroadcast(intent);
        }
        // cancel(true) may interrupt the loading thread, and a cancelled AsyncTask skips
        // onPostExecute, so no results reach a destroyed activity.
        if (getVideoTask != null) {
            getVideoTask.cancel(true);
        }
        super.onDestroy();
    }
}
