/*
 * Shows a pull-to-refresh list of cloud video files and reacts to the results of background tasks
 * started from it. onCreate binds the XListView to a VideoListViewAdapter. Pull-to-refresh and
 * autoLoadMore start a GetNetVideoTask with a number, and onActivityResult starts a MoveFileTask.
 * Results arrive in onPostExecuteTask, which removes the mask layer, shows a toast for the result
 * code and passes the bundle on to the adapter. pageNum is shared state: a 4009 result updates it
 * and the next refresh reads it.
 */
package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.player.OnLinePlayerActivity;
import com.evvevex.cloudstorage.tasks.GetNetVideoTask;
import com.evvevex.cloudstorage.tasks.MoveFileTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.VideoListViewAdapter;
import com.mellelia.xlistview.library.XListView;

import java.io.File;

public class VideoCloudActivity extends IShowActivity{
	private Context mContext;
	private ImageView ivQuit;
	private XListView pullView;
	private VideoListViewAdapter diskAdapter;
	private LinearLayout rootLayout;//遮罩层
	/**
	 * List position of the item being moved, taken from the "pos" extra of the chooser result.
	 */
	private int moveFilePosition = 0;
	private AlertDialog.Builder builders;
	static int count = 0;
	private MoveFileTask moveFileTask;
	/**
	 * Starts at 0 and is replaced by "itemnum" from a 4009 result. Pull-to-refresh sends it as a
	 * string to GetNetVideoTask.
	 */
	private int pageNum = 0;
	private LinearLayout llNoFile;
	static int refreshCount = 0;
	private ImageView llbg;
	
	/**
	 * Last task handed in through setRunTask. onPause cancels it.
	 */
	private AsyncTask runTask;

	@Override
	public void addMaskLayer() {
		rootLayout.setVisibility(View.VISIBLE);
		llNoFile.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1001 with RESULT_OK is handled. "choose_path" is the destination, and a
		// missing "pos" falls back to 0, which selects the first adapter item.
		if(resultCode == RESULT_OK && requestCode == 1001){
			String choosePath = data.getStringExtra("choose_path");
			moveFilePosition = data.getIntExtra("pos", 0);
			FileBean fileBean = diskAdapter.getItem(moveFilePosition);
			
			moveFileTask = new MoveFileTask(VideoCloudActivity.this);
			// Below API 14 the task runs with plain execute. From 14 on it runs on the executor
			// supplied by SysApp.getExecutorNum().
			if (Build.VERSION.SDK_INT < 14) {
				moveFileTask.execute(fileBean.getAbsPath(), choosePath);
			} else {
				moveFileTask.executeOnExecutor(SysApp.getExecutorNum(), fileBean.getAbsPath(), choosePath);
			}
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		diskAdapter.hideOperaBar();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (runTask != null) {
			// Passing true allows the running task's thread to be interrupted, not only skipped if
			// it has not started yet.
			runTask.cancel(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_cloud_activity);
		Bundle bundle = getIntent().getExtras();
		// getExtras() must not be null here, or this line throws. A missing "size" key yields 0.
		int videoSize = bundle.getInt("size");
		
		llNoFile = (LinearLayout) findViewById(R.id.ll_no_file);
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		llbg = (ImageView) findViewById(R.id.llbg);
		mContext = VideoCloudActivity.this;

		// Returning true consumes every touch on the mask, so the list underneath gets no taps
		// while it is shown.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		ivQuit = (ImageView) findViewById(R.id.main_pager);
		ivQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pullView = (XListView) findViewById(R.id.list_view);
		pullView.setPullLoadEnable(true);
		diskAdapter = new VideoListViewAdapter(VideoCloudActivity.this,pullView,videoSize);
		pullView.setAdapter(diskAdapter);
		llNoFile = (LinearLayout) findViewById(R.id.ll_no_file);
		
		pullView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				diskAdapter.hideOperaBar();
				// A negative APN type is treated as no network. stopRefresh is called so the
				// refresh header does not stay in its loading state.
				if (NetUtil.getAPNType(mContext) < 0) {
					ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
					pullView.stopRefresh();
					return;
				}
				if (Build.VERSION.SDK_INT < 14) {
					new GetNetVideoTask(diskAdapter, VideoCloudActivity.this, pullView).execute(String.valueOf(pageNum));
				} else {
					new GetNetVideoTask(diskAdapter, VideoCloudActivity.this, pullView).executeOnExecutor(SysApp.getExecutorNum(),
							String.valueOf(pageNum));
				}
			}
			
			@Override
			public void onLoadMore() {
				// Pull-up only redraws the list here. No task is started.
				diskAdapter.notifyDataSetChanged();
				
			}
			
			@Override
			public void onReset() {
			}
		});

		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is ignored, since the comment below counts it as the header row.
				if (position < 1)
					return;
				// The footer is the last row. For example, with a count of 12, a click at position
				// 11 is the footer and only redraws the list.
				int footCount = parent.getCount();
				if(footCount == position+1){//现在position是从0开始的，去掉hover，和点击了foot。
					diskAdapter.notifyDataSetChanged();
					return;
				}
				if (!NetUtil.checkNetState(mContext)) {
					ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
					return;
				}

