/*
 * Shows one saved password entry passed in through the intent, and lets the user reveal the
 * password, open its attached images, edit the entry or delete it. onCreate reads the
 * CloudNoteContentsBean, parsePwdInfo unpacks its JSON content into account, pwd, remark and imgs,
 * then loadInfo fills the text views and initImage turns imgs into FileBean entries and loads up
 * to three thumbnails. The per-account "is_display_pwd" preference is shared by loadInfo and the
 * eye button, so the masked or plain choice carries over to the next visit. Editing and deleting
 * both end the screen with RESULT_OK; deletion either removes the local row or marks it with state
 * -1 and runs NoteCheckMVTask, depending on getSnycVersion.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.CustomDialog;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.event.AlbumBrowseEvent;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.managers.ImgLoaderManager;
import com.evvevex.cloudstorage.tasks.NoteCheckMVTask;
import com.evvevex.cloudstorage.utils.DESUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowsePwdInfoActivity extends IShowActivity implements View.OnClickListener {

    private Context mContext;
    /** 图片 */
    private List<FileBean> imglist = new ArrayList<>();
    /**
     * 标题
     */
    private TextView mTitle;
    /**
     * 备注
     */
    private LinearLayout mLl_remark;
    /**
     * 账号
     */
    private TextView mAccount;
    /**
     * 密码
     */
    private TextView mPwd;
    /**
     * 备注
     */
    private TextView mTv_remark;
    /**
     * 图片备注
     */
    private LinearLayout mLl_img_remark;
    /**
     * 文字备注
     */
    private LinearLayout mLl_tv_remark;
    /**
     * 账号
     */
    private LinearLayout mLl_account;

    /**
     * 图片1
     */
    private ImageView mFirst_img;
    /**
     * 图片2
     */
    private ImageView mSecond_img;
    /**
     * 图片3
     */
    private ImageView mThird_img;
    /**
     * 最新更新时间
     */
    private TextView mUpdate_time;
    /**
     * 编辑
     */
    private ImageView mCreate;
    /**
     * 删除
     */
    private ImageView mDel;
    /**
     * 可视化密码输入
     */
    private ImageView mEye;
    /**
     * 密码
     */
    private RelativeLayout mRl_pwd;
    /**
     * 返回
     */
    private ImageView mBtn_back;
    private CommonLog log = LogFactory.createLog("BrowsePwdInfoActivity");
    /**
     * 密码信息
     */
    private CloudNoteContentsBean pwdInfo;
    /**
     * 账号
     */
    private String account;
    /**
     * 密码
     */
    private String pwd;
    /**
     * 备注
     */
    private String remark;
    /**
     * Raw image strings read from the img_1, img_2 and img_3 keys, in that order and only for keys
     * present, so it holds at most three entries and a lone img_2 lands at index 0.
     */
    private ArrayList<String> imgs = new ArrayList<>();
    /**
     * Local note database used by the delete dialog to update or remove this entry.
     */
    private NoteNativeDBHelper dbHelper;
    private int imgNum;
    private CheckBox noteBookDelCheck = null;

    /**
     * Any child result of RESULT_OK, including the editor opened with request code 100, is passed
     * on as this activity's own RESULT_OK and the screen closes; requestCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_pwdinfo);
        mContext = this;
        dbHelper = new NoteNativeDBHelper(mContext);
        pwdInfo = (CloudNoteContentsBean) getIntent().getSerializableExtra("pwdInfo");
        bindViews();
        setOnListener();
        // The order matters: bindViews must run before anything writes to the views, and
        // parsePwdInfo must fill account, pwd, remark and imgs before loadInfo and initImage read
        // them.
        parsePwdInfo();
        loadInfo();
        initImage();//加载图片
    }

    private void bindViews() {
        mBtn_back = (ImageView) findViewById(R.id.btn_back);
        mTitle = (TextView) findViewById(R.id.title);
        mLl_remark = (LinearLayout) findViewById(R.id.ll_remark);
        mAccount = (TextView) findViewById(R.id.account);
        mPwd = (TextView) findViewById(R.id.pwd);
        mTv_remark = (TextView) findViewById(R.id.tv_remark);
        mLl_img_remark = (LinearLayout) findViewById(R.id.ll_img_remark);
        mLl_tv_remark = (LinearLayout) findViewById(R.id.ll_tv_remark);
        mLl_account = (LinearLayout) findViewById(R.id.ll_account);
        mFirst_img = (ImageView) findViewById(R.id.first_img);
        mSecond_img = (ImageView) findViewById(R.id.second_img);
        mThird_img = (ImageView) findViewById(R.id.third_img);
        mUpdate_time = (TextView) findViewById(R.id.update_time);
        mCreate = (ImageView) findViewById(R.id.note_creat);
        mDel = (ImageView) findViewById(R.id.delete);
        mEye = (ImageView) findViewById(R.id.btn_eye);
        mRl_pwd = (RelativeLayout) findViewById(R.id.ll_pwd);
    }

    private void setOnListener() {
        mBtn_back.setOnClickListener(this);
        mFirst_img.setOnClickListener(this);
        mSecond_img.setOnClickListener(this);
        mThird_img.setOnClickListener(this);
        mCreate.setOnClickListener(this);
        mDel.setOnClickListener(this);
        mEye.setOnClickListener(this);
    }

    /**
     * Each row whose value is empty is set to GONE rather than shown blank.
     */
    private void loadInfo() {
        if (!TextUtils.isEmpty(pwdInfo.getTitle())) {
            mTitle.setText(pwdInfo.getTitle());
        }
        if (!TextUtils.isEmpty(account)) {
            mLl_account.setVisibility(View.VISIBLE);
            mAccount.setText(account);
        } else {
            mLl_account.setVisibility(View.GONE);
        }
        // A password made only of whitespace counts as empty here, while account and remark are
        // only checked with isEmpty, so a whitespace-only remark still shows its row.
        if (pwd != null && !TextUtils.isEmpty(pwd.trim())) {
            mRl_pwd.setVisibility(View.VISIBLE);
            mPwd.setText(pwd);
            // The stored value is read per user account and tested through
            // Boolean.valueOf(String.valueOf(o)), so a stored Boolean true or the string "true" in
            // any letter case shows the password; a missing value or anything else masks it. A
            // selected eye always means masked.
            Object o = SysApp.getSp().getKvOfRegion("is_display_pwd", SysApp.currentAccount.getUserAccount());
            if (o != null && Boolean.valueOf(String.valueOf(o)) == true) {
                mEye.setSelected(false);
                mPwd.setText(pwd.trim());
            } else {
                mEye.setSelected(true);
                mPwd.setText(" ************ ");
            }
        } else {
            mRl_pwd.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(remark)) {
            mLl_tv_remark.setVisibility(View.VISIBLE);
            mTv_remark.setText(remark.trim());
        } else {
            mLl_tv_remark.setVisibility(View.GONE);
        }
        // The update time is in seconds; multiplying by 1000L turns it into milliseconds in long
        // arithmetic, e.g. 90 becomes 90000, and the result is formatted in the device's default
        // time zone.
        Date d = new Date(pwdInfo.getClientUpdateTime() * 1000L);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mUpdate_time.setText(sf.format(d));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.delete:
                deletePwdInfo(pwdInfo);
                break;
            case R.id.btn_eye://可视化密码关闭与否
                // Selected means masked, so the preference stores the opposite of the selected
                // state: true means show plainly, and loadInfo starts that way next time. Unlike
                // loadInfo, the toggle shows pwd without trimming it.
                mEye.setSelected(!mEye.isSelected());
                if (mEye.isSelected()) {
                    mPwd.setText(" ************ ");
                } else {
                    mPwd.setText(pwd);
                }
                SysApp.getSp().putKv2Region("is_display_pwd", SysApp.currentAccount.getUserAccount(),
                        mEye.isSelected() ? false : true);
                break;
            // The three thumbnails map to positions 0, 1 and 2 of imglist; browseImage ignores a
            // position that has no image.
            case R.id.first_img:
                browseImage(0);
                break;
            case R.id.second_img:
                browseImage(1);
                break;
            case R.id.third_img:
                browseImage(2);
                break;
            // The editor gets the same bean under the same extra key; its RESULT_OK closes this
            // screen through onActivityResult.
            case R.id.note_creat:
                Intent intent = new Intent(this, PwdManagerEditorActivity.class);
                intent.putExtra("pwdInfo", pwdInfo);
                startActivityForResult(intent, 100);
                break;
        }
    }

    /**
     * Because the event is posted sticky, EventBus keeps it after posting, so the
     * ViewPagerActivity started next can still receive the list and start position when it
     * subscribes.
     */
    private void browseImage(int position) {
        if (position < imglist.size()) {
            EventBus.getDefault().postSticky(new AlbumBrowseEvent(imglist, position, false));
            Intent netIntent = new Intent(this, ViewPagerActivity.class);
            startActivity(netIntent);
        }
    }

    /**
     * The content string is parsed as one JSON object. isNull is true for both a missing key and a
     * JSON null, so such fields stay null. A NumberFormatException while parsing returns with
     * nothing filled, and a JSONException stops parsing but keeps the fields already read.
     */
    private void parsePwdInfo() {
        if (pwdInfo != null) {
            JSONObject content = null;
            try {
                try {
                    content = new JSONObject(pwdInfo.getContentArrayStr().trim());
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                    return;
                }
                if (!content.isNull("account")) {
                    account = content.getString("account");
                }
                if (!content.isNull("password")) {
                    // The password is stored encrypted and decrypted with DESUtil; if decrypt
                    // throws UnsupportedEncodingException, pwd keeps the stored string. An empty
                    // password is not passed to decrypt.
                    pwd = content.getString("password");
                    try {
                        if (!TextUtils.isEmpty(pwd)) {
                            pwd = DESUtil.decrypt(pwd);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (!content.isNull("remark")) {
                    remark = content.getString("remark");
                }
                if (!content.isNull("img_1")) {
                    imgs.add(content.getString("img_1"));
                }
                if (!content.isNull("img_2")) {
                    imgs.add(content.getString("img_2"));
                }
                if (!content.isNull("img_3")) {
                    imgs.add(content.getString("img_3"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //加载图片
    private void initImage() {
        // imglist is rebuilt from imgs each call; empty strings are skipped, so an image's index
        // in imglist can be lower than its index in imgs.
        imglist.clear();
        for (int i = 0; i < imgs.size(); i++) {
            if (!TextUtils.isEmpty(imgs.get(i))) {
                FileBean file = new FileBean();
                String imgPath = imgs.get(i);
                // Paths starting "/storage/" get cloud type 2005 and are kept as they are; those
                // starting "/.notes/" get 2006 and are kept; any other string gets 2006 with
                // "/.notes/" prefixed, e.g. "a.jpg" becomes "/.notes/a.jpg" while the file name
                // stays "a.jpg".
                if (imgPath.startsWith("/storage/")) {
                    file.setCloudType(2005);
                    file.setSourcePath(imgPath);
                } else if (imgPath.startsWith("/.notes/")) {
                    file.setCloudType(2006);
                    file.setSourcePath(imgPath);
                } else {
                    file.setCloudType(2006);
                    file.setSourcePath("/.notes/" + imgPath);
                }
                file.setFileName(imgs.get(i));
                imglist.add(file);
            }
        }

        // The outer remark block is hidden only when there is neither a text remark nor any image.
        if (TextUtils.isEmpty(remark) && imglist.size() == 0) {
            mLl_remark.setVisibility(View.GONE);
        } else {
            mLl_remark.setVisibility(View.VISIBLE);
        }

        mLl_img_remark.setVisibility(imglist.size() == 0 ? View.GONE : View.VISIBLE);
        // Slot visibility is built up step by step: one image leaves the second and third slots
        // INVISIBLE, keeping their space in the row, and each higher count turns the next slot
        // VISIBLE. With two images, the first and second show and the third stays invisible.
        if (imglist.size() > 0) {
            mFirst_img.setVisibility(View.VISIBLE);
            StringUtil.getDownloadUrl(imglist.get(0), new StringUtil.IListenerDownLoadUrl() {
                @Override
                public void onListenerDownLoadUrl(String downloadUrl) {
                    if (downloadUrl.startsWith("/storage/")) {
                        downloadUrl = "file://" + downloadUrl;
                    }
                    log.i("downloadUrl 1:" + downloadUrl);
                    ImgLoaderManager.loadPwdInfoImg(downloadUrl, mFirst_img);
                }
            });
            mSecond_img.setVisibility(View.INVISIBLE);
            mThird_img.setVisibility(View.INVISIBLE);
        }
        if (imglist.size() > 1) {
            // Each callback writes only to its own ImageView, so the order in which the three URLs
            // arrive does not change which slot shows which image.
            StringUtil.getDownloadUrl(imglist.get(1), new StringUtil.IListenerDownLoadUrl() {
                @Override
                public void onListenerDownLoadUrl(String downloadUrl) {
                    if (downloadUrl.startsWith("/storage/")) {
                        downloadUrl = "file://" + downloadUrl;
                    }
                    log.i("downloadUrl 2:" + downloadUrl);
                    ImgLoaderManager.loadPwdInfoImg(downloadUrl, mSecond_img);
                }
            });
            mSecond_img.setVisibility(View.VISIBLE);
            mThird_img.setVisibility(View.INVISIBLE);
        }
        if (imglist.size() > 2) {
            StringUtil.getDownloadUrl(imglist.get(2), new StringUtil.IListenerDownLoadUrl() {
                @Override
                public void onListenerDownLoadUrl(String downloadUrl) {
                    if (downloadUrl.startsWith("/storage/")) {
                        downloadUrl = "file://" + downloadUrl;
                    }
                    log.i("downloadUrl 3:" + downloadUrl);
                    ImgLoaderManager.loadPwdInfoImg(downloadUrl, mThird_img);
                }
            });
            mThird_img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing changes until the user confirms; the negative button only dismisses the dialog.
     */
    private void deletePwdInfo(final CloudNoteContentsBean noteBean) {
        noteBookDelCheck = null;
        View delView = LayoutInflater.from(this).inflate(R.layout.note_book_dialog_delete_view, null);
        noteBookDelCheck = (CheckBox) delView.findViewById(R.id.note_book_delete_check);
        TextView text = (TextView) delView.findViewById(R.id.note_book_delete_info);
        TextView view = (TextView) delView.findViewById(R.id.msg);
        text.setText(R.string.pwd_delete_cloud_msg);
        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(this);
        manageBuilder.setContentView(delView);
        manageBuilder.setTitle(R.string.del);
        manageBuilder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The state is set on the in-memory bean before either branch, so the bean
                        // handed to NoteCheckMVTask already carries -1.
                        noteBean.setState(-1);//放到垃圾箱

                        // With getSnycVersion above 0 the row is kept and its state set to -1, and
                        // NoteCheckMVTask runs with argument 7; otherwise the row is deleted from
                        // the local database.
                        if (noteBean.getSnycVersion() > 0) {///放到垃圾箱
                            if (dbHelper.updateNoteState(noteBean.getId(), -1) > 0) {
                                // The group state update and the task only happen when the state
                                // update changed at least one row; if it changed none, the dialog
                                // has closed and the screen stays open.
                                dbHelper.updateNotesAndGroupState(1, noteBean.getGroupUUID());
                                final NoteCheckMVTask task = new NoteCheckMVTask(BrowsePwdInfoActivity.this, noteBean);
                                // 低于 API 14 时串行执行，否则使用线程池
                                if (Build.VERSION.SDK_INT < 14) {
                                    task.execute(7);
                                } else {
                                    task.executeOnExecutor(SysApp.getExecutorNum(), 7);
                                }
                                // A progress dialog is requested with a 100 ms delay, and
                                // cancelling it also cancels the task with interruption allowed.
                                // This branch does not finish the activity itself;
                                // onPostExecuteTask does.
                                DialogUtil.dialogDelayShow(BrowsePwdInfoActivity.this, null, 100L, new DialogUtil.onCancelDialogListener() {
                                    @Override
                                    public void cancelDialog() {
                                        DialogUtil.cancelDialog();
                                        task.cancel(true);
                                    }
                                });
                            }
                        } else {
                            if (dbHelper.deleteOneNote(noteBean) > 0) {
                                if (noteBean.getSnycVersion() > 0) {
                                    dbHelper.updateNotesAndGroupState(1, noteBean.getGroupUUID());
                                }
                                ToastUtil.TextToast(BrowsePwdInfoActivity.this, R.string.delSuccess, 2000);
                            }
                            // The screen finishes with RESULT_OK even when deleteOneNote removed
                            // no row; only the success toast depends on the row count.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });

        manageBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        manageBuilder.create().show();
    }

    @Override
    public void onPostExecuteTask(Bundle bundle) {
        DialogUtil.cancelDialog();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void addMaskLayer() {

    }
}
