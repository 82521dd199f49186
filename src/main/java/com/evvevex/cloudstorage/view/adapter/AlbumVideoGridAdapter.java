package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumVideoShowBean;

import java.util.ArrayList;

/**
 * Grid of the videos on the device, each with its thumbnail, its length and a check mark shown
 * while it is selected. Taps are left to the grid's item click listener, which toggles the bean
 * and the mark through the row's ViewHolder.
 */
public class AlbumVideoGridAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<AlbumVideoShowBean> videoBeans;

	public AlbumVideoGridAdapter(Context context, ArrayList<AlbumVideoShowBean> videoBeans) {
		// Keeps the caller's list itself, so beans the screen adds show on the next refresh.
		this.mContext = context;
		this.videoBeans = videoBeans;
	}

	public void updateBeans(ArrayList<AlbumVideoShowBean> videoBeans) {
		this.videoBeans = videoBeans;
	}

	public ArrayList<AlbumVideoShowBean> getVideoBeans() {
		return videoBeans;
	}

	@Override
	public int getCount() {
		return videoBeans == null ? 0 : videoBeans.size();
	}

	@Override
	public AlbumVideoShowBean getItem(int position) {
		return videoBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.album_video_grid_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.ivThumb = (ImageView) convertView.findViewById(R.id.iv_video_thumb);
			viewHolder.ivChecked = (ImageView) convertView.findViewById(R.id.iv_video_checked);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_video_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AlbumVideoShowBean bean = videoBeans.get(position);
		if (bean.getThumbnailBitmap() != null) {
			viewHolder.ivThumb.setImageBitmap(bean.getThumbnailBitmap());
		} else {
			viewHolder.ivThumb.setImageResource(R.drawable.album_video_thumb_ui);
		}
		viewHolder.tvTime.setText(bean.getStrVedioTime());
		viewHolder.ivChecked.setVisibility(bean.isChecked() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public static class ViewHolder {
		public ImageView ivThumb;
		public ImageView ivChecked;
		public TextView tvTime;
	}
}
