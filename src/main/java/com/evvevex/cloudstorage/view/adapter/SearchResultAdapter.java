/*
 * Shows cloud file search results from cloudFilesFromWeb and keeps selection and operation status
 * on the FileBean objects themselves. Each row shows the name, a path or size, an update time and
 * an icon. Type 4 files load a thumbnail from a local cache file if one exists, and from a remote
 * URL otherwise. Status updates match files by source path, and updataOperFileStatus drops rows
 * whose operation no longer appears in the reported list. Each method that changes the list ends
 * with notifyDataSetChanged.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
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
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.CloudActivityEvent;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.TimeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 云文件列表adapter
 * 
 */
public class SearchResultAdapter extends BaseAdapter {

	private final String T = "CloudFileListViewAdapter";

	private CommonLog log = LogFactory.createLog(T);
	private boolean isShowPath = false;

	private List<FileBean> operatingFiles = Collections
			.synchronizedList(new ArrayList<FileBean>());
	private Map<Integer, String> map = new HashMap<Integer, String>();

	Context context;
	LayoutInflater inflater = null;
	private DisplayImageOptions options;

	/**
	 * Starts as a synchronized wrapper, but setData with offset 0 replaces it with the caller's
	 * list exactly as given.
	 */
	public List<FileBean> cloudFilesFromWeb = Collections
			.synchronizedList(new ArrayList<FileBean>());

	/**
	 * getView sets this when it binds a selected row, and renameFile reads it; it stays -1 until a
	 * selected row is drawn.
	 */
	private int renameFilePosition = -1;

