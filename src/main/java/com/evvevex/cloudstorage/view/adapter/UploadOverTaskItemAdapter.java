/*
 * Shows the upload tasks that TaskManager returns for code 1005, newest-added first, as list rows
 * with an icon, a file name and a destination path. upAdapterDate must be called to fill the list,
 * and it skips any task whose backup type is -1. Each row reuses a recycled view through a
 * SurfaceHolder kept in the view's tag. Tapping a row opens a dialog with the destination and
 * local paths. The delete icon removes the task, deletes its database record and broadcasts status
 * 1002 so listeners can refresh.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.herily.dialog.HerilyAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class UploadOverTaskItemAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Icons indexed by FileBean.getFileType(), so type 2 shows images[2]; only types 0 to 6 have
     * an entry.
     */
    private int[] images = {R.drawable.folder, R.drawable.img_doc, R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo, R.drawable.folder_albums,
            R.drawable.img_doc};
    private ImageLoader imageLoader = null;
    /**
     * Filled only by upAdapterDate and emptied by clearDate; it is also the lock upAdapterDate
     * holds while refilling.
     */
    private List<FileBean> files = new ArrayList<FileBean>();
    private int count = 0;

    public UploadOverTaskItemAdapter(Context con, ImageLoader loder) {
        mContext = con;
        inflater = LayoutInflater.from(mContext);
        imageLoader = loder;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public FileBean getItem(int position) {
        // Reads the list backwards, so the last task added shows first: with 3 files, position 0
        // maps to index 2 and position 2 to index 0.
        return files.get(files.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SurfaceHolder surfaceHolder;
        final FileBean file;
        // A new row is inflated only when the list has no recycled view; otherwise the holder
        // stored in the tag is reused.
        if (convertView == null) {
            surfaceHolder = new SurfaceHolder();
            convertView = inflater.inflate(R.layout.up_over_listview_item, null);
            surfaceHolder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
            surfaceHolder.ivFile = (ImageView) convertView.findViewById(R.id.iv_fileimage);
            surfaceHolder.ivStatus = (ImageView) convertView.findViewById(R.id.statusImage);
            surfaceHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            surfaceHolder.tvFilename = (TextView) convertView.findViewById(R.id.tv_filename);
            convertView.setTag(surfaceHolder);
        } else {
            surfaceHolder = (SurfaceHolder) convertView.getTag();
        }
        file = getItem(position);
        int fileType = file.getFileType();
        // Type 4 loads a preview from the local source path, stretched with FIT_XY; other types
        // below 7 get a fixed icon from images.
        if (fileType == 4) {
            String imagePath = file.getSourcePath();
            surfaceHolder.ivFile.setScaleType(ImageView.ScaleType.FIT_XY);
            imageLoader.DisplayImage(imagePath, surfaceHolder.ivFile, false, false);
        } else if (fileType < 7) {
            surfaceHolder.ivFile.setImageResource(images[fileType]);
        }
        surfaceHolder.tvFilename.setText(file.getFileName());
        String pathName;
        // A target path starting with "/" gets the myCloud label prefixed directly, so "/a/b.txt"
        // becomes myCloud + "/a/b.txt"; any other path gets the publiccloud label plus a "/"
        // separator.
        if (file.getTargetPath().startsWith("/")) {
            pathName = mContext.getString(R.string.myCloud) + file.getTargetPath();
        } else {
            pathName = mContext.getString(R.string.publiccloud) + "/" + file.getTargetPath();
        }
        surfaceHolder.tvStatus.setText(pathName);
        int code = file.getFileStatus();

        // There is only a default branch, so every status gets the same two listeners.
        switch (code) {

            default:
                // Listeners are reassigned on every bind, so a recycled row always acts on the
                // file it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayAttributeDialog(file);
                    }
                });
                surfaceHolder.ivDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passes false to removeTask, unlike the active-upload adapter, which
                        // passes true.
                        TaskManager.removeTask(file, false);// 取消任务
                        notifyDataSetChanged();
                        // This local list shadows the field; it wraps the single file because
                        // clearUpOverRecord takes a list.
                        List<FileBean> files = new ArrayList<FileBean>();
                        files.add(file);
                        SysApp.getDbUtil().clearUpOverRecord(files);
                        Intent uiIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
                        // isWorking=false goes with status 1002 so the receiver knows no task is
                        // running.
                        uiIntent.putExtra("status", 1002);
                        uiIntent.putExtra("isWorking", false);
                        mContext.sendBroadcast(uiIntent);
                        notifyDataSetChanged();
                    }
                });
                break;
        }
        return convertView;
    }

    /**
     * Holds the child views of one row so a recycled row does not have to look them up again.
     */
    protected static class SurfaceHolder {

        ImageView ivFile;
        ImageView ivDelete;

        ImageView ivStatus;
        TextView tvStatus;
        TextView tvFilename;
    }

    public void upAdapterDate() {
        // Refills the list while holding the lock on files, then notifies once the filtering is
        // done.
        synchronized (files) {
            files.clear();
            List<FileBean> filesOver = TaskManager.getTask(1005);
            for (FileBean fileBean : filesOver) {
                if (fileBean.getBackUpType() != -1) {
                    files.add(fileBean);
                }

            }
            notifyDataSetChanged();
        }

    }

    public void clearDate() {
        files.clear();
        notifyDataSetChanged();
    }

    /**
     * Reuses the file attribute layout: the create_time views hold the local source path under the
     * local_path_ label, and update_time is hidden.
     */
    private void displayAttributeDialog(FileBean file) {
        HerilyAlertDialog.Builder pd = new HerilyAlertDialog.Builder(mContext);
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_attribute, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.ll_path);
        TextView path = (TextView) v.findViewById(R.id.path);
        TextView local_path = (TextView) v.findViewById(R.id.create_time);
        TextView tag_local_path = (TextView) v.findViewById(R.id.tag_create_time);

        TextView size = (TextView) v.findViewById(R.id.update_time);
        // Applies the same myCloud or publiccloud prefix rule as the row's status text.
        String filePath = file.getTargetPath();
        if (filePath.startsWith("/")) {
            filePath = mContext.getString(R.string.myCloud) + filePath;
        } else {
            filePath = mContext.getString(R.string.publiccloud) + "/" + filePath;
        }
        path.setText(filePath);
        tag_local_path.setText(R.string.local_path_);
        local_path.setText(file.getSourcePath());
        size.setVisibility(View.GONE);

        pd.setCancelable(true);
        pd.setView(v);
        pd.show();
    }
}
