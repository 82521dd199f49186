/*
 * Feeds the offline-download task list, splitting one set of OfflineTaskBean objects by status
 * into a finished list and an unfinished list and showing one of them according to type. Status
 * changes are first queued per task id in controlTaskMap, then applied in one pass by
 * updataStatus, or to every task by updataAll; both clear the queue and refresh the list. Each row
 * renders its task's status code, size and progress. Its delete button sends a delete command to
 * the server and removes the task locally by id only when the response code is 0, then reports the
 * new row count to the ICountListener.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.bean.OfflineTaskBean;
import com.evvevex.cloudstorage.interfaces.ICountListener;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.CommonUtils;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 *@description 离线下载的下载管理列表
 *
 */
public class OfflineAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Holds the caller's list itself after setData; the two split lists share the same bean
	 * objects with it.
	 */
	private List<OfflineTaskBean> files = new ArrayList<OfflineTaskBean>();
	private List<OfflineTaskBean> downFiles = new ArrayList<OfflineTaskBean>();
	private List<OfflineTaskBean> downOverFiles = new ArrayList<OfflineTaskBean>();
	private HashMap<Integer,String> controlTaskMap = new HashMap<Integer, String>(); //操作的任务ID及其状态
	private int type = 0;// 0下载中，1下载完成
	private ICountListener countListener;
	public OfflineAdapter(Context ctx, ICountListener countListener) {
		this.mContext = ctx;
		inflater = LayoutInflater.from(ctx);
		this.countListener = countListener;
	}
	
	/**
	 * Status "f" goes to the finished list, any other status to the unfinished list; a null status
	 * throws here.
	 */
	public void setData(List<OfflineTaskBean> files){
		this.files = files;
		downOverFiles.clear();
		downFiles.clear();
		for(OfflineTaskBean file:this.files){
			if(file.getStatus().equals("f")){
				downOverFiles.add(file);
			}else{
				downFiles.add(file);
			}
		}
		notifyDataSetChanged();
	}
	
	/**设置显示页面的方式
	 * @param type   0下载中列表   1下载完成列表
	 */
	public void setType(int type){
		this.type = type;
	}
	
	/**
	 * @param id 操作选择的任务id
	 * @param status 操作的状态。
	 */
	public boolean setSelectPosotion(int id,String status){
		// The first queued status for an id wins; a second call for the same id returns false and
		// changes nothing until the queue is cleared.
		if(!controlTaskMap.containsKey(id)){
			controlTaskMap.put(id, status);
			return true;
		}
		return false;
	}
	
	
	/**
	 * @description 更新状态
	 */
	public void updataStatus(){
		// Status is written onto the shared beans, but the lists are not re-split, so a task set
		// to "f" stays in its current list until setData runs again.
		for(int j=0; j<files.size(); j++){
			int taskId = files.get(j).getTaskId();
			if(controlTaskMap.containsKey(taskId)){
				files.get(j).setStatus(controlTaskMap.get(taskId));
			}
		}
		controlTaskMap.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * @description 更新所有
	 */
	public void updataAll(String status){
		for(int i=0; i<files.size(); i++){
			files.get(i).setStatus(status);
		}
		controlTaskMap.clear();
		notifyDataSetChanged();
	}
	
	
	public void clear(){
		// Empties the list passed to setData as well, since it is the same object.
		files.clear();
		downFiles.clear();
		downOverFiles.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// type 0 shows unfinished tasks; any other value shows finished ones.
		return type == 0?downFiles.size():downOverFiles.size();
	}

	@Override
	public OfflineTaskBean getItem(int position) {
		return type == 0?downFiles.get(position):downOverFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OfflineTaskBean task = null;
		if(type == 0){
			task = downFiles.get(position);
		}else{
			task = downOverFiles.get(position);
		}
		Holder mHolder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.offline_item, null);
			mHolder = new Holder();
			mHolder.mIv_fileimage = (ImageView) convertView.findViewById(R.id.iv_fileimage);
			mHolder.mStatusImage = (ImageView) convertView.findViewById(R.id.statusImage);
			mHolder.mTv_filename = (TextView) convertView.findViewById(R.id.tv_filename);
			mHolder.mPb_down = (ProgressBar) convertView.findViewById(R.id.pb_down);
			mHolder.mTv_status = (TextView) convertView.findViewById(R.id.tv_status);
			mHolder.mSize = (TextView) convertView.findViewById(R.id.size);
			mHolder.mIv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
			
			convertView.setTag(mHolder);
		}else{
			mHolder = (Holder) convertView.getTag();
		}
		
		// The listener is replaced on every bind so a recycled row deletes the position it now
		// shows, not the one it was created for.
		mHolder.mIv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(CommonUtils.isFastDoubleClick()){
					return;
				}
				delTask(position);//删除任务
			}
		});
		if(task.getStatus().equals("f")){//完成的显示路径
			mHolder.mPb_down.setVisibility(View.GONE);
			mHolder.mStatusImage.setVisibility(View.INVISIBLE);
			// A path starting with "/" is shown under the personal cloud label; any other path
			// under the public cloud label with a "/" inserted.
			if(task.getFilepath().startsWith("/")){
				mHolder.mTv_status.setText(mContext.getString(R.string.myCloud) + task.getFilepath());
			}else{
				mHolder.mTv_status.setText(mContext.getString(R.string.publiccloud) + "/" + task.getFilepath());
			}
		}else if(task.getStatus().equals("r")){//下载中显示的速度
			// Running tasks show speed and progress with no status icon; paused, waiting and
			// failed tasks show an icon and a fixed text instead.
			mHolder.mStatusImage.setVisibility(View.INVISIBLE);
			mHolder.mTv_status.setText(mContext.getString(R.string.speed) + StringUtil.getSuitByteUnit(Long.valueOf(task.getSpeed())));
			mHolder.mPb_down.setProgress(task.getProgress());
		}else if(task.getStatus().equals("p")){//暂停
			mHolder.mStatusImage.setVisibility(View.VISIBLE);
			mHolder.mTv_status.setText(mContext.getString(R.string.pauseing));
			mHolder.mStatusImage.setImageResource(R.drawable.task_status_pause);
		}else if(task.getStatus().equals("w")){//等待
			mHolder.mStatusImage.setVisibility(View.VISIBLE);
			mHolder.mTv_status.setText(mContext.getString(R.string.readyDown));
			mHolder.mStatusImage.setImageResource(R.drawable.task_status_wait);
		}else if(task.getStatus().equals("e")){//出错
			mHolder.mStatusImage.setVisibility(View.VISIBLE);
			mHolder.mTv_status.setText(mContext.getString(R.string.downFail));
			mHolder.mStatusImage.setImageResource(R.drawable.task_status_fail);
		}
		
		// Finished tasks show only the total size; others show downloaded/total and make the
		// progress bar visible again after a recycled finished row hid it.
		if(task.getStatus().equals("f")){//完成的显示完整大小
			mHolder.mSize.setText(StringUtil.getSuitByteUnit(Long.valueOf(task.getTotalSize())));
		}else{
			mHolder.mPb_down.setVisibility(View.VISIBLE);
			mHolder.mSize.setText(StringUtil.getSuitByteUnit(Long.valueOf(task.getDownloadSize())) + "/" + StringUtil.getSuitByteUnit(Long.valueOf(task.getTotalSize())));
		}
		mHolder.mPb_down.setProgress(task.getProgress());
		mHolder.mIv_fileimage.setBackgroundResource(FileIconBean.getFileIcon(task.getFileType()));
		mHolder.mTv_filename.setText(task.getTaskName());
		convertView.setBackgroundResource(R.drawable.xml_listview_item_bg);
		return convertView;
	}
	
	private class Holder{
		private ImageView mIv_fileimage;
		private ImageView mStatusImage;
		private TextView mTv_filename;
		private ProgressBar mPb_down;
		private TextView mTv_status;
		private TextView mSize;
		private ImageView mIv_delete;
	}
	
	/**
	 * Linear search by task id; returns -1 when absent.
	 */
	private int indexOfTask(List<OfflineTaskBean> list, int taskId){
		for(int i=0; i<list.size(); i++){
			if(list.get(i).getTaskId() == taskId){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * @description删除任务
	 */
	private void delTask(final int position){
		OfflineTaskBean task = null;
		// Position is checked against the list shown now, since the row may be stale; out of range
		// shows a failure toast and sends nothing.
		if(type == 0 && position < downFiles.size()){
			task = downFiles.get(position);
		}else if(type != 0 && position < downOverFiles.size()){
			task = downOverFiles.get(position);
		}else{
			ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
			return;
		}
		final OfflineTaskBean task_c = task;
		
		// The dialog appears after a 500 ms delay, and cancelling it also cancels the requests
		// tied to this context.
		DialogUtil.dialogDelayShow(mContext, "", 500L, new DialogUtil.onCancelDialogListener() {
			@Override
			public void cancelDialog() {
				DialogUtil.cancelDialog();	
				RequestManager.cancelRequest(mContext);
			}
		});
		
		
		HashMap<String, String> mMap = new HashMap<String, String>();
		mMap.put("task_id", String.valueOf(task_c.getTaskId()));
		// Command "d" tells the server to delete the task with this id.
		mMap.put("command", "d");
		
		RequestManager.controlOfflinetaskStatueRequest(mMap, mContext, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				DialogUtil.cancelDialog();
				if(JSON2BeanManager.getCode(jsonObject) == 0){
					// The task is looked up again by its id because the list can change while the
					// request is in flight.
					int index = indexOfTask(downFiles, task_c.getTaskId());
					if(index >= 0){
						synchronized (downFiles) {
							if(index < downFiles.size()){
								downFiles.remove(index);
								// getCount reflects the list currently shown, which may not be the
								// list the task was removed from.
								countListener.changeCount(getCount());
							}
						}
					}else{
						index = indexOfTask(downOverFiles, task_c.getTaskId());
						synchronized (downOverFiles) {
							if(index >= 0){
								downOverFiles.remove(index);
								countListener.changeCount(getCount());
							}
						}
					}
					notifyDataSetChanged();
				}else{
					ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtil.cancelDialog();
				// Failure only hides the dialog and shows a toast; the local lists are not
				// touched.
				Log.e("", "err:"+error);
				ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
			}
		});
	}
	
}
