/*
 * Home screen shown after login, with the user's cloud space usage, profile picture and nickname,
 * and entries that each open another screen. The activity registers on the default EventBus in
 * onCreate and unregisters in onDestroy. Heartbeat events set SysApp message flags and show a
 * badge over the share icon. Login events arrive on a background thread and go through the
 * main-thread handler to redraw the space display, which onResume also rebuilds from
 * SysApp.currentAccount. An UpdateManager checks for a new version in onCreate, and its callback
 * uses a per-user value stored under region "updata_msg" to decide whether a badge appears over
 * the settings icon.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.MusicMainActivity;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.HeartBeatEvent;
import com.evvevex.cloudstorage.event.LoginEvent;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.UpdateManager;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.BadgeView;
import com.evvevex.cloudstorage.view.adapter.AppMainGridViewAdapter;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class AppMainActivity extends BaseActivity implements View.OnClickListener {
	private AssetManager assets = null;
	private TextView mBn_cloud, mBn_home, mUsernick, mUseraccount, mCloudinfo;
	private ImageView mUser_img,mIv_share,mIv_set;
	private GridView gridView;
	private AppMainGridViewAdapter adapter;
	private ProgressBar mProgress;
	private LinearLayout mLl_note, mLl_music, mLl_contact, mLl_myFriends,
			mLl_offlineDown, mLl_transmission, mLl_set,mLl_share,mLl_account;
	private Context mContext;
	private UpdateManager updateManager;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
	 * the first press always shows the toast.
	 */
	private long mExitTime;
	/**
	 * Overwritten in onCreate with the "from" intent extra, which is null when the extra is
	 * absent; AppStartActivity passes "start".
	 */
	private String from = "";
	private CommonLog log = LogFactory.createLog("AppMainActivity");
	/**
	 * Badge anchored to the share icon, created at the end of onCreate so it exists before
	 * onResume or any heartbeat handler uses it.
	 */
	private BadgeView badge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_main_activity);
		mContext = this;

		from = getIntent().getStringExtra("from");
		// Lets the onEventMainThread and onEventAsync methods below receive posts; the matching
		// unregister in onDestroy stops the bus from holding this activity.
		EventBus.getDefault().register(mContext);

		bindViews();

		// updateManager is created inside bindViews, so this call must stay after it.
		updateManager.checkUpdate();
		setListener();
		badge = new BadgeView(this,mIv_share);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the home tab, because tapping the cloud tab selected it before opening
		// CloudMainActivity.
		mBn_cloud.setSelected(false);
		mBn_home.setSelected(true);
		cloudInfoInit();

		// Either flag shows the badge; with neither set it is hidden.
		if (SysApp.isMsgFromStrangers || SysApp.isMsgFromFriends) {
			badge.setText("\u6b631");
			badge.setTextColor(0xe60012);
			badge.setTextSize(8);
			badge.setBackgroundResource(R.drawable.badge_ifaux_1);
			badge.setBadgePosition(2);
			badge.show();
		}else{
			badge.hide();
		}

		// Any login state other than -1, the value treated as success in onEventAsync, triggers a
		// relogin.
		if (SysApp.LOGIN_STATE != -1) {
			AppCheckUtil.reLogin();
		}

	}

	@Override
    public void onDestroy(){
        EventBus.getDefault().unregister(mContext);
		super.onDestroy();
    }

	/**
	 * 后台有新消息推送事件
	 * @param heartBeatEvent
     */
	public void onEventMainThread(HeartBeatEvent heartBeatEvent){
		// Runs on the main thread, so it may touch the badge directly. Event 1 sets the friends
		// flag, 2 the strangers flag, 3 both; other values leave the flags unchanged, and this
		// method never clears them.
		int event = heartBeatEvent.getEvent();
		log.e("event:"+event);
		switch (event) {
			case 1 :
				SysApp.isMsgFromFriends = true;
				break;
			case 2 :
				SysApp.isMsgFromStrangers = true;
				break;
			case 3 :
				SysApp.isMsgFromFriends = true;
				SysApp.isMsgFromStrangers = true;
				break;
			default:
				break;
		}

		if (SysApp.isMsgFromStrangers || SysApp.isMsgFromFriends) {
			badge.setText("\u6b631");
			badge.setTextColor(0xe60012);
			badge.setTextSize(8);
			badge.setBackgroundResource(R.drawable.badge_ifaux_1);
			badge.setBadgePosition(2);
			badge.show();
		}
	}
	/**
	 * Runs on a background thread and so cannot touch views; a result of -1 posts what=1 to the
	 * handler, which calls cloudInfoInit on the main thread, and other results are ignored.
	 */
	public void onEventAsync(LoginEvent loginEvent){
		int loginResult = loginEvent.getLoginResult();
		if(loginResult == -1){//登录成功
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private void cloudInfoInit() {
		mUseraccount.setText(SysApp.getCurrentUser());
		// Long.parseLong throws NumberFormatException if any of the three space strings is null or
		// not a plain integer.
		long userFree = Long.parseLong(SysApp.currentAccount
				.getCloudTerminalFreeSpace());
		long userAll = Long.parseLong(SysApp.currentAccount
				.getCloudTerminalTotalSpace());
		long userUsed = Long.parseLong(SysApp.currentAccount
				.getCloudTerminalUsedSpace());
		String u = StringUtil.getSuitByteUnit(userUsed);
		String ua = StringUtil.getSuitByteUnit(userAll);
		String uf = StringUtil.getSuitByteUnit(userFree);
		mCloudinfo.setText(getString(R.string.remainSpace) + u + "   "
				+ getString(R.string.freeSpace) + uf);
		// Example: 1073741824 used of 4294967296 gives 0.25, so the bar shows 25; a total of 0
		// gives NaN or Infinity from the double division instead of an exception.
		double doubleProgressNum = userUsed * 1.0 / (userAll * 1.0);
		// The cast truncates, so 0.257 becomes 25.
		int intProgressNum = (int) (doubleProgressNum * 100);

		mProgress.setMax(100);
		mProgress.setProgress(intProgressNum);
		ImageUtils.setHeadImg(SysApp.currentAccount.getFigure(), mUser_img);
		mUsernick.setText(SysApp.currentAccount.getUsernick());
	}

	private void bindViews() {

		mBn_cloud = (TextView) findViewById(R.id.bn_cloud);
		mBn_home = (TextView) findViewById(R.id.bn_home);
		mUser_img = (ImageView) findViewById(R.id.user_img);
		mUsernick = (TextView) findViewById(R.id.usernick);
		mUseraccount = (TextView) findViewById(R.id.useraccount);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mCloudinfo = (TextView) findViewById(R.id.cloudinfo);

		mLl_note = (LinearLayout) findViewById(R.id.ll_note);
		mLl_music = (LinearLayout) findViewById(R.id.ll_music);
		mLl_contact = (LinearLayout) findViewById(R.id.ll_contact);
		mLl_myFriends = (LinearLayout) findViewById(R.id.ll_myFriends);
		mLl_offlineDown = (LinearLayout) findViewById(R.id.ll_offlineDown);
		mLl_transmission = (LinearLayout) findViewById(R.id.ll_transmission);
		mLl_set = (LinearLayout) findViewById(R.id.ll_set);
		mIv_set = (ImageView) findViewById(R.id.iv_set);
		mLl_share = (LinearLayout) findViewById(R.id.ll_share);
		mIv_share = (ImageView) findViewById(R.id.iv_share);
		mLl_account = (LinearLayout) findViewById(R.id.ll_account);

		// appUpdateCb is a field initializer, so it is already set when this constructor receives
		// it.
		updateManager = new UpdateManager(this,appUpdateCb);
	}

	private void setListener() {
		mBn_cloud.setOnClickListener(this);
		mBn_home.setOnClickListener(this);
		mBn_cloud.setSelected(false);
		mBn_home.setSelected(true);

		mUser_img.setOnClickListener(this);
		mLl_note.setOnClickListener(this);
		mLl_music.setOnClickListener(this);
		mLl_contact.setOnClickListener(this);
		mLl_myFriends.setOnClickListener(this);
		mLl_offlineDown.setOnClickListener(this);
		mLl_transmission.setOnClickListener(this);
		mLl_set.setOnClickListener(this);
		mLl_share.setOnClickListener(this);
		mLl_account.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_account:
			startActivity(new Intent(this,AccountMenuActivity.class));
			break;
		case R.id.user_img:
			startActivity(new Intent(this, AccountInfoActivity.class));
			break;
		case R.id.bn_home:
			mBn_cloud.setSelected(false);
			mBn_home.setSelected(true);
			break;
		case R.id.bn_cloud:
			mBn_cloud.setSelected(true);
			mBn_home.setSelected(false);
			startActivity(new Intent(this, CloudMainActivity.class));
			break;
		case R.id.ll_note:
			startActivity(new Intent(this, NoteMainActivity.class));
			break;
		case R.id.ll_music:
			startActivity(new Intent(this, MusicMainActivity.class));
			break;
		case R.id.ll_contact:
			startActivity(new Intent(this, ContactOperaActivity.class));
			break;
		case R.id.ll_myFriends:
			startActivity(new Intent(this, FriendsManagerActivity.class));
			break;
		case R.id.ll_offlineDown:
			startActivity(new Intent(this, OfflineDownActivity.class));
			break;
		case R.id.ll_transmission:
			startActivity(new Intent(this, UpAndDownActivity.class));
			break;
		case R.id.ll_set:
			// Stores 253 for this user; the update callback masks 6 with it, 6 & 253 = 4, so the
			// settings badge stops appearing until a check that finds no update writes 6 back.
			SysApp.getSp().putKv2Region("updata_msg",SysApp.getCurrentUser(), 253);
			startActivity(new Intent(this, DiskSettingActivity.class));
			break;
		case R.id.ll_share:
			startActivity(new Intent(this, FriendsShareActivity.class));
			break;

		default:
			break;
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * only what=1 does anything.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				cloudInfoInit();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retState = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at 10000 ms shows the toast; another at 11500 ms is within 2000 ms
			// and exits; one at 12500 ms would show the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				ToastUtil.TextToast(mContext,
						getString(R.string.backAgainExit),
						2000);
				mExitTime = System.currentTimeMillis();
			} else {
				// After marking the app as exiting and finishing, the home screen is launched so
				// the app goes to the background.
				SysApp.exitApp(false);
				finish();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
			// The back key is always consumed here and never reaches the superclass.
			retState = true;
		} else {
			retState = super.onKeyDown(keyCode, event);
		}
		return retState;
	}

	/**
	 * Requests account info through Volley; only a response code of 0 updates the account bean,
	 * saves the user account under "login.user" and sends what=0 to the handler.
	 */
	private void getAccountInfo() {
		RequestManager.getAccountInfo(mContext,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						Log.v("AppMainActivity", "jsonObject:" + jsonObject);
						if (JSON2BeanManager.getCode(jsonObject) == 0) {
							SysApp.currentAccount
									.setAccountInfoBean(JSON2BeanManager
											.getAccountInfo(jsonObject));
							SysApp.getSp().putKv("login.user",
									SysApp.currentAccount.getUserAccount());

							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("AppMainActivity", "getAccountInfo:" + error);
					}
				});

	}

	/**
	 * 检查版本更新回调
	 */
    UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
        @Override
        public void checkUpdateCompleted(Boolean hasUpdata,
                                         CharSequence updataInfo, String updateString) {
			if (hasUpdata) {
				// 需要升级
				SysApp.allEventFlag = SysApp.allEventFlag | 4;
				// 使用按位与的做法，用来表示是否需要显示红点
				int flag = 6;
				Object isClosedFlag = SysApp.getSp().getKvOfRegion("updata_msg", SysApp.getCurrentUser());
				if (isClosedFlag != null) {
					flag = flag & ((Integer) isClosedFlag).intValue();
				}


				// A new local badge anchored to the settings icon, separate from the share-icon
				// badge field.
				BadgeView badge = null;
				if (flag == 6) {
					badge = new BadgeView(AppMainActivity.this, mIv_set);
					badge.setText("\u6b631");
					badge.setTextColor(0xe60012);
					badge.setTextSize(8);
					badge.setBackgroundResource(R.drawable.badge_ifaux_1);
					badge.setBadgePosition(2);
					badge.show();
				}

			} else {
				// With no update, 6 is stored so that the next update found shows the settings
				// badge again.
				SysApp.getSp().putKv2Region("updata_msg", SysApp.getCurrentUser(), 6);

				SysApp.allEventFlag = SysApp.allEventFlag | 2;

			}

		}

		// The download callbacks do nothing here, because this screen only checks for updates.
		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {

		}

		@Override
		public void downloadCanceled() {

		}

		@Override
		public void downloadProgressChanged(int progress) {

		}

		@Override
		public void netError() {

		}
	};

}
