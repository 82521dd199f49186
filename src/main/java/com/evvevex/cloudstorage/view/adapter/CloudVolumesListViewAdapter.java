/*
 * Backs a list of FileBean rows, each showing a name, a formatted update time and a readable size.
 * Data enters through setData, which either replaces or appends, and leaves through clearData;
 * both then call notifyDataSetChanged so the list redraws. getView reads rows straight from the
 * shared list and keeps each row's child views in a ViewHolder stored in the row's tag. The bean's
 * volume type serves as the row's view type and decides whether the row can be clicked.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.TimeUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**********************************************************************
 * 云磁盘网盘适配器
 * 
 **********************************************************************/
public class CloudVolumesListViewAdapter extends BaseAdapter {
	
	/**
	 * Tag passed to LogFactory to build the log instance below.
	 */
	private final String T = "CloudFileListViewAdapter";
	private CommonLog log = LogFactory.createLog(T);

	private boolean isShowPath = false;
	
	private Map<Integer,String> map = new HashMap<Integer,String>();

	/**
	 * The constructor swaps this list for a synchronized wrapper. setData with isAdd 0 then
	 * replaces it with the caller's own list, which the adapter reads and mutates directly from
	 * then on.
	 */
	public List<FileBean> cloudFilesFromWeb = new ArrayList<FileBean>();
	/** 上下文对象 */
	Context context;

	LayoutInflater inflater = null;

	/** 云盘类型 **/
	private int volumesType = 0;

	/**
	 * 构造函数
	 */
	public CloudVolumesListViewAdapter(Context ctx) {
		// 集合加同步
		cloudFilesFromWeb = Collections
				.synchronizedList(new ArrayList<FileBean>());
		context = ctx;
		// Built once from the context and reused by every getView call to inflate rows.
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 设置是否显示文件路径
	 * 
	 * @param b
	 *            true 显示，false 不显示
	 * */
	@Deprecated
	public void setShowPath(boolean b) {
		isShowPath = b;
	}
	
	/**
	 * 清除数据
	 * */
	public void clearData() {
		// This clears whatever list is current, so after a replacing setData the caller's list is
		// emptied too.
		cloudFilesFromWeb.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so a replacing setData with null gives an empty list
		// view instead of a crash here.
		int count = 0;
		if (cloudFilesFromWeb != null) {
			count = cloudFilesFromWeb.size();
		}
		return count;
	}

	@Override
	public FileBean getItem(int position) {
		// List.get throws IndexOutOfBoundsException for a position outside 0 to size-1.
		return cloudFilesFromWeb.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever rows are added or removed.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// getViewTypeCount declares 2, so the list view can recycle rows only when this value is 0
		// or 1.
		return this.getItem(position).getVolumeType();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// A row is disabled only when its volume type is negative; a type of zero or more falls
		// back to the default, which is enabled.
		return getItemViewType(position) < 0 ? false : super
				.isEnabled(position);
	}

	@Override
	public View getView(final int position, View item, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflate and look up child views only when no recycled row is given. A recycled row
		// brings its holder through its tag, which avoids repeated findViewById calls.
		if (item == null) {
			viewHolder = new ViewHolder();
			item = inflater.inflate(R.layout.file_listview_item, null);
			viewHolder.showLayout = (LinearLayout) item.findViewById(R.id.visi_layout);
			viewHolder.tvFileName = (TextView) item
					.findViewById(R.id.folder_text);
			viewHolder.ivFileIcon = (ImageView) item.findViewById(R.id.folder);
			viewHolder.tvFilePath = (TextView) item
					.findViewById(R.id.folder_path);
			viewHolder.tvUpdateTime = (TextView) item
					.findViewById(R.id.update_time);
			viewHolder.ll_size_path_time = (LinearLayout) item.findViewById(R.id.ll_size_path_time);
			item.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) item.getTag();
		}
		//获取该文件bean
		FileBean cloudFile = cloudFilesFromWeb.get(position);
		//获取文件名称
		String filename = UnicodeUtil.chinaToUnicode(cloudFile.getFileName());
		//获取文件同步状态
		int status = cloudFile.getFileStatus();
		// The check runs on the converted name, so a null or empty file name falls back to the
		// myCloud string.
		if (TextUtils.isEmpty(filename)) {
			filename = context.getString(R.string.myCloud);
		}
		viewHolder.tvFileName.setText(filename);
		if (viewHolder.checkBox != null) {
			viewHolder.checkBox.setTag(position);
		}
		int type = cloudFile.getFileType();
		// Gravity and visibility are reset on every bind because a recycled row may still carry
		// another row's settings.
		viewHolder.tvFileName.setGravity(Gravity.CENTER_VERTICAL);
		viewHolder.ll_size_path_time.setVisibility(View.VISIBLE);
		
		//更新时间
		viewHolder.tvUpdateTime.setText(TimeUtil.timeFormat("yyyy-MM-dd HH:mm:ss",cloudFile.getUpdateTime()));
		//文件大小
		viewHolder.tvFilePath.setText(StringUtil.getSuitByteUnit(cloudFile.getFileSize()));
		//改变背景
		item.setBackgroundResource(R.drawable.xml_listview_item_bg);
		// Every row gets the same background drawable, set on each bind.
		return item;
	}
	
	/**
	 * 网络获取的文件数据集合
	 * 
	 * @param cloudFiles
	 *            数据集合
	 * @param isAdd
	 *            0 替换数据，其他值追加数据
	 * */
	public void setData(List<FileBean> cloudFiles,int isAdd) {
		// Example: isAdd 0 makes the adapter share the given list. isAdd 1 appends its items to
		// the current list, and a null list then throws in addAll.
		if (isAdd == 0) {
			cloudFilesFromWeb = cloudFiles;
		} else {
			cloudFilesFromWeb.addAll(cloudFiles);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * 设置云盘类型
	 * */
	public void setVolumeTyle(int type) {
		volumesType = type;
	}
	
	/**
	 * 返回所有数据
	 * */
	public List<FileBean> getData() {
		// Returns the live list rather than a copy, so caller edits change the rows without any
		// notify.
		return cloudFilesFromWeb;
	}

	/**
	 * Caches one row's child views, filled in getView and kept in the row's tag.
	 */
	class ViewHolder {
		/** 显示子视图的层 */
		LinearLayout showLayout;
		/** 文件名称 */
		TextView tvFileName;
		/** 文件图标 */
		ImageView ivFileIcon;
		/** 文件路径 */
		TextView tvFilePath;
		/** 更新时间 */
		TextView tvUpdateTime;
		LinearLayout visi_layout;
		
		CheckBox checkBox;
		
		LinearLayout ll_size_path_time;
	}
	
}
