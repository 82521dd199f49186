/*
 * Checks network state and validates login and sign-up input, showing a toast for the first rule
 * that fails. It also posts credentials through HttpUtil to a fixed server address and reads the
 * reply as JSON. loginPro and sendPro both go through query and turn any exception into false.
 */
package com.evvevex.cloudstorage.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.evvevex.cloudstorage.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("ShowToast")
public class LoginUtil {

	/**
	 * Returns true when an active network exists and reports itself available, and false when
	 * there is no active network.
	 */
	public static boolean detector(Activity act) {
		
		ConnectivityManager manager = (ConnectivityManager) act.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (manager != null && networkInfo != null && networkInfo.isAvailable()) {
			return true;
			} else {
			return false;
			}

		}

	/**
	 * Returns true only if HttpUtil.getRequest returns non-null; any exception is printed and
	 * gives false.
	 */
	public static boolean isConnect(String url) {
		boolean conn = false;
		try {
			if (HttpUtil.getRequest(url) != null) {
				conn = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	/** 检查邮箱地址是否合法 */
	public static boolean isEmail(String strEmail) {
		String strPat = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$"; // 匹配邮箱
		Pattern p = Pattern.compile(strPat);
		Matcher m = p.matcher(strEmail);
	    return m.matches();
	}

	// 检查用户名和密码是否合法
	@SuppressLint("ShowToast")
	public static boolean isNameorpsw(Activity act, String userName, String psw) {
		// Checks run in order and stop at the first failure, which is shown as a toast. The
		// password must be 6 to 16 characters inclusive, so "abcde" (5) shows pwdErr. A null
		// userName or psw throws NullPointerException.
		if (userName.equals("")) {
			Toast .makeText(act, act.getString(R.string.usernameNull), 2000).show();
		} else if (!isEmail(userName)) {
			Toast .makeText(act, act.getString(R.string.usernameErr), 2000).show();
		} else if (psw.equals("")) {
			Toast .makeText(act, act.getString(R.string.pwdNull), 2000).show();
		} else if (psw.length() > 16 || psw.length() < 6) {
			Toast .makeText(act, act.getString(R.string.pwdErr), 2000).show();
		} else {
			return true;
		}
		return false;
	}

	@SuppressLint("ShowToast")
	public static boolean isEmailorNick(Activity act, String userName,
			String nickName) {
		// Checks run in the same order: empty username, then email format, then empty nickname.
		if (userName.equals("")) {
			Toast .makeText(act, act.getString(R.string.usernameNull), 2000).show();
		} else if (!isEmail(userName)) {
			Toast .makeText(act, act.getString(R.string.usernameErr), 2000).show();
		} else if (nickName.equals("")) {
			Toast .makeText(act, act.getString(R.string.nicknameNull), 2000).show();
		} else {
			return true;
		}
		return false;
	}

	// 登录用request
	public static boolean loginPro(String userName, String passWord) {
		// Succeeds only when the reply's userId is above zero. A network error, an unparsable
		// reply or a missing userId is printed and gives false.
		try {
			JSONObject jsonObject = query(userName, passWord);
			if (jsonObject.getInt("userId") > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static JSONObject query(String username, String password)
			throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userName", username);
		map.put("passWord", password);
		// Both values go to this fixed address through HttpUtil.postRequest. The whole reply body
		// is parsed as one JSON object, and any failure is thrown to the caller.
		String serverAddr = "http://localhost:8080/examples/";
		return new JSONObject(HttpUtil.postRequest(serverAddr, map));
	}

	/** 用HTTP接口上传邮箱与昵称 */
	public static boolean sendPro(String email, String nickName) {
		try {
			// Sends email and nickName as the userName and passWord fields. The reply is ignored,
			// so true means only that no exception occurred.
			query(email, nickName);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
