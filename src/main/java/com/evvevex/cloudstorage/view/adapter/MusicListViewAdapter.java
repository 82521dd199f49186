/*
 * Shows cloud music files as checkable rows and keeps the current list in step with
 * MediaPlayerManager. setDataList replaces the list and addList appends to it; each refreshes the
 * view, then passes the full list to the player manager. Selection is stored on each FileBean. A
 * row's check box flips its bean's flag and reports it through the optional OnBoxCheckedChanged
 * listener, while getCheckFiles, setSelectAll and removeCloudMusics read or change the same beans.
 * Names and sizes come from the attached media bean when one exists, else from the file.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicListViewAdapter extends BaseAdapter {

    private final String TAG = "MusicListViewAdapter";
    LayoutInflater inflater = null;
    Context mContext;        //上下文对象
    /**
     * Icons ordered by file type; only index 2, the music icon, is used here.
     */
    private int[] images = {R.drawable.folder, R.drawable.img_doc, R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo, R.drawable.folder_albums, R.drawable.img_doc};
    private List<FileBean> nowCloudFiles = null;
    private boolean[] checkPostion = null;
    /**
     * Last count worked out by getCount, which recomputes it on every call.
     */
    private int dataItemLength = 0;
    private OnBoxCheckedChanged l;

    /**
     * With no listener set, a check box tap changes only the bean.
     */
    public void setCheckedListener(OnBoxCheckedChanged l){
        this.l = l;
    }

    public interface OnBoxCheckedChanged{
        public void onChecked(int position, boolean checked);
    }

    class ViewHolder {
        TextView tvFilenum;
        TextView text;
        ImageView folder;
        CheckBox itemCheck;
    }

    public MusicListViewAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
    }
    public void setDataList(ArrayList<FileBean> nowCloudFiles) {
        // Kept by reference; the player manager is handed this same list object.
        this.nowCloudFiles = nowCloudFiles;
        notifyDataSetChanged();
        MediaPlayerManager.getInstance().setMediaList(nowCloudFiles);
    }
    public void addList(ArrayList<FileBean> nowCloudFiles) {
        // Appends to the current list, so setDataList must first have set a non-null list; the
        // player manager then gets the whole combined list, not just the new files.
        this.nowCloudFiles.addAll(nowCloudFiles);
        notifyDataSetChanged();
        MediaPlayerManager.getInstance().setMediaList(this.nowCloudFiles);
    }
    public List<FileBean> getMusicList() {
        // Returns the live list, so changes made by the caller affect the rows.
        return nowCloudFiles;
    }
    @Override
    public int getCount() {
        if (nowCloudFiles != null) {
            dataItemLength = nowCloudFiles.size();
        }else{
            dataItemLength = 0;
        }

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
        final FileBean cloudFile = nowCloudFiles.get(position);
        long fileSize = 0;
        // Set from the bean on each bind, because a recycled row may still show another file's
        // check state.
        viewHolder.itemCheck.setChecked(cloudFile.isSelected());
        String musicname;
        if (cloudFile.hasMediaBean()){
            musicname = cloudFile.getMediaBean().getMusicName();
        }else{
            musicname = cloudFile.getFileName();
        }
        // A null or empty name from the media bean also falls back to the file name.
        if (TextUtils.isEmpty(musicname)){
            musicname = cloudFile.getFileName();
        }
        if (cloudFile.hasMediaBean()){
            fileSize = cloudFile.getMediaBean().getFileSize();
        }else{
            fileSize = cloudFile.getFileSize();
        }
        viewHolder.text.setText(musicname);
        // The size comes from the media bean when there is one and is formatted by
        // StringUtil.getSuitByteUnit.
        viewHolder.tvFilenum.setText(StringUtil.getSuitByteUnit(fileSize));
        // An OnClickListener does not fire for the setChecked call above, so rebinding a row never
        // changes a bean; on a tap the box has already toggled itself and the bean is flipped to
        // match.
        viewHolder.itemCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nowCloudFiles.get(position).setSelected(!cloudFile.isSelected());
                if (l != null){
                    // Reads the flag after the flip, so the listener gets the new state.
                    l.onChecked(position,cloudFile.isSelected());
                }
            }
        });
        // every item here is a music file
        viewHolder.folder.setImageResource(images[2]);
        return view;
    }

    public List<FileBean> getNowCloudFiles() {
        return nowCloudFiles;
    }

    public List<FileBean> getCheckFiles(){
        // Returns a new list of selected files in display order, which is empty when none are
        // selected.
        List<FileBean> selectedFiles = new ArrayList<>();
        for (FileBean file:nowCloudFiles){
            if (file.isSelected()){
                selectedFiles.add(file);
            }
        }
        return selectedFiles;
    }

    public void setSelectAll(boolean isSelectAll){
        // Every bean is written, then the view is refreshed once.
        for (FileBean file:nowCloudFiles){
            file.setSelected(isSelectAll);
        }
        notifyDataSetChanged();
    }

    public void removeCloudMusics(List<FileBean> musics){
        // removeAll matches through FileBean.equals and drops every matching entry, including
        // duplicates.
        nowCloudFiles.removeAll(musics);
        notifyDataSetChanged();
    }

}
