/*
 * Gates the caller behind a four-digit short password stored per account, with the account's login
 * password, checked by a server request, as the fallback. init decides the mode: state 1 (set a
 * code) when none is stored, otherwise state 0 (enter it), or state 4 when the saved failure count
 * has reached five. Every keypad digit goes through writePwd, which acts on state once four digits
 * are typed. The failure count is persisted under "pwd_lock_err", so a lockout survives restarting
 * the screen. Each unlock or successful set returns RESULT_OK and finishes.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import org.json.JSONObject;

public class PwdManagerPwdLockActivity extends BaseActivity implements View.OnClickListener {

	private Button mBtn_cancel;
	private Context mContext;
	/**
	 * Digits typed so far; writePwd keeps it at four characters at most.
	 */
	private String mShortPwd = "";
	/**
	 * First entry while setting a code, held so setPwd can compare the second entry with it.
	 */
	private String mShortPwdTemp = "";
	/**
	 * In-memory copy of the persisted failure count; at five or more only the login password is
	 * offered.
	 */
	private int errNum = 0;
	private CommonLog log = LogFactory.createLog("PwdManagerShortPwdActivity");

	/**
	 * Assigned by isSetShortPwd (0 or 1), confirmPwd (2), the lockout paths (4) and a successful
	 * login check (1).
	 */
	private int state = 0;
	/**
	 * 0 初始化 1设置短密码 2确定短密码 3短密码正确 4登陆密码
	 */
	private View mView;
	private TextView mMsg, mPwd_1, mPwd_2, mPwd_3, mPwd_4, mLogin_pwd;
	private RelativeLayout mRl_shart_pwd, mRl_login_pwd, mRl_key;
	private EditText mEt_login_pwd;
	private Button mBtn1, mBtn2, mBtn3, mBtn4, mBtn5, mBtn6, mBtn7, mBtn8,
			mBtn9, mBtn0, mBtn_del;

	/**
	 * Used only to post and cancel the two delayed runnables on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs 300 ms after the first entry while setting a code; it blanks the dots and prompts for
	 * the repeat.
	 */
	private Runnable runnable_confirm_short = new Runnable() {

		@Override
		public void run() {
			clearPwd();
			mMsg.setText(R.string.confirm_short_pwd);

		}
	};

	/**
	 * Runs 200 ms after the fourth digit in entry mode, so the fourth asterisk shows before the
	 * check clears the dots or finishes.
	 */
	private Runnable runnable_judge_pwd = new Runnable() {

		@Override
		public void run() {
			enteryPwdEnd();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pwd_manager_check);
		mContext = this;
		// Views must be bound before init, which sets their text and visibility.
		bindViews();
		init();

	}

	private void bindViews() {

		mMsg = (TextView) findViewById(R.id.msg);
		mRl_shart_pwd = (RelativeLayout) findViewById(R.id.rl_shart_pwd);
		mPwd_1 = (TextView) findViewById(R.id.pwd_1);
		mPwd_2 = (TextView) findViewById(R.id.pwd_2);
		mPwd_3 = (TextView) findViewById(R.id.pwd_3);
		mPwd_4 = (TextView) findViewById(R.id.pwd_4);
		mRl_login_pwd = (RelativeLayout) findViewById(R.id.rl_login_pwd);
		mEt_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
		mLogin_pwd = (TextView) findViewById(R.id.login_pwd);

		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn2 = (Button) findViewById(R.id.btn2);
		mBtn3 = (Button) findViewById(R.id.btn3);
		mBtn4 = (Button) findViewById(R.id.btn4);
		mBtn5 = (Button) findViewById(R.id.btn5);
		mBtn6 = (Button) findViewById(R.id.btn6);
		mBtn7 = (Button) findViewById(R.id.btn7);
		mBtn8 = (Button) findViewById(R.id.btn8);
		mBtn9 = (Button) findViewById(R.id.btn9);
		mBtn_cancel = (Button) findViewById(R.id.btn_cancel);
		mBtn0 = (Button) findViewById(R.id.btn0);
		mBtn_del = (Button) findViewById(R.id.btn_del);
		mRl_key = (RelativeLayout) findViewById(R.id.rl_key);

		mLogin_pwd.setOnClickListener(this);
		mBtn0.setOnClickListener(this);
		mBtn1.setOnClickListener(this);
		mBtn2.setOnClickListener(this);
		mBtn3.setOnClickListener(this);
		mBtn4.setOnClickListener(this);
		mBtn5.setOnClickListener(this);
		mBtn6.setOnClickListener(this);
		mBtn7.setOnClickListener(this);
		mBtn8.setOnClickListener(this);
		mBtn9.setOnClickListener(this);
		mBtn_cancel.setOnClickListener(this);
		mBtn_del.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.login_pwd:
			// The text toggle switches to the login panel when it is hidden and back to the keypad
			// when it is shown.
			useLoginPwd(mRl_login_pwd.getVisibility() != View.VISIBLE);
			break;
		case R.id.btn1:
			writePwd("1");
			break;
		case R.id.btn2:
			writePwd("2");
			break;
		case R.id.btn3:
			writePwd("3");
			break;
		case R.id.btn4:
			writePwd("4");
			break;
		case R.id.btn5:
			writePwd("5");
			break;
		case R.id.btn6:
			writePwd("6");
			break;
		case R.id.btn7:
			writePwd("7");
			break;
		case R.id.btn8:
			writePwd("8");
			break;
		case R.id.btn9:
			writePwd("9");
			break;
		case R.id.btn0:
			writePwd("0");
			break;
		case R.id.btn_del:
			delPwd();
			break;

		case R.id.btn_cancel:
			// Leaving without unlocking answers the caller with RESULT_CANCELED.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void writePwd(String s) {
		// Once four digits are held, further keys are ignored until the dots are cleared.
		// Cancelling the pending runnables means a digit typed inside the 300 ms window after a
		// first setting entry stops the delayed clear.
		if (mShortPwd.trim().length() != 4) {
			mHandler.removeCallbacks(runnable_judge_pwd);
			mHandler.removeCallbacks(runnable_confirm_short);
			// Example: "12" plus "3" gives "123" and three asterisks; a fourth digit reaches the
			// switch below.
			mShortPwd = mShortPwd.trim() + s;
			displayPwd();
			if (mShortPwd.trim().length() == 4) {
				switch (state) {
				case 0:
					mHandler.postDelayed(runnable_judge_pwd, 200);

					break;
				case 1:
					confirmPwd();// 已输入密码,确认二次密码
					break;
				case 2:
					// Second setting entry: a match stores the code and unlocks, while a mismatch
					// discards both entries and returns to state 1.
					if (setPwd()) {

						setResult(RESULT_OK);
						finish();

					} else {
						// 不合法短密码
						mMsg.setText(R.string.err_confirm_pwd);
						clearPwd();
						mShortPwdTemp = "";
						state = 1;
					}
					break;
				default:
					break;
				}
			}
		}

	}

	private void delPwd() {
		// Deleting within 200 ms of the fourth digit cancels the pending check, so "1234" becomes
		// "123" without counting a failure.
		mHandler.removeCallbacks(runnable_judge_pwd);
		int len = mShortPwd.trim().length();
		if (len <= 1) {
			mShortPwd = "";
		} else {
			mShortPwd = mShortPwd.trim().substring(0, len - 1);
		}
		displayPwd();
	}

	private void displayPwd() {
		// Lengths above four leave the dots as they are; writePwd never builds a longer value.
		switch (mShortPwd.trim().length()) {
		case 0:
			mPwd_1.setText("");
			mPwd_2.setText("");
			mPwd_3.setText("");
			mPwd_4.setText("");
			break;
		case 1:
			mPwd_1.setText("*");
			mPwd_2.setText("");
			mPwd_3.setText("");
			mPwd_4.setText("");
			break;
		case 2:
			mPwd_1.setText("*");
			mPwd_2.setText("*");
			mPwd_3.setText("");
			mPwd_4.setText("");
			break;
		case 3:
			mPwd_1.setText("*");
			mPwd_2.setText("*");
			mPwd_3.setText("*");
			mPwd_4.setText("");
			break;
		case 4:
			mPwd_1.setText("*");
			mPwd_2.setText("*");
			mPwd_3.setText("*");
			mPwd_4.setText("*");
			break;

		default:
			break;
		}
	}

	private void clearPwd() {
		mPwd_1.setText("");
		mPwd_2.setText("");
		mPwd_3.setText("");
		mPwd_4.setText("");
		mShortPwd = "";
	}

	private void init() {
		if (isSetShortPwd()) {
			mMsg.setText(R.string.set_short_pwd);
			mLogin_pwd.setVisibility(View.INVISIBLE);
		} else {
			mMsg.setText(R.string.entry_short_pwd);
		}
		// The failure count is read with the region "pwd_lock_err" first and the account second,
		// the reverse of how the short password is stored.
		Object o = SysApp.getSp().getKvOfRegion(
				"pwd_lock_err", SysApp.currentAccount.getUserAccount());
		if (o == null) {
			errNum = 0;
		} else {
			// The cast needs the stored value to come back as an Integer; this class only stores
			// int counts here.
			errNum = (Integer) o;
		}

		// A lockout from an earlier visit skips the keypad and goes straight to the login panel.
		if (errNum >= 5) {
			state = 4;
			mMsg.setText(R.string.entry_login_pwd);
			mRl_login_pwd.setVisibility(View.INVISIBLE);
			useLoginPwd(true);
		}
		
		// Only the keyboard's Go action submits. Empty input is ignored silently, and a length
		// outside 6 to 16 shows a toast without contacting the server.
		mEt_login_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					result = true;
					String loginPwdStr = mEt_login_pwd.getText().toString();
					if (!TextUtils.isEmpty(loginPwdStr)) {
						if (loginPwdStr.length() <= 16 && loginPwdStr.length() >= 6) {
							judgeLoginPwd();
						} else {
							Toast.makeText(mContext, getString(R.string.pwdErr), 2000).show();
						}
					}
				}
				return result;
			}
		});
	}

	/**
	 * A missing stored value becomes the text "null" through String.valueOf, which digit input can
	 * never equal.
	 */
	private boolean judgePwd() {
		boolean result = false;
		if (mShortPwd.trim().length() == 4) {
			Object o = SysApp.getSp().getKvOfRegion(SysApp.currentAccount.getUserAccount(), "pwd_manager");
			String pwd = String.valueOf(o);
			if (mShortPwd.equals(pwd)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The count is incremented and saved before branching. Example: errNum 2 becomes 3 and the
	 * toast reports 5 - 3 = 2 tries left; the fifth failure switches to state 4.
	 */
	private void enteryPwdEnd() {

		if (judgePwd()) {
			SysApp.getSp().putKv2Region("pwd_lock_err", SysApp.currentAccount.getUserAccount(), 0);
			setResult(RESULT_OK);
			finish();
		} else {
			errNum++;
			SysApp.getSp().putKv2Region("pwd_lock_err", SysApp.currentAccount.getUserAccount(), errNum);
			if (errNum < 5) {
				clearPwd();
				String text = String.format(getString(R.string.short_err), 5-errNum);
				ToastUtil.TextToast(this, text, 2000);
			} else {
				state = 4;
				mMsg.setText(R.string.entry_login_pwd);
				mRl_login_pwd.setVisibility(View.INVISIBLE);
				useLoginPwd(true);
			}
		}
	}

	/**
	 * Returns true when no short password is stored, meaning one has to be set, and sets state to
	 * match as a side effect.
	 */
	private boolean isSetShortPwd() {
		Object o = SysApp.getSp().getKvOfRegion(SysApp.currentAccount.getUserAccount(), "pwd_manager");
		if (o == null) {
			state = 1;
			return true;
		} else {
			state = 0;
			return false;
		}

	}

	/**
	 * Persists the code only when both entries match; otherwise nothing is written.
	 */
	private boolean setPwd() {
		boolean result = false;
		if (mShortPwd.trim().length() == 4) {
			if (mShortPwd.equals(mShortPwdTemp)) {

				SysApp.getSp().putKv2Region(SysApp.currentAccount.getUserAccount(), "pwd_manager", mShortPwd);

				result = true;
			}
		}
		return result;
	}

	/**
	 * The dots stay filled until runnable_confirm_short clears them 300 ms later.
	 */
	private void confirmPwd() {
		state = 2;
		mShortPwdTemp = mShortPwd;
		mShortPwd = "";
		mHandler.postDelayed(runnable_confirm_short, 300);
	}

	/**
	 * true shows the login panel and hides the keypad; false restores the keypad and hides the
	 * soft keyboard. The toggle label offers the other mode, but it is hidden during a lockout,
	 * and when returning to the keypad it is hidden unless state is 0.
	 */
	private void useLoginPwd(boolean isUseLoginPwd) {
		if (isUseLoginPwd) {
			mRl_shart_pwd.setVisibility(View.GONE);
			mRl_key.setVisibility(View.INVISIBLE);
			mRl_login_pwd.setVisibility(View.VISIBLE);
			mEt_login_pwd.setText("");
			mEt_login_pwd.requestFocus();
			clearPwd();
			if (errNum >= 5) {
				mLogin_pwd.setVisibility(View.INVISIBLE);
				mMsg.setText(R.string.entry_login_pwd);
			} else {
				mLogin_pwd.setVisibility(View.VISIBLE);
				mLogin_pwd.setText(R.string.choose_short_pwd);
				mMsg.setText(R.string.entry_login_pwd);
			}

		} else {
			final InputMethodManager imm = (InputMethodManager) mEt_login_pwd.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEt_login_pwd.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			mRl_shart_pwd.setVisibility(View.VISIBLE);
			mRl_login_pwd.setVisibility(View.GONE);
			mRl_key.setVisibility(View.VISIBLE);
			if (state == 0) {
				mLogin_pwd.setVisibility(View.VISIBLE);
				mLogin_pwd.setText(R.string.choose_login_pwd);
			} else {
				mLogin_pwd.setVisibility(View.INVISIBLE);
			}

			mMsg.setText(R.string.entry_short_pwd);

		}
	}

	private void judgeLoginPwd() {
		// Both callbacks below dismiss this loading dialog before acting on the result.
		DialogUtil.dialogDelayShow(mContext, R.string.loading, 0, null);
		RequestManager.checkLoginPwdRequest(mContext, mEt_login_pwd.getText().toString(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject arg0) {
				DialogUtil.cancelDialog();
				if (JSON2BeanManager.getCode(arg0) == 0) {
					// Only the persisted count is reset. errNum keeps its value, so the check
					// below can still tell a lockout from a voluntary switch.
					SysApp.getSp().putKv2Region("pwd_lock_err", SysApp.currentAccount.getUserAccount(), 0);

					// After a lockout, the user must set a new short password, which replaces the
					// stored one.
					if (errNum >= 5) {
						useLoginPwd(false);
						mMsg.setText(R.string.set_short_pwd);
						state = 1;
					} else {
						// On a voluntary switch, the negative button unlocks without changing the
						// code, and the positive button starts setting a new one.
						DialogUtil.dialogMsgWithTwoButton(mContext,
								mContext.getString(R.string.is_set_short_pwd) , new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {

											case DialogInterface.BUTTON_NEGATIVE:
												setResult(RESULT_OK);
												finish();
												break;
											case DialogInterface.BUTTON_POSITIVE:
												state = 1;
												useLoginPwd(false);
												mMsg.setText(R.string.set_short_pwd);
												break;
											default:
												break;
										}
									}
								}
						);
					}
				} else {
					mMsg.setText(R.string.err_login_pwd);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError err) {
				DialogUtil.cancelDialog();
				// A network or server failure shows the same message as a wrong password.
				mMsg.setText(R.string.err_login_pwd);

			}
		});
	}
}
