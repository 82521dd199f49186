/*
 * Lists music files in a ListView with a checkbox on each row, and reports each toggle to
 * SongListMusicActivity.setCheckState along with the row position. The list comes from the
 * constructor or from setDataList, which also passes it to MediaPlayerManager. Check states are
 * read from a boolean array supplied through setCheckPostion and indexed by position. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.SongListMusicActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.util.ArrayList;

public class SongListMusicViewAdapter extends BaseAdapter {

	private final String TAG = "MusicListViewAdapter";
	private int dataItemLength = 0;
	/**
	 * Only index 2 is used, as the icon for every row.
	 */
	private int images[] = { R.drawable.folder, R.drawable.img_doc,
			R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo,
			R.drawable.folder_albums, R.drawable.img_doc };

	private int operationFileIndex = 0;
	LayoutInflater inflater = null;
	// 用来记录每个选择框的选中状态
	private boolean[] checkPostion = null;
	/**
	 * Null until supplied; getCount then reports 0 and no rows are built.
	 */
	private ArrayList<FileBean> nowCloudFiles = null;
    SongListMusicActivity mActivity;

	public SongListMusicViewAdapter(SongListMusicActivity activity) {
		super();
        this.mActivity = activity;
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * 
	 * 有参构造
	 * 
	 * @param nowCloudFiles
	 */
	public SongListMusicViewAdapter(SongListMusicActivity activity,
			ArrayList<FileBean> nowCloudFiles) {
		super();
        this.mActivity = activity;
		this.nowCloudFiles = nowCloudFiles;
		inflater = LayoutInflater.from(activity);

	}

	// 设置数据的方法
	public void setDataList(ArrayList<FileBean> nowCloudFiles) {

		this.nowCloudFiles = nowCloudFiles;
		notifyDataSetChanged();
        // The list is also passed to MediaPlayerManager.
        MediaPlayerManager.getInstance().setMediaList(nowCloudFiles);
	}

	@Override
	public int getCount() {
		if (nowCloudFiles != null) {
			dataItemLength = nowCloudFiles.size();
		} else {
			dataItemLength = 0;
		}
		return dataItemLength;
	}

	@Override
	public Object getItem(int position) {
		// Always returns null; the entries are reached through getNowCloudFiles or getMusicList.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.my_all_listview_item, null);

			viewHolder.tvFilenum = (TextView) convertView
					.findViewById(R.id.my_all_item_info);
			viewHolder.text = (TextView) convertView
					.findViewById(R.id.my_all_item_title);
			viewHolder.folder = (ImageView) convertView
					.findViewById(R.id.my_all_item_folder);
			viewHolder.itemCheck = (CheckBox) convertView
					.findViewById(R.id.my_all_check);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Drop the listener of a recycled row so it does not fire for its old position
		viewHolder.itemCheck.setOnCheckedChangeListener(null);
		if (checkPostion != null) {
			// A non-null array needs at least getCount entries or this index throws; a null array
			// leaves every row unchecked.
			viewHolder.itemCheck.setChecked(checkPostion[position]);
		} else {
			viewHolder.itemCheck.setChecked(false);
		}
		final FileBean fileBean = nowCloudFiles.get(position);
		String text;
		// The title prefers the media bean's music name and falls back to the file name when there
		// is no media bean or that name is empty; the size also comes from the media bean when one
		// exists.
		if (fileBean.hasMediaBean()) {
			text = fileBean.getMediaBean().getMusicName();
		} else
			text = fileBean.getFileName();
		if (TextUtils.isEmpty(text))
			text = fileBean.getFileName();
		long fileSize;
		if (fileBean.hasMediaBean())
			fileSize = fileBean.getMediaBean().getFileSize();
		else
			fileSize = fileBean.getFileSize();
		viewHolder.text.setText(text);
		viewHolder.tvFilenum.setText(StringUtil.getSuitByteUnit(fileSize));
		// Attached after setChecked, so restoring the saved state does not report a toggle to the
		// activity.
		viewHolder.itemCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						mActivity.setCheckState(isChecked, position);

					}

				});

		viewHolder.folder.setImageResource(images[2]);
		return convertView;
	}

	public boolean[] getCheckPostion() {
		return checkPostion;
	}

	public void setCheckPostion(boolean[] checkPostion) {
		this.checkPostion = checkPostion;
	}

	public ArrayList<FileBean> getNowCloudFiles() {
		return nowCloudFiles;
	}

    /**
     * Returns the same list as getNowCloudFiles.
     */
    public ArrayList<FileBean> getMusicList() {
        return nowCloudFiles;
    }

	class ViewHolder {
		TextView text;
		TextView tvFilenum;
		ImageView folder;
		CheckBox itemCheck;
	}

}
