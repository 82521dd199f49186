/*
 * Backs up and restores the phone's contacts and shows the outcome. The backup button queries the
 * contacts provider's phone rows on a worker thread and then posts message 1 to the handler. The
 * handler counts and closes that cursor, then either shows a no-data toast or starts
 * ContactsBackupTask. The restore button posts message 2, and the handler decides from locaBeans
 * whether to ask for confirmation first. locaBeans is loaded by a thread started at the end of
 * onCreate. onPostExecute turns a result code into the status line and, after a successful backup,
 * stores the backup time for the current account.
 */
package com.evvevex.cloudstorage.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.ContactsBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IContactActivity;
import com.evvevex.cloudstorage.managers.ContactsManager;
import com.evvevex.cloudstorage.tasks.ContactsBackupTask;
import com.evvevex.cloudstorage.tasks.ContactsRestoreTask;
import com.evvevex.cloudstorage.utils.DialogUtil;

import java.util.ArrayList;

/**
 * 联系人操作
 */
public class ContactOperaActivity extends IContactActivity {
    private TextView backUpTime;
    private TextView tvStaus;
    private TextView isSuccess;//是否成功的标识
    private ImageView llBackup;
    private ImageView llRecover;
    private ImageView oc_back;// 返回按钮
    /**
     * Holds this activity; the worker threads use it to reach the content resolver and the handler
     * uses it as the dialog context.
     */
    private Context ctx;

    private final String T = "ContactOperaActivity";
    /**
     * One shared toast: later messages replace its text instead of creating another toast, so
     * quick repeated messages do not queue up.
     */
    private Toast mToast = null;

    /**
     * 备份异步类
     */
    private ContactsBackupTask backTask;
    /**
     * 恢复异步类
     */
    private ContactsRestoreTask restoreTask;
    /**
     * Written by the backup worker thread and read by handler case 1, which closes it and sets it
     * back to null so that each backup press starts from a fresh query.
     */
    private Cursor phoneCursor;

    /**
     * Read by both buttons; while it is false, each press queries the contacts provider on a new
     * thread before messaging the handler.
     */
    private boolean isGetContact = false;
    /**
     * Stays null until the thread started at the end of onCreate returns; case 2 treats null the
     * same as an empty list.
     */
    private ArrayList<ContactsBean> locaBeans;

