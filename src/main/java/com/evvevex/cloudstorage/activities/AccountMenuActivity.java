package com.evvevex.cloudstorage.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;

/**
 * The account menu of the main screen: who is signed in, the account details, the settings, and
 * logging out through SysApp.exitApp(true), which forgets the saved cookie and token, stops the
 * transfer service and closes the open screens before the login screen opens.
 */
public class AccountMenuActivity extends BaseActivity implements OnClickListener {

	private ImageView btnBack;
	private TextView tvNick, tvAccount;
	private TextView menuInfo, menuSettings, menuLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_menu_activity);

		btnBack = (ImageView) findViewById(R.id.btn_back);
		tvNick = (TextView) findViewById(R.id.usernick);
		tvAccount = (TextView) findViewById(R.id.useraccount);
		menuInfo = (TextView) findViewById(R.id.menu_account_info);
		menuSettings = (TextView) findViewById(R.id.menu_settings);
		menuLogout = (TextView) findViewById(R.id.menu_logout);

		btnBack.setOnClickListener(this);
		menuInfo.setOnClickListener(this);
		menuSettings.setOnClickListener(this);
		menuLogout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on return, since the account screen can change the nickname.
		tvNick.setText(SysApp.currentAccount.getUsernick());
		tvAccount.setText(SysApp.getCurrentUser());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.menu_account_info:
			startActivity(new Intent(this, AccountInfoActivity.class));
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, DiskSettingActivity.class));
			break;
		case R.id.menu_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.hint));
			builder.setMessage(getString(R.string.confirmLogout));
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					logout();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		default:
			break;
		}
	}

	private void logout() {
		SysApp.exitApp(true);
		Intent intent = new Intent(this, LoginMainActivity.class);
		// The password of the account just left is not offered again.
		intent.putExtra("clearPass", true);
		startActivity(intent);
		finish();
	}
}
