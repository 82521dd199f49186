/*
 * Feeds a checkable list of album folders for choosing what to upload. The tick state lives in
 * each FolderBean's isChecked flag. Row checkboxes and setSelectAll write that flag, and
 * getSelectedFolder reads it back. setData swaps in a new list and redraws, and every checkbox
 * change is reported to the listener registered through setOnSelectListener.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FolderBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择上传文件夹界面的ListView的适配器
 */
public class SelectUpFoldersAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<FolderBean> allAlbumFolders = new ArrayList<FolderBean>();
	/**
	 * This must be set before any checkbox changes state, because the checkbox callback calls it
	 * without a null check.
	 */
	private checkBoxListener l;
	
	public SelectUpFoldersAdapter(Context mContext) {
		this.mContext = mContext;

	}

	public interface checkBoxListener {
		public void onSelectListener();
	}

	public void setOnSelectListener(checkBoxListener l) {
		this.l = l;
	}

	public void setData(ArrayList<FolderBean> allAlbumFolders) {
		this.allAlbumFolders = allAlbumFolders;
		notifyDataSetChanged();
	}

	/**
	 * Returns a new list of the same FolderBean objects whose flag is true, in list order. It is
	 * empty when nothing is ticked.
	 */
	public List<FolderBean> getSelectedFolder() {
		List<FolderBean> selectedAlbumFolders = new ArrayList<FolderBean>();
		for (FolderBean fb : allAlbumFolders) {
			if (fb.isChecked) {
				selectedAlbumFolders.add(fb);
			}
		}
		return selectedAlbumFolders;
	}

	public void setSelectAll(boolean isSelect) {
		for (int i = 0; i < getCount(); i++) {
			FolderBean fb = allAlbumFolders.get(i);
			// Only beans whose flag differs are changed, and set(i, fb) stores the same object
			// back at its index.
			if (fb.isChecked != isSelect) {
				fb.isChecked = isSelect;
				allAlbumFolders.set(i, fb);
			}
		}
		notifyDataSetChanged();

	}

	public int getCount() {
		return allAlbumFolders.size();
	}

	public FolderBean getItem(int position) {
		return allAlbumFolders.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder mHolder;
		if (null == convertView) {
			mHolder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.select_up_album_listview_item, null);
			mHolder.mFolder = (ImageView) convertView.findViewById(R.id.folder);
			mHolder.mFolder_name = (TextView) convertView
					.findViewById(R.id.folder_name);
			mHolder.mAlbum_num = (TextView) convertView
					.findViewById(R.id.album_num);
			mHolder.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}

		// The listener is replaced before setChecked runs. On a recycled row the old listener is
		// bound to the previous position, so calling setChecked first would write this row's state
		// into that other folder. With the new listener in place, setChecked writes this folder's
		// own flag back and notifies l only if the box state actually changed.
		mHolder.mCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						getItem(position).isChecked = isChecked;
						allAlbumFolders.set(position, getItem(position));
						l.onSelectListener();
					}
				});

		mHolder.mCheckBox.setChecked(getItem(position).isChecked);
		mHolder.mFolder.setImageBitmap(getItem(position).bitmap);
		mHolder.mFolder_name.setText(getItem(position).foldername);
		// The text is the album_num string resource followed directly by the count, with no
		// separator added.
		mHolder.mAlbum_num.setText(mContext.getString(R.string.album_num)
				+ getItem(position).count);

		return convertView;
	}

	private class Holder {
		private ImageView mFolder;
		private TextView mFolder_name;
		private TextView mAlbum_num;
		private CheckBox mCheckBox;
	}

}
