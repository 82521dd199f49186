/*
 * Lets the user pick local images or videos, chosen by the CHECK_TYPE extra, in two levels: a grid
 * of media folders and then the files of one folder. Folder rows are queried from MediaStore on a
 * background thread and posted to handler, which creates or refreshes the grid adapter. The
 * message code records which level is on screen, so CHECK_IMAGE and CHECK_VIDEO double as
 * folder-level and file-level codes. Tapping a folder loads its files and posts a file-level
 * message, and tapping a file toggles it. FinishOrNot either returns the picks as CHECK_MEDIA,
 * steps back to folders using goBackCount, or finishes.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AutoUpLoadFolderBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.view.adapter.NoteSelectMediaAdapter;

import java.util.ArrayList;
import java.util.List;

public class NoteCheckImageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the CHECK_TYPE extra, and also the handler's message codes: CHECK_IMAGE means the
     * grid shows folders and CHECK_VIDEO means it shows files.
     */
    public static final int CHECK_IMAGE = 1;
    public static final int CHECK_VIDEO = 2;
    /**
     * Rows currently behind the grid. The background thread replaces the list with folders, and a
     * folder tap replaces it with that folder's files.
     */
    private   List<AutoUpLoadFolderBean> folderBeans = new ArrayList<AutoUpLoadFolderBean>();
    private   GridView gridView;
    private   ImageView bnBack;
    private   NoteSelectMediaAdapter selectFolderAdapter;
    private   Context ctx;
    private   AlertDialog waitBar;
    private  LinearLayout checkCountLinear = null;
    private  ImageView removeAllCheck = null;
    private  ImageView sureChecked = null;
    private  TextView noteCheckCount = null;
    /**
     * Media kind from the intent. Zero or any other value leaves the title unset and makes both
     * queries return an empty list, so the empty panel appears with the picture message.
     */
    private int checkType = 0;
    /**
     * Rises by one when a folder is opened; FinishOrNot lowers it to go back to the folder list
     * instead of finishing.
     */
    private  int goBackCount = 0;//记录返回次数
    /**
     * Set in onDestroy so that a message the loader thread sends afterwards is ignored by
     * handleMessage.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_select_mutil_image_activity);
        checkType=getIntent().getIntExtra("CHECK_TYPE", 0);
        // init must run first: the wait dialog needs ctx, and the handler needs gridView and the
        // count views.
        init();
        initOrGoBack();
    }

    private void displayEmptyInfo() {
        LinearLayout layout=(LinearLayout) findViewById(R.id.rl);
        layout.setVisibility(View.VISIBLE);
        TextView textMsg = (TextView) findViewById(R.id.textViewMessage);
        // Any type other than video gets the picture message.
        if(checkType==CHECK_VIDEO){
            textMsg.setText(R.string.no_video);
        }else{
            textMsg.setText(R.string.no_picture);
        }

    }
    private void initOrGoBack(){
        addMaskLayer();
        new Thread(){
            @Override
            public void run() {
                // The query runs off the UI thread; its result is published through the field and
                // read by handleMessage once the message arrives.
                folderBeans = getAllFolder();
                Message msg = new Message();
                msg.what = CHECK_IMAGE;
                handler.sendMessage(msg);
            }
        }.start();
    }
    /**
     * 初始化界面
     */
    private   void init(){
        ctx=this;
        TextView title=(TextView) findViewById(R.id.note_check_media_text);
        if(checkType==CHECK_IMAGE){
            title.setText(R.string.note_book_check_picture);
        }else if(checkType==CHECK_VIDEO){
            title.setText(R.string.note_book_check_video);
        }
        gridView = (GridView) findViewById(R.id.select_folder_gv);
        bnBack = (ImageView) findViewById(R.id.select_folder_back);
        checkCountLinear = (LinearLayout) findViewById(R.id.note_checked_mutil_files);
        removeAllCheck = (ImageView) findViewById(R.id.note_remove_all_check);
        removeAllCheck.setOnClickListener(this);
        sureChecked = (ImageView) findViewById(R.id.note_sure_all_check);
        sureChecked.setOnClickListener(this);
        noteCheckCount = (TextView) findViewById(R.id.note_check_count);
        bnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinishOrNot();
            }
        });
    }
    private void addMaskLayer(){
        // Any earlier dialog is cancelled first, so repeated calls such as going back to folders
        // leave only one dialog showing.
        if(waitBar!=null){
           waitBar.cancel();
            waitBar = null;
        }
        waitBar = DialogUtil.loadProgress(ctx, null);
    }
    private void removeMaskLayer(){
        if(waitBar!=null){
            waitBar.cancel();
            waitBar = null;
        }
    }
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed) {
                return;
            }
            removeMaskLayer();
            // Captured per message so the click listener set below acts for the level this message
            // displays; each message installs a fresh listener.
            final int what = msg.what;
            if (selectFolderAdapter == null) {
                selectFolderAdapter = new NoteSelectMediaAdapter(ctx, folderBeans);
                // The folder level switches the adapter into folder mode, and the file level
                // switches it out.
                selectFolderAdapter.setIsFolder(what == CHECK_IMAGE ? true : false);
                gridView.setAdapter(selectFolderAdapter);
            } else {
                selectFolderAdapter.setIsFolder(what == CHECK_IMAGE ? true : false);
                selectFolderAdapter.updateListBeans(folderBeans);
            }
            // 图片点击事件 查看图片
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (what == CHECK_IMAGE) {
                        goBackCount++;
                        // Runs this folder's file query on the UI thread, then posts a file-level
                        // message. goBackCount rises first so that back returns to the folders.
                        // For example, a tap on position 2 lists the files whose
                        // bucket_display_name equals that row's folder name.
                        folderBeans=getImageByFolder(folderBeans.get(position).foldername);
                        Message msg = new Message();
                        msg.what = CHECK_VIDEO;
                        handler.sendMessage(msg);
                    } else if (what == CHECK_VIDEO) {
                        // At file level a tap toggles the file; the count bar shows the choice
                        // until its confirm button (or back) finishes with it.
                        selectFolderAdapter.setChickPosititon(position,view);
                        int checkCount = selectFolderAdapter.getClickMediaList().size();
                        // The count bar shows only while at least one file is picked; e.g. three
                        // picks format note_checked with 3.
                        checkCountLinear.setVisibility(checkCount > 0 ? View.VISIBLE : View.GONE);
                        noteCheckCount.setText(String.format(getString(R.string.note_checked), checkCount));
                    }
                }
            });

            // Null or empty rows show the empty panel; the adapter and listener above are still
            // set up.
            if (folderBeans == null || folderBeans.size() <= 0) {
                displayEmptyInfo();
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                FinishOrNot();
                break;
            case R.id.note_remove_all_check:
                checkCountLinear.setVisibility(View.GONE);
                // Empties the adapter's selection list in place, then redraws the grid from it.
                selectFolderAdapter.getClickMediaList().clear();
                selectFolderAdapter.notifyDataSetChanged();
                break;
            case R.id.note_sure_all_check:
                FinishOrNot();
                break;
        }
    }

    /**
     * 判断是否finish
     */
    private   void FinishOrNot(){
        // Any selection takes priority over navigation: the selected strings go back to the caller
        // with RESULT_OK. With nothing picked and goBackCount above zero, one level is undone by
        // clearing the grid and reloading folders; e.g. 1 becomes 0, and the next back finishes.
        if(selectFolderAdapter.getClickMediaList().size()>0){
            Intent intent = new Intent();
            intent.putStringArrayListExtra("CHECK_MEDIA", selectFolderAdapter.getClickMediaList());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }else{
            if(goBackCount>0){
                goBackCount--;
                selectFolderAdapter.updateListBeans(null);
                initOrGoBack();
            }else{
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FinishOrNot();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 得到所有文件夹
     */
    private  ArrayList<AutoUpLoadFolderBean> getAllFolder(){
        // 借助 selection 注入 group by，按文件夹分组
        String sortOrder = " 0==0) group by bucket_display_name --(";
        ArrayList<AutoUpLoadFolderBean> list = new ArrayList<AutoUpLoadFolderBean>();
        ContentResolver cr = getContentResolver();
        String[] projection;
        Cursor cursor=null;

        if(checkType==CHECK_IMAGE){
            projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, "count(" + MediaStore.Images.Media._ID + ")"};
            // sortOrder is passed as the selection, not the sort order. Assuming the provider
            // wraps the selection in parentheses, the leading ") " closes them and GROUP BY
            // bucket_display_name yields one row per folder. "--(" then makes the rest of the
            // clause an SQL comment.
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sortOrder, null, "");
            // 多返回一个path,表示路径
            while (cursor.moveToNext()) {
                AutoUpLoadFolderBean pf = new AutoUpLoadFolderBean();
                // Column 5 is the folder's item count. The other columns come from one row of the
                // group, and that row's id picks the folder's micro thumbnail.
                pf.count = cursor.getInt(5);
                if(checkType==CHECK_IMAGE){
                    pf.fileId = cursor.getLong(0);
                }
                pf.folderId = cursor.getString(1);
                pf.foldername = cursor.getString(2);
                pf.finaName = cursor.getString(3);
                String path = cursor.getString(4);
                // Keeps only the directory, e.g. "/sdcard/DCIM/Camera/a.jpg" becomes
                // "photo:/sdcard/DCIM/Camera".
                pf.path = "photo:" + path.substring(0, path.lastIndexOf("/"));
                BitmapFactory.Options options = new BitmapFactory.Options();
                pf.bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, pf.fileId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
                pf.type = "photo";
                list.add(pf);
            }
        }else if(checkType==CHECK_VIDEO){
            projection = new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, "count(" + MediaStore.Video.Media._ID + ")"};
            cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, sortOrder, null, "");
            // 多返回一个path,表示路径
            while (cursor.moveToNext()) {
                AutoUpLoadFolderBean pf = new AutoUpLoadFolderBean();
                pf.count = cursor.getInt(5);
                pf.folderId = cursor.getString(1);
                pf.foldername = cursor.getString(2);
                pf.finaName = cursor.getString(3);
                String path = cursor.getString(4);
                pf.path = "video:" + path.substring(0, path.lastIndexOf("/"));
                // Video folders get a thumbnail decoded from the row's file path rather than
                // looked up by id.
                pf.bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                pf.type = "video";
                list.add(pf);
            }
        }

        // Runs after either branch; when neither type matched, no query was made and cursor is
        // still null.
        if (cursor != null) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 获取某一文件下所有图片或视频
     */
    private ArrayList<AutoUpLoadFolderBean> getImageByFolder(String folderName) {
        ArrayList<AutoUpLoadFolderBean> list = new ArrayList<AutoUpLoadFolderBean>();
        ContentResolver cr = getContentResolver();
        String[] projection;
        // The folder name is bound as an argument rather than concatenated into the clause, and no
        // sort order is given.
        String whereClause = "bucket_display_name = ?";
        String[] whereArgs = new String[]{folderName};
        Cursor cursor=null;
        if(checkType==CHECK_IMAGE){
            projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, whereArgs, null);
        }else if(checkType==CHECK_VIDEO){
            projection = new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA};
            cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, whereClause, whereArgs, null);
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                AutoUpLoadFolderBean pf = new AutoUpLoadFolderBean();
                pf.folderId = cursor.getString(1);
                pf.foldername = cursor.getString(2);
                pf.finaName = cursor.getString(3);
                // Unlike folder rows, path here is the full file path with no "photo:" or "video:"
                // prefix.
                pf.path = cursor.getString(4);
                // Only images record the row id in fileId; video rows leave it unset.
                if(checkType==CHECK_IMAGE){
                    pf.fileId = cursor.getLong(0);
                    pf.type = "photo";
                }else if(checkType==CHECK_VIDEO){
                    pf.type = "video";
                }
                list.add(pf);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public void onDestroy() {
        // The flag is set first, then queued messages are dropped and the dialog dismissed so no
        // callback reaches torn-down views; the adapter is disposed only if it was ever created.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        removeMaskLayer();
        super.onDestroy();
        if(selectFolderAdapter!=null)
            selectFolderAdapter.dispose();
    }
}