    /**
     * Created on the main thread, so the cases below run there and can touch views: 1 starts a
     * backup, 2 starts a restore, 4 only closes the dialog.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:

                    // The count must be read before the cursor is closed. A null cursor counts as
                    // 0, so a failed query leads to the no-data toast and not to a backup.
                    int phoneCount = (null == phoneCursor) ? 0 : phoneCursor.getCount();
                    if (null != phoneCursor) {
                        phoneCursor.close();
                        phoneCursor = null;
                    }
                    if (0 == phoneCount) {
                        if (null == mToast) {
                            mToast = Toast.makeText(getApplicationContext(), getString(R.string.nodata),
                                    Toast.LENGTH_LONG);
                        } else {
                            mToast.setText(getString(R.string.nodata));
                        }
                        mToast.show();
                    } else {
                        DialogUtil.dialogDelayShow(ctx, "", 500);

                        //提前做个提示
                        if(null == mToast) {
                            mToast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.waitContactOper), 2000);
                        }else{
                            mToast.setText(getString(R.string.waitContactOper));
                        }
                        mToast.show();

                        backTask = new ContactsBackupTask(ContactOperaActivity.this, tvStaus);
                        // Below API level 14 the task runs through plain execute(); from 14 up it
                        // runs on the executor that SysApp supplies.
                        if (android.os.Build.VERSION.SDK_INT < 14) {
                            backTask.execute();
                        } else {
                            backTask.executeOnExecutor(SysApp.getExecutorNum());
                        }

                    }
                    break;
                case 2:

                    // With no locally loaded contacts, any open dialog is closed and the user must
                    // confirm through the OK listener before restoring. With a non-empty list the
                    // restore starts at once.
                    if (locaBeans == null || locaBeans.size() == 0) {
                        removeMasker();
                        String warn = getResources().getString(R.string.contactRestoreWarn);

                        DialogUtil.Confirm(ctx, getString(R.string.importantNotes), warn,
                                getString(R.string.cancelOper), cancle, getString(R.string.confirmRestore), OK, keylistener);
                    } else {
                        DialogUtil.dialogDelayShow(ctx, "", 500);
                        restore();
                    }
                    break;
                // No code in this class sends message 4.
                case 4:
                    removeMasker();

                    break;
            }
        }
    };

    /**
     * Runs when the user confirms the restore warning: it closes the warning dialog, then starts
     * the restore exactly as case 2 does for a non-empty list.
     */
    DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            DialogUtil.dialogDelayShow(ctx, "", 500);
            restore();
        }
    };

    DialogInterface.OnClickListener cancle = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

        }
    };

    /**
     * Consumes the first BACK press (repeat count 0) so the restore warning cannot be dismissed
     * with the back key; every other key event passes through.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener(){

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false;
            }
        }

    };

    /**
     * 监听手机返回按钮事件
     */
    @Override
    public void onBackPressed() {

        // A restore that is pending or running blocks leaving and is checked before a backup. Only
        // when neither task exists, or both are FINISHED, does the default back handling run. The
        // top-left back button calls finish() directly and skips this check.
        if ((restoreTask != null) && (restoreTask.getStatus() != AsyncTask.Status.FINISHED)) {

            if (mToast == null) {
                mToast = Toast.makeText(getApplicationContext(), getString(R.string.contactRestoring), 2000);
            } else {
                mToast.setText(getString(R.string.contactRestoring));
            }
            mToast.show();

        } else if ((backTask != null) && (backTask.getStatus() != AsyncTask.Status.FINISHED)) {

            if (mToast == null) {
                mToast = Toast.makeText(getApplicationContext(), getString(R.string.contactBackuping), 2000);
            } else {
                mToast.setText(getString(R.string.contactBackuping));
            }
            mToast.show();

        } else {
            super.onBackPressed();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_operate_activity);

        ctx = this;

        tvStaus = (TextView) findViewById(R.id.textView1);
        isSuccess = (TextView) findViewById(R.id.isBackup);
        backUpTime = (TextView) findViewById(R.id.backupTime);
        // 检测是否第一次备份
        Object timeValue = SysApp.getSp().getKvOfRegion(SysApp.currentAccount.getUserAccount(), "backup_time");

        if (timeValue != null) {
            String dateStr = String.valueOf(timeValue);
            // Two stored forms are handled. Text containing "月" is shown as is after the label.
            // Anything else is parsed as epoch milliseconds, the form written by onPostExecute,
            // and shown as "time,date". Text in neither form makes Long.valueOf throw
            // NumberFormatException.
            if(dateStr.contains("月")){
                //盘内联系人通道备份时间格式处理
                backUpTime.setText(new StringBuilder(String.valueOf(getString(R.string.backuptime))).append(dateStr).toString());
            }else{
                long time = Long.valueOf(timeValue.toString()).longValue();
                String timeText = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_TIME);
                String dateText = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE);
                timeText = timeText + "," + dateText;
                backUpTime.setText(new StringBuilder(String.valueOf(getString(R.string.backuptime))).append(timeText).toString());
            }
        } else {
            backUpTime.setText(getString(R.string.unbackup));
        }

        oc_back = (ImageView) findViewById(R.id.oc_back);
        oc_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llBackup = (ImageView) findViewById(R.id.back_layout);
        llBackup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When isGetContact is false, the query runs off the main thread and leaves its
                // cursor in phoneCursor for handler case 1 to count and close.
                if (isGetContact) {
                    Message ms = new Message();
                    ms.what = 1;
                    handler.sendMessage(ms);
                } else {
                    new Thread (){
                        public void run() {
                            ContentResolver resolver = ctx.getContentResolver();
                            phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

                            Message ms = new Message();
                            ms.what = 1;
                            ms.obj = 1;
                            handler.sendMessage(ms);
                        };

                    }.start();
                }

            }
        });

        llRecover = (ImageView) findViewById(R.id.re_layout);
        llRecover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isGetContact) {
                    Message ms = new Message();
                    ms.what = 2;
                    handler.sendMessage(ms);
                } else {
                    new Thread ()
                    {
                        public void run() {
                            ContentResolver resolver = ctx.getContentResolver();
                            // This cursor is closed right away and its count is not read; message
                            // 2 is sent whatever the query returns.
                            Cursor restoreCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                            if (null != restoreCursor) {
                                restoreCursor.close();
                            }

                            Message ms = new Message();
                            ms.what = 2;
                            handler.sendMessage(ms);
                        };
                    }.start();
                }

            }
        });

        // Loads the local contact list off the main thread; restore decisions made before this
        // finishes see locaBeans as null.
        new Thread() {
            public void run() {
                ContactsManager cm = new ContactsManager(ContactOperaActivity.this);
                if (cm != null) {
                    locaBeans = cm.getListContacts();
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {

        // Both tasks are cancelled with interruption and their references cleared, so no task
        // outlives the activity's views.
        if (null != restoreTask) {
            restoreTask.cancel(true);
            restoreTask = null;
        }

        if (null != backTask) {
            backTask.cancel(true);
            backTask = null;
        }

        super.onDestroy();
    }

    /**
     * 解除蒙版
     */
    public void removeMasker() {
        DialogUtil.cancelDialog();
    }

    /** 恢复 */
    private void restore() {

        // Each call builds a new ContactsRestoreTask; an AsyncTask instance can only be executed
        // once.
        if(mToast == null){
            mToast = Toast.makeText(getApplicationContext(), ctx.getString(R.string.waitContactOper), 2000);
        }else{
            mToast.setText(ctx.getString(R.string.waitContactOper));
        }
        mToast.show();
        restoreTask = new ContactsRestoreTask(this, tvStaus);

        if (android.os.Build.VERSION.SDK_INT < 14) {
            restoreTask.execute();
        } else {
            restoreTask.executeOnExecutor(SysApp.getExecutorNum());
        }

    }

    /**
     * Codes: 0 backup failed, 1 backup succeeded, 2 restore failed, 3 restore succeeded; any other
     * value leaves the views unchanged. setBounds is required because setCompoundDrawables draws
     * each drawable at the bounds it already has.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPostExecute(int result) {

        Drawable img_on = getResources().getDrawable(R.drawable.contact_success);
        img_on.setBounds(0, 0, img_on.getMinimumWidth(),
                img_on.getMinimumHeight());

        Drawable img_off = getResources().getDrawable(R.drawable.contact_fail);
        img_off.setBounds(0, 0, img_off.getMinimumWidth(),
                img_off.getMinimumHeight());

        switch (result) {
            case 0:
                isSuccess.setCompoundDrawables(img_off,null, null, null);
                isSuccess.setText(getString(R.string.backupErr));
                break;

            case 1:
                isSuccess.setCompoundDrawables(img_on,null, null, null);
                isSuccess.setText(getString(R.string.backupSucc));
                // The time is saved as a decimal string, which onCreate's numeric branch parses
                // back on the next launch.
                long time = System.currentTimeMillis();

                SysApp.getSp().putKv2Region(SysApp.currentAccount.getUserAccount(), "backup_time", "" + time);
                if (0 == time) {
                    backUpTime.setText(getString(R.string.unbackup));
                } else {
                    // Same "time,date" format that onCreate uses, so the label looks the same
                    // before and after a restart.
                    String timeText = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_TIME);
                    String dateText = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE);
                    timeText = timeText + "," + dateText;
                    backUpTime.setText(new StringBuilder(String.valueOf(getString(R.string.backuptime))).append(timeText).toString());
                }
                break;

            case 2:
                isSuccess.setCompoundDrawables(img_off,null, null, null);
                isSuccess.setText(getString(R.string.restoreErr));
                break;
            case 3:
                isSuccess.setCompoundDrawables(img_on,null, null, null);
                isSuccess.setText(getString(R.string.restoreSucc));

                break;
        }
    }

}