				FileBean cloudFile = (FileBean) parent.getItemAtPosition(position);
				diskAdapter.hideOperaBar();
				cloudFile.getFileType();
				// If the file is already fully downloaded, the local copy under LOCAL_ROOT_FLODER
				// is opened with a matching app. Otherwise the FileBean is sent as "cloud" to
				// OnLinePlayerActivity, but only when AppCheckUtil reports a normal status.
				if (FileUtil.isFileDowneOver(cloudFile.getAbsPath(), cloudFile.getFileSize(), VideoCloudActivity.this)) {
					String filePath = SysApp.LOCAL_ROOT_FLODER + cloudFile.getAbsPath();
					try{
						startActivity(FileUtil.getSuitIntent(new File(filePath)));
					}catch(ActivityNotFoundException e){
						Toast.makeText(getApplicationContext(), getString(R.string.doNotOpenWay), 2000).show();
					}
				}else{
					if(AppCheckUtil.isCurrentStatusNormal(VideoCloudActivity.this)){
						Intent intent = new Intent(VideoCloudActivity.this,OnLinePlayerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("cloud", cloudFile);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	@Override
	public void autoLoadMore(int startItem) {
		diskAdapter.hideOperaBar();
		if (NetUtil.getAPNType(mContext) < 0) {
			ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
			return ;
		}
		if (Build.VERSION.SDK_INT < 14) {
			new GetNetVideoTask(diskAdapter, VideoCloudActivity.this, pullView).execute(String.valueOf(startItem));
		} else {
			new GetNetVideoTask(diskAdapter, VideoCloudActivity.this, pullView).executeOnExecutor(SysApp.getExecutorNum(),
					String.valueOf(startItem));
		}
	}
	
	@Override
	public void removeMaskLayer() {
		rootLayout.setVisibility(View.GONE);
		// An empty adapter swaps the list for the no-file view. Otherwise the list is shown and
		// that view is hidden.
		if (diskAdapter.getCount() == 0) {
			llNoFile.setVisibility(View.VISIBLE);
			pullView.setVisibility(View.GONE);
		} else {
			llNoFile.setVisibility(View.GONE);
			pullView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setRunTask(AsyncTask mAsyncTask) {
		this.runTask = mAsyncTask;
	}
	
	@Override
	public void onPostExecuteTask(Bundle bundle) {
		removeMaskLayer();
		// A missing "result" key reads as 0. Negative codes are connection errors handled by
		// AppCheckUtil, and in that case the adapter is not notified.
		int taskFlag = bundle.getInt("result");
		if(taskFlag<0){
			AppCheckUtil.toastErrMsgByConnectResultCode(mContext, taskFlag);
		}else{
			// Codes 4001–4009 pick a message or a state change, and any other non-negative code
			// shows nothing. Every non-negative code is then passed on to the adapter.
			switch(taskFlag){
			case 4001:
				ToastUtil.TextToast(VideoCloudActivity.this, getString(R.string.move_file_success), 1000);
				break;
			case 4002:
				ToastUtil.TextToast(VideoCloudActivity.this, getString(R.string.move_file_fail_NewFolder), 2000);
				break;
			case 4003:
				ToastUtil.TextToast(VideoCloudActivity.this, getString(R.string.move_file_fail_file_exist), 2000);
				break;
			case 4004:
				// "filetype" true means the target was a folder, which chooses the folder or file
				// wording.
				boolean isFolder = bundle.getBoolean("filetype");
				if(isFolder){
					ToastUtil.TextToast(VideoCloudActivity.this, R.string.delete_folder_fail_no_folser, 2000);
				}else{
					ToastUtil.TextToast(VideoCloudActivity.this, R.string.delete_file_fail_no_file, 2000);
				}
				break;
			case 4005:
				isFolder = bundle.getBoolean("filetype");
				if(isFolder){
					ToastUtil.TextToast(VideoCloudActivity.this, R.string.delete_folder_success, 1000);
				}else{
					ToastUtil.TextToast(VideoCloudActivity.this, R.string.delete_file_success, 1000);
				}
				break;
			case 4006:
				ToastUtil.TextToast(VideoCloudActivity.this, R.string.rename_file_success, 1000);
				break;
			case 4007:
				ToastUtil.TextToast(VideoCloudActivity.this, R.string.rename_file_fail, 2000);
				break;
				
			case 4008:
				// Runs after removeMaskLayer, so it overrides that method's choice: the no-file
				// view is shown with the offline image.
				llNoFile.setVisibility(View.VISIBLE);
				llbg.setImageResource(R.drawable.offline);
				break;

			case 4009:
				// Stores "itemnum" so that the next pull-to-refresh requests from that number.
				pageNum = bundle.getInt("itemnum");
				break;

			}
			diskAdapter.onPostExecuteTask(bundle);
		}
	}

}
