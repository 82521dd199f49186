/*
 * Lets the user pick local music files in a list and queue them for upload to a chosen cloud
 * folder. onCreate wires the views and opens the not-backed-up list, and either mode button flips
 * between all music and only music not backed up. The confirm button shows a touch-blocking mask
 * and, if the network check passes, starts TaskThread, which copies the adapter's beans, turns
 * each checked one into a FileBean in addMusicTask and posts the count to handler. handler runs on
 * the main thread and hides the mask, while onBackPressed and onDestroy clear isRun so the worker
 * quits between files.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicShowBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.interfaces.IUploadShowBean;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.MusicListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PassMusicActivity extends IUploadActivity {
    /**
     * Values for dis_play: BACKUP_MODE shows all music and NOBACKUP_MODE shows only music not
     * backed up.
     */
    private static final int BACKUP_MODE = 0x0401;
    private static final int NOBACKUP_MODE = 0x0402;
    /**
     * Starts as NOBACKUP_MODE, so initUI opens the not-backed-up list first.
     */
    private int dis_play = NOBACKUP_MODE;
    Button btnAllClear;
    Button btnSelectAll;
    private boolean isSelectAll;
    Button btnOk;
    private TaskThread thread;
    Button btnAllMusic;
    Button btnNoBack;
    ImageView btnBackOne;
    ImageView btnBackTwo;
    private LinearLayout llMaskLayout;
    private LinearLayout llPassTo;
    private TextView tvUploadPath;
    private TextView tvUploadFolderName;
    private ListView lvMusic;
    private MusicListAdapter musicAdapter;
    private String strTargetFolder = "";
    /**
     * Read from SysApp when the activity is created; onActivityResult replaces it and saves it to
     * preferences.
     */
    private String strTargetPath = SysApp.strMusicUploadPath;
    private Button passTo;
    /**
     * Written by the main thread on back or destroy and read by the worker before each bean, hence
     * volatile.
     */
    private volatile boolean isRun = true;// add后台线程是否正在运行
    private Activity mActivity;

    /**
     * Needs musicAdapter and both mode buttons to exist, since each branch restyles the buttons
     * and refills the adapter.
     */
    private void initUI() {
        if (dis_play == NOBACKUP_MODE) {
            toNoBackup();
        } else {
            toAllMusic();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    strTargetPath = data.getStringExtra("choose_path");

                    if (strTargetPath.equals("") || strTargetPath.equals("")) {
                        tvUploadFolderName.setText(getString(R.string.myCloud));
                        strTargetPath = SysApp.strMusicUploadPath;
                    } else {
                        strTargetFolder = strTargetPath.substring(strTargetPath.lastIndexOf('/') + 1);
                        tvUploadFolderName.setText(strTargetFolder);
                    }
                    SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "upMusiclCloudPath", strTargetPath);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.passmusic_activity);
        mActivity = this;

        btnAllMusic = (Button) findViewById(R.id.passmusic_backup1);
        btnAllMusic.setOnClickListener(new SwitchModeButtonListener());
        btnNoBack = (Button) findViewById(R.id.passmusic_nobackup1);
        btnNoBack.setOnClickListener(new SwitchModeButtonListener());
        btnBackOne = (ImageView) findViewById(R.id.passmusic_back1);
        btnBackOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        llPassTo = (LinearLayout) findViewById(R.id.ll_upload_path_choose);
        tvUploadPath = (TextView) findViewById(R.id.tv_upload_path);
        tvUploadFolderName = (TextView) findViewById(R.id.tv_folder_name);
        // Despite its name this view shows the selected-file count, which starts at zero.
        tvUploadPath.setText(String.format(this.getString(R.string.chooseNum), 0));
        llMaskLayout = (LinearLayout) findViewById(R.id.ll_mask_layout);
        // Returning true consumes every touch, so while the mask is visible the list and buttons
        // beneath it get no input.
        llMaskLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        llPassTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PassMusicActivity.this, MoveToNetActivity.class);
                startActivityForResult(intent, 1001);
            }
        });
        btnOk = (Button) findViewById(R.id.upload_sure);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mask is shown before the network check, so the offline branch relies on
                // handler's case 0 to hide it.
                llMaskLayout.setVisibility(View.VISIBLE);
                if (NetUtil.checkNetState(PassMusicActivity.this)) {
                    // Each tap starts a new worker; the field keeps the latest one for
                    // onBackPressed and onDestroy.
                    thread = new TaskThread();
                    thread.start();
                } else {
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        });
        lvMusic = (ListView) findViewById(R.id.passmusic_nobackuplistview);
        // Created before initUI, which fills it through toNoBackup or toAllMusic.
        musicAdapter = new MusicListAdapter(this);
        lvMusic.setAdapter(musicAdapter);
        btnSelectAll = (Button) findViewById(R.id.passmusic_allselect);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the flag flips; the button text stays the same in both states.
                if (!isSelectAll) {
                    isSelectAll = true;
                } else {
                    isSelectAll = false;
                }
                musicAdapter.selectAll(isSelectAll);
            }
        });
        initUI();
    }

    /**
     * Called once the worker is told to stop, so the screen takes input again.
     */
    public void removeMasker() {
        llMaskLayout.setVisibility(View.GONE);
    }

    /**
     * 切换到全部音乐模式
     */
    private void toAllMusic() {
        dis_play = BACKUP_MODE;
        btnAllMusic.setBackgroundResource(R.drawable.disk_updown_btn_down_bg_down);
        btnNoBack.setBackgroundResource(R.drawable.disk_updown_btn_up_bg);
        musicAdapter.getAllData();
        musicAdapter.notifyDataSetChanged();
    }

    /**
     * 切换到未备份模式
     */
    private void toNoBackup() {
        dis_play = NOBACKUP_MODE;
        btnAllMusic.setBackgroundResource(R.drawable.disk_updown_btn_down_bg);
        btnNoBack.setBackgroundResource(R.drawable.disk_updown_btn_up_down_bg);
        musicAdapter.getNoBackData();
        musicAdapter.notifyDataSetChanged();
    }

    /**
     * 更新数据
     *
     * @param allBeans
     * @param noBackBeans
     */
    public void updateBeans(ArrayList<MusicShowBean> allBeans, ArrayList<MusicShowBean> noBackBeans) {
        musicAdapter.updateBeans(allBeans, noBackBeans);
        musicAdapter.notifyDataSetChanged();
    }

    /**
     * 更新选择数据数量
     */
    @Override
    public void updateSelectNum() {
        // With five tracks shown and two checked, the counter is formatted with 2.
        ArrayList<MusicShowBean> beans = musicAdapter.getMusicBeans();
        int selectNum = 0;
        Iterator<MusicShowBean> iterator = beans.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isChecked()) {
                selectNum++;
            }
        }
        tvUploadPath.setText(String.format(PassMusicActivity.this.getString(R.string.chooseNum), selectNum));
    }

    /**
     * Created during activity construction on the main thread, so worker messages run on the UI
     * thread. Codes: 0 means no network, 1 carries the queued count in obj, 2 means the worker
     * stopped because isRun was cleared.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            llMaskLayout.setVisibility(View.GONE);
            switch (msg.what) {
                case 1:
                    // obj holds a boxed Integer; a positive count confirms and closes the screen,
                    // zero asks the user to choose files.
                    int msgSize = Integer.valueOf(String.valueOf(msg.obj));
                    if (msgSize > 0) {
                        ToastUtil.TextToast(getApplicationContext(), getString(R.string.addUpTask), 2000);
                        PassMusicActivity.this.finish();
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
     * Runs on the worker thread. It sends status 1999 before the loop and 2000 then 1015 after it,
     * even when stopped early. Returns the number of checked beans handed to TaskManager.
     */
    private int addMusicTask(final ArrayList<IUploadShowBean> selectFiles, String strTargetPath) {
        // The same Intent object is reused for the status 2000 broadcast after the loop.
        Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
        intent.putExtra("status", 1999);
        sendBroadcast(intent);
        int m = 0;
        synchronized (selectFiles){
            Iterator<IUploadShowBean> iterator = selectFiles.iterator();

            while (iterator.hasNext()) {
                // isRun is tested before next(), so once cleared the remaining beans are never
                // visited.
                if (isRun) {
                    IUploadShowBean uploadBean = iterator.next();

                    MusicShowBean mb = (MusicShowBean) uploadBean;

                    if (mb.isChecked()) {
                        FileBean cf = new FileBean();
                        String url = mb.getMusicPath();
                        // The name is the last path segment: "/sdcard/Music/song.mp3" gives
                        // "song.mp3".
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        String fileHash = null;
                        try {
                            // If hashing throws IOException the track is neither counted nor
                            // queued.
                            fileHash = StringUtil.getFileSHA(url).toLowerCase(Locale.CHINA);
                            cf.setAbsPath(url);
                            cf.setFileName(name);
                            cf.setTargetpath(strTargetPath);
                            cf.setFileType(CommConst.FILE_TYPE_AUDIO);
                            cf.setUserName(SysApp.getCurrentUser());
                            cf.setFileStatus(CommConst.FILE_STATUS_READY_UP);
                            cf.setStrHashcode(fileHash);
                            m += 1;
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

    @Override
    public void onBackPressed() {
        // Acts only on a live worker not yet told to stop. The loop checks isRun, not the
        // interrupt flag, so clearing isRun ends it between files.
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
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Same stop steps as onBackPressed; the isRun test means a worker already stopped on back
        // is not signalled again.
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
        super.onDestroy();
    }

    /**
     * Ignores which button was clicked and flips to the other mode, so tapping the tab already
     * shown also switches.
     */
    class SwitchModeButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (dis_play == NOBACKUP_MODE) {
                toAllMusic();
            } else {
                toNoBackup();
            }
        }

    }

    /**
     * 添加任务的后台线程类
     */
    class TaskThread extends Thread {
        @Override
        public void run() {
            // The copy lets addMusicTask iterate a separate ArrayList, and the target path is read
            // when the thread starts.
            Message msg = new Message();
            List<MusicShowBean> beans = musicAdapter.getMusicBeans();
            final ArrayList<IUploadShowBean> set = new ArrayList<IUploadShowBean>(beans);
            int m = addMusicTask(set, strTargetPath);
            msg.what = 1;
            msg.obj = m;
            handler.sendMessage(msg);
        }
    }
}
