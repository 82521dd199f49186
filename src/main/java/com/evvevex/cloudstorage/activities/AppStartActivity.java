/*
 * Launch screen that records the screen size in SysApp and then picks the next screen. The first
 * run (flag missing or true) opens the product introduction after 500 ms and stores false. Later
 * runs with a current user and a saved cookie try an automatic login; otherwise the login choice
 * screen opens after 500 ms. Login results reach the handler through a LoginCallback listener,
 * which opens the main screen on -1 or the login screen with the code as "errCode". The listener
 * is unregistered in onDestroy and onBackPressed.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.core.ILoginListener;
import com.evvevex.cloudstorage.core.LoginCallback;
import com.evvevex.cloudstorage.tasks.LoginRequest;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

public class AppStartActivity extends BaseActivity {

	private final String T = "AppStartActivity";
	private Context mContext;
	private CommonLog log = LogFactory.createLog("AppStartActivity");

	private LoginRequest logintask;
	private TextView mTv_load;
	/**
	 * Delay before navigating away, in milliseconds.
	 */
	private final int intDeplayTimeNum = 500; // 单位 毫秒

	/** 检查手机上是否安装了SD卡 **/
	public static boolean hasSDcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_start_activity);
		mContext = this;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored globally so other screens can read the display size.
		SysApp.SCREEN_HEIGHT = dm.heightPixels;
		SysApp.SCREEN_WIDTH = dm.widthPixels;

		mTv_load = (TextView) findViewById(R.id.loading);

		Boolean isFirstRun = (Boolean) SysApp.getSp().get("isFirstRun");
		// A missing value counts as a first run; false is written at once, so the next launch
		// takes the else branch even if the intro is abandoned.
		if (isFirstRun == null || isFirstRun == true) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(AppStartActivity.this,
							ProductsIntroduceActivity.class);
					startActivity(intent);
					AppStartActivity.this.finish();
				}
			}, intDeplayTimeNum);
			SysApp.getSp().putKv("isFirstRun", false);
		} else {
			// The value cannot be null here, because the first branch caught null, so unboxing is
			// safe.
			if (isFirstRun == false) {
				if (SysApp.getCurrentUser() != null) {
					SysApp.isWithoutAccount = false;
					// Auto-login starts only when a "pwdcookie" value is stored in the current
					// user's region; the return skips the delayed navigation, leaving the next
					// screen to the handler.
					Object cookie = SysApp.getSp().getKvOfRegion(
							SysApp.getCurrentUser(), "pwdcookie");
					if (null != cookie) {
						SysApp.currentAccount.setCookie(String.valueOf(cookie));
						mTv_load.setVisibility(View.VISIBLE);
						doLogin();
						return;
					}

				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(AppStartActivity.this,
								LoginChooseActivity.class);
						startActivity(intent);
						AppStartActivity.this.finish();
					}
				}, intDeplayTimeNum);

			}
		}

	};

	@Override
	public void onDestroy() {
		LoginCallback.unregisterLoginListener(mContext);
		super.onDestroy();
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops any login request still in progress before leaving.
		if (null != logintask) {
			logintask.cancel();
		}
		LoginCallback.unregisterLoginListener(mContext);
		SysApp.exitApp(false);
		finish();
	}

	/**
	 * The listener is registered before the request starts so the result is not missed. With
	 * LOGIN_STATE at -2 no new request is started; with no network, -3 is sent and routed to the
	 * login screen.
	 */
	public void doLogin() {
		if (NetUtil.checkNetState(this)) {
			LoginCallback.registerLoginListener(mContext, new ILoginListener() {

				@Override
				public void onLoginLisrener(int loginResult) {
					handler.sendEmptyMessage(loginResult);
				}
			});
			if (SysApp.LOGIN_STATE != -2) {
				logintask = new LoginRequest();
				logintask.doLogin();
			}

		} else {
			// 无网络
			handler.sendEmptyMessage(-3);
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only -1 counts as success; every other code, including -3 for no network, goes to
			// the default branch.
			super.handleMessage(msg);
			// Built for every message, but used only in the default branch.
			Intent i = new Intent(AppStartActivity.this, LoginMainActivity.class);
			switch (msg.what) {
			case -1:
				// 登录成功
				Intent mainIntent = new Intent(AppStartActivity.this,
						AppMainActivity.class);
				mainIntent.putExtra("from", "start");
				startActivity(mainIntent);
				finish();
				break;
			default:
				i.putExtra("errCode", msg.what);
				startActivity(i);
				finish();
				break;
			}
		}
	};
}
