/*
 * Backs a grid of local images built from FileBean entries, with a tick over each selected one.
 * setData copies a list into imageBeans, and getView loads each thumbnail from the bean's source
 * path through Universal Image Loader. A tap toggles the bean's selected flag. The selection lives
 * in the beans themselves, so getSelectAlbums, clearSelectData and isSelectAll all walk imageBeans
 * to read or change it. A registered OnItemClickListener is told after every tap.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.ImageShowManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalAlbumsFragmentAdapter extends BaseAdapter implements
        View.OnClickListener {
    private Activity uiActivity = null;


    public void setOnItemClickListener(OnItemClickListener l) {
        this.l = l;
    }

    public LocalAlbumsFragmentAdapter(Activity activity) {
        this.uiActivity = activity;
        mLayoutInflater = LayoutInflater.from(uiActivity);
    }


    public void setData(List<FileBean> list) {
        // Copies the entries, so later changes to the caller's list are not seen here; the beans
        // themselves are shared.
        imageBeans.clear();
        imageBeans.addAll(list);
        this.notifyDataSetChanged();
    }

    public void dispose() {
        // After this, getCount reports 0, but setData and the selection methods still need
        // imageBeans and cannot be used.
        imageBeans = null;
        imageManager = null;
    }

    public List<FileBean> getBeans() {
        return imageBeans;
    }

    public List<FileBean> getSelectAlbums() {
        // Builds a new list on each call, in grid order; it holds the same bean objects as the
        // grid.
        List<FileBean> selectAlbums = new ArrayList<FileBean>();
        for (FileBean fileBean : imageBeans) {
            if (fileBean.isSelected()) {
                selectAlbums.add(fileBean);
            }
        }
        return selectAlbums;

    }

    public void clearSelectData() {
        for (FileBean fileBean : imageBeans) {
            if (fileBean.isSelected()) {
                fileBean.setSelected(false);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * @param isSelected true 全选   false  全不选
     */
    public void isSelectAll(boolean isSelected) {
        for (FileBean fileBean : imageBeans) {
            if (fileBean.isSelected() != isSelected) {
                fileBean.setSelected(isSelected);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == imageBeans ? 0 : imageBeans.size();
    }

    @Override
    public FileBean getItem(int position) {
        return imageBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileBean fileBean = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.images_show_grid_item, null);
            holder.imageview_thumbnail = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
            holder.ivChoose = (ImageView) convertView.findViewById(R.id.imageview_choose);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The cell itself takes the tap and carries its position as its id. Both are reset on each
        // call because a recycled cell may show another position.
        convertView.setOnClickListener(this);
        convertView.setId(position);
        if (fileBean.isSelected()) {
            holder.ivChoose.setVisibility(View.VISIBLE);
        } else {
            holder.ivChoose.setVisibility(View.GONE);
        }
        String path = fileBean.getSourcePath();
        String loadPath = ImageLoader.getInstance().getLoadingUriForView(holder.imageview_thumbnail);
        if (loadPath==null||(loadPath!=null&&!loadPath.equals(path))){
            ImageLoader.getInstance().displayImage("file://" + path, holder.imageview_thumbnail, SysApp.options_img, null);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        FileBean bean = getItem(v.getId());
        // The tag is the ViewHolder set in getView, so the tick is updated in place without
        // notifyDataSetChanged.
        ViewHolder holder = (ViewHolder) v.getTag();
        bean.setSelected(!bean.isSelected());
        if (bean.isSelected()) {
            holder.ivChoose.setVisibility(View.VISIBLE);
        } else {
            holder.ivChoose.setVisibility(View.GONE);
        }
        // The listener is told after the flag has flipped, so it sees the new state through
        // getSelectAlbums.
        if (l != null) {
            l.onItemClick();
        }

    }

    public static class ViewHolder {
        public ImageView imageview_thumbnail;
        public ImageView ivChoose;
    }

    public interface OnItemClickListener {
        void onItemClick();
    }
    private OnItemClickListener l;
    private List<FileBean> imageBeans = new ArrayList<FileBean>();
    private ImageShowManager imageManager;
    private FileInputStream is;
    private LayoutInflater mLayoutInflater = null;
    private Bitmap iconBitmap;

}
