package com.evvevex.cloudstorage.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;

/**
 * The choice after the intro (or the splash when nobody is signed in): sign in with an account, or
 * use the app without one through the same no-account entry the login screen opens.
 */
public class LoginChooseActivity extends BaseActivity implements OnClickListener {

	private Button btnLogin;
	private TextView btnNoAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_choose_activity);

		btnLogin = (Button) findViewById(R.id.login_choose_login);
		btnNoAccount = (TextView) findViewById(R.id.login_choose_no_account);
		btnLogin.setOnClickListener(this);
		btnNoAccount.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_choose_login:
			// The login screen takes over from the choice, so back from it does not return here.
			startActivity(new Intent(this, LoginMainActivity.class));
			finish();
			break;
		case R.id.login_choose_no_account:
			// Started the way LoginMainActivity starts it; back from there returns to the choice.
			startActivity(new Intent(this, LoginWithNotAccountActivity.class));
			break;
		default:
			break;
		}
	}
}
