/*
 * Shows folders with a cover bitmap, a name/count label and a check image, and lets the user
 * toggle which folders are selected for auto backup. Selected paths are kept in three places that
 * setChickPosititon updates together: the local clickFolersName list, the global
 * SysApp.autoBackUpFolderPath list, and a preference region for the current user keyed by the
 * folder's last path segment. getView reads only the local list to decide each row's check image.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AutoUpLoadFolderBean;
import com.evvevex.cloudstorage.comm.SysApp;

import java.util.ArrayList;
import java.util.List;

public class SelectFolderAdapter extends BaseAdapter{

    private List<AutoUpLoadFolderBean> folderBeans = new ArrayList<>();
    private Context ctx;
    private LayoutInflater mInflater;
    private List<Integer> clickList;
    /**
     * Local copy of the selected paths, filled from SysApp.autoBackUpFolderPath in the
     * constructor.
     */
    private List<String> clickFolersName=new ArrayList<>();
    private int clickPosition=0;//当前点击的位置


    public SelectFolderAdapter(Context ctx, List<AutoUpLoadFolderBean> folderBeans) {
        this.folderBeans = folderBeans;
        this.ctx = ctx;
        mInflater = LayoutInflater.from(ctx);
        for (String path : SysApp.autoBackUpFolderPath){
            clickFolersName.add(path);
        }
    }


    /**
     * Toggles the folder at position: a selected path is removed from all three stores, an
     * unselected one is added to all three, then every row is redrawn.
     */
    public void setChickPosititon(int position) {
        String path=folderBeans.get(position).path;
        boolean isExist=false;
        for (String selectedPath:clickFolersName){
            if (selectedPath.equals(path)){
                isExist=true;
            }
        }
        if (isExist){
            // List.remove(Object) drops only the first equal entry, so a path listed twice would
            // stay selected once.
            clickFolersName.remove(path);
            SysApp.autoBackUpFolderPath.remove(path);
            // The preference key is the text after the last '/', e.g. a path ending in "/DCIM"
            // uses key "DCIM"; two folders with the same last segment share one key.
            SysApp.getSp().remove(SysApp.getCurrentUser(),path.substring(path.lastIndexOf("/")+1));
        }else{
            clickFolersName.add(path);
            String name=path.substring(path.lastIndexOf("/")+1);
            SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), name, path);
            SysApp.autoBackUpFolderPath.add(path);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (folderBeans == null) {
            return 0;
        }
        clickList = new ArrayList<>(folderBeans.size());
        return folderBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return folderBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.select_folder_item,
                    null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.imageView.setImageBitmap(folderBeans.get(position).bitmap);
        // The label joins the folder name and its item count, e.g. "Camera/12".
        holder.tvFileNum.setText(folderBeans.get(position).foldername + "/"
                + folderBeans.get(position).count);
        boolean isSelect=false;
        // A row counts as selected only on an exact string match of its path against the local
        // list.
        for (String selectedPath:clickFolersName){
            if (selectedPath.equals(folderBeans.get(position).path)) isSelect = true;
        }
        String path= folderBeans.get(position).path;
        // Each path must contain ':' with its type before it; without one indexOf gives -1 and
        // substring throws. A type of "video" shows the video badge.
        String folderType=path.substring(0,path.indexOf(":"));

        if ("video".equals(folderType)){
            holder.icVideo.setVisibility(View.VISIBLE);
        }else{
            holder.icVideo.setVisibility(View.GONE);
        }
        if (isSelect) {
            holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_select);
        }else{
            holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_unselect);
        }
        return convertView;
    }
    private class ViewHolder {
        ImageView imageView;
        TextView tvFileNum;
        ImageView mCheckBox;
        ImageView icVideo;

        private ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.first_photo);
            tvFileNum = (TextView) view.findViewById(R.id.file_num);
            mCheckBox = (ImageView) view.findViewById(R.id.cb_select_folder);
            icVideo = (ImageView) view.findViewById(R.id.ic_video);
        }
    }

}
