/*
 * Lists the download tasks that TaskManager returns for code 1006, with the last task in the list
 * shown first. upAdapterDate copies those tasks into the adapter's own list and redraws. getView
 * reads that list by reversed index and picks a thumbnail or a type icon for each row. Tapping a
 * row with status 1006 opens its target file through FileUtil.getSuitIntent. The delete icon opens
 * a confirmation dialog that can also delete the local file, removes the task, and broadcasts
 * status 1001.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.herily.dialog.HerilyAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownOverTaskItemAdapter extends BaseAdapter {

	/**
	 * Owned by the adapter and refilled only in upAdapterDate, which locks on it. getView reads it
	 * without the lock.
	 */
	private List<FileBean> downTasks = new ArrayList<FileBean>();
	
	private Context mContext;

	/**
	 * Indexed by file type, with index 4 also used as the fallback when an image has no thumbnail.
	 * A file type outside 0 to 6 makes getView throw ArrayIndexOutOfBoundsException.
	 */
	private int images[] = { R.drawable.folder, R.drawable.img_doc,
			R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo,R.drawable.folder_albums, R.drawable.img_doc };

	private LayoutInflater inflater;
	
	/**
	 * Loads saved thumbnails into the icon of image rows whose file type is 4.
	 */
	private ImageLoader imageLoader = null;
	
	public DownOverTaskItemAdapter(Context context,ImageLoader imageLoader){
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.imageLoader = imageLoader;
	}
	
	
	/**
	 * Copies TaskManager's tasks instead of keeping its list, so the clear() here never empties
	 * TaskManager's own collection.
	 */
	public void upAdapterDate(){
		synchronized(downTasks){
			downTasks.clear();
			for(FileBean file:TaskManager.getTask(1006)){
				downTasks.add(file);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return downTasks == null ? 0 : downTasks.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return no real data, so callers cannot reach the bean through the
		// adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SurfaceHolder surfaceHolder = null;
		// A new row inflates its views once, and a recycled row gets its holder back from the tag.
		if (convertView == null) {
			surfaceHolder = new SurfaceHolder();
			convertView = inflater.inflate(R.layout.downover_task_listview_item,
					null);
			surfaceHolder.ivDelete = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			surfaceHolder.ivFile = (ImageView) convertView
					.findViewById(R.id.iv_fileimage);
			surfaceHolder.ivStatus = (ImageView) convertView
					.findViewById(R.id.statusImage);
			surfaceHolder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_status);
			surfaceHolder.tvFilename = (TextView) convertView
					.findViewById(R.id.tv_filename);
			convertView.setTag(surfaceHolder);
		} else {
			surfaceHolder = (SurfaceHolder) convertView.getTag();
		}
		// Guards against a position outside the list, which leaves a recycled row showing its old
		// content.
		if (downTasks != null && position < downTasks.size()) {
			// Reversed index: with 3 tasks, position 0 shows index 2 and position 2 shows index 0.
			final FileBean jdt = downTasks.get(downTasks.size()-1-position);
			surfaceHolder.tvFilename.setText(jdt.getFileName());
			//根据文件的图片给出对应的图片icon
			int fileType = jdt.getFileType();
			if (fileType == 4) {
				surfaceHolder.ivFile.setScaleType(ImageView.ScaleType.FIT_XY);
				//获取该文件的缩略图
				String hashcode = jdt.getStrHashcode();
				// The thumbnail is found by the task's hash code under LOCAL_THUMB_DIR. When that
				// file is missing, the static image icon is used instead.
				String thumbPath = SysApp.LOCAL_THUMB_DIR+File.separator+hashcode+".zpng";
				File thumbFile = new File(thumbPath);
				if (thumbFile.exists()) {
					imageLoader.DisplayImage(thumbPath,surfaceHolder.ivFile, false, false);

				} else {
					surfaceHolder.ivFile.setImageResource(images[4]);
				}
			} else {
				surfaceHolder.ivFile.setImageResource(images[fileType]);
			}
			// The listener is set again on every bind so it captures this row's current bean and
			// not one from a recycled row.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int code = jdt.getFileStatus();
					switch (code) {
					// Only status 1006 opens the file, and every other status ignores the tap.
					case 1006:
						String filePath = jdt.getTargetPath();
						mContext.startActivity(FileUtil.getSuitIntent(new File(filePath)));
						break;
					default:
						break;
					}

				}
			});

			surfaceHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					View dialogView = inflater.inflate(R.layout.disk_downover_task_del_dialog,null);
					final CheckBox cbSrcFile = (CheckBox) dialogView.findViewById(R.id.cb_del_file);
					new HerilyAlertDialog.Builder(mContext).
					setTitle(mContext.getString(R.string.delTask)).
					setView(dialogView).
					setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The local file is deleted only when the dialog's checkbox is ticked.
							// The task itself is always removed on confirm.
							if(cbSrcFile.isChecked()){
								String localPath = jdt.getTargetPath();
								File delFile = new File(localPath);
								delFile.delete();
								ToastUtil.TextToast(mContext, mContext.getString(R.string.delLocalFile), 2000);
							}
							TaskManager.removeTask(jdt,true);
							// Tells the receiver registered for DOWN_UP_ACT_RECEIVER, through
							// status 1001, that the task list changed.
							Intent serviceIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
							serviceIntent.putExtra("status", 1001);
							mContext.sendBroadcast(serviceIntent);
							notifyDataSetChanged();
						}
					}).setNegativeButton(mContext.getString(R.string.cancel), null).show();
				}
			});
		}
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	public  static class SurfaceHolder {
		ImageView ivArrow;
		ImageView ivDelete;
		ImageView ivStatus;
		ImageView ivExport;
		ImageView ivFile;
		TextView tvStatus,tvFilename;
		LinearLayout llMenuBar;
	}

}
