/*
 * Shows every image row from the external MediaStore in a grid and lets the user view, upload or
 * delete the images. onResume rebuilds the bean list and adapter each time the activity comes
 * back. The operate button switches between zoom mode, where a tap opens ImageSwitcherActivity at
 * that position, and select mode, where taps toggle a bean's checked flag and the bottom bar is
 * shown. The upload and delete buttons reread the beans from the adapter, act on the checked ones
 * and report through one shared Toast. Bean paths carry a "/0" suffix, and every consumer cuts it
 * off at the last '/' to get the file path back.
 */
package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumImageShowBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.view.adapter.AlbumImageShowAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** 相册页面Activity */
public class AlbumsLocalActivity extends IUploadActivity implements AdapterView.OnItemClickListener {

    /** 导航栏返回按钮*/
    private ImageView btnBack;
    private GridView gvShow;
    private AlbumImageShowAdapter imageAdapter;
    /**
     * Bean list backing the grid; the button handlers reassign it from imageAdapter.getBeans()
     * before using it, so it follows whatever the adapter currently holds.
     */
    private List<AlbumImageShowBean> imageBeans;
    /** 图片选择模式*/
    private final int IMAGE_MODE_SELECT = 2;
    /** 图片查看模式*/
    private final int IMAGE_MODE_ZOOM = 1;
    private LinearLayout llBarOperate;
    private ImageView btnOperate;
    private ImageView ivDelete;
    private ImageView ivUpload;
    /**
     * True only while the bottom operate bar is shown, which is also the only time mode is
     * IMAGE_MODE_SELECT.
     */
    private boolean isBarVisible = false;
    /** 公用的 Toast*/
    private Toast mToast;
    /** 底部菜单栏显示动画*/
    private Animation inAnim;
    /** 底部菜单栏隐藏动画*/
    private Animation outAnim;
    /**
     * Starts in zoom mode; onItemClick reads it to choose between opening the viewer and toggling
     * a selection.
     */
    public int mode = IMAGE_MODE_ZOOM;

    /** 初始化动画 */
    private void initAnim() {
        // Loaded once from onCreate and reused on every show or hide of the operate bar.
        inAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.album_local_menubar_in);
        outAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.album_local_menubar_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to request code 1001 returning RESULT_OK, rescanning the media store with
        // the same last-to-first walk as onResume.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            imageBeans.clear();
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                imageBeans = new ArrayList<AlbumImageShowBean>();
                // Starting at the last row and stepping with moveToPrevious until it returns false
                // visits every row in reverse cursor order.
                cursor.moveToLast();

