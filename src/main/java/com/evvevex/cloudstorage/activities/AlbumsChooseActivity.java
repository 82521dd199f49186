/*
 * Album hub that shows local and cloud photo counts with thumbnails and routes to the local album,
 * cloud album, upload/download and settings screens. Each onStart covers the screen with a
 * touch-consuming mask and runs GetImagesInfoTask. The public methods below set the status text,
 * the local count and thumbnail (hiding the mask), and the cloud count. A cloud-album tap checks
 * the network, runs AppCheckUtil.currentStatusCheck on a worker thread and passes the code to
 * handler, which opens AlbumCloudActivity with the last cloud count. Back returns to the main menu
 * and cancels the running task.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.GetImagesInfoTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.PullRefreshView;

import java.io.File;

public class AlbumsChooseActivity extends BaseActivity implements
		PullRefreshView.RefreshListener {
	private PullRefreshView rereshView;
	private LinearLayout llAlbumChoose;
	private ImageView btnBack;
	private LinearLayout llUpdown;
	private LinearLayout llLocalAlbums;// 本地相册
	private LinearLayout llCloudAlbums;// 云盘相册
	private LinearLayout llSetting;
	private LinearLayout llRootLayout;
	private TextView tvStatus;// 加载状态
	private TextView tvLocalNum;// 手机相册图片数量
	private TextView tvCloudNum;// 云盘相册图片数量
	private TextView tvVideoNum;

	// 小图
	private ImageView ivLocalThumb;
	private ImageView ivCloudThumb;
	private File tempFile;
	private String photoPath;
	private File mFile;
	private MediaScannerConnection mConnection;
	private AsyncTask runTask;
	/**
	 * Set by onBackPressed so that a late status-check reply neither opens the cloud album nor
	 * shows a toast.
	 */
	private boolean isActivityFinish = false;
    private GetImagesInfoTask getImagesInfoTask;
	/**
	 * Always false here; it is passed to GetImagesInfoTask in onStart.
	 */
	private boolean isNeedLogin;
	private Context ctx;
	/**
	 * Last cloud count from updateNetImages, sent as the "size" extra to AlbumCloudActivity; 0
	 * until then.
	 */
	private int fileSize = 0;
	/**
	 * Runs on the main thread with the status check result. -1 opens the cloud album with the last
	 * cloud count as "size", unless back has been pressed. Any other code is an error toast, suppressed once back has been
	 * pressed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			llRootLayout.setVisibility(View.GONE);
			if (msg.what == -1) {
				Intent intent = new Intent(AlbumsChooseActivity.this, AlbumCloudActivity.class);
				intent.putExtra("size", fileSize);
				if (!isActivityFinish) {
					startActivity(intent);
				}
			} else {
				if (!isActivityFinish) {
					AppCheckUtil.toastErrMsgByConnectResultCode(ctx, msg.what);
				}

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_choose_activity);
		ctx = this;
		isNeedLogin = false;
		llAlbumChoose = (LinearLayout) findViewById(R.id.ll_album_choose);
		btnBack = (ImageView) findViewById(R.id.albumsback);
		llLocalAlbums = (LinearLayout) findViewById(R.id.phone_albums);
		llCloudAlbums = (LinearLayout) findViewById(R.id.disk_albums);
		llRootLayout = (LinearLayout) findViewById(R.id.root_layout);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		// Consumes all touches so controls under the mask stay inactive while it is shown.
		llRootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// 取得更新小图的控件
		ivLocalThumb = (ImageView) findViewById(R.id.iv_local_thumb);
		ivCloudThumb = (ImageView) findViewById(R.id.iv_cloud_thumb);
		tvLocalNum = (TextView) findViewById(R.id.tv_local_num);
		tvCloudNum = (TextView) findViewById(R.id.tv_cloud_num);
		// Both counts read 0 until the info task reports.
		tvLocalNum.setText(getString(R.string.photoNum) + 0);
		tvCloudNum.setText(getString(R.string.photoNum) + 0);
		// The back arrow opens the main menu and finishes this screen, rather than returning to
		// whatever was below it.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(AlbumsChooseActivity.this, AppMainMenuActivity.class);
				startActivity(mainIntent);
				finish();
			}
		});

		llSetting = (LinearLayout) findViewById(R.id.ll_album_setting);
		llSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pressed background is set before leaving; onResume marks the album tab as
				// selected again.
				llAlbumChoose.setBackgroundResource(R.drawable.album_main_bar_album);
				llSetting.setBackgroundResource(R.drawable.album_main_bar_setting_down);
				Intent albumSettingIntent = new Intent(AlbumsChooseActivity.this, AlbumSettingActivity.class);
				startActivity(albumSettingIntent);
			}
		});

		llUpdown = (LinearLayout) findViewById(R.id.ll_album_upload);
		llUpdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llAlbumChoose.setBackgroundResource(R.drawable.album_main_bar_album);
				llUpdown.setBackgroundResource(R.drawable.album_main_bar_updown_down);
				Intent updownIntent = new Intent(AlbumsChooseActivity.this, UpAndDownActivity.class);
				updownIntent.putExtra("isFromAlbum", true);
				updownIntent.putExtra("upOrDown", 1025);
				// SINGLE_TOP reuses an UpAndDownActivity already at the top of the stack instead
				// of creating another.
				updownIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(updownIntent);
			}
		});

		llCloudAlbums.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetUtil.checkNetState(ctx)) {
					ToastUtil.TextToast(ctx.getApplicationContext(), R.string.net_cannot_use, 2000);
				} else {
					// The mask stays up until handler receives the code. The check runs on a new
					// thread, its int result is carried as msg.what, and Handler delivers it on
					// the main thread, where views may be changed.
					llRootLayout.setVisibility(View.VISIBLE);
					new Thread() {
						public void run() {
							Message msg = new Message();
							msg.what = AppCheckUtil.currentStatusCheck();
							handler.sendMessage(msg);
						};
					}.start();

				}

			}
		});

		llLocalAlbums.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlbumsChooseActivity.this, AlbumsLocalActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		llAlbumChoose.setBackgroundResource(R.drawable.album_main_bar_album_down);
		llUpdown.setBackgroundResource(R.drawable.album_main_bar_updown);
		llSetting.setBackgroundResource(R.drawable.album_main_bar_setting);
	}

	public void onStart() {
		super.onStart();
		llRootLayout.setVisibility(View.VISIBLE);
		tvStatus.setText(getString(R.string.getCloudInfo));
		// Runs on every start, including each return from a child screen, so the counts refresh.
		// The task is also kept in runTask so onBackPressed can cancel it.
		runTask = getImagesInfoTask = new GetImagesInfoTask(this, isNeedLogin);
		// Below API 14 plain execute is used, otherwise the SysApp executor.
		if (Build.VERSION.SDK_INT < 14) {
			getImagesInfoTask.execute();
		} else {
			getImagesInfoTask.executeOnExecutor(SysApp.getExecutorNum());
		}
	}


	/**
	 * 用作删除蒙版
	 * 
	 */
	public void removeMasker(int num, int videoNum, Bitmap bmp, Bitmap localLogo) {
		// Shows num as the local count, and localLogo when it is non-null; a null logo keeps the
		// previous thumbnail.
		tvLocalNum.setText(getString(R.string.photoNum) + num);
		if (localLogo != null) {
			ivLocalThumb.setImageBitmap(localLogo);
		}
		llRootLayout.setVisibility(View.GONE);

	}

	// 更新字符串
	public void updateStateString(String mString) {
		tvStatus.setText(mString);
	}

	/**
	 * 更新网络获取的图片到控制，如果是-1则显示离线
	 * 
	 * @param logo
	 *            图片
	 * @param videoNum
	 *            图片数量，-1 表示离线
	 */
	public void updateNetImages(Bitmap logo, int videoNum) {
		if (videoNum == -1) {
			tvCloudNum.setText(getString(R.string.getFileInfoFail_offline));
		} else {
			if (logo != null) {
				ivCloudThumb.setImageBitmap(logo);
			}
			// This count becomes the "size" extra when the cloud album opens; the -1 case leaves
			// the previous value in place.
			fileSize = videoNum;
			tvCloudNum.setText(getString(R.string.photoNum) + videoNum);
		}
	}

	@Override
	public void onRefresh(PullRefreshView view) {
		rereshView.finishRefresh();
	}


	public void onBackPressed() {
		// The flag is set before finishing so a pending handler message is dropped. cancel(true)
		// is only called when the task has not already been cancelled.
		isActivityFinish = true;
		Intent i = new Intent(this, AppMainMenuActivity.class);
		startActivity(i);
        if(runTask!=null&&!runTask.isCancelled()) {
            runTask.cancel(true);
        }
		finish();
	}
}
