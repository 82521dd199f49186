/*
 * Lists the user's cloud files through AlbumListViewAdapter in a pull-to-refresh XListView and
 * runs the network tasks behind it. Refresh and autoLoadMore start GetNetImageTask. Tapping an
 * item either opens the local copy in another app or passes the file to DiskDownFileActivity, and
 * a 1001 result moves the chosen item with MoveFileTask. While a move runs, a touch-consuming mask
 * covers the screen; onPostExecuteTask removes it, shows a toast chosen by the result code and
 * forwards the Bundle to the adapter. A task registered through setRunTask is cancelled on pause.
 */
package com.evvevex.cloudstorage.activities;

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
import com.evvevex.cloudstorage.tasks.GetNetImageTask;
import com.evvevex.cloudstorage.tasks.MoveFileTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.adapter.AlbumListViewAdapter;
import com.mellelia.xlistview.library.XListView;

import java.io.File;

public class AlbumCloudActivity extends IShowActivity {

	private XListView pullView;
	/**
	 * Page counter, overwritten by the itemnum value of a 4009 result in onPostExecuteTask.
	 */
	private int pageNum = 0;
	private AlbumListViewAdapter diskAdapter;

	static int count = 0;
	static int refreshCount = 0;
	/**
	 * Task registered through setRunTask; onPause cancels it with interruption allowed.
	 */
	private AsyncTask runTask;
	private LinearLayout llNoFile;
	private ImageView llbg;
	private int photoSize = 0;
	private LinearLayout llRootLayout;
	private Context mContext;
	private ImageView ivQuit;
	private MoveFileTask moveFileTask;

