/*
 * Video album hub that shows local and cloud video counts, each with a thumbnail, and routes to
 * the local list, the cloud list, settings and the transfer screen. Each onStart shows the masking
 * layout and starts a GetVideosInfoTask given this activity. The public methods removeMasker,
 * updateStateString and updateNetImages set the counts, status text and cloud thumbnail. Tapping
 * the cloud entry checks the network, runs AppCheckUtil.currentStatusCheck on a thread, and lets
 * the handler open the cloud list or show the error.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.tasks.GetVideosInfoTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class VideoChooseActivity extends BaseActivity {
	
    private ImageView btnBack;
    private File mFile;
    private LinearLayout llAlbumChoose;
    private LinearLayout llLocalAlbums;
    private LinearLayout llCloudAlbums;
    private TextView tvVideoNum;
    private TextView tvLocalNum;
    private ImageView ivLocalThumb;
    private ImageView ivCloudThumb;
    private TextView tvCloudNum;
    private LinearLayout llSetting;
    private LinearLayout llUpdown;
    private LinearLayout llRootLayout;
    private LinearLayout llLocalVideo;
    private File tempFile;
    private String strVideoPath;
	private TextView tvStatus;
	private GetVideosInfoTask getVideosInfoTask;
	/**
	 * Set to true by both back paths, so a late handler message neither starts a screen nor shows
	 * a toast.
	 */
	private boolean isActivityFinish = false;
	/**
	 * The same object as getVideosInfoTask, held as a plain AsyncTask so onBackPressed can cancel
	 * it.
	 */
	private AsyncTask runTask;
	/**
	 * The last cloud video count given to removeMasker, passed on as "size" when the cloud list
	 * opens; it stays 0 until then.
	 */
	private int fileSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_choose_activity);
		
		// The name is built from the current time to the second. Any existing file with that name
		// in the app album folder is deleted, and nothing happens when the album path is null or
		// empty.
		CharSequence name = DateFormat.format("yyMMdd_hhmmss", Calendar
                .getInstance(Locale.CHINA));
        name = name + ".png";
        
		if ((SysApp.APP_ALBUM_PATH != null)
                && (SysApp.APP_ALBUM_PATH.length() > 0)) {
            tempFile = new File(SysApp.APP_ALBUM_PATH + "/"
                    + name);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

		llAlbumChoose = (LinearLayout) findViewById(R.id.ll_album_choose);
		btnBack = (ImageView) findViewById(R.id.albumsback);
		llLocalAlbums = (LinearLayout) findViewById(R.id.phone_albums);
		llCloudAlbums = (LinearLayout) findViewById(R.id.disk_albums);
		llRootLayout = (LinearLayout) findViewById(R.id.root_layout);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		ivLocalThumb = (ImageView) findViewById(R.id.iv_video_thumb);// 本地视频缩略图
		llLocalVideo=(LinearLayout)findViewById(R.id.disk_video);
		// Consumes every touch on the masking layout, so the controls underneath cannot be used
		// while it is visible.
		llRootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		ivCloudThumb = (ImageView) findViewById(R.id.iv_cloud_thumb);// 网盘视频缩略图
		tvLocalNum = (TextView) findViewById(R.id.tv_local_video_num);
		tvVideoNum = (TextView) findViewById(R.id.tv_cloud_video_num);
		// Both counts read 0 until removeMasker supplies the real numbers.
		tvVideoNum.setText(getString(R.string.videoNum) + 0);
		tvLocalNum
				.setText(getString(R.string.videoNum) + 0);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	isActivityFinish=true;
				Intent i = new Intent(VideoChooseActivity.this, AppMainMenuActivity.class);
				startActivity(i);
				finish();
			}
		});
		llSetting = (LinearLayout) findViewById(R.id.ll_album_setting);
		llSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Highlights the tapped tab; onResume puts the album tab back on return.
				llAlbumChoose.setBackgroundResource(R.drawable.album_main_bar_album);
				llSetting.setBackgroundResource(R.drawable.album_main_bar_setting_down);
				startActivity(new Intent(VideoChooseActivity.this, VideoSettingActivity.class));
			}
		});
		llUpdown = (LinearLayout) findViewById(R.id.ll_album_upload);
		llUpdown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				llAlbumChoose.setBackgroundResource(R.drawable.album_main_bar_album);
				llUpdown
						.setBackgroundResource(R.drawable.album_main_bar_updown_down);
				Intent updownIntent = new Intent(VideoChooseActivity.this,
						UpAndDownActivity.class);
				updownIntent.putExtra("isFromAlbum", true);
				updownIntent.putExtra("upOrDown", 1025);
				startActivity(updownIntent);
			}
		});

		llCloudAlbums.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When offline only the toast appears; the mask is not shown and no check runs.
				if(!NetUtil.checkNetState(VideoChooseActivity.this)){
					ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
				}else{
					llRootLayout.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							Message msg=new Message();
							// The check result becomes the message code, which the handler treats
							// as success when it is -1 and as an error code otherwise.
							msg.what=AppCheckUtil.currentStatusCheck();
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		
		llLocalVideo.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VideoChooseActivity.this,
						VideoLocalActivity.class);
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
	
	@Override
	public void onStart(){
		super.onStart();
		llRootLayout.setVisibility(View.VISIBLE);
		tvStatus.setText(getString(R.string.gettingCloudVideoInfo));
		// A new task is created on every start, since an AsyncTask instance can run only once.
		// From API 14 it runs on the app's executor rather than the default one.
		runTask=getVideosInfoTask=new GetVideosInfoTask(this);
		if(Build.VERSION.SDK_INT<14){
			getVideosInfoTask.execute();
		}else{
			getVideosInfoTask.executeOnExecutor(SysApp.getExecutorNum());
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			llRootLayout.setVisibility(View.GONE);
			// -1 opens the cloud list and passes the last cloud count as "size"; any other code is
			// shown as an error. Neither happens once the screen is leaving.
			if(msg.what==-1){
				Intent intent = new Intent(VideoChooseActivity.this,
						VideoCloudActivity.class);
				intent.putExtra("size", fileSize);
				if(!isActivityFinish){
					startActivity(intent);
				}
			}else{
				if(!isActivityFinish){
					AppCheckUtil.toastErrMsgByConnectResultCode(VideoChooseActivity.this, msg.what);
				}
			}
		}
	};
	
	public void removeMasker(int localVideoNum,
			int netVideoNum,final Bitmap videoThumb) {
		//本地视频数量
		tvLocalNum.setText(getString(R.string.localVideoNum)
				+ localVideoNum);
		if (videoThumb != null) {//本地视频缩略图
			ivLocalThumb.setImageBitmap(videoThumb);
		} 
		// Kept for the handler, which forwards it to the cloud list.
		fileSize=netVideoNum;
		//云端视频数量
		tvVideoNum.setText(getString(R.string.cloudVideoNum) + netVideoNum);
		llRootLayout.setVisibility(View.GONE);
	}
	
	public void updateStateString(String state) {
		tvStatus.setText(state);
	}
	
	public void updateNetImages(Bitmap result,int length){
		// A length of -1 shows the offline failure text. Otherwise any thumbnail is shown and the
		// count is written.
		if(length==-1){
			tvCloudNum.setText(getString(R.string.getFileInfoFail_offline));						
		}else{
			if (result != null) {//云端视频缩略图
				ivCloudThumb.setImageBitmap(result);
			}
			tvCloudNum.setText(getString(R.string.videoNum)+length);
		}
	}

	
	@Override
	public void onBackPressed() {
		isActivityFinish=true;
		Intent i = new Intent(VideoChooseActivity.this, AppMainMenuActivity.class);
		startActivity(i);
		// The task is cancelled with interruption only if it exists and is not already cancelled.
		if(runTask!=null && !runTask.isCancelled()){
			runTask.cancel(true);
		}
		finish();
	}

}
