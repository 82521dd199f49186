/*
 * Shows a grid of videos, each with a thumbnail, a duration and a check mark that can be toggled.
 * The checked state lives in each VideoBean; a row's check icon is set from it when the row is
 * drawn, and the two are flipped together when the row is tapped. Every change, including
 * selectAll, calls uiActivity.updateSelectNum so the activity can refresh its selected count.
 * uiActivity is also the Context passed to LayoutInflater.from.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.VideoBean;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;

import java.util.ArrayList;

public class VideoGridAdapter extends BaseAdapter {
	private IUploadActivity uiActivity;
	private ArrayList<VideoBean> videoBeans = new ArrayList<VideoBean>();

	public VideoGridAdapter(IUploadActivity con, ArrayList<VideoBean> videoBeans) {
		// Keeps the caller's list reference, so changes the caller makes to that list show up on
		// the next redraw.
		this.videoBeans = videoBeans;
		uiActivity = con;
	}

	@Override
	public int getCount() {
		return videoBeans == null ? 0 : videoBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return videoBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Swaps in a new list reference and redraws; getVideoBeans returns whichever list is current.
	 */
	public void updateBeans(ArrayList<VideoBean> videoBeans) {
		this.videoBeans = videoBeans;
		notifyDataSetChanged();
	}

	public ArrayList<VideoBean> getVideoBeans() {
		return videoBeans;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, and the click listener captures this row's holder and
		// bean.
		final ViewHolder viewHolder = new ViewHolder();
		final VideoBean vb = videoBeans.get(position);
		convertView = LayoutInflater.from(uiActivity).inflate(R.layout.video_grid_item, null);
		viewHolder.ivBackground = (ImageView) convertView.findViewById(R.id.iv_backround);
		viewHolder.ivChecked = (ImageView) convertView.findViewById(R.id.iv_checked);
		viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
		viewHolder.ivBackground.setImageBitmap(vb.getThumbnailBitmap());
		viewHolder.tvTime.setText(vb.getStrVedioTime());
		if (vb.isChecked()) {
			viewHolder.ivChecked.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivChecked.setVisibility(View.GONE);
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles based on the icon's visibility, which was set from vb.isChecked at bind
				// time, so the icon and the bean stay in step.
				if (viewHolder.ivChecked.getVisibility() == View.GONE) {
					viewHolder.ivChecked.setVisibility(View.VISIBLE);
					vb.setChecked(true);
				} else {
					viewHolder.ivChecked.setVisibility(View.GONE);
					vb.setChecked(false);
				}
				uiActivity.updateSelectNum();
			}

		});

		return convertView;
	}

	/**
	 * Sets every bean to the same state, then redraws so each check icon is rebuilt from its bean.
	 */
	public void selectAll(boolean b) {
		if (b) {
			for (VideoBean vb : videoBeans) {
				vb.setChecked(true);
			}
		} else {
			for (VideoBean vb : videoBeans) {
				vb.setChecked(false);
			}
		}
		uiActivity.updateSelectNum();
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView ivBackground;
		ImageView ivChecked;
		TextView tvTime;
	}

}
