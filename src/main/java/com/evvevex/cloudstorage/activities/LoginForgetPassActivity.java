package com.evvevex.cloudstorage.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.tasks.SendEmailTask;
import com.evvevex.cloudstorage.utils.LoginUtil;

/**
 * Asks the account server to mail a password reset. The e-mail field starts with the "userName"
 * extra from the login screen; SendEmailTask sends e-mail and nickname and reports back through
 * showProgress and hiddenProgress.
 */
public class LoginForgetPassActivity extends BaseActivity implements OnClickListener {

	private EditText etEmail, etNick;
	private Button btnSend;
	private ImageView btnBack;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_forget_pass_activity);

		btnBack = (ImageView) findViewById(R.id.btn_back);
		etEmail = (EditText) findViewById(R.id.forget_email);
		etNick = (EditText) findViewById(R.id.forget_nick);
		btnSend = (Button) findViewById(R.id.forget_send);
		progress = (ProgressBar) findViewById(R.id.forget_progress);

		String userName = getIntent().getStringExtra("userName");
		if (userName != null) {
			etEmail.setText(userName);
		}
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.forget_send:
			String email = etEmail.getText().toString().trim();
			String nick = etNick.getText().toString().trim();
			// The same checks as the login screen's: a non-empty e-mail address, then a nickname.
			if (LoginUtil.isEmailorNick(this, email, nick)) {
				// SendEmailTask checks the connection itself and shows its own message.
				new SendEmailTask(this).execute(email, nick);
			}
			break;
		default:
			break;
		}
	}

	/** Called by SendEmailTask before the request; the send button waits until it ends. */
	public void showProgress() {
		progress.setVisibility(View.VISIBLE);
		btnSend.setEnabled(false);
	}

	/** Called by SendEmailTask when the server has answered, or at once without a network. */
	public void hiddenProgress() {
		progress.setVisibility(View.GONE);
		btnSend.setEnabled(true);
	}
}
