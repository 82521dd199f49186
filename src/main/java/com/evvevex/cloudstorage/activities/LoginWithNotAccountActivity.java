package com.evvevex.cloudstorage.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

/**
 * The no-account entry. Entering sets SysApp.isWithoutAccount, so LoginRequest sends no login and
 * posts no result, appInit skips the per-user settings and the download service, and the file
 * lists hide their selection boxes; then the main screen opens.
 */
public class LoginWithNotAccountActivity extends BaseActivity implements OnClickListener {

	private CommonLog log = LogFactory.createLog("LoginWithNotAccountActivity");
	private ImageView btnBack;
	private Button btnEnter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_not_account_activity);

		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnEnter = (Button) findViewById(R.id.btn_enter);
		btnBack.setOnClickListener(this);
		btnEnter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_enter:
			log.v("enter without account");
			// Set before appInit, which then only prepares the local folders.
			SysApp.isWithoutAccount = true;
			SysApp.appInit("");
			Intent intent = new Intent(this, AppMainActivity.class);
			intent.putExtra("from", "start");
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
}
