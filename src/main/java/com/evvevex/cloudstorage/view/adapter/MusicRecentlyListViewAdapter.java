/*
 * Shows recently played music as checkable rows from one of two sources: a list of cloud FileBeans
 * or a list of local MediaBeans. The cloud list wins whenever it is non-null. The owning
 * MusicRecentlyActivity holds the selection. Each check box reports changes through setCheckState,
 * and whenever the cloud list is loaded or cleared the adapter calls resetCheckPosition with the
 * new row count. The IShowAdapter callbacks updateCloudFile and clear drive those changes, while
 * changeShowMessage and onPostExecuteTask do nothing here.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.MusicRecentlyActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.interfaces.IShowAdapter;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicRecentlyListViewAdapter extends IShowAdapter {

    private final String TAG = "MusicListViewAdapter";
    LayoutInflater inflater = null;
    MusicRecentlyActivity mActivity;        //上下文对象
    /**
     * Indexed by the cloud file's type in getView, so a type must be 0 to 6; for example type 3
     * gets img_video.
     */
    private int[] images = {R.drawable.folder, R.drawable.img_doc, R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo, R.drawable.folder_albums, R.drawable.img_doc};
    private int operationFileIndex = 0;
    /**
     * Non-null puts the adapter in cloud mode for getCount and getView.
     */
    private ArrayList<FileBean> nowCloudFiles = null;
    private List<MediaBean> musicList = null;
    private int dataItemLength = 0;

    class ViewHolder {
        TextView tvFilenum;
        TextView text;
        ImageView folder;
        CheckBox itemCheck;
    }


    /**
     * Cloud mode; the list is kept by reference.
     */
    public MusicRecentlyListViewAdapter(MusicRecentlyActivity mActivity, ArrayList<FileBean> nowCloudFiles) {
        super();
        this.mActivity = mActivity;
        this.nowCloudFiles = nowCloudFiles;
        inflater = LayoutInflater.from(mActivity);
    }

    /**
     * Local mode; nowCloudFiles stays null until cloud files arrive through setDataList or
     * updateCloudFile.
     */
    public MusicRecentlyListViewAdapter(MusicRecentlyActivity mActivity, List<MediaBean> musicList) {
        super();
        this.mActivity = mActivity;
        inflater = LayoutInflater.from(mActivity);
        this.musicList = musicList;
    }

    public void setDataList(ArrayList<FileBean> nowCloudFiles, List<MediaBean> musicList) {
        // A cloud list goes through updateCloudFile with needAdd true, so it is appended to any
        // existing cloud list and the activity's check positions are reset. A null one only swaps
        // musicList and leaves check positions untouched.
        if (null != nowCloudFiles) {
            updateCloudFile(nowCloudFiles, true, 0);
        } else {
            this.musicList = musicList;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean addNewFolder(String fileName) {
        FileBean newFolder = new FileBean();
        newFolder.setFileType(0);
        newFolder.setFileName(fileName);
        return nowCloudFiles.add(newFolder);
    }

    @Override
    public int getCount() {
        // After clear() the cloud list is empty but not null, so it still wins and the count is 0
        // even if musicList has entries.
        if (nowCloudFiles != null) {
            dataItemLength = nowCloudFiles.size();
        } else if (musicList != null) {
            dataItemLength = musicList.size();
        } else {
            dataItemLength = 0;
        }
        Log.e(TAG, "dataItemLength = " + dataItemLength);

        return dataItemLength;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.my_all_listview_item, null);
            viewHolder.tvFilenum = (TextView) view.findViewById(R.id.my_all_item_info);
            viewHolder.text = (TextView) view.findViewById(R.id.my_all_item_title);
            viewHolder.folder = (ImageView) view.findViewById(R.id.my_all_item_folder);
            viewHolder.itemCheck = (CheckBox) view.findViewById(R.id.my_all_check);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        FileBean cloudFile = null;
        MediaBean musicBean = null;
        Log.d(TAG, "cloudFile ==== " + cloudFile);

        // Exactly one of cloudFile and musicBean is set, depending on the mode.
        if (nowCloudFiles == null) {
            musicBean = musicList.get(position);
        } else {
            cloudFile = nowCloudFiles.get(position);
            Log.d(TAG, "cloudFile ==== " + cloudFile.getFileName());
        }

        viewHolder.text.setText(cloudFile == null ? musicBean.getMusicName() : cloudFile.getFileName());
        viewHolder.tvFilenum.setText(StringUtil.getSuitByteUnit(cloudFile != null ? cloudFile.getFileSize() : musicBean.getFileSize()));
        // Replaced on each bind so the activity gets this row's position; the box's checked state
        // is not set from data here.
        viewHolder.itemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mActivity.setCheckState(isChecked, position);
            }
        });

        // local media entries are always shown with the music icon
        int fileType = cloudFile != null ? cloudFile.getFileType() : 2;
        viewHolder.folder.setImageResource(images[fileType]);
        return view;
    }

    @Override
    public void updateCloudFile(ArrayList<FileBean> newCloudFiles, boolean needAdd, int operationItemIndex) {
        // With no current list the new one is adopted, even if null. With a current list, a null
        // argument keeps it, needAdd true appends, and false replaces. For example, 5 files plus 3
        // with needAdd gives 8 rows and resetCheckPosition(8).
        if (this.nowCloudFiles != null) {
            if (newCloudFiles != null) {
                if (needAdd) {
                    this.nowCloudFiles.addAll(newCloudFiles);
                } else {
                    this.nowCloudFiles = newCloudFiles;
                }
            }
        } else {
            this.nowCloudFiles = newCloudFiles;
        }
        int size = 0;
        if (null != this.nowCloudFiles) {
            size = this.nowCloudFiles.size();
        }
        Log.e(TAG, "size = " + size);
        // Called after every update, appends included, so the activity's check state is sized to
        // the row count.
        mActivity.resetCheckPosition(size);
        notifyDataSetChanged();
    }

    @Override
    public void changeShowMessage(boolean needShowMessage) {

    }

    @Override
    public void onPostExecuteTask(Bundle data) {

    }

    public ArrayList<FileBean> getNowCloudFiles() {
        return nowCloudFiles;
    }

    public List<MediaBean> getMusicList() {
        return musicList;
    }

    @Override
    public void clear() {
        if (null != this.nowCloudFiles) {
            this.nowCloudFiles.clear();
        }
        mActivity.resetCheckPosition(0);
        notifyDataSetChanged();
    }

}
