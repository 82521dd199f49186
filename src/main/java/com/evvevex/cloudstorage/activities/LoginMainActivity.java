/*
 * Drives the login screen: it checks the typed email and password, starts a LoginRequest, and
 * waits for the answer as a LoginEvent delivered through EventBus on the main thread. The activity
 * registers itself with the bus just before each login and unregisters in the event handler, on
 * dialog cancel, and in onDestroy. Stored user names from SysApp's database prefill the name field
 * and feed a drop-down popup whose rows can pick or delete a name. Back and the back key either
 * just close the screen or exit the app, depending on how the screen was opened.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.LoginEvent;
import com.evvevex.cloudstorage.tasks.LoginRequest;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.DialogUtil.onCancelDialogListener;
import com.evvevex.cloudstorage.utils.LoginUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginMainActivity extends BaseActivity {
	private EditText etUserName, etPassWord;
	private ImageView btn_eye;
	private ImageView btnBack, user_before;
	private LinearLayout userLayout;
	private TextView no_account;
	private Button btnLogin, btnForgetPwd;
	/**
	 * Static, so it outlives this activity: once a launch with from == 1 sets it, nothing here
	 * sets it back to false for later instances in the same process.
	 */
	private static boolean isChangeAccount = false;
	private int errCode;
	private int from = -1;

	private PopupWindow popWindow;
	private MyAdapter popAdapter;

	private Context mContext;

	// 绑定控件
	private void init() {
		etUserName = (EditText) findViewById(R.id.login_user);
		etPassWord = (EditText) findViewById(R.id.login_password);
		no_account = (TextView) findViewById(R.id.login_no_account);
		btn_eye = (ImageView) findViewById(R.id.btn_eye);
		// The eye starts selected, which matches the masked state; the click handler keeps the
		// selection in step with the input type.
		btn_eye.setSelected(true);
		btn_eye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Alternates between two input-type values, 144 and 129, and flips the eye's
				// selected state to match.
				if(etPassWord.getInputType() == (144)){
					etPassWord.setInputType(129);
					btn_eye.setSelected(true);
				}else{
					etPassWord.setInputType(144);
					btn_eye.setSelected(false);
				}
				Editable etable = etPassWord.getText();
			    // Puts the cursor back at the end of the text after the input type changes.
			    Selection.setSelection(etable, etable.length());
			}
		});
		Bundle bun = getIntent().getExtras();
		if(bun!=null){
			if(bun.getBoolean("clearPass")){
				etPassWord.setText("");
			}
		}
		// 设置下拉框
		user_before = (ImageView) findViewById(R.id.user_before);
		// 返回
		btnBack = (ImageView) findViewById(R.id.login_reback_btn);
		// 登录
		btnLogin = (Button) findViewById(R.id.login_login_btn);
		// 忘记密码
		btnForgetPwd = (Button) findViewById(R.id.forget_passwd);
		// 返回事件：切换账号时只关闭当前页面，否则退出应用程序
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When the screen was opened to switch accounts it only closes; otherwise
				// SysApp.exitApp(true) also runs after finish.
				LoginMainActivity.this.finish();
				if(isChangeAccount){
					LoginMainActivity.this.finish();
				}else{
					SysApp.exitApp(true);
				}
			}
		});
		// 登录事件
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String userName = etUserName.getText().toString();
				final String passWord = etPassWord.getText().toString();
				// Cleared before validation, so the flag is reset even when the input is rejected.
				SysApp.isWithoutAccount = false;
				if (isNameOrPsw(userName, passWord)) {
					if (NetUtil.checkNetState(LoginMainActivity.this)) {
						final LoginRequest mLoginTask = new LoginRequest();
						DialogUtil.dialogDelayShow(LoginMainActivity.this,getString(R.string.loading),0, new onCancelDialogListener() {
							
							@Override
							public void cancelDialog() {
								// Cancelling stops the request and unregisters, so a late
								// LoginEvent no longer reaches this activity.
								mLoginTask.cancel();
								EventBus.getDefault().unregister(mContext);
								DialogUtil.cancelDialog();
							}
						});
						// Subscribes this activity to LoginEvent, once, before the login can answer.
						// The handler and the cancel path both unregister it.
						if (!EventBus.getDefault().isRegistered(mContext))
							EventBus.getDefault().register(mContext);
						mLoginTask.doLogin(userName,passWord);
					}else {
						NetUtil.showNetSetDialog(LoginMainActivity.this);
					}
					
				}
			}
		});
		// 忘记密码事件
		btnForgetPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginMainActivity.this,
						LoginForgetPassActivity.class);
				// Hands the typed name to the reset screen; it may be empty.
				intent.putExtra("userName",etUserName.getText().toString());
				LoginMainActivity.this.startActivity(intent);
			}
		});
		no_account.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginMainActivity.this,LoginWithNotAccountActivity.class);
				LoginMainActivity.this.startActivity(intent);
			}
		});
		
		initUser();
	}
	/**
	 * Wraps each name in a map under the key "name", which the adapter's from array binds to
	 * R.id.usertext. The popup is as wide as userLayout at the time it is built, and it does not
	 * take focus.
	 */
	private void initPopupWindow(String[] userNames){
		List<HashMap<String,String>> list= new ArrayList<HashMap<String,String>>();
		for(int i=0;i<userNames.length;i++){
			HashMap<String, String> map = new HashMap<String,String>();
			map.put("name", userNames[i]);
			list.add(map);
		}
		
		popAdapter = new MyAdapter(this, list, R.layout.login_username_drop_item,  
		        new String[] {"name"}, new int[] {R.id.usertext});
		ListView listView = new ListView(this);
		listView.setAdapter(popAdapter);
		listView.setCacheColorHint(0);
		listView.setDivider(getResources().getDrawable(R.drawable.list_line));
		listView.setDividerHeight(2);
		popWindow = new PopupWindow(listView, userLayout.getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popWindow.setAnimationStyle(R.style.popwin_anim_style);
		popWindow.setOutsideTouchable(false);
		popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.listview_item_down_color));  
        popWindow.setAnimationStyle(R.style.popwin_anim_style);
	} 
	private void  initUser(){
		// 默认当前用户
		String tempName="";
		// The name field is filled with the current user unless that is empty or the literal
		// string "null"; then the first stored name is used, and with no stored names the field is
		// left as it is.
		String [] userNames=SysApp.getDbUtil().queryAllUserName();
		if(userNames.length>0){
			if(TextUtils.isEmpty(SysApp.getCurrentUser())||SysApp.getCurrentUser().equals("null")){
	        	tempName = userNames[0];
	        }else{
	        	tempName = SysApp.getCurrentUser();
	        }
			etUserName.setText(tempName);
		}
        // The drop-down arrow appears only with two or more stored names, so a single saved
        // account shows no arrow.
        if(SysApp.getDbUtil().queryAllUserName().length>1){
        	user_before.setVisibility(View.VISIBLE);
        }else{
        	user_before.setVisibility(View.GONE);
        }
        // 历史用户列表下拉框
    	user_before.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The popup is built on the first tap and reused afterwards, so names saved later
				// are not added to an existing popup; each tap toggles it shown or hidden and the
				// arrow's selected state follows.
				if(popWindow!=null){
					if(!popWindow.isShowing()){
						popWindow.showAsDropDown(userLayout);
						user_before.setSelected(true);
					}else{
						user_before.setSelected(false);
						popWindow.dismiss();
					}
				}else{
					// With no stored names popWindow stays null and the tap does nothing.
					if(SysApp.getDbUtil().queryAllUserName().length>0){
						initPopupWindow(SysApp.getDbUtil().queryAllUserName());
						if(!popWindow.isShowing()){
							user_before.setSelected(true);
							popWindow.showAsDropDown(userLayout);
						}else{
							user_before.setSelected(false);
							popWindow.dismiss();
						}
				   }
				}
			}
		});
	}
	// 验证用户名和密码
	@SuppressLint("ShowToast")
	private boolean isNameOrPsw(String user, String psw) {
		// Checks run in order and stop at the first failure, each with its own toast: empty name,
		// name that is not an email, empty password, then length. Only input passing all four
		// returns true.
		boolean flag = false;
		if ((user == null) || user.equals("")) {
			ToastUtil.TextToast(this, getString(R.string.usernameNull),2000);
			etUserName.requestFocus();
			etUserName.setCursorVisible(true);
		} else {
			if (!LoginUtil.isEmail(user)) {
				ToastUtil.TextToast(this, getString(R.string.usernameErr),2000);
			} else {
				if ((psw == null) || psw.equals("")) {
					ToastUtil.TextToast(this, getString(R.string.pwdNull),2000);
					etPassWord.requestFocus();
					etPassWord.setCursorVisible(true);
				} else {
					// The allowed length is 6 to 16 inclusive; for example "abc12" (5 characters)
					// is rejected and the field is cleared.
					if((psw.length() > 16) || (psw.length() < 6)){
						ToastUtil.TextToast(this, getString(R.string.pwdErr),2000);
						etPassWord.setText("");
						etPassWord.requestFocus();
						etPassWord.setCursorVisible(true);
					}else
						flag = true;
				}
			}
		}
		return flag;
	}
	// 初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main_activity);
		mContext = this;
		// errCode defaults to -1 when the launcher passes none, and is then handed to AppCheckUtil
		// after the views are set up.
		errCode = getIntent().getIntExtra("errCode", -1);
		from = getIntent().getIntExtra("from",-1);
		// from == 1 marks an account switch; from == 2 changes what happens after a login result
		// of -1.
		if(from == 1){
			isChangeAccount = true;
		}
		userLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		init();
		AppCheckUtil.toastErrMsgByConnectResultCode(LoginMainActivity.this, errCode);
	}

	@Override
	public void onDestroy() {
		// 注销登录事件
		EventBus.getDefault().unregister(mContext);
		super.onDestroy();
	}
	/**
	 * Called by EventBus on the main thread for each posted LoginEvent while registered; it closes
	 * the loading dialog and unregisters before acting on the result.
	 */
	public void onEventMainThread(LoginEvent loginEvent){
		int loginResult = loginEvent.getLoginResult();
		DialogUtil.cancelDialog();
		EventBus.getDefault().unregister(mContext);
		// A result of -1 closes this screen; unless from == 2 it first hides the keyboard and
		// opens AppMainActivity with from set to "start". Any other result stays here and is shown
		// through AppCheckUtil.
		if (loginResult == -1) {
			if(from == 2){
				
			}else{
				InputMethodManager imm = (InputMethodManager) etPassWord  
				            .getContext().getSystemService(  
				            Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(etPassWord.getWindowToken(),  
				                InputMethodManager.HIDE_NOT_ALWAYS);
				Intent intent = new Intent(mContext,AppMainActivity.class);
				intent.putExtra("from", "start");
				startActivity(intent);
			}
			finish();
		}else{
			AppCheckUtil.toastErrMsgByConnectResultCode(mContext, loginResult);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first back press (repeat count 0) is handled, with the same close-or-exit rule
		// as the back button, and is reported as consumed; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			if(isChangeAccount){
				finish();
			}else{
				SysApp.exitApp(true);
			}
		} else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	/**
	 * Overrides the count and row views so rows read the same list that delete edits, and every
	 * row has its own delete and select handlers.
	 */
	class MyAdapter extends SimpleAdapter {
	     private String[] userNames;
	     private List<HashMap<String,String>> data;
	     
	     public MyAdapter(Context context, List<HashMap<String,String>> data, int resource, String[] from, int[] to) {
	       super(context, data, resource, from, to);
	       this.data = data ;
	     }
	     @Override
	     public int getCount() {
	       return data.size();
	     }
	     @Override
	     public Object getItem(int position) {
	       // Returns the position itself, not the row's map.
	       return position;
	     }
	     @Override
	     public long getItemId(int position) {
	       return position;
	     }
	     @Override
	     public View getView(final int position, View convertView, ViewGroup parent) {
	       ViewHolder viewHolder;
	       if (convertView == null) {
	         viewHolder = new ViewHolder();
	         convertView = LayoutInflater.from(LoginMainActivity.this).inflate(
	             R.layout.login_username_drop_item, null);
	         viewHolder.text = (TextView) convertView.findViewById(R.id.usertext);
	         viewHolder.item_user = (LinearLayout) convertView.findViewById(R.id.item_user);
	         viewHolder.userimg = (ImageView) convertView.findViewById(R.id.userimg);
	         viewHolder.btn_del = (ImageView) convertView.findViewById(R.id.btn_del);
	         convertView.setTag(viewHolder);
	       } else {
	         viewHolder = (ViewHolder) convertView.getTag();
	       }
	       // Listeners are set again on every bind, so a reused row always acts on its current
	       // position.
	       viewHolder.btn_del.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes the name from both the database and the list, then redraws; the name
					// field and the arrow's visibility are not updated.
					SysApp.getDbUtil().deleteUser(data.get(position).get("name"));
					data.remove(position);
					MyAdapter.this.notifyDataSetChanged();
				}
	       });
	       viewHolder.text.setText(data.get(position).get("name").toString());
	       viewHolder.item_user.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Picking a name clears the password so it is not reused with another account,
				// then closes the popup.
				etUserName.setText(data.get(position).get("name"));
				etPassWord.setText("");
				popWindow.dismiss();
				user_before.setSelected(false);
			}
	    	   
	       });
	       return convertView;
	     }

	   }
	class ViewHolder {
	     ImageView userimg;
	     TextView text;
	     ImageView btn_del;
	     LinearLayout item_user;
	   }
}