	/**
	 * Shows the blocking mask and hides the empty-folder view; removeMaskLayer later chooses
	 * between the empty view and the list by adapter count.
	 */
	public void addMaskLayer() {
		llRootLayout.setVisibility(View.VISIBLE);
		llNoFile.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 1001 acts, and data must then be non-null. pos
		// defaults to 0 when absent and indexes the adapter, so it must be a valid item index. The
		// mask goes up before the task starts, so the list can't be touched until
		// onPostExecuteTask runs.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			String choosePath = data.getStringExtra("choose_path");
			int pos = data.getIntExtra("pos", 0);
			FileBean cloudFile = diskAdapter.getItem(pos);
			moveFileTask = new MoveFileTask(AlbumCloudActivity.this);
			addMaskLayer();
			// Below API 14 the task uses plain execute; from 14 on it runs on the executor from
			// SysApp.getExecutorNum(). Both forms pass the source path, then the target path.
			if (Build.VERSION.SDK_INT < 14) {
				moveFileTask.execute(cloudFile.getAbsPath(), choosePath);
			} else {
				moveFileTask.executeOnExecutor(SysApp.getExecutorNum(), cloudFile.getAbsPath(), choosePath);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_cloud_activity);
		// getExtras() must be non-null here; a missing "size" key gives 0.
		photoSize = getIntent().getExtras().getInt("size");
		llNoFile = (LinearLayout) findViewById(R.id.ll_no_file);
		llRootLayout = (LinearLayout) findViewById(R.id.root_layout);
		llbg = (ImageView) findViewById(R.id.llbg);
		mContext = this;
		// Returning true consumes every touch on the mask, so views under it get none while it is
		// visible.
		llRootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		ivQuit = (ImageView) findViewById(R.id.main_pager);
		ivQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlbumCloudActivity.this.finish();
			}
		});
		llNoFile = (LinearLayout) findViewById(R.id.ll_no_file);
		pullView = (XListView) findViewById(R.id.list_view);
		pullView.setPullLoadEnable(true);
		diskAdapter = new AlbumListViewAdapter(this, pullView, photoSize);
		pullView.setAdapter(diskAdapter);
		// onRefresh and autoLoadMore both start GetNetImageTask: refresh passes no argument, while
		// autoLoadMore passes a page number as a String. onLoadMore only redraws the current
		// adapter data.
		pullView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				diskAdapter.hideOperaBar();
				// A negative APN type means no usable network, so only a toast is shown.
				if (NetUtil.getAPNType(mContext) < 0) {
					ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
				} else {
					if (Build.VERSION.SDK_INT < 14) {
						new GetNetImageTask(diskAdapter, AlbumCloudActivity.this, pullView).execute();
					} else {
						new GetNetImageTask(diskAdapter, AlbumCloudActivity.this, pullView).executeOnExecutor(SysApp.getExecutorNum());
					}
				}
			}

			@Override
			public void onReset() {
			}

			@Override
			public void onLoadMore() {
				diskAdapter.notifyDataSetChanged();
			}
		});
		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 and the last position (count - 1) are ignored; with getCount() 12,
				// only positions 1 to 10 act. The network check runs before the downloaded-file
				// check, so even a local copy won't open while offline.
				if (position >= 1) {
					diskAdapter.hideOperaBar();
					int length = parent.getCount();
					if (length != position + 1) {
						if (!NetUtil.checkNetState(mContext)) {
							ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
							return;
						}
						FileBean cloudFile = (FileBean) parent.getItemAtPosition(position);
						cloudFile.getFileType();
						if (FileUtil.isFileDowneOver(cloudFile.getAbsPath(), cloudFile.getFileSize(), AlbumCloudActivity.this)) {// 如果已经下载到客户端了,直接调取相应的方式查看文件
							String filePath = SysApp.LOCAL_ROOT_FLODER + cloudFile.getAbsPath();// 目前不对文件类型进行区分，全部使用第三方应用打开
							try {
								// ActivityNotFoundException means no installed app handles the
								// intent from getSuitIntent; the user gets a toast instead of a
								// crash.
								startActivity(FileUtil.getSuitIntent(new File(filePath)));
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), AlbumCloudActivity.this.getString(R.string.doNotOpenWay), 2000).show();
							}
						} else {
							// Files that are not yet fully local go to DiskDownFileActivity, with
							// the FileBean serialized under "cloud".
							Intent intent = new Intent(AlbumCloudActivity.this, DiskDownFileActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("cloud", cloudFile);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides any open operation bar each time the screen returns.
		diskAdapter.hideOperaBar();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (runTask != null) {
			runTask.cancel(true);
		}
	}

	/**
	 * Hides the mask; an empty adapter shows the no-file view in place of the list, otherwise the
	 * list is shown.
	 */
	public void removeMaskLayer() {
		llRootLayout.setVisibility(View.GONE);
		if (diskAdapter.getCount() == 0) {
			llNoFile.setVisibility(View.VISIBLE);
			pullView.setVisibility(View.GONE);
		} else {
			llNoFile.setVisibility(View.GONE);
			pullView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative result codes only show an error toast and skip the adapter. Every non-negative
	 * code, listed or not, reaches diskAdapter.onPostExecuteTask after its own case. The mask is
	 * removed first, so 4008's offline view overrides the visibility removeMaskLayer chose.
	 */
	public void onPostExecuteTask(Bundle result) {
		removeMaskLayer();
		int resultCode = result.getInt("result");
		if (resultCode < 0) {
			AppCheckUtil.toastErrMsgByConnectResultCode(mContext, resultCode);
		} else {
			switch (resultCode) {
				case 4001:
					ToastUtil.TextToast(this, getString(R.string.move_file_success), 1000);
					break;
				case 4002:
					ToastUtil.TextToast(this, getString(R.string.move_file_fail_NewFolder), 2000);
					break;
				case 4003:
					ToastUtil.TextToast(this, getString(R.string.move_file_fail_file_exist), 2000);
					break;
				case 4004:
					// filetype defaults to false when absent, which picks the file message.
					boolean isFolder = result.getBoolean("filetype");
					if (isFolder) {
						ToastUtil.TextToast(this, R.string.delete_folder_fail_no_folser, 2000);
					} else {
						ToastUtil.TextToast(this, R.string.delete_file_fail_no_file, 2000);
					}
					break;
				case 4005:
					isFolder = result.getBoolean("filetype");
					if (isFolder) {
						ToastUtil.TextToast(this, R.string.delete_folder_success, 1000);
					} else {
						ToastUtil.TextToast(this, R.string.delete_file_success, 1000);
					}
					break;
				case 4006:
					ToastUtil.TextToast(this, R.string.rename_file_success, 1000);
					break;
				case 4007:
					ToastUtil.TextToast(this, R.string.rename_file_fail, 2000);
					break;
				case 4008:
					pullView.setVisibility(View.GONE);
					llNoFile.setVisibility(View.VISIBLE);
					llbg.setImageResource(R.drawable.offline);
					break;
				case 4009:
					pageNum = result.getInt("itemnum");
					break;
			}
			diskAdapter.onPostExecuteTask(result);
		}

	}

	public void setRunTask(AsyncTask mAsyncTask) {
		runTask = mAsyncTask;
	}

	/**
	 * p is sent to GetNetImageTask in its String form; 3 becomes "3".
	 */
	public void autoLoadMore(int p) {
		if (NetUtil.getAPNType(mContext) < 0) {
			// 提示没网络
			ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
		} else if (Build.VERSION.SDK_INT < 14) {
			new GetNetImageTask(diskAdapter, AlbumCloudActivity.this, pullView).execute(String.valueOf(p));
		} else {
			new GetNetImageTask(diskAdapter, AlbumCloudActivity.this, pullView).executeOnExecutor(SysApp.getExecutorNum(), String.valueOf(p));
		}
	}
}
