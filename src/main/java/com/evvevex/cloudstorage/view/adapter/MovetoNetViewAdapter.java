/*
 * Backs a list that either shows plain folders or groups storage volumes under heading rows. Each
 * FileBean with a volume type of 0 or above is drawn as a heading: 0 reads as hard drives and any
 * other value as USB drives. Every other bean is drawn as a file row with its name and type icon.
 * setVolumeData builds that grouped layout, while setData and addNewFolder show or extend a list
 * exactly as given.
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
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FileIconBean;

import java.util.ArrayList;
import java.util.List;

public class MovetoNetViewAdapter extends BaseAdapter {
	private static class ViewHolder {
		ImageView folder;
		TextView text;
	}

	private static class VolumeTagHolder {
		TextView tag;
	}

	LayoutInflater inflater = null;

	private ArrayList<FileBean> nowCloudFiles = new ArrayList<FileBean>();
	Context mContext;
	List<FileBean> hardDrives = new ArrayList<FileBean>();
	List<FileBean> uDrives = new ArrayList<FileBean>();

	public MovetoNetViewAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return nowCloudFiles == null ? 0 : nowCloudFiles.size();
	}

	@Override
	public FileBean getItem(int position) {
		return nowCloudFiles == null ? null : nowCloudFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		VolumeTagHolder tagHolder = null;
		FileBean file = nowCloudFiles.get(position);
		// 分类标签与文件条目布局不同，每次都重新创建视图
		if (file.getVolumeType() >= 0) {
			tagHolder = new VolumeTagHolder();
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.file_listview_volume_type_item, null);
			tagHolder.tag = (TextView) contentView
					.findViewById(R.id.volume_type);
			contentView.setTag(tagHolder);

			if (file.getVolumeType() == 0) {
				tagHolder.tag.setText(R.string.hard_drives);
			} else {
				tagHolder.tag.setText(R.string.u_drives);
			}
		} else {
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.disk_moveto_net_item, null);
			viewHolder = new ViewHolder();
			viewHolder.folder = (ImageView) contentView
					.findViewById(R.id.folder);
			viewHolder.text = (TextView) contentView
					.findViewById(R.id.folder_text);
			contentView.setTag(viewHolder);
			viewHolder.text.setText(file.getFileName());
			viewHolder.folder.setImageResource(FileIconBean.getFileIcon(file
					.getFileType()));
		}
		return contentView;
	}

	public void setData(ArrayList<FileBean> objects) {
		// Uses the caller's list object itself, so later setVolumeData or addNewFolder calls
		// change that list too.
		nowCloudFiles = objects;
		this.notifyDataSetChanged();
	}

	public void setVolumeData(List<FileBean> cloudFiles) {

		hardDrives.clear();
		uDrives.clear();

		// Each drive's type is reset to -1 so that getView draws it as a file row, which changes
		// the input beans in place; beans of any other volume type are left out. For example,
		// [A(0), B(1), C(0)] becomes heading 0, A, C, heading 1, B.
		for (FileBean file : cloudFiles) {
			if (file.getVolumeType() == 0) { // 0 为移动硬盘
				file.setVolumeType(-1);
				hardDrives.add(file);
			} else if (file.getVolumeType() == 1) { // 1 为U盘
				file.setVolumeType(-1);
				uDrives.add(file);
			}
		}

		nowCloudFiles.clear();
		if (hardDrives.size() > 0) {
			// A blank FileBean carrying the group's volume type serves as that group's heading
			// row; a group with no drives gets no heading.
			FileBean hardDrive = new FileBean();
			hardDrive.setVolumeType(0);
			nowCloudFiles.add(hardDrive);
			nowCloudFiles.addAll(hardDrives);
		}
		if (uDrives.size() > 0) {
			FileBean uDrive = new FileBean();
			uDrive.setVolumeType(1);
			nowCloudFiles.add(uDrive);
			nowCloudFiles.addAll(uDrives);
		}

		this.notifyDataSetChanged();
	}

	public void addNewFolder(FileBean fileBean) {
		// Appended at the end, so in a grouped list the new folder lands after the last group.
		nowCloudFiles.add(fileBean);
		this.notifyDataSetChanged();
	}

}
