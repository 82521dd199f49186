/*
 * Hosts the app's main menu: tile clicks open the album, video, contact and settings screens,
 * while the cloud tile first runs a status check on a worker thread and reports back through a
 * Handler. A slide-in user panel shows the nickname, the account and a used-over-total capacity
 * bar built from SysApp fields. When the free-space value is absent, a GetUserInfoTask is started
 * instead. onCreate may re-login with a stored cookie, and two seconds later starts the float
 * service and an update check whose callbacks drive the download dialogs. llRootLayout is shown
 * while a re-login or status check runs and hidden when it ends.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.UpdateManager;
import com.evvevex.cloudstorage.tasks.GetUserInfoTask;
import com.evvevex.cloudstorage.tasks.ReLoginTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.DialogHelper;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

/***
 * 
 *app主页面
 * 
 * 
 */
@SuppressLint("ShowToast")
public class AppMainMenuActivity<DangTopActivity> extends BaseActivity implements View.OnClickListener {

	private ImageView ivContacts, ivAlbum, ivDisk, ivpersonalInfo, ivSyncDisk, ivDiskSetting;
	private Context ctx;//上下文对象
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it starts at 0, so
	 * the first press always shows the hint.
	 */
	private long mExitTime;
	private Toast mToast;
	private AlertDialog.Builder builders;
	private LinearLayout layout_contact, layout_album, layout_cloud, layout_video, layout_set;
	private ProgressBar pbCapacity;
	private TextView tvCapacity;

	private TextView tvUserName, tvUserNick;
	private ProgressDialog updateProgressDialog;
	/**
	 * Shown while a re-login or cloud status check is in progress; doReLoginFail, doReLoginOver
	 * and handler each hide it again.
	 */
	private LinearLayout llRootLayout;// login tript layout
	private UpdateManager updateManager;

	private LinearLayout llMainMenuSetting;// 设置
	private LinearLayout llMainMenuExit;// 退出
	private LinearLayout llMainMenuSwitch;

	private Animation inAnim;
	private Animation outAnim;
	private RelativeLayout rlUserInfo;

	private GetUserInfoTask getUserInfoTask;

	/**
	 * Log tag used by the handler's message trace.
	 */
	private final String T = "AppMainMenu";

	/**
	 * 重新登录
	 */
	public void doReLogin() {

		// Without a network, only the settings dialog appears and the progress layout is left
		// unchanged.
		if (NetUtil.checkNetState(this)) {

			llRootLayout.setVisibility(View.VISIBLE);

			// executeOnExecutor needs API 11 or later. From API 14 the task runs on SysApp's
			// executor, and below that on AsyncTask's default one.
			if (Build.VERSION.SDK_INT < 14) {
				new ReLoginTask(this).execute();
			} else {
				new ReLoginTask(this).executeOnExecutor(SysApp.getExecutorNum());
			}

		} else {

			NetUtil.showNetSetDialog(this);

		}

	}

	/**
	 * Hides the progress layout and turns the int result code into a toast through AppCheckUtil.
	 */
	public void doReLoginFail(int result) {

		llRootLayout.setVisibility(View.GONE);
		AppCheckUtil.toastErrMsgByConnectResultCode(ctx, result);

	}

	/**
	 * Refreshes the capacity panel before hiding the progress layout.
	 */
	public void doReLoginOver() {

		updateCapicityInfo();
		llRootLayout.setVisibility(View.GONE);

		// The broadcast is sent only when the upload-with-Wi-Fi setting is on and
		// NetUtil.getAPNType returns 1; any other value sends nothing.
		if (SysApp.isUploadWithWifi) {

			int apnState = NetUtil.getAPNType(this);

			if (apnState == 1) {

				Intent broadcastIntent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");

				broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				broadcastIntent.putExtra("status", 1015);
				sendBroadcast(broadcastIntent);
			}

		}

	}

