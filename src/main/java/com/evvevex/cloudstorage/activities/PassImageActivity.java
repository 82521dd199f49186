/*
 * Lets the user pick local images in a grid and queue them for upload to a chosen cloud folder.
 * onCreate wires the views and opens the not-backed-up list, and the two mode buttons refill the
 * adapter from either all images or only those not backed up. The confirm button shows the
 * root_layout mask and, if the network check passes, starts taskThread, which copies the adapter's
 * beans, turns each checked one into a FileBean in addTask and posts the count to handler. handler
 * runs on the main thread, hides the mask and reacts by message code, while onStop clears isRun so
 * the worker quits between files.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumImageShowBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.interfaces.IUploadShowBean;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.ImageUploadGridViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PassImageActivity extends IUploadActivity {
    private Button btnAllImage = null;
    private Button btnNoBackup = null;
    private Button btnSureUpload = null;
    private Button btnSelectAll;
    private boolean isSelectAll;
    private ImageView btnNoBackupBack = null;
    private GridView gvUpload = null;
    private ImageUploadGridViewAdapter imageAdapter;
    private LinearLayout llPassTo;
    private TextView tvUploadFolderName;
    private TextView chooseNum;
    /**
     * Values for dis_play: BACKUP_MODE shows all images and NOBACKUP_MODE shows only those not
     * backed up.
     */
    private static final int BACKUP_MODE = 0x0401;
    private static final int NOBACKUP_MODE = 0x0402;
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    /**
     * Starts as NOBACKUP_MODE, so initUI opens the not-backed-up list first.
     */
    private int dis_play = NOBACKUP_MODE;
    /**
     * Read from the shared SysApp value when the activity is created; onActivityResult replaces it
     * and writes the new path back to SysApp and preferences.
     */
    private String strTargetPath = SysApp.strAlbumUploadPath;
    private String strTargetFolder;
    /**
     * Written by the main thread in addTaskThreadStop and read by the worker before each bean,
     * hence volatile.
     */
    private volatile boolean isRun = true;// add后台线程是否正在运行
    private taskThread thread;
    /**
     * Static, so one cache is shared by every instance of this activity.
     */
    public static LruCache<String, Bitmap> gridviewBitmapCaches;// 声明一个缓存缩狞图的内存缓存对象
    public LinearLayout root_layout;

    /**
     * Opens the system content picker limited to image types, with PHOTO_PICKED_WITH_DATA as the
     * request code.
     */
    public void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
    }

    /**
     * Needs imageAdapter and both mode buttons to exist, since each branch restyles the buttons
     * and refills the adapter.
     */
    private void initUI() {
        if (dis_play == NOBACKUP_MODE) {
            toNoBackup();
        } else {
            toAllImage();
        }
    }


    Activity mActivity;

    /**
     * Request 1001 comes from MoveToNetActivity, started by the path row. For "/backup/photos" the
     * label shows "photos" and the whole path is kept. A result with no '/' replaces the path with
     * the myCloud string itself. The result is stored in SysApp and in the current user's
     * preferences under "upImglCloudPath", so a later upload screen starts there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    strTargetPath = data.getStringExtra("choose_path");
                    int index = strTargetPath.lastIndexOf('/');
                    if (index < 0) {
                        strTargetPath = getString(R.string.myCloud);
                        tvUploadFolderName.setText(getString(R.string.myCloud));
                    } else {
                        strTargetFolder = strTargetPath.substring(strTargetPath.lastIndexOf('/') + 1);
                        tvUploadFolderName.setText(strTargetFolder);
                    }
                    SysApp.strAlbumUploadPath = strTargetPath;
                    SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "upImglCloudPath", strTargetPath);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // The layout must be set before any findViewById call below, or they would return null.
        setContentView(R.layout.pass_image_activity);
        btnSelectAll = (Button) findViewById(R.id.btn_passimage_selectall);
        btnAllImage = (Button) findViewById(R.id.pass_image_all);
        btnAllImage.setOnClickListener(new SwitchModeButtonListener());
        btnNoBackup = (Button) findViewById(R.id.pass_image_nobackup);
        btnNoBackup.setOnClickListener(new SwitchModeButtonListener());
        btnNoBackupBack = (ImageView) findViewById(R.id.passphoto_back);
        root_layout = (LinearLayout) findViewById(R.id.root_layout);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button label names what the next tap does: after selecting all it offers to
                // cancel all.
                if (!isSelectAll) {
                    isSelectAll = true;
                    btnSelectAll.setText(getString(R.string.cancelAll));
                } else {
                    isSelectAll = false;
                    btnSelectAll.setText(getString(R.string.chooseAll));
                }
                imageAdapter.selectAll(isSelectAll);
            }
        });
        btnNoBackupBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        llPassTo = (LinearLayout) findViewById(R.id.ll_upload_path_choose);
        chooseNum = (TextView) findViewById(R.id.chooseNum);
        tvUploadFolderName = (TextView) findViewById(R.id.tv_folder_name);
        // The counter starts at zero; updateSelectNum recomputes it whenever the selection
        // changes.
        chooseNum.setText(String.format(this.getString(R.string.chooseNum), 0));
        // An empty path or "/" counts as the cloud root and is shown as the myCloud label; any
        // other path is shown in full, not only its last folder.
        if (SysApp.strAlbumUploadPath.equals("") || SysApp.strAlbumUploadPath.equals("/")) {
            tvUploadFolderName.setText(getString(R.string.myCloud));
        } else {
            tvUploadFolderName.setText(SysApp.strAlbumUploadPath);
        }
        llPassTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PassImageActivity.this, MoveToNetActivity.class);
                startActivityForResult(intent, 1001);
            }
        });
        gvUpload = (GridView) findViewById(R.id.passphoto_gridview);
        btnSureUpload = (Button) findViewById(R.id.upload_sure);
        // Created before initUI, which fills it through toNoBackup or toAllImage.
        imageAdapter = new ImageUploadGridViewAdapter(this);
        gvUpload.setAdapter(imageAdapter);
        btnSureUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mask is shown before the network check, so the offline branch relies on
                // handler's case 0 to hide it again.
                root_layout.setVisibility(View.VISIBLE);
                // 上传文件了
                if (NetUtil.checkNetState(PassImageActivity.this)) {
                    // Each tap starts a new worker; the field keeps the latest one for
                    // addTaskThreadStop.
                    thread = new taskThread();
                    thread.start();
                } else {
                    // Sent through handler so the mask is hidden and the toast shown in the same
                    // place as for other outcomes.
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        });
        initUI();
    }

    /**
     * Used by addTaskThreadStop to hide the mask once the worker is told to stop.
     */
    public void removeMasker() {
        root_layout.setVisibility(View.GONE);
    }

    /**
     * Created during activity construction on the main thread, so messages from taskThread run
     * here on the UI thread. Codes: 0 means no network, 1 carries the queued count in obj, 2 means
     * the worker stopped because isRun was cleared.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Hidden before the switch, so every outcome, including unknown codes, clears the
            // mask.
            root_layout.setVisibility(View.GONE);
            switch (msg.what) {
                case 1:
                    // obj holds a boxed Integer and is parsed back from its string form. With 3
                    // the toast confirms and the activity closes; with 0 the user is asked to
                    // choose files and stays.
                    int msgSize = Integer.valueOf(String.valueOf(msg.obj));
                    if (msgSize > 0) {
                        ToastUtil.TextToast(getApplicationContext(), getString(R.string.addUpTask), 2000);
                        PassImageActivity.this.finish();
                    } else {
                        ToastUtil.TextToast(getApplicationContext(), getString(R.string.chooseFiletoUp), 2000);
                    }
                    break;
                case 0:
                    ToastUtil.TextToast(getApplicationContext(), getString(R.string.net_cannot_use), 2000);
                    break;
                case 2:
                    finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Marks the all-images tab as pressed and refills the adapter from every image before
     * redrawing.
     */
    private void toAllImage() {
        dis_play = BACKUP_MODE;
        btnAllImage.setBackgroundResource(R.drawable.disk_updown_btn_down_bg_down);
        btnNoBackup.setBackgroundResource(R.drawable.disk_updown_btn_up_bg);
        imageAdapter.getAllImages();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the not-backed-up tab as pressed and refills the adapter with only those images.
     */
    private void toNoBackup() {
        dis_play = NOBACKUP_MODE;
        btnAllImage.setBackgroundResource(R.drawable.disk_updown_btn_down_bg);
        btnNoBackup.setBackgroundResource(R.drawable.disk_updown_btn_up_down_bg);
        imageAdapter.getNoBackImages();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * One class serves both tab buttons by switching on the clicked view's id.
     */
    class SwitchModeButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pass_image_nobackup:
                    toNoBackup();
                    break;
                case R.id.pass_image_all:
                    toAllImage();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Counts checked beans in the adapter's current list; with five shown and two checked the
     * label is formatted with 2.
     */
    @Override
    public void updateSelectNum() {
        int selectNum = 0;
        Iterator<AlbumImageShowBean> iterator = imageAdapter.getBeans().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isChecked()) {
                selectNum++;
            }
        }
        chooseNum.setText(String.format(PassImageActivity.this.getString(R.string.chooseNum), selectNum));
    }

    /**
     * Runs on the worker thread. The loop is bracketed by status broadcasts: 1999 before, then
     * 2000 and 1015 after, even when it stops early. isRun is checked before each bean, so a stop
     * ends the loop between files. Returns the number of checked beans handed to TaskManager.
     */
    private int addTask(final ArrayList<IUploadShowBean> selectFiles, String strTargetPath) {
        // The same Intent object is reused for the status 2000 broadcast after the loop.
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        intent.putExtra("status", 1999);
        sendBroadcast(intent);
        int m = 0;
        // Locks the copy made by taskThread, not the adapter's own list.
        synchronized (selectFiles) {
            Iterator<IUploadShowBean> iterator = selectFiles.iterator();

            while (iterator.hasNext()) {
                // isRun is tested before next(), so once cleared the remaining beans are never
                // visited.
                if (isRun) {
                    IUploadShowBean uploadBean = iterator.next();

                    // The adapter's list holds AlbumImageShowBean items, so the cast matches what
                    // taskThread passes in.
                    AlbumImageShowBean mb = (AlbumImageShowBean) uploadBean;

                    // Null entries and unchecked beans are skipped and not counted.
                    if (null != mb && mb.isChecked()) {
                        // 开始上传
                        FileBean cf = new FileBean();
                        String url = mb.getPath();
                        url = url.substring(0, url.lastIndexOf('/'));
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        String fileHash = null;
                        try {
                            // If hashing throws IOException the bean is neither counted nor
                            // queued; m is raised only after every field is set.
                            fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.getDefault());
                            cf.setAbsPath(url);
                            cf.setFileName(name);
                            cf.setTargetpath(strTargetPath);
                            cf.setFileType(CommConst.FILE_TYPE_IMAGE);
                            cf.setUserName(SysApp.getCurrentUser());
                            cf.setFileStatus(CommConst.FILE_STATUS_READY_UP);
                            cf.setStrHashcode(fileHash);
                            m += 1;
                            // The second argument is passed as true for every image queued here.
                            TaskManager.addTask(cf, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    break;
                }
            }
            // Tells handler the loop ended because of a stop, so case 2 closes the activity.
            if (!isRun) {
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }

        intent.putExtra("status", 2000);
        sendBroadcast(intent);
        // A fresh Intent carries status 1015 instead of reusing the one that sent 2000.
        intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        intent.putExtra("status", 1015);
        sendBroadcast(intent);
        return m;
    }

    /**
     * 添加任务的后台线程类
     */
    class taskThread extends Thread {
        @Override
        public void run() {
            // The copy lets addTask iterate a separate ArrayList, while the target path is read
            // when the thread starts.
            Message msg = new Message();
            List<AlbumImageShowBean> beans = imageAdapter.getBeans();
            final ArrayList<IUploadShowBean> set = new ArrayList<IUploadShowBean>(beans);
            int m = addTask(set, strTargetPath);
            msg.what = 1;
            // The count is boxed into obj and parsed back in handler's case 1.
            msg.obj = m;
            handler.sendMessage(msg);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The worker is stopped before super.onStop.
     */
    public void onStop() {
        addTaskThreadStop();
        super.onStop();
    }

    /**
     * 添加任务的后台线程关闭时处理的方法
     */
    private void addTaskThreadStop() {
        // Acts only on a live worker that has not yet been told to stop, so a later onStop sends
        // nothing again. The loop checks isRun rather than the interrupt flag, so clearing isRun
        // is what ends it between files. The worker also sends 2000 and 1015 when its loop ends.
        if (thread != null && thread.isAlive() && isRun) {
            isRun = false;
            thread.interrupt();
            Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
            intent.putExtra("status", 2000);
            sendBroadcast(intent);
            intent.putExtra("status", 1015);
            sendBroadcast(intent);
            removeMasker();
        }
    }
}
