/*
 * Lists the photos of one MediaStore image bucket in a grid, either all of them or only those
 * whose path is absent from the stored records of file type 4 with status 1005, and turns the
 * user's selection into upload tasks. onActivityCreated loads the bucket, the records and the
 * filtered list once, then binds the adapter picked by LocalAlbumsModeEnum.isAllAblumsMode(),
 * which every mode check here reads rather than the flag field. Buttons in the activity layout act
 * on this fragment through its handler, which setUserVisibleHint passes to the host activity
 * whenever the page becomes visible. Selection changes come back from the adapters through
 * doClick, which shows or hides the top and bottom operation bars. Uploading runs startUpFiles on
 * a worker thread and returns to the handler with ADD_UP_N_TASK to reset the selection state.
 */
package com.evvevex.cloudstorage.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.SelectUpAlbumFilesActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.LocalAlbumsModeEnum;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.LocalAlbumsFragmentAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocalAlbumFragment extends Fragment implements View.OnClickListener {
    private final String T = "PhotoAlbumFragment";
    private CommonLog log = LogFactory.createLog();

    private TextView btnUp;
    private GridView mGridView; // 绑定所有的相册；
    private List<FileBean> albumsBeans = new ArrayList<FileBean>();
    private List<FileBean> allAlbumsBeans = new ArrayList<FileBean>();
    private List<FileBean> unBackUpalbumsBeans = new ArrayList<FileBean>();
    private LocalAlbumsFragmentAdapter allAlbumsAdapter;
    private LocalAlbumsFragmentAdapter unBackupAdapter;
    private String folderId = ""; // 照片目录Id；
    private LocalAlbumsModeEnum flag = LocalAlbumsModeEnum.NOT_BACKUP_ALBUMS;
    private LinearLayout mLl_oper_bar_bottom;
    private LinearLayout mLl_opeate_bar_top;
    private LinearLayout mLl_up_path;// 顶部路径
    private Animation topAnimIn, topAnimOut;
    private Animation bottomAnimIn, bottomAnimOut;
    private TextView mTv_up_folder_name;
    private TextView mCloud_cancel;
    private TextView mSelect_num;
    private TextView mSelect_all;
    private ImageView btnBack;
    /**
     * True means the next select-all tap selects every item; the select_all case passes the
     * current value to the adapter and then flips it, and each reset path sets it back to true.
     */
    private boolean isSelected = true;
    private Activity activity;
    /**
     * 使用Handler接收通知 进行UI刷新;
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Apart from 1 and ADD_UP_N_TASK, each case is keyed by the id of a view in the
            // activity layout: back, start upload, cancel and select all.
            switch (msg.what) {
            // 设置上传路径
                case 1:
                    // Message 1 carries the new target folder path in obj; setUpPath shows its
                    // last segment and saves it when it differs from the current one.
                    setUpPath(String.valueOf(msg.obj));
                    break;

                // Back first leaves selection mode while the bottom bar is showing, deselecting
                // everything and resetting the count to 0 and the label to select all; only with
                // the bar hidden does it finish the activity.
                case R.id.ablum_back:
                    if (mLl_oper_bar_bottom.getVisibility() == View.VISIBLE) {
                        setOperBarVisible(false);
                        if (LocalAlbumsModeEnum.isAllAblumsMode()) {
                            allAlbumsAdapter.isSelectAll(false);
                        } else {
                            unBackupAdapter.isSelectAll(false);
                        }
                        isSelected = true;
                        mSelect_all.setText(R.string.chooseAll);
                        mSelect_num.setText(String.valueOf(0));
                    } else {
                        getActivity().finish();
                    }
                    break;
                // Uploading needs at least one selected photo; with none a toast asks the user to
                // choose files and no thread is started.
                case R.id.start_up:
                    int selsetSize = 0;
                    if (LocalAlbumsModeEnum.isAllAblumsMode()) {
                        selsetSize = allAlbumsAdapter.getSelectAlbums().size();
                    } else {
                        selsetSize = unBackupAdapter.getSelectAlbums().size();
                    }
                    if (selsetSize > 0) {
                        // Cancelling the dialog sets isStopThread, which ends the loop in
                        // startUpFiles early; the files gathered before that point are still
                        // queued.
                        DialogUtil.dialogDelayShow(getActivity(), "", 500L,
                                new DialogUtil.onCancelDialogListener() {

                                    @Override
                                    public void cancelDialog() {
                                        isStopThread = true;
                                        DialogUtil.cancelDialog();
                                    }
                                });
                        // startUpFiles hashes each selected file, so it runs off the main thread;
                        // its count comes back as ADD_UP_N_TASK so that the views are changed only
                        // in this handler on the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                // Clears a stop request left over from an earlier cancelled run
                                // before startUpFiles starts reading the flag.
                                isStopThread = false;
                                Message msg = new Message();
                                int size = startUpFiles();
                                msg.what = ADD_UP_N_TASK;
                                msg.obj = size;
                                handler.sendMessage(msg);
                            }
                        }.start();

                    } else {
                        ToastUtil.TextToast(getActivity(),
                                getString(R.string.chooseFiletoUp), 2000);
                    }
                    break;
                // Dismisses the progress dialog, confirms with a toast, hides both bars and clears
                // the current adapter's selection so the grid returns to plain browsing.
                case ADD_UP_N_TASK:
                    DialogUtil.cancelDialog();
                    int size = (Integer) msg.obj;
                    ToastUtil.TextToast(activity,
                            activity.getString(R.string.addUpTask), 2000);
                    setOperBarVisible(false);

                    if (LocalAlbumsModeEnum.isAllAblumsMode()) {
                        allAlbumsAdapter.clearSelectData();
                    } else {
                        unBackupAdapter.clearSelectData();
                    }
                    isSelected = true;
                    mSelect_all.setText(R.string.chooseAll);
                    mSelect_num.setText(String.valueOf(0));
                    break;
                // Cancel deselects everything in the current adapter and hides both bars but,
                // unlike back, never closes the activity.
                case R.id.cloud_cancel:
                    if (LocalAlbumsModeEnum.isAllAblumsMode()) {
                        allAlbumsAdapter.isSelectAll(false);
                    } else {
                        unBackupAdapter.isSelectAll(false);
                    }
                    setOperBarVisible(false);
                    isSelected = true;
                    mSelect_all.setText(R.string.chooseAll);
                    mSelect_num.setText(String.valueOf(0));
                    break;

                // Example: with isSelected true a tap selects all and the label becomes
                // cancel-all; the next tap passes false, deselects all, and the label returns to
                // select all. The count shown is read back from the adapter afterwards, not
                // computed here.
                case R.id.select_all:
                    if (LocalAlbumsModeEnum.isAllAblumsMode()) {
                        allAlbumsAdapter.isSelectAll(isSelected);
                    } else {
                        unBackupAdapter.isSelectAll(isSelected);
                    }

                    isSelected = !isSelected;

                    if (isSelected) {
                        mSelect_all.setText(getActivity()
                                .getString(R.string.chooseAll));
                    } else {
                        mSelect_all.setText(getActivity()
                                .getString(R.string.cancelchooseAll));
                    }

                    int num = 0;
                    if (LocalAlbumsModeEnum.isAllAblumsMode()) {
                        num = allAlbumsAdapter.getSelectAlbums().size();
                    } else {
                        num = unBackupAdapter.getSelectAlbums().size();
                    }

                    mSelect_num.setText(String.valueOf(num));
                    break;
            }
        }
    };
    /**
     * Volatile because the dialog's cancel callback writes it on the main thread while the worker
     * thread reads it in the loop of startUpFiles.
     */
    private volatile boolean isStopThread = false;
    /**
     * Source paths of the matching stored records, filled by getRecordData and compared by
     * getUnBackUpAlbums.
     */
    private ArrayList<String> pathRecords = new ArrayList<String>();
    private ArrayList<String> nameRecords = new ArrayList<String>();
    /**
     * Message code for the worker's result; it must differ from 1 and from the view ids used as
     * the other cases.
     */
    private static final int ADD_UP_N_TASK = 100;

    /**
     * Android re-creates a fragment through a public no-argument constructor; such an instance
     * gets its activity and folder id only in onAttach, and flag keeps NOT_BACKUP_ALBUMS.
     */
    public LocalAlbumFragment() {
    }

    /**
     * 通过此Fragment展示需要显示的相册；
     */
    public LocalAlbumFragment(Activity activity, String folderBucketId,
            LocalAlbumsModeEnum flag) {
        // activity is used to load the animations and to register the handler. folderBucketId is
        // the MediaStore BUCKET_ID queried in onActivityCreated; it is kept in the arguments, and
        // onAttach takes both again, so a fragment the system rebuilds has them too.
        this.activity = activity;
        this.folderId = folderBucketId;
        this.flag = flag;
        Bundle args = new Bundle();
        args.putString("folderId", folderBucketId);
        setArguments(args);
    }

    public void setFragmentData(int type) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {

            ((SelectUpAlbumFilesActivity) activity).getHandler(handler);
            // The grid and adapters exist only after onActivityCreated, and the hint can arrive
            // before the fragment is added, so rebinding waits for isAdded.
            if (isAdded()) {
                if (LocalAlbumsModeEnum.isAllAblumsMode()) {

                    mGridView.setAdapter(allAlbumsAdapter);
                    allAlbumsAdapter.setData(allAlbumsBeans);

                } else {
                    mGridView.setAdapter(unBackupAdapter);
                    unBackupAdapter.setData(unBackUpalbumsBeans);

                }
            }
        } else if (isAdded()) {
            isSelected = true;
            setOperBarVisible(false);
            mSelect_num.setText(String.valueOf(0));
            // The grid's own adapter is cleared: a swipe leaves before the mode follows the
            // page, a tab sets the mode first.
            if (mGridView.getAdapter() == allAlbumsAdapter) {
                allAlbumsAdapter.clearSelectData();
            } else {
                unBackupAdapter.clearSelectData();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local_album_fragment, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: bindViews creates the adapters that setListener wires up, and
        // getUnBackUpAlbums filters the lists that getAllAlbumsOfFolder and getRecordData fill.
        initAnim();
        bindViews();
        setListener();
        getAllAlbumsOfFolder(folderId);
        getRecordData();
        getUnBackUpAlbums();

        // Here the argument equals SysApp.strAlbumUploadPath, so this call only sets the folder
        // label and saves nothing.
        setUpPath(SysApp.strAlbumUploadPath);

        if (LocalAlbumsModeEnum.isAllAblumsMode()) {
            mGridView.setAdapter(allAlbumsAdapter);
            allAlbumsAdapter.setData(allAlbumsBeans);
        } else {
            mGridView.setAdapter(unBackupAdapter);
            unBackupAdapter.setData(unBackUpalbumsBeans);
        }

    }

    @Override
    public void onDestroy() {
        if (unBackupAdapter != null) {
            unBackupAdapter.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // onAttach runs before onActivityCreated, so the MediaStore query there uses the bucket id
        // from the arguments, for new and re-created instances alike.
        folderId = getArguments().getString("folderId");
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Both adapters call this on every item tap. Example: selecting the first photo gives num 1,
     * so the count shows 1 and the bars slide in; deselecting the last one gives 0 and hides them.
     */
    public void doClick() {
        int num;
        if (LocalAlbumsModeEnum.isAllAblumsMode()) {
            num = allAlbumsAdapter.getSelectAlbums().size();
        } else {
            num = unBackupAdapter.getSelectAlbums().size();
        }
        mSelect_num.setText(String.valueOf(num));
        if (num > 0) {
            setOperBarVisible(true);
        } else {
            setOperBarVisible(false);
        }
    }

    /**
     * 显示或隐藏 oper_bar
     * 
     * @param isVisible
     */
    public void setOperBarVisible(boolean isVisible) {
        // The bottom bar's visibility stands for both bars, and each branch acts only on a change,
        // so repeated calls do not restart the animations; INVISIBLE keeps the bars' layout space.
        if (isVisible) {
            if (mLl_oper_bar_bottom.getVisibility() != View.VISIBLE) {
                mLl_oper_bar_bottom.setVisibility(View.VISIBLE);
                mLl_opeate_bar_top.setVisibility(View.VISIBLE);
                mLl_oper_bar_bottom.startAnimation(bottomAnimIn);
                mLl_opeate_bar_top.startAnimation(topAnimIn);

            }
        } else {
            if (mLl_oper_bar_bottom.getVisibility() == View.VISIBLE) {
                mLl_oper_bar_bottom.setVisibility(View.INVISIBLE);
                mLl_opeate_bar_top.setVisibility(View.INVISIBLE);
                mLl_oper_bar_bottom.startAnimation(bottomAnimOut);
                mLl_opeate_bar_top.startAnimation(topAnimOut);
            }

        }
    }

    /**
     * 多文件上传
     * 
     * @return 加入上传任务的文件数
     */
    private int startUpFiles() {

        // Once the tasks are queued, this intent is broadcast with 1011 under "status".
        Intent intent = new Intent(
                "com.evvevex.homedisk.DOWN_UP_RECEIVER");
        FileBean file;
        List<FileBean> files = new ArrayList<FileBean>();
        List<FileBean> selectImageBeans = new ArrayList<FileBean>();
        selectImageBeans.clear();
        // Copies the adapter's selection into a local list, so the worker walks a snapshot while
        // the main thread may change the adapter.
        if (LocalAlbumsModeEnum.isAllAblumsMode()) {
            selectImageBeans.addAll(allAlbumsAdapter.getSelectAlbums());
        } else {
            selectImageBeans.addAll(unBackupAdapter.getSelectAlbums());
        }

        for (Iterator<FileBean> iterator = selectImageBeans.iterator(); iterator
                .hasNext() && !isStopThread;) {
            FileBean ib = iterator.next();
            // Each entry is checked again with isSelected, and one no longer flagged is skipped.
            if (ib.isSelected()) {
                try {
                    String path = ib.getSourcePath();
                    // A trailing slash is cut so that the name is the last path segment. Example:
                    // "/storage/DCIM/a.jpg" gives "a.jpg"; "/storage/DCIM/b/" becomes
                    // "/storage/DCIM/b" and gives "b".
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.lastIndexOf('/'));
                    }
                    file = new FileBean();
                    file.setSourcePath(path);
                    String name = path.substring(path.lastIndexOf('/') + 1,
                            path.length());
                    // An IOException from hashing is printed and the file left out, so the
                    // returned count can be lower than the number selected; the hash is
                    // lower-cased in the default locale.
                    String fileHash = StringUtil.getFileSHA(path).toLowerCase(
                            Locale.getDefault());
                    file.setFileName(name);
                    // The target folder is read at this moment, and type 4 is the same type
                    // getRecordData keeps when building the records.
                    file.setTargetpath(SysApp.strAlbumUploadPath);
                    file.setFileType(4);
                    file.setFileStatus(1000);
                    file.setUserName(SysApp.getCurrentUser());
                    file.setStrHashcode(fileHash);
                    files.add(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // All collected files go to TaskManager in one call, even when a cancel cut the loop
        // short; the returned size is what the handler gets in msg.obj.
        TaskManager.addTaskList(files, true, 1000);
        intent.putExtra("status", 1011);
        activity.sendBroadcast(intent);
        return files.size();
    }

    /**
     * 加载动画
     */
    private void initAnim() {
        // Loads with the activity stored by the constructor or onAttach, so it must run after
        // attachment.
        topAnimIn = AnimationUtils.loadAnimation(activity,
                R.anim.cloud_menu_top_in);
        topAnimOut = AnimationUtils.loadAnimation(activity,
                R.anim.cloud_menu_top_out);

        bottomAnimIn = AnimationUtils.loadAnimation(activity,
                R.anim.cloud_menu_bottom_in);
        bottomAnimOut = AnimationUtils.loadAnimation(activity,
                R.anim.cloud_menu_bottom_out);

    }

    /**
     * 绑定UI控件
     */
    private void bindViews() {
        // Only the grid is in this fragment's own view; the bars, count, select-all label and
        // folder name are looked up in the activity's layout.
        mGridView = (GridView) getView().findViewById(R.id.gv_show_photo);

        btnUp = (TextView) getActivity().findViewById(R.id.start_up);

        mLl_oper_bar_bottom = (LinearLayout) getActivity().findViewById(
                R.id.ll_oper_bar_bottom);
        mLl_opeate_bar_top = (LinearLayout) getActivity().findViewById(
                R.id.ll_opeate_bar_top);

        mLl_up_path = (LinearLayout) getActivity().findViewById(R.id.ll_up_path);
        mTv_up_folder_name = (TextView) getActivity().findViewById(
                R.id.tv_up_folder_name);
        mCloud_cancel = (TextView) getActivity().findViewById(R.id.cloud_cancel);
        mSelect_num = (TextView) getActivity().findViewById(R.id.select_num);
        mSelect_all = (TextView) getActivity().findViewById(R.id.select_all);

        // Both adapters last for the fragment's whole life; switching modes only swaps which one
        // the grid shows, and each keeps its own selection.
        unBackupAdapter = new LocalAlbumsFragmentAdapter(getActivity());
        allAlbumsAdapter = new LocalAlbumsFragmentAdapter(getActivity());
    }

    /**
     * 设置监听器
     */
    private void setListener() {

        // Both adapters report taps through doClick, so the count and bars follow whichever
        // adapter is current.
        unBackupAdapter
                .setOnItemClickListener(new LocalAlbumsFragmentAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick() {
                        doClick();
                    }
                });
        allAlbumsAdapter.setOnItemClickListener(new LocalAlbumsFragmentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                doClick();
            }
        });

    }

    /**
     * @param albumBucketId
     *            照片库中的目录Id；
     * @return 该目录下的所有照片；
     */
    private List<FileBean> getAllAlbumsOfFolder(String albumBucketId) {

        String[] projection = { MediaStore.Images.ImageColumns.DATA };
        // Only the file path column is read, for rows whose BUCKET_ID equals the given id.
        String selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                new String[] { albumBucketId }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The cursor is walked from its last row back to the first, so allAlbumsBeans
                // holds the photos in the reverse of the cursor's order; a null or empty cursor
                // leaves the list unchanged.
                cursor.moveToLast();
                do {
                    FileBean fb;
                    String path;
                    path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    // Rows without a path are skipped and never reach the grid or the upload list.
                    if (path != null) {
                        fb = new FileBean();
                        fb.setSourcePath(path);
                        allAlbumsBeans.add(fb);
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        return allAlbumsBeans;
    }

    private void getRecordData() {
        // Keeps only stored records of file type 4; a null result leaves both record lists empty,
        // so getUnBackUpAlbums then keeps every photo.
        ArrayList<FileBean> allOperations = SysApp.getDbUtil()
                .queryFileByStatus(1005);
        if (allOperations != null) {
            // 获取所有的上传记录
            for (FileBean fb : allOperations) {
                if (fb.getFileType() == 4) {
                    pathRecords.add(fb.getSourcePath());
                    nameRecords.add(fb.getFileName());
                }
            }
        }
    }

    /**
     * 获取未备份过的
     * 
     * @return 未备份过的照片
     */
    private List<FileBean> getUnBackUpAlbums() {
        // Rebuilt from a copy of allAlbumsBeans, so the full list stays intact for the all-photos
        // mode.
        unBackUpalbumsBeans.clear();
        unBackUpalbumsBeans.addAll(allAlbumsBeans);
        Iterator<FileBean> it = unBackUpalbumsBeans.iterator();
        // Matches are collected during the walk and removed afterwards, since removing through the
        // list while its iterator runs would throw ConcurrentModificationException. Example:
        // photos A, B, C with records B and B collect B twice and leave A, C.
        List<FileBean> removeFiles = new ArrayList<FileBean>();
        while (it.hasNext()) {
            FileBean file = it.next();
            Iterator<String> it2 = pathRecords.iterator();
            while (it2.hasNext()) {
                String pathRecode = it2.next();
                if (file.getSourcePath().equals(pathRecode)) {
                    removeFiles.add(file);
                }
            }
        }
        unBackUpalbumsBeans.removeAll(removeFiles);
        return unBackUpalbumsBeans;
    }

    private void setUpPath(String str) {
        // "/" shows the my-cloud label and "" the public-cloud label; any other path shows its
        // last segment, so "/photos/trip" shows "trip". str must not be null.
        if (str.equals("/")) {
            mTv_up_folder_name.setText(getString(R.string.myCloud));
        } else if (str.equals("")) {
            mTv_up_folder_name.setText(getString(R.string.publiccloud));
        } else {
            String strTargetFolder = str.substring(str.lastIndexOf('/') + 1);
            mTv_up_folder_name.setText(strTargetFolder);
        }
        // Only a changed path updates SysApp.strAlbumUploadPath, which startUpFiles uses as the
        // target, and is saved for the current user under "upImglCloudPath".
        if (!str.equals(SysApp.strAlbumUploadPath)) {
            SysApp.strAlbumUploadPath = str;
            SysApp.getSp().putKv2Region(SysApp.getCurrentUser(),
                    "upImglCloudPath", str);
        }

    }

}
