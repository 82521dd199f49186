/*
 * Lists the device's image albums from MediaStore and lets the user tick albums, then queues every
 * photo in them as upload tasks aimed at a chosen cloud path. onCreate loads the folders on a
 * background thread and posts what=2 to the main-thread handler, which fills the adapter.
 * Selection changes reported by the adapter show or hide the top and bottom operation bars.
 * Starting an upload runs startUpFiles on another thread, which expands each selected album into
 * its photos, builds FileBean tasks for SysApp.strAlbumUploadPath and posts a result code back to
 * the same handler. The upload path is shared app-wide through SysApp.strAlbumUploadPath, and
 * setUpPath saves it for the current user.
 */
package com.evvevex.cloudstorage.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FolderBean;
import com.evvevex.cloudstorage.comm.BaseFragmentActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.SelectUpFoldersAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectUpAlbumFolderActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * 文件夹上传路径 选择
     */
    private TextView mTv_up_folder_name;
    private LinearLayout mLl_up_path;
    private static CommonLog log = LogFactory.createLog("SelectUpAlbumFolderActivity");
    private RelativeLayout mTop_bar;
    private LinearLayout mLl_index_bar;
    private ImageView mAblum_back;
    private ImageView mBtn_album_opeate;
    private LinearLayout mLl_opeate_bar_top;
    private TextView mCloud_cancel;
    private TextView mSelect_num;
    private TextView mSelect_all;
    private ListView mListview;
    private LinearLayout mLl_oper_bar_bottom;
    private TextView mStart_up;
    /**
     * Tracks the select-all toggle so the label can flip between "all" and "cancel".
     * setOperBarVisible(false) resets it.
     */
    private boolean isSelectAll = false;// 是否全选

    // 动画
    private Animation topAnimIn;
    private Animation topAnimOut;
    private Animation bottomAnimIn;
    private Animation bottomAnimOut;

    private Context mContext;// 上下文
    /**
     * Replaced wholesale by the loader thread in onCreate, then read on the main thread when the
     * what=2 message arrives.
     */
    private ArrayList<FolderBean> allAlbumFolders = new ArrayList<>();
    private SelectUpFoldersAdapter mSelectUpFoldersAdapter;

    /*
     * 
     * 功能描述：点击Activity是返回的数据
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 matches the request started from the upload-path row.
        // The picker must return a non-null "choose_path", because setUpPath dereferences it.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            setUpPath(data.getStringExtra("choose_path"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_up_album_folders_activity);
        mContext = this;
        bindViews();
        setListener();
        init();
        initAnimation();
        // The loading dialog stays up until the handler's first message. Cancelling it drops a
        // load result that is already queued and closes the screen.
        DialogUtil.dialogDelayShow(mContext, "", 0, new DialogUtil.onCancelDialogListener() {
            @Override
            public void cancelDialog() {
                handler.removeMessages(2);// 移除尚未处理的加载结果消息
                finish();
            }
        });
        // The field is assigned before the message is sent, so handleMessage sees the loaded list
        // when it handles what=2.
        new Thread() {
            public void run() {
                allAlbumFolders = getAllAlbumFolder();
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * 组件绑定
     */
    private void bindViews() {
        mTop_bar = (RelativeLayout) findViewById(R.id.top_bar);
        mLl_index_bar = (LinearLayout) findViewById(R.id.ll_index_bar);
        mAblum_back = (ImageView) findViewById(R.id.ablum_back);
        mBtn_album_opeate = (ImageView) findViewById(R.id.btn_album_opeate);
        mLl_opeate_bar_top = (LinearLayout) findViewById(R.id.ll_opeate_bar_top);
        mCloud_cancel = (TextView) findViewById(R.id.cloud_cancel);
        mSelect_num = (TextView) findViewById(R.id.select_num);
        mSelect_all = (TextView) findViewById(R.id.select_all);
        mListview = (ListView) findViewById(R.id.listview);
        mLl_up_path = (LinearLayout) findViewById(R.id.ll_up_path);
        mLl_oper_bar_bottom = (LinearLayout) findViewById(R.id.ll_oper_bar_bottom);
        mTv_up_folder_name = (TextView) findViewById(R.id.tv_up_folder_name);
        mStart_up = (TextView) findViewById(R.id.start_up);
    }

    /**
     * 加载动画
     */
    private void initAnimation() {
        topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
        topAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_out);
        bottomAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
        bottomAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
    }

    /**
     * 设置点击事件
     */
    private void setListener() {
        mAblum_back.setOnClickListener(this);
        mCloud_cancel.setOnClickListener(this);
        mSelect_all.setOnClickListener(this);
        mLl_up_path.setOnClickListener(this);
        mStart_up.setOnClickListener(this);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the per-album photo picker, passing the album's MediaStore BUCKET_ID as
                // "folderID".
                Intent i = new Intent(SelectUpAlbumFolderActivity.this, SelectUpAlbumFilesActivity.class);
                i.putExtra("folderID", mSelectUpFoldersAdapter.getItem(position).folderId);
                startActivity(i);
            }
        });
    }

    /**
     * 初始化
     */
    private void init() {
        mSelectUpFoldersAdapter = new SelectUpFoldersAdapter(mContext);
        mSelectUpFoldersAdapter.setOnSelectListener(new SelectUpFoldersAdapter.checkBoxListener() {
            @Override
            public void onSelectListener() {
                // Runs on every checkbox change. The count is only written while at least one
                // folder is selected; at zero the bars are hidden instead.
                int size = mSelectUpFoldersAdapter.getSelectedFolder().size();
                if (size > 0) {
                    mSelect_num.setText("" + size);
                    setOperBarVisible(true);
                } else {
                    setOperBarVisible(false);
                }
            }
        });
        mListview.setAdapter(mSelectUpFoldersAdapter);
    }

    /**
     * Item点击时间
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ablum_back:
            // 退出
            finish();
            break;
        case R.id.cloud_cancel:
            // Clears every selection in the adapter before hiding the bars, so the list and the
            // bars stay consistent.
            mSelectUpFoldersAdapter.setSelectAll(false);
            setOperBarVisible(false);
            break;
        case R.id.select_all:
            // Flips the toggle. The count and label are then refreshed from the adapter's
            // resulting selection.
            isSelectAll = !isSelectAll ? true : false;
            mSelectUpFoldersAdapter.setSelectAll(isSelectAll);
            int size = mSelectUpFoldersAdapter.getSelectedFolder().size();
            mSelect_num.setText("" + size);
            mSelect_all.setText(isSelectAll ? getString(R.string.cancelchooseAll) : getString(R.string.all));
            break;
        case R.id.ll_up_path:
            // 返回到设置上传路径
            Intent intent = new Intent(this, MoveToNetActivity.class);
            // Request code 1001 is the one onActivityResult matches to read "choose_path".
            startActivityForResult(intent, 1001);
            break;
        case R.id.start_up:
            // 开始上传 
            if (mSelectUpFoldersAdapter.getSelectedFolder().size() <= 0) {
                ToastUtil.TextToast(mContext, getString(R.string.chooseFiletoUp), 2000);
            } else {
                startUploadThread();
            }
            break;
        default:
            break;
        }
    }
    @Override
    public void onBackPressed() {
        // In selection mode, the first back press hides the bars and a second one leaves the
        // activity.
        if(mLl_oper_bar_bottom.getVisibility() != View.VISIBLE){
            super.onBackPressed();
        }else{
            setOperBarVisible(false);
        }
    }
    /**
     * 设置顶部和地步布局显示与隐藏
     * 
     * @param visible 是否显示
     */
    private void setOperBarVisible(boolean visible) {
        if (visible) {
            // Only acts when the bars are hidden, so repeated selection changes don't replay the
            // animation. Each time the bars appear, the path label is refreshed from the shared
            // upload path.
            if (mLl_oper_bar_bottom.getVisibility() != View.VISIBLE) {
                mLl_oper_bar_bottom.setVisibility(View.VISIBLE);
                mLl_opeate_bar_top.setVisibility(View.VISIBLE);
                mLl_oper_bar_bottom.startAnimation(bottomAnimIn);
                mLl_opeate_bar_top.startAnimation(topAnimIn);
                setUpPath(SysApp.strAlbumUploadPath);
            }
        } else {
            // Hiding resets the select-all state and its label but leaves the adapter's selection
            // untouched. The cancel button and the what=1 handler clear it themselves.
            isSelectAll = false;
            mSelect_all.setText(getString(R.string.all));
            mLl_oper_bar_bottom.setVisibility(View.INVISIBLE);
            mLl_opeate_bar_top.setVisibility(View.INVISIBLE);
            mLl_oper_bar_bottom.startAnimation(bottomAnimOut);
            mLl_opeate_bar_top.startAnimation(topAnimOut);
        }
    }

    Thread mThread;
    /**
     * 开启上传线程
     */
    private void startUploadThread() {
        // Cancelling only raises isStopThread. The worker notices it at its next photo, then posts
        // what=-2 and queues nothing.
        DialogUtil.dialogDelayShow(mContext,null, 0, new DialogUtil.onCancelDialogListener() {
            @Override
            public void cancelDialog() {
                isStopThread = true;
            }
        });
        mThread = new Thread(UpThread);
        mThread.start();
    }

    /**
     * 上传线程
     */
    Runnable UpThread = new Runnable() {
        public void run() {
            startUpFiles();
        }
    };

    /**
     * 设置上传路径
     */
    private void setUpPath(String path) {
        // "/" shows the my-cloud label and an empty string shows the public-cloud label. Anything
        // else shows its last segment, for example "/docs/photos" shows "photos".
        if (path.equals("/")) {
            mTv_up_folder_name.setText(getString(R.string.myCloud));
        } else if (path.equals("")) {
            mTv_up_folder_name.setText(getString(R.string.publiccloud));
        } else {
            String strTargetFolder = path.substring(path.lastIndexOf('/') + 1);
            mTv_up_folder_name.setText(strTargetFolder);
        }
        // The value is written back and stored under the current user's "upImglCloudPath" key only
        // when it differs from the shared value.
        if (!path.equals(SysApp.strAlbumUploadPath)) {
            SysApp.strAlbumUploadPath = path;
            SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "upImglCloudPath",
                    SysApp.strAlbumUploadPath);
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message first closes whichever progress dialog is showing, both the loading
            // one and the upload one.
            DialogUtil.cancelDialog();
            switch (msg.what) {
            // -2 means the upload was cancelled mid-collection, and -1 means no photos were found.
            case -2:
                ToastUtil.TextToast(mContext, getString(R.string.cancelOper), 2000);
                break;
            case -1:
                ToastUtil.TextToast(mContext, getString(R.string.chooseFiletoUp), 2000);
                break;
            case 1:
                // Tasks were queued, so the two upload/download receiver actions are broadcast
                // with their status extras. Then the selection is cleared and the bars hidden.
                Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
                intent.putExtra("status", 1011);
                sendBroadcast(intent);

                intent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
                intent.putExtra("status", 1002);
                sendBroadcast(intent);

                mSelectUpFoldersAdapter.setSelectAll(false);
                ToastUtil.TextToast(mContext, getString(R.string.addUpTask), 2000);
                setOperBarVisible(false);
                break;
            case 2:
                // Loaded folders are handed to the list. This is the only place the adapter
                // receives data.
                mSelectUpFoldersAdapter.setData(allAlbumFolders);
                break;
            default:
                break;
            }
        }
    };
    /** 停止线程 **/
    private volatile boolean isStopThread = false;

    /**
     * 收集选中相册下的照片并添加上传任务
     */
    private int startUpFiles() {
        // Reset at the start of each run so a cancel from an earlier upload doesn't stop this one.
        // This method runs on the upload thread.
        isStopThread = false;
        Message msg = new Message();
        List<FileBean> files = new ArrayList<>();// 要上传的照片集合
        List<FileBean> selectImageBeans = new ArrayList<>();
        // 将选中的每个相册文件夹下的照片添加都当前list
        selectImageBeans.clear();
        // getFolderAllAlbums returns the same shared list each call and clears it first, so its
        // contents are copied out with addAll before the next album is queried.
        for (FolderBean fb : mSelectUpFoldersAdapter.getSelectedFolder()) {
            selectImageBeans.addAll(getFolderAllAlbums(fb.folderId));
        }
        for (FileBean ib : selectImageBeans) {
            // Checked once per photo, before its hash is computed. A cancel therefore queues no
            // tasks at all, even for photos already processed.
            if (isStopThread) {
                msg.what = -2;
                handler.sendMessage(msg);
                return 0;
            }
            // 设置文件属性
            String path = ib.getSourcePath();
            // Removes the "/0" suffix added by getFolderAllAlbums. For example
            // "/sdcard/DCIM/Camera/a.jpg/0" becomes "/sdcard/DCIM/Camera/a.jpg", and the name
            // becomes "a.jpg".
            path = path.substring(0, path.lastIndexOf('/'));// 去掉末尾附加的序号，得到照片的完整路径
            FileBean file = new FileBean();
            file.setSourcePath(path);
            String name = path.substring(path.lastIndexOf('/') + 1, path.length());
            file.setFileName(name);
            file.setTargetpath(SysApp.strAlbumUploadPath);// 设置要上传的路径
            file.setFileType(CommConst.FILE_TYPE_IMAGE);
            file.setUserName(SysApp.getCurrentUser());
            file.setFileStatus(CommConst.FILE_STATUS_READY_UP);// 文件的状态为：正在排队
            try {
                // The hash is lowercased with the default locale. If reading the file throws
                // IOException, the task is still queued without a hash.
                String fileHash = StringUtil.getFileSHA(path);
                fileHash = fileHash.toLowerCase(Locale.getDefault());
                file.setStrHashcode(fileHash);
            } catch (IOException e) {
                e.printStackTrace();
            }
            files.add(file);
        }
        // Called even when the list is empty. The message code that follows decides which toast
        // the user sees.
        TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_UP);
        if (files.size() > 0) {
            msg.what = 1;
        } else {
            msg.what = -1;
        }
        handler.sendMessage(msg);
        return files.size();
    }

    /**
     * Shared buffer that is reused and cleared by every getFolderAllAlbums call.
     */
    private List<FileBean> allAlbumsBeans = new ArrayList<>();;

    /**
     * 功能描述：通过文件夹ID检索该文件夹下的照片信息
     * 
     * @param folderId 文件夹的ID
     * @return 返回每张照片的信息集合
     */
    private List<FileBean> getFolderAllAlbums(String folderId) {
        FileBean fb;
        allAlbumsBeans.clear();
        // 通过文件夹ID 检索该文件下的所有照片的路径
        String selection = MediaStore.Images.Media.BUCKET_ID + "=" + folderId;
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null, null);
        // A null or empty cursor leaves the returned list empty.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (path != null) {
                    fb = new FileBean();
                    // Each stored path gets "/0" appended, and startUpFiles strips that segment
                    // again before use.
                    fb.setSourcePath(path + "/0");
                    allAlbumsBeans.add(fb);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return allAlbumsBeans;
    }

    /**
     * 检索所有相册文件夹
     */
    private ArrayList<FolderBean> getAllAlbumFolder() {
        // The selection text closes the parenthesis placed around the WHERE clause and appends
        // GROUP BY bucket_display_name. The rest is commented out with "--(". That gives one row
        // per album name, with the last projection column counting its images.
        String selection = " 0==0) group by bucket_display_name --(";
        ArrayList<FolderBean> list = new ArrayList<>();
        ContentResolver cr = getContentResolver();
        String[] photoProjection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, "count(" + MediaStore.Images.ImageColumns._ID + ")" };
        // The loop below assumes the provider returns a cursor; nothing checks it for null before
        // moveToNext.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoProjection, selection, null, "");
        while (cursor.moveToNext()) {
            FolderBean pf = new FolderBean();
            // Index 5 is the count(_id) column, the last entry of photoProjection.
            pf.count = cursor.getInt(5);// 文件夹下的类别的文件的总数
            pf.folderId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));// 文件夹的id
            pf.foldername = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));// 文件夹的名称
            pf.fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            pf.fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));// 文件的路径
            // Rows without a file path are skipped, so no folder entry is built from them.
            if (path == null) {
                continue;
            }
            // For example "/mnt/sdcard/DCIM/Camera/a.jpg" gives "photo:/mnt/sdcard/DCIM/Camera".
            pf.path = "photo:" + path.substring(0, path.lastIndexOf("/"));// "path" 为 photo:文件夹路径如 photo:/mnt/sdcard/DCIM/Camera”
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The cover is the micro thumbnail of whichever image the grouped row returned for
            // that album.
            pf.bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, pf.fileId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
            pf.type = "photo";
            list.add(pf);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }
}
