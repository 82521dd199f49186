/*
 * Settings screen for photo and video auto-backup, Wi-Fi-only upload and lock-screen display, plus
 * buttons that open other settings screens. Each toggle updates a static flag on SysApp and stores
 * a per-user value through SysApp.getSp().putKv2Region keyed by the current user. backupType is a
 * bit mask, 0x01 for photo and 0x02 for video. It is built from the SysApp flags in onCreate and
 * kept current by the two backup checkboxes. Back and the exit image both open AppMainActivity and
 * finish this screen.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.managers.UpdateManager;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.view.BadgeView;

/**
 * 设置界面
 * 
 */
@SuppressLint("ResourceAsColor")
public class DiskSettingActivity extends BaseActivity {
	private final String T = "DiskSettingActivity";
	private LinearLayout ll_updata;
	private Button btnContactUs, btnSelsectFolser, btnSetDownPath;
	@SuppressLint("ShowToast")
	private TextView btnCheckUpdate;
	private ImageView btnExit;
	private CheckBox cbUploadWithWifi, cbLockScreenSet, cbBackUpPhoto, cbBackUpVideo;
	private boolean isSettingChanged;
	private ProgressDialog updateProgressDialog;
	private UpdateManager updateManager;
	private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// 此是取消下载。
			updateManager.cancelDownload();
		}
	};
	private Context ctx;
	private TextView tvAppVersion = null;
	/**
	 * Bit mask of enabled backups: photo alone is 0x01, video alone 0x02, both 0x03.
	 */
	private int backupType = 0;
	private Button btnShareNotify;

	/**
	 * 点击响应
	 * 
	 * @param v
	 */
	public void click(View v) {
		// Only the back image's id is handled here; any other view routed to this method does
		// nothing.
		switch (v.getId()) {
		case R.id.disk_settingback:
			finish();
			break;
		}
	}

	/**
	 * Back returns to the main screen explicitly instead of just popping this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, AppMainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = DiskSettingActivity.this;
		isSettingChanged = false;
		setContentView(R.layout.disk_setting_activity);
		ll_updata = (LinearLayout) findViewById(R.id.ll_updata);
		cbUploadWithWifi = (CheckBox) findViewById(R.id.cb_upload_with_wifi);
		btnCheckUpdate = (TextView) findViewById(R.id.ll_check_update);
		btnContactUs = (Button) findViewById(R.id.ll_contact_us);
		btnExit = (ImageView) findViewById(R.id.disk_settingback);
		btnSelsectFolser = (Button) findViewById(R.id.bn_select_folder);
		btnSetDownPath = (Button) findViewById(R.id.bn_down_path);
		cbBackUpPhoto = (CheckBox) findViewById(R.id.cb_backup_photo);
		cbBackUpVideo = (CheckBox) findViewById(R.id.cb_backup_video);
		cbLockScreenSet = (CheckBox) findViewById(R.id.cb_lockscreen);
		tvAppVersion = (TextView) findViewById(R.id.tv_apk_version);
		btnShareNotify = (Button) findViewById(R.id.bn_share_msg_notify);

		// Starts from 0 and sets one bit per enabled flag, e.g. photo on and video off gives 0x01.
		if (SysApp.isBackUpPhoto)
			backupType = backupType | 0x01;
		if (SysApp.isBackUpVideo)
			backupType = backupType | 0x02;
		cbBackUpPhoto.setChecked(SysApp.isBackUpPhoto);
		cbBackUpVideo.setChecked(SysApp.isBackUpVideo);
		/** 是否有更新*/
		if ((SysApp.allEventFlag & 4) > 0) {
			BadgeView badge = new BadgeView(this, btnCheckUpdate);
			badge.setText("new");
			badge.setBadgePosition(2);
			badge.show();
		}

		// Set before the listeners are attached, so the folder button's colour matches the stored
		// flags from the start.
		setBnSelectFolderIsCilck();
		cbBackUpPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cbBackUpPhoto.setChecked(isChecked);
				SysApp.isBackUpPhoto = isChecked; // 在改变控件状态的时候就应该改变对应的全局变量
				// Runs after the global is updated because the button colour is read from the
				// SysApp flags.
				setBnSelectFolderIsCilck();
				if (isChecked) {
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "isAutoUpImg", "true");
					backupType = backupType | 0x01;
					// The whole mask is passed, so with video already on this sends 0x03.
					AutoBackUpTask.getInstance(ctx).initWatchingFolder(backupType);
					// The watcher is started only when video backup is off; with video on it is
					// left as it is. It runs on a new thread rather than on the UI thread.
					if (!SysApp.isBackUpVideo) {
						new Thread() {
							public void run() {
								AutoBackUpTask.getInstance(ctx).startWatching();
							};
						}.start();
					}
				} else {
					// Clears only the photo bit: 0x03 & 0xFE gives 0x02.
					backupType = backupType & 0xFE;
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "isAutoUpImg", "false");
					// Watching stops only when video backup is also off, so turning photo off
					// never stops video backup.
					if (!SysApp.isBackUpVideo) {
						new Thread() {
							public void run() {
								AutoBackUpTask.getInstance(ctx).stopWatching();
							};
						}.start();
					}
				}
			}
		});

		cbBackUpVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cbBackUpVideo.setChecked(isChecked);
				if (isChecked) {
					// Unlike the photo handler, the flag is set inside each branch and the folder
					// button colour is refreshed at the end.
					SysApp.isBackUpVideo = true;
					backupType = backupType | 0x02;
					AutoBackUpTask.getInstance(ctx).initWatchingFolder(2);
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "isAutoUpVideo", "true");
					if (!SysApp.isBackUpPhoto) {
						new Thread() {
							public void run() {
								AutoBackUpTask.getInstance(ctx).startWatching();
							};
						}.start();
					}
				} else {
					SysApp.isBackUpVideo = false;
					// Clears only the video bit: 0x03 & 0xFD gives 0x01.
					backupType = backupType & 0xFD;
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "isAutoUpVideo", "false");
					if (!SysApp.isBackUpPhoto) {
						new Thread() {
							public void run() {
								AutoBackUpTask.getInstance(ctx).stopWatching();
							};
						}.start();
					}
				}
				setBnSelectFolderIsCilck();
			}
		});

		// The initial state is set before the listener is attached, so restoring it sends no
		// broadcast and stores nothing.
		cbUploadWithWifi.setChecked(SysApp.isUploadWithWifi);
		cbUploadWithWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SysApp.isUploadWithWifi = isChecked;
				cbUploadWithWifi.setChecked(SysApp.isUploadWithWifi);
				if (isChecked) {
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "isUploadWithWifi", "true");
					// Both branches send a DOWN_UP_RECEIVER broadcast and differ only in the
					// status extra: 5011 via setMsg on Wi-Fi, 3000 otherwise. Turning the option
					// off also sends 5011.
					if (NetUtil.getAPNType(DiskSettingActivity.this) == 1) { // 当前为 WiFi 网络
						setMsg();
					} else {
						Intent intent2 = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
						intent2.putExtra("status", 3000);
						SysApp.getAppContext().sendBroadcast(intent2);
					}
				} else {
					setMsg();
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "isUploadWithWifi", "false");
				}
			}
		});


		// Read from the current user's stored string, which is "false" when the key is absent.
		cbLockScreenSet.setChecked(SysApp.getSp().Object2boolean(
				SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "lockScreenSet_display", "false")));
		cbLockScreenSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "lockScreenSet_display", "true");
				else
					SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "lockScreenSet_display", "false");
				// The media player manager is told to follow the new setting at once, not only on
				// the next start.
				MediaPlayerManager.getInstance().isListenerLockScreen(isChecked);
			}
		});

		ll_updata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DiskSettingActivity.this, AppUpdataActivity.class));

			}
		});
		// 联系我们
		btnContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DiskSettingActivity.this, DiskSettingContactUsActivity.class));
			}
		});

		// 退出
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DiskSettingActivity.this, AppMainActivity.class);
				startActivity(i);
				finish();
			}
		});
		// 选择文件夹
		btnSelsectFolser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SysApp.isBackUpPhoto || SysApp.isBackUpVideo) {
					Intent i = new Intent(DiskSettingActivity.this, SelectAutoBackUpFolderActivity.class);
					startActivity(i);
				} else {
					// Without any backup enabled there is nothing to pick folders for, so a toast
					// is shown instead.
					Toast.makeText(getApplicationContext(), getString(R.string.openBackUp), 2000).show();
				}
			}
		});
		// 好友分享通知
		btnShareNotify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DiskSettingActivity.this, ShareMsgNotifySetActivity.class));
			}
		});
		
		// 下载路径
		btnSetDownPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DiskSettingActivity.this, LookDownPathActivity.class));
			}
		});

		updateVersionInfo();
	}

	/**
	 * Sends the DOWN_UP_RECEIVER broadcast with status 5011 through the application context.
	 */
	private void setMsg() {
		Intent intent2 = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent2.putExtra("status", 5011);
		SysApp.getAppContext().sendBroadcast(intent2);
	}

	/**
	 * The label shows "V ", the package versionName and a fixed suffix, e.g. "2.1" gives "V
	 * 2.1.15081715". If the package lookup fails, the label keeps its layout text.
	 */
	private void updateVersionInfo() {
		if (tvAppVersion != null) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String versionName = pInfo.versionName; // 通过pinfo获得版本信息
				int versionCode = pInfo.versionCode;
				tvAppVersion.setText("V " + versionName + ".15081715");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The folder button is greyed while both backups are off, matching its click handler, which
	 * then only shows a toast.
	 */
	private void setBnSelectFolderIsCilck() {
		if (!SysApp.isBackUpPhoto && !SysApp.isBackUpVideo) {
			btnSelsectFolser.setTextColor(0xffd0d0d0);
		} else {
			btnSelsectFolser.setTextColor(0xff0f0f0f);
		}

	}

}