	public SearchResultAdapter(Context ctx) {
		context = ctx;
		inflater = LayoutInflater.from(context);
		// Memory caching only (no disk cache), RGB_565 bitmaps, and the img_photo placeholder for
		// loading, an empty URI and failure.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.img_photo)
				.showImageForEmptyUri(R.drawable.img_photo)
				.showImageOnFail(R.drawable.img_photo).cacheInMemory(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		map.put(1002, context.getString(R.string.downing));
		map.put(1004,context.getString(R.string.downFail));
		map.put(1001, context.getString(R.string.uping));
		map.put(1003, context.getString(R.string.upFail));
		map.put(1016, context.getString(R.string.moving));
		map.put(1019,context.getString(R.string.move_fail));
		map.put(1015, context.getString(R.string.deleting));
		map.put(1018,context.getString(R.string.delete_fail));

	}

	@Deprecated
	public void setShowPath(boolean isShowPath) {
		this.isShowPath = isShowPath;
	}

	/**
	 * Flips the flag on the stored bean, then posts a CloudActivityEvent with tag 5001 that
	 * carries the whole list, not just this file.
	 */
	public void selectItem(int pos) {
		FileBean file = cloudFilesFromWeb.get(pos);
		cloudFilesFromWeb.get(pos).setSelected(!file.isSelected());
		CloudActivityEvent event = new CloudActivityEvent(cloudFilesFromWeb);
		event.setEventTag(5001);
		EventBus.getDefault().post(event);
		notifyDataSetChanged();
	}

	public void setSelectAll(boolean mSelected) {
		// Select-all takes only files whose status is 0 and clears the flag on every other file;
		// statuses 0, nonzero, 0 end with two files selected.
		if (mSelected) {
			for (FileBean file : cloudFilesFromWeb) {
				if (file.getFileStatus() == 0){
					file.setSelected(true);
				}else{
					file.setSelected(false);
				}
			}
		} else {
			for (FileBean file : cloudFilesFromWeb) {
				file.setSelected(false);
			}
		}
		notifyDataSetChanged();
	}

	public void clearData() {
		cloudFilesFromWeb.clear();
		notifyDataSetChanged();
	}
	
	/** 移除某些项 **/
	public void removeFiles(List<FileBean> rfbs){
		// Which rows are removed depends on how FileBean defines equals.
		cloudFilesFromWeb.removeAll(rfbs);
		notifyDataSetChanged();
	}

	/** 文件更名 **/
	public void renameFile(String fileName) {
		// renameFilePosition must point at a row: at -1, get throws IndexOutOfBoundsException.
		// With several selected rows, it is the one bound last.
		cloudFilesFromWeb.get(renameFilePosition).setFileName(fileName);
		notifyDataSetChanged();
	}

	/** 批量移动、删除、下载、上传时刷新状态 **/
	public void recordOperatingFileStatus(List<FileBean> operFiles) {
		// Files are matched by source path. If several entries in operFiles match, the last one
		// wins.
		Iterator<FileBean> iterator = cloudFilesFromWeb.iterator();
		// Compares every row with every reported file, and each row's source path must be non-null
		// for equals.
		while (iterator.hasNext()) {
			FileBean tem = iterator.next();
			for (FileBean opFile : operFiles) {
				if (tem.getSourcePath().equals(opFile.getSourcePath())) {
					tem.setFileStatus(opFile.getFileStatus());
				}
			}
		}
		notifyDataSetChanged();
	}

	/** 进度变化时刷新状态 **/
	public void updataOperFileStatus(List<FileBean> list) {
		List<FileBean> delList = new ArrayList<FileBean>();
		for (int i = 0; i < cloudFilesFromWeb.size(); i++) {
			FileBean temp = cloudFilesFromWeb.get(i);
			// Stays true unless this row's source path appears in the reported list.
			boolean temFileIsEndOpera = true;
			for (FileBean f : list) {
				if (temp.getSourcePath().equals(f.getSourcePath())) {
					temFileIsEndOpera = false;
					if (temp.getFileStatus() != f.getFileStatus()) {
						temp.setFileStatus(f.getFileStatus());
						// temp is already the stored element, so set writes back the same object.
						cloudFilesFromWeb.set(i, temp);
					}
				}
			}
			// A row with a positive status that the report no longer lists counts as finished and
			// is removed, while status 0 rows are kept. Rows A (status 0), B (positive, reported)
			// and C (positive, not reported) leave A and B.
			if (temp.getFileStatus() > 0 && temFileIsEndOpera) {
				delList.add(temp);
			}
		}
		// Removal waits until after the loop so the indexes stay valid while it runs.
		if (delList.size() > 0) {
			cloudFilesFromWeb.removeAll(delList);
		}
		notifyDataSetChanged();
	}

	/** 获取当前已经选中的云端文件 **/
	public List<FileBean> getSelectAllFiles() {
		List<FileBean> files = new ArrayList<FileBean>();
		for (FileBean file : cloudFilesFromWeb) {
			if (file.isSelected()) {
				files.add(file);
			}
		}
		return files;
	}

	@Override
	public int getCount() {
		return cloudFilesFromWeb != null ? cloudFilesFromWeb.size() : 0;
	}

	private View.OnClickListener checkBoxClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the Integer position that getView stores on the checkbox.
			int pos = (Integer) v.getTag();
			selectItem(pos);
		}
	};

	@Override
	public FileBean getItem(int position) {
		return cloudFilesFromWeb.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Recycles convertView with its ViewHolder; the checkbox listener is attached only once,
		// at inflation.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_listview_item, null);

			holder.showLayout = (LinearLayout) convertView
					.findViewById(R.id.visi_layout);
			holder.tvFileName = (TextView) convertView
					.findViewById(R.id.folder_text);
			holder.ivFileIcon = (ImageView) convertView
					.findViewById(R.id.folder);
			holder.tvFilePath = (TextView) convertView // 文件路径
					.findViewById(R.id.folder_path);
			holder.tvUpdateTime = (TextView) convertView// 更新时间
					.findViewById(R.id.update_time);
			holder.ll_size_path_time = (LinearLayout) convertView
					.findViewById(R.id.ll_size_path_time);

			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			holder.visi_layout = (LinearLayout) convertView
					.findViewById(R.id.visi_layout);
			holder.checkBox.setOnClickListener(checkBoxClick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileBean cloudFile = cloudFilesFromWeb.get(position);

		String text = cloudFile.getFileName();

		if (TextUtils.isEmpty(text)) {
			text = context.getString(R.string.myCloud);
		}
		// Re-tagging on every bind keeps a recycled checkbox pointing at its current position.
		holder.checkBox.setTag(Integer.valueOf(position));
		boolean isSelcet = cloudFile.isSelected();
		holder.checkBox.setChecked(isSelcet);

		if (isSelcet) {
			// Binding a selected row makes it the rename target.
			renameFilePosition = position;
			// 选中时改变背景
			holder.showLayout.setBackgroundColor(Color.LTGRAY);

		}

		int fileType = cloudFile.getFileType();

		holder.ll_size_path_time.setVisibility(View.VISIBLE);
		// Type 0 shows its source path and no time; every other type shows its size in the path
		// view and the formatted update time.
		if (fileType == 0) {
			holder.tvFilePath.setText(cloudFile.getSourcePath());
			holder.tvUpdateTime.setText("");
		} else {
			holder.ll_size_path_time.setVisibility(View.VISIBLE);
			holder.tvUpdateTime.setText(TimeUtil.timeFormat(
					"yyyy-MM-dd HH:mm:ss", cloudFile.getUpdateTime()));
			holder.tvFilePath.setText(StringUtil.getSuitByteUnit(cloudFile
					.getFileSize()));

		}
		holder.tvFileName.setText(text);
		String hashcode = cloudFile.getStrHashcode();

		// 图片文件
		if (fileType == 4) {
			holder.ivFileIcon.setScaleType(ImageView.ScaleType.FIT_XY);

			// 本地缩略图存储地址
			String thumbFileFromLocal = SysApp.LOCAL_THUMB_DIR + File.separator
					+ hashcode + ".zpng";

			File file = new File(thumbFileFromLocal);
			if (file.exists()) {
				ImageLoader.getInstance().displayImage(
						"file://" + thumbFileFromLocal, holder.ivFileIcon,
						options, null);
			} else {
				ImageLoader.getInstance().displayImage(
						RequestManager.getThumbImgUrl(cloudFile
								.getThumbnailsUrl()), holder.ivFileIcon,
						options, null);
			}
		} else {
			holder.ivFileIcon.setScaleType(ImageView.ScaleType.FIT_XY);
			// Icons use FIT_XY, except type 0, which switches to CENTER.
			if (fileType == 0)
				holder.ivFileIcon.setScaleType(ImageView.ScaleType.CENTER);

			holder.ivFileIcon.setImageResource(FileIconBean
					.getFileIcon(fileType));
		}

		// The checkbox is hidden on every row, even though its tag and checked state were set
		// above.
		holder.checkBox.setVisibility(View.GONE);

		convertView.setBackgroundResource(R.drawable.xml_listview_item_bg);

		return convertView;
	}

	/**
	 * 设置、更新文件列表
	 * @param cloudFiles
	 * @param offset 偏移量
	 */
	public void setData(List<FileBean> cloudFiles, int offset) {
		// Offset 0 replaces the list reference with the caller's list, without copying or wrapping
		// it. Any other offset appends to the current list, so offset 0 and then a nonzero offset
		// give both pages in order.
		if (offset == 0) {
			this.cloudFilesFromWeb = cloudFiles;
		} else {
			this.cloudFilesFromWeb.addAll(cloudFiles);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<FileBean> getData() {
		return cloudFilesFromWeb;
	}

	/**
	 * Caches the row's views; showLayout and visi_layout come from the same view id.
	 */
	private static class ViewHolder {
		TextView tvFileName;
		TextView tvFilePath;
		TextView tvUpdateTime;
		ImageView ivFileIcon;
		CheckBox checkBox;
		LinearLayout ll_size_path_time;
		LinearLayout showLayout;
		LinearLayout visi_layout;
	}

}