                do {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    int j = 0;
                    if (path != null) {
                        imageBeans.add(new AlbumImageShowBean(path + "/" + j));
                        j++;
                    }
                } while (cursor.moveToPrevious());
            }
            if (cursor != null) {
                cursor.close();
            }

            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {

        // A null projection fetches all columns, but only DATA is read; with no sort order given,
        // the grid shows the provider's default order reversed.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        imageBeans = new ArrayList<AlbumImageShowBean>();

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();

                do {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    // j is declared inside the loop, so every path gets the suffix "/0", e.g.
                    // "/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg/0".
                    int j = 0;
                    if (path != null) {
                        imageBeans.add(new AlbumImageShowBean(path + "/" + j));
                        j++;
                    }
                } while (cursor.moveToPrevious());
            }
        } finally {
            // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
            // missing DATA column.
            if (cursor != null) {
                cursor.close();
            }
        }

        // The adapter is replaced when images were found or an adapter already exists, so an
        // emptied media store clears the grid. With no images and no adapter none is created.
        if (imageBeans.size() > 0 || imageAdapter != null) {
            if (imageAdapter != null) {
                imageAdapter.dispose();
            }
            imageAdapter = new AlbumImageShowAdapter(this, imageBeans);
            gvShow.setAdapter(imageAdapter);
        }

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_local_activity);

        // Must run before the operate button can be clicked, since its handler starts inAnim and
        // outAnim.
        initAnim();

        gvShow = (GridView) findViewById(R.id.gv_show_photo);
        gvShow.setOnItemClickListener(this);

        btnBack = (ImageView) findViewById(R.id.ma_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llBarOperate = (LinearLayout) findViewById(R.id.ll_album_opeate_bar);
        btnOperate = (ImageView) findViewById(R.id.btn_album_opeate);

        btnOperate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the bar clears every checked flag so the next selection starts empty,
                // then returns to zoom mode.
                if (isBarVisible) {

                    if (imageAdapter != null) {
                        imageBeans = imageAdapter.getBeans();
                        Iterator<AlbumImageShowBean> iterator = imageBeans.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().setChecked(false);
                        }
                        imageAdapter.updateBeans(imageBeans);
                        imageAdapter.notifyDataSetChanged();
                    } else {
                        // With no adapter, which happens when onResume found no images, the button
                        // does nothing and the bar state is unchanged.
                        return;
                    }
                    llBarOperate.startAnimation(outAnim);
                    llBarOperate.setVisibility(View.GONE);
                    isBarVisible = false;
                    mode = IMAGE_MODE_ZOOM;
                } else {

                    if (imageAdapter != null) {
                        imageBeans = imageAdapter.getBeans();

                    } else {
                        return;
                    }
                    // Showing the bar pushes the beans back unchanged, refreshes the grid and
                    // switches taps to selection.
                    llBarOperate.startAnimation(inAnim);
                    llBarOperate.setVisibility(View.VISIBLE);
                    imageAdapter.updateBeans(imageBeans);
                    imageAdapter.notifyDataSetChanged();
                    isBarVisible = true;
                    mode = IMAGE_MODE_SELECT;
                }
            }
        });

        ivUpload = (ImageView) findViewById(R.id.iv_up_image);
        ivDelete = (ImageView) findViewById(R.id.iv_delete_image);

        ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageBeans = imageAdapter.getBeans();
                int selectCount = 0;

                Iterator<AlbumImageShowBean> iterator = imageBeans.iterator();
                while (iterator.hasNext()) {
                    AlbumImageShowBean ib = iterator.next();
                    if (ib.isChecked()) {
                        selectCount++;
                        String path = ib.getPath();
                        // Strips the "/0" suffix: "/sdcard/DCIM/a.jpg/0" gives the path
                        // "/sdcard/DCIM/a.jpg", and the next step takes the name "a.jpg" after the
                        // remaining last '/'.
                        path = path.substring(0, path.lastIndexOf('/'));

                        FileBean cf = new FileBean();
                        cf.setAbsPath(path);
                        String name = path.substring(path.lastIndexOf('/') + 1, path.length());
                        cf.setFileName(name);
                        cf.setTargetpath(SysApp.strAlbumUploadPath);
                        cf.setUserName(SysApp.getCurrentUser());
                        try {
                            // The hash is the file's SHA in lower case; on IOException it stays
                            // unset and the task is still queued.
                            cf.setStrHashcode(StringUtil.getFileSHA(path).toLowerCase(Locale.getDefault()));
                        } catch (IOException e) {
                            Log.e("AlbumsLocalActivity", "IOException e:" + e);
                        }

                        cf.setFileType(CommConst.FILE_TYPE_IMAGE);
                        cf.setFileStatus(CommConst.FILE_STATUS_READY_UP);
                        TaskManager.addTask(cf, true);
                    }
                }
                //添加任务提示
                if (selectCount > 0) {
                    // One Toast instance is created lazily and then reused with setText for every
                    // later message in this activity.
                    if (mToast == null) {
                        mToast = Toast.makeText(getApplicationContext(), getString(R.string.addUpTask),
                                2000);
                    } else {
                        mToast.setText(getString(R.string.addUpTask));
                    }
                    mToast.show();

                } else {
                    if (mToast == null) {
                        mToast = Toast.makeText(getApplicationContext(),
                                getString(R.string.chooseFiletoUp), 2000);
                    } else {
                        mToast.setText(getString(R.string.chooseFiletoUp));
                    }
                    mToast.show();
                }
                //发送通知上传成功界面有数据了
                Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
                // The broadcast is sent on every tap, including when nothing was selected and no
                // task was added.
                intent.putExtra("status", 1015);
                sendBroadcast(intent);
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imageBeans = imageAdapter.getBeans();

                // Checked beans are collected first so the list is not changed while it is being
                // iterated; the list is final so the dialog listener can read it.
                final ArrayList<AlbumImageShowBean> willRemove = new ArrayList<AlbumImageShowBean>();
                Iterator<AlbumImageShowBean> iterator = imageBeans.iterator();
                while (iterator.hasNext()) {
                    AlbumImageShowBean ib = iterator.next();
                    if (ib.isChecked()) {
                        willRemove.add(ib);
                    }
                }

                if (willRemove.size() == 0) {
                    //选择文件提示
                    if (mToast == null) {
                        mToast = Toast.makeText(getApplicationContext(), getString(R.string.chooseFiletoDel),
                                2000);
                    } else {
                        mToast.setText(getString(R.string.chooseFiletoDel));
                    }
                    mToast.show();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumsLocalActivity.this);
                    // The dialog title is the confirmDelFile text formatted with the number of
                    // selected images.
                    String text = String.format(getString(R.string.confirmDelFile), willRemove.size());
                    builder.setTitle(text);
                    builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int delCount = willRemove.size();
                            // The dialog is only shown when willRemove is non-empty, so this
                            // branch is the one taken.
                            if (delCount > 0) {
                                Iterator<AlbumImageShowBean> iterator = willRemove.iterator();
                                while (iterator.hasNext()) {
                                    AlbumImageShowBean ib = iterator.next();
                                    String path = ib.getPath();
                                    path = path.substring(0, path.lastIndexOf('/'));
                                    ContentResolver cr = getContentResolver();
                                    // Deletes the MediaStore rows whose DATA column equals the
                                    // stripped path; the returned row count is only logged.
                                    int result = cr.delete(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.Media.DATA + "=?", new String[] { path });
                                    Log.d("dqq", "result   ===  " + result + "    path === " + path);
                                }

                                // Beans are removed from the grid whatever delete returned, then
                                // the adapter gets the shortened list.
                                imageBeans.removeAll(willRemove);
                                imageAdapter.updateBeans(imageBeans);
                                imageAdapter.notifyDataSetChanged();
                                //删除成功提示
                                if (mToast == null) {
                                    mToast = Toast.makeText(getApplicationContext(),
                                            getString(R.string.delete_file_success), 2000);
                                } else {
                                    mToast.setText(getString(R.string.delete_file_success));
                                }
                                mToast.show();
                            } else {
                                return;
                            }
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog leaves the selection and the checked flags as
                            // they were.
                            dialog.cancel();
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the adapter's resources the same way onResume does before replacing it.
        if (imageAdapter != null) {
            imageAdapter.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mode == IMAGE_MODE_ZOOM) {
            ArrayList<String> paths = new ArrayList<String>();
            // Builds the viewer's path list from imageBeans in grid order, so "pos" indexes the
            // tapped image within "pathes".
            Iterator<AlbumImageShowBean> iterator = imageBeans.iterator();
            while (iterator.hasNext()) {
                AlbumImageShowBean imgBean = iterator.next();
                String path = imgBean.getPath();
                path = path.substring(0, path.lastIndexOf("/"));
                paths.add(path);
            }

            Intent intent = new Intent(this, ImageSwitcherActivity.class);
            intent.putExtra("pos", position);
            intent.putStringArrayListExtra("pathes",paths);
            startActivity(intent);

        } else {
            // Toggles the bean's flag and the check icon directly on the tapped cell's holder,
            // without a notifyDataSetChanged pass.
            AlbumImageShowAdapter.MyGridViewHolder viewHolder = (AlbumImageShowAdapter.MyGridViewHolder) view.getTag();
            AlbumImageShowBean bean = (AlbumImageShowBean) parent.getItemAtPosition(position);
            if (bean.isChecked()) {
                bean.setChecked(false);
                viewHolder.ivChoose.setVisibility(View.GONE);
            } else {
                bean.setChecked(true);
                viewHolder.ivChoose.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests a garbage collection once the activity is no longer visible.
        System.gc();
    }

    /**
     * Part of IUploadActivity; this activity shows no selection count, so the method does nothing.
     */
    @Override
    public void updateSelectNum() {
    }
}
