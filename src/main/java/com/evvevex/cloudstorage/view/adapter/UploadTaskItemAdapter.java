/*
 * Lists the upload tasks that TaskManager returns for code 1, showing each one's progress and
 * status: waiting, uploading, paused, failed or out of space. Every getView call inflates a fresh
 * row and hands its SurfaceHolder to the task bean through setUpSurfaceHolder. Tapping a row
 * switches the task's status, saves it through the database helper and signals the upload service
 * by broadcast. The delete icon queues TaskManager.removeTask on a static single-thread executor,
 * so removals from every instance run one at a time. One serviceIntent and one uiIntent are
 * reused, and each send first overwrites their "status" extra.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.managers.TaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadTaskItemAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private int[] images = {R.drawable.folder, R.drawable.img_doc,R.drawable.img_music, R.drawable.img_video,R.drawable.img_photo,R.drawable.folder_albums,
			R.drawable.img_doc};
	/**
	 * Shared by all sends to the service; the "status" extra is always overwritten just before
	 * sendBroadcast, so the last value set is the one sent.
	 */
	private Intent serviceIntent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
	private Intent uiIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
	private List<FileBean> files = new LinkedList<FileBean>();
	private List<FileBean> tempFiles = Collections.synchronizedList(new ArrayList<FileBean>());
	private ImageLoader imageLoader = null;
	private static final String T="UploadTaskItemAdapter";
	private int count = 0;
	/**
	 * Static, so removals queued from any instance of this adapter run one at a time in the order
	 * they were submitted.
	 */
	private static final ExecutorService REMOVE_EXECUTOR = Executors.newSingleThreadExecutor();
	ExecutorService executor=REMOVE_EXECUTOR;

	public UploadTaskItemAdapter(Context con,ImageLoader imageLoader) {
		this.mContext = con;
		inflater = LayoutInflater.from(mContext);
		this.imageLoader=imageLoader;
	}

	public int getCount() {
		return files == null ? 0 : files.size();
	}

	@Override
	public FileBean getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a new row and a new holder.
		final SurfaceHolder surfaceHolder = new SurfaceHolder();
		convertView = inflater.inflate(R.layout.up_listview_item, null);
		surfaceHolder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
		surfaceHolder.ivFile = (ImageView) convertView.findViewById(R.id.iv_fileimage);
		surfaceHolder.progress = (ProgressBar) convertView.findViewById(R.id.pb_down);
		surfaceHolder.ivStatus = (ImageView) convertView.findViewById(R.id.statusImage);
		
		surfaceHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
		surfaceHolder.tvFilename = (TextView) convertView.findViewById(R.id.tv_filename);
		convertView.setTag(surfaceHolder);
		// Guards against a position that is past the end of the list; such a row is returned
		// empty, with no text and no listeners.
		if (position < files.size()) {
			final FileBean jut = getItem(position);
			surfaceHolder.tvFilename.setText(jut.getFileName());
			surfaceHolder.progress.setProgress(jut.getIntProgress());
			surfaceHolder.progress.setVisibility(View.VISIBLE);
			int fileType = jut.getFileType();
			if (fileType == 4) {
				surfaceHolder.ivFile.setScaleType(ImageView.ScaleType.FIT_XY);
				String imagePath = jut.getSourcePath();
				imageLoader.DisplayImage(imagePath, surfaceHolder.ivFile, false, false);
			} else if (fileType < 7) {
				surfaceHolder.ivFile.setImageResource(images[fileType]);
			}
			switch (fileType) {
			case 0:
				surfaceHolder.ivFile.setImageResource(images[0]);
				break;
			case 2:
				surfaceHolder.ivFile.setImageResource(images[2]);
				break;
			case 3:
				surfaceHolder.ivFile.setImageResource(images[3]);
				break;
			case 4:
				surfaceHolder.ivFile.setImageResource(images[4]);
				imageLoader.DisplayImage(jut.getSourcePath(), surfaceHolder.ivFile, false, false);
				break;
			case 6:
				surfaceHolder.ivFile.setImageResource(images[1]);
				break;
			case 9:
				surfaceHolder.ivFile.setImageResource(images[0]);
				break;
			}
			int code = jut.getFileStatus();
			
			// Codes other than the five handled here leave the status views as the layout defines
			// them.
			switch (code) {
			case 1003: // 失败
				surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFail));
				surfaceHolder.progress.setVisibility(View.GONE);
				surfaceHolder.ivStatus.setVisibility(View.VISIBLE);
				surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_fail);
				break;
			case 1001://上传中
				// Puts the integer progress into the currentProgress format string, for example 42
				// into that template.
				String text = String.format(mContext.getString(R.string.currentProgress), jut.getIntProgress());
				surfaceHolder.tvStatus.setText(text);
				surfaceHolder.ivStatus.setVisibility(View.INVISIBLE);
				// Sends 9011 to the service every time an uploading row is drawn.
				serviceIntent.putExtra("status",9011);
		        mContext.sendBroadcast(serviceIntent);
				break;
			case 1007: //暂停
				surfaceHolder.progress.setProgress(jut.getIntProgress());
				surfaceHolder.tvStatus.setText(mContext.getString(R.string.pauseing));
				surfaceHolder.ivStatus.setVisibility(View.VISIBLE);
				surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_pause);
				break;
			case 1000: //等待
				surfaceHolder.progress.setProgress(jut.getIntProgress());
				surfaceHolder.tvStatus.setText(mContext.getString(R.string.waitUp));
				surfaceHolder.ivStatus.setVisibility(View.VISIBLE);
				surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_wait);
				break;
			case 1008: //空间不足
				surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFailBySpace));
				surfaceHolder.progress.setVisibility(View.GONE);
				surfaceHolder.ivStatus.setVisibility(View.VISIBLE);
				surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_fail);
				break;
			}
			/********************** 保存ViewHolder里面的组件 *********************/
			jut.setUpSurfaceHolder(surfaceHolder);
			/********************** 为每一个ItemView加入点击事件 *********************/
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The status is read when the row is tapped, not when it was bound, so
					// repeated taps keep cycling.
					int code = jut.getFileStatus();
					switch (code) {
					case 1001: // 正在上传
						// Uploading switches to paused; the 1012 broadcast asks the service to
						// change status and pause.
						jut.setFileStatus(1007);
						surfaceHolder.tvStatus.setText(mContext.getString(R.string.pauseing));
						serviceIntent.putExtra("status", 1012); // 更改状态并且暂停
						mContext.sendBroadcast(serviceIntent);
						// Only this branch writes to the database on a background thread; the
						// other branches write on the calling thread.
						new Thread() {
							@Override
							public void run() {
								SysApp.getDbUtil().updateOperation(jut); // 更改数据库
							}
						}.start();
						break;
					case 1007: // 暂停
					case 1003: // 失败了
					case 1008:
						// Paused, failed and out-of-space tasks go back to waiting, and 1011 tells
						// the service to start running again.
						jut.setFileStatus(1000);
						// Uses the holder last stored on the bean, which is the most recently
						// bound row for this task.
						jut.getUpSurfaceHolder().tvStatus.setText(mContext.getString(R.string.waitUp));
						serviceIntent.putExtra("status", 1011);
						mContext.sendBroadcast(serviceIntent);
						SysApp.getDbUtil().updateOperation(jut);
						break;
					case 1000: // 等待上传
						// A waiting task is paused, and 1011 is still sent, presumably so the
						// service moves on to the next task.
						jut.setFileStatus(1007);
						surfaceHolder.tvStatus.setText(mContext.getString(R.string.pauseing));
						SysApp.getDbUtil().updateOperation(jut);
						serviceIntent.putExtra("status", 1011);
						mContext.sendBroadcast(serviceIntent);
						break;
					}
					// Redraws the rows so the icons and progress match the new status.
					notifyDataSetChanged();
				}
			});
			surfaceHolder.ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The removal runs on the executor, so the broadcasts below are sent without
					// waiting for it and may go out before it finishes.
					executor.submit(new Runnable() {
						
						@Override
						public void run() {
							TaskManager.removeTask(jut,true);//取消任务
						}
					});
					
					// Sends the 1012 pause only when the task is uploading; the 1011 start signal
					// below is sent in every case.
					if(jut.getFileStatus()==1001){//如果正在运行，暂停
						serviceIntent.putExtra("status", 1012);
						mContext.sendBroadcast(serviceIntent);
					}
					uiIntent.putExtra("status", 1002);
					mContext.sendBroadcast(uiIntent);
					
					serviceIntent.putExtra("status",1011);//启动运行
					mContext.sendBroadcast(serviceIntent);
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	/**
	 * ViewHolder
	 * 
	 */
	public static class SurfaceHolder {
		/**
		 * Public because the holder is handed to FileBean, which code outside this adapter can
		 * reach.
		 */
		public ImageView ivFile;
		public ImageView ivDelete;
		public ProgressBar progress;

		public ImageView ivStatus;
		public TextView tvStatus;
		public TextView tvFilename;
	}

	public void upAdapterDate() {
		synchronized (files) {
			// A ConcurrentModificationException from addAll is swallowed, leaving the list empty
			// or partly filled, but the view is still notified.
			try{
				files.clear();
				files.addAll(TaskManager.getTask(1));
			}catch(ConcurrentModificationException e){
			}
			notifyDataSetChanged();
		}
	}
	
	public void clearDate() {
		files.clear();
		notifyDataSetChanged();
	}
}