	/**
	 * Receives the result of AppCheckUtil.currentStatusCheck posted from the cloud-tile thread, so
	 * the view changes below run on the main thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			llRootLayout.setVisibility(View.GONE);

			Log.e(T, "msg:" + msg.what);

			// A result of -1 opens DiskMainActivity; any other value is passed to AppCheckUtil to
			// show as an error toast.
			if (msg.what == -1) {
				Intent intent_mydisk = new Intent(AppMainMenuActivity.this, DiskMainActivity.class);
				startActivity(intent_mydisk);
			} else {

				AppCheckUtil.toastErrMsgByConnectResultCode(AppMainMenuActivity.this, msg.what);
			}
		}
	};

	/**
	 * Receives UpdateManager's results: the check outcome, download progress and completion. Its
	 * download paths call updateManager, which exists only once the delayed runnable in onCreate
	 * has created it.
	 */
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
		public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {

			if (hasUpdate) {

				// The confirm text is the first update-message resource, then updateInfo, then the
				// second message resource.
				DialogHelper.Confirm(AppMainMenuActivity.this, getText(R.string.dialog_update_title), new StringBuilder(getText(R.string.dialog_update_msg).toString()).append(updateInfo)
						.append(getText(R.string.dialog_update_msg2).toString()).toString(), getText(R.string.dialog_update_btnupdate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						updateProgressDialog = new ProgressDialog(AppMainMenuActivity.this);// 实例化
						updateProgressDialog.setCancelable(false);// 显示下载进度，不可以被取消，所以设置成false。
						updateProgressDialog.setMessage(getText(R.string.dialog_downloading_msg));
						updateProgressDialog.setIndeterminate(false);// 设置进度条是否是明确。
						updateProgressDialog.setOnCancelListener(dialogCancelListener);
						updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						updateProgressDialog.setMax(100);
						updateProgressDialog.setProgress(0);
						updateProgressDialog.show();// 弹出显示下载进度的对话框
						updateManager.downloadPackage(); // 调用下载方法
					}

				}, getText(R.string.dialog_update_btnnext), null, null);

			}

		}

		public void downloadCanceled() {
		}

		// Dismisses the progress dialog first. Success hands over to updateManager.update(), while
		// failure offers a retry that calls downloadPackage again without reopening the progress
		// dialog.
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {

			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}

			if (sucess) {
				updateManager.update();
			} else {

				DialogHelper.Confirm(AppMainMenuActivity.this, R.string.dialog_error_title, R.string.dialog_downfailed_msg, R.string.dialog_downfailed_btndown, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						updateManager.downloadPackage();

					}

				}, R.string.dialog_downfailed_btnnext, null);
			}
		}

		// The guard drops updates when no dialog has been created yet or it has been dismissed,
		// for example during a retry after a failed download.
		public void downloadProgressChanged(int progress) {

			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {

				updateProgressDialog.setProgress(progress);
			}
		}

		@Override
		public void netError() {
		}
	};

	/**
	 * 取消下载事件
	 */
	private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		// Stops the download if the progress dialog is cancelled; because that dialog is built
		// with setCancelable(false), the back key does not trigger this.
		public void onCancel(DialogInterface dialog) {
			updateManager.cancelDownload();
		}
	};

	public UpdateManager.UpdateCallback getUpdateCb() {
		return appUpdateCb;
	}

	/**
	 * 加载用户信息面板的进出动画
	 */
	private void initAnim() {

		inAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.app_main_userinfo_in);
		outAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.app_main_userinfo_out);
	}

	/**
	 * 按钮响应事件,进入子页面
	 * 
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.personal_info:
			// GONE means the panel is hidden: the capacity data is refreshed, then the panel
			// slides in; otherwise it slides out.
			if (rlUserInfo.getVisibility() == View.GONE) {
				updateCapicityInfo();
				rlUserInfo.startAnimation(inAnim);
				rlUserInfo.setVisibility(View.VISIBLE);
			} else {
				rlUserInfo.startAnimation(outAnim);
				rlUserInfo.setVisibility(View.GONE);
			}

			break;
		case R.id.layout_cloud:
			if (!NetUtil.checkNetState(ctx)) {
				NetUtil.showNetSetDialog(ctx);
				return;
			}
			// The progress layout is not shown when SysApp.LOGIN_STATE is -1, but the handler
			// hides it in either case.
			if (SysApp.LOGIN_STATE != -1) {
				llRootLayout.setVisibility(View.VISIBLE);
			}
			// AppCheckUtil.currentStatusCheck runs off the main thread, and its int result reaches
			// handler as msg.what.
			new Thread() {

				public void run() {

					Message msg = new Message();
					msg.what = AppCheckUtil.currentStatusCheck();
					handler.sendMessage(msg);
				};

			}.start();

			break;
		case R.id.layout_album:
			// 相册页面
			Intent intent_albums = new Intent(this, AlbumsChooseActivity.class);

			startActivity(intent_albums);

			break;
		case R.id.layout_video:
			// 视频
			Intent intent_mydisk = new Intent(this, VideoChooseActivity.class);
			startActivity(intent_mydisk);
			break;
		case R.id.layout_contact:
			// 通讯录
			Intent intent_contact = new Intent(this, ContactOperaActivity.class);
			startActivity(intent_contact);
			break;
		case R.id.layout_set:
			Intent intent_disksetting = new Intent(this, DiskSettingActivity.class);
			startActivity(intent_disksetting);
			break;
		// 设置
		case R.id.main_menu_setting:

			Intent intent = new Intent(this, DiskSettingActivity.class);

			startActivity(intent);

			break;
		// 切换
		case R.id.main_menu_switch:
			// Opens LoginMainActivity for switching accounts, with the clearPass extra set to
			// true.
			Intent IntentLogin = new Intent(this, LoginMainActivity.class);
			IntentLogin.putExtra("clearPass", true);

			startActivity(IntentLogin);
			break;
		case R.id.main_menu_exit:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.confirmExit));
			builder.setTitle(getString(R.string.hint));
			builder.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Exits through SysApp.exitApp with false, after the dialog has been
					// dismissed.
					SysApp.exitApp(false);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		}
	}

	/**
	 * 重写onCreate方法
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_main_menu_activity);// 加载页面布局

		llRootLayout = (LinearLayout) findViewById(R.id.root_layout);

		initAnim();

		layout_cloud = (LinearLayout) findViewById(R.id.layout_cloud);
		layout_cloud.setOnClickListener(this);

		layout_video = (LinearLayout) findViewById(R.id.layout_video);
		layout_video.setOnClickListener(this);

		layout_album = (LinearLayout) findViewById(R.id.layout_album);
		layout_album.setOnClickListener(this);

		layout_contact = (LinearLayout) findViewById(R.id.layout_contact);
		layout_contact.setOnClickListener(this);

		layout_set = (LinearLayout) findViewById(R.id.layout_set);
		layout_set.setOnClickListener(this);

		rlUserInfo = (RelativeLayout) findViewById(R.id.rl_userinfo);
		// Any touch on the open user panel hides it without animation and consumes the event, so
		// the views beneath receive nothing.
		rlUserInfo.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rlUserInfo.setVisibility(View.GONE);
				return true;
			}
		});

		ctx = this;

		// 个人中心
		ivpersonalInfo = (ImageView) findViewById(R.id.personal_info);
		ivpersonalInfo.setOnClickListener(this);

		llMainMenuSetting = (LinearLayout) findViewById(R.id.main_menu_setting);
		llMainMenuSetting.setOnClickListener(this);

		llMainMenuExit = (LinearLayout) findViewById(R.id.main_menu_exit);
		llMainMenuExit.setOnClickListener(this);

		llMainMenuSwitch = (LinearLayout) findViewById(R.id.main_menu_switch);
		llMainMenuSwitch.setOnClickListener(this);

		tvUserNick = (TextView) findViewById(R.id.user_nick);
		pbCapacity = (ProgressBar) findViewById(R.id.progress);
		tvUserName = (TextView) findViewById(R.id.user_name);
		tvUserNick.setText(SysApp.UserNickName);

		tvUserName.setText(SysApp.getCurrentUser());

		tvCapacity = (TextView) findViewById(R.id.all);

		// 延迟两秒再开，不然全加载慢
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				/** create back float button */
				startFloatView();
				/***
				 * 升级检测
				 * 
				 */

				updateManager = new UpdateManager(AppMainMenuActivity.this, appUpdateCb);
				// checkUpdate reports through appUpdateCb. updateManager stays null until this
				// runnable runs, yet the callback's download paths and dialogCancelListener both
				// call it.
				updateManager.checkUpdate();
			}
		}, 2000);

		builders = new AlertDialog.Builder(this);

		// Prepared dialog asking whether to open network settings; confirming starts the system
		// Settings screen with request code 1.
		builders.setTitle(getString(R.string.isSetNet)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppMainMenuActivity.this.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Created here so that updateCapicityInfo, which onResume calls right after onCreate,
		// always has a task whose status it can check.
		getUserInfoTask = new GetUserInfoTask(this);
		// 自动登录
		String flag = getIntent().getStringExtra("flag");
		// Auto-login runs only when the launching intent carries flag "auto", a current user
		// exists and a "pwdcookie" value is stored under that user; the cookie then becomes
		// SysApp.SERVER_COOKIE before doReLogin.
		if (flag != null && flag.equals("auto")) {
			if (SysApp.getCurrentUser() != null) {
				Object cookie = SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "pwdcookie");
				if (cookie != null) {
					SysApp.SERVER_COOKIE = String.valueOf(cookie);
					doReLogin();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			rlUserInfo.setVisibility(View.GONE);
			
			// Two back presses within 2000 ms exit. For example, a press at t=10000 with mExitTime
			// 0 shows the hint and records 10000; a press at 11500 then finishes and opens the
			// home screen, while one at 12500 would show the hint again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(ctx, getString(R.string.backAgainExit), 2000).show();
				mExitTime = System.currentTimeMillis();

			} else {
				finish();

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}

			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	public void onResume() {

		super.onResume();

		// Returning to the menu always closes the user panel and refreshes its data.
		rlUserInfo.setVisibility(View.GONE);

		updateCapicityInfo();
	}

	private void startFloatView() {

		// The SysApp flag is set after the first start, so later calls skip starting the service
		// while it stays true; the intent is limited to this app's package.
		if (!SysApp.isFloatServiceStart) {

			Intent intent = new Intent("com.evvevex.floatview.START_SERVICE").setPackage(getPackageName());
			startService(intent);
			SysApp.isFloatServiceStart = true;
		}
	}

	public void updateCapicityInfo() {

		tvUserNick.setText(SysApp.UserNickName);

		tvUserName.setText(SysApp.getCurrentUser());

		// Any exception, such as a non-numeric space string failing Long.parseLong, is ignored and
		// leaves the text and bar as they were.
		try {

			// With TerminalFreeSpace set, the bar is drawn from the SysApp values, and nothing
			// changes if TerminalTotalSpace alone is missing. Without TerminalFreeSpace, a
			// GetUserInfoTask is started, or the network dialog appears when offline.
			if (SysApp.TerminalFreeSpace != null) {

				if (SysApp.TerminalTotalSpace != null) {

					long longFree = Long.parseLong(SysApp.TerminalFreeSpace);
					long longAll = Long.parseLong(SysApp.TerminalTotalSpace);

					// Used space is total minus free; for example, total 1000 and free 250 give
					// 750, shown through StringUtil.getSuitByteUnit as used / total.
					long longRemain = longAll - longFree;

					// 使用getSuitByteUnit类，进行显示单位转换
					String remailCapicity = StringUtil.getSuitByteUnit(longRemain);
					String totalCapicity = StringUtil.getSuitByteUnit(longAll);

					tvCapacity.setText(remailCapicity + " / " + totalCapicity);

					// Continuing the example, 750 / 1000 = 0.75, which truncates to 75 on a 0 to
					// 100 bar; because of truncation, 0.759 also shows 75.
					double doubleProgressNum = longRemain * 1.0 / (longAll * 1.0);

					int intProgressNum = (int) (doubleProgressNum * 100);

					pbCapacity.setMax(100);

					pbCapacity.setProgress(intProgressNum);
				}

			} else {

				if (NetUtil.checkNetState(this)) {

					// A FINISHED AsyncTask cannot run again, so a new one is made. A RUNNING one
					// makes execute throw IllegalStateException, which the catch below swallows,
					// so no second fetch starts.
					if (getUserInfoTask.getStatus() == AsyncTask.Status.FINISHED) {
						getUserInfoTask = new GetUserInfoTask(this);
					}

					if (Build.VERSION.SDK_INT < 14) {
						getUserInfoTask.execute();
					} else {
						getUserInfoTask.executeOnExecutor(SysApp.getExecutorNum());
					}

				} else {

					NetUtil.showNetSetDialog(ctx);

				}

			}

		} catch (Exception ex) {
		}

	}

	@Override
	public void finish() {
		super.finish();
	}

	public void onDestroy() {
		super.onDestroy();
	}

}
