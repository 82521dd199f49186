/*
 * Keeps the logged-in session's data: cookie, token, server addresses, user id, storage figures
 * and profile. Several getters fall back to values stored through SysApp.getSp() while their field
 * is still empty or "0", so the object can answer before a fresh login fills it.
 * setAccountInfoBean copies the account name and nickname from a profile bean into this object's
 * own fields.
 */
package com.evvevex.cloudstorage.bean;

import android.text.TextUtils;

import com.evvevex.cloudstorage.comm.SysApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 账号信息
 */
public class CloudAccountBean {
	private String cookie;
	private String token;
	private String strPin;
	private String strNormalIp;
	private String strLanIp;
	private String strWanIp;
	private String strClientIp;
	private String strProxyUrl;
	private String strPort;
	/**
	 * -1 until a user id is set.
	 */
	private int userId = -1;

	/**
	 * The string "0" marks a space value as not yet known; while it holds, the total and used
	 * getters try the stored values.
	 */
	private String cloudTerminalTotalSpace = "0";
	private String cloudTerminalURL = "";
	private String cloudTerminalUsedSpace = "0";
	private String cloudTerminalFreeSpace = "0";

	private String username;
	private String usernick;
	private String firmver = "";
	/**
	 * Starts at -6, which is the value reported until setLoginStatus is called.
	 */
	private int loginStatus = -6;

	private HeadFigureBean figure = new HeadFigureBean();
	private String signature = "";
	private AccountInfoBean accountInfoBean = new AccountInfoBean();

	//登陆状态
	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	/**
	 * A null or empty username falls back to the stored "login.user" entry, null when none is
	 * stored.
	 */
	public String getUserAccount() {
		String account = username;
		if (TextUtils.isEmpty(account)) {
			// The cast requires the stored value to be a String.
			account = (String) SysApp.getSp().get("login.user");
		}
		return account;
	}

	public void setUserAccount(String username) {
		this.username = username;
	}

	/**
	 * Same fallback for the nick, read from "UserNickName", null when none is stored.
	 */
	public String getUsernick() {
		String nick = usernick;
		if (TextUtils.isEmpty(nick)) {
			nick = (String) SysApp.getSp().get("UserNickName");
		}
		return nick;
	}

	public void setUserNick(String usernick) {
		this.usernick = usernick;
	}

	/**
	 * URL-encodes the cookie in UTF-8; if that encoding were unsupported, the raw cookie is
	 * returned. The cookie must be non-null, because URLEncoder.encode does not accept null.
	 */
	public String getEncodeCookie() {
		String target = cookie;
		try {
			target = URLEncoder.encode(cookie, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return target;
	}

	public String getCookie() {
		return cookie;
	}
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getStrPin() {
		return strPin;
	}

	public void setStrPin(String strPin) {
		this.strPin = strPin;
	}

	public String getStrNormalIp() {
		return strNormalIp;
	}

	public void setStrNormalIp(String strNormalIp) {
		this.strNormalIp = strNormalIp;
	}

	public String getStrLanIp() {
		return strLanIp;
	}

	public void setStrLanIp(String strLanIp) {
		this.strLanIp = strLanIp;
	}

	public String getStrWanIp() {
		return strWanIp;
	}

	public void setStrWanIp(String strWanIp) {
		this.strWanIp = strWanIp;
	}

	public String getStrClientIp() {
		return strClientIp;
	}

	public void setStrClientIp(String strClientIp) {
		this.strClientIp = strClientIp;
	}

	public String getStrProxyUrl() {
		return strProxyUrl;
	}

	public void setStrProxyUrl(String strProxyUrl) {
		this.strProxyUrl = strProxyUrl;
	}

	public String getStrPort() {
		return strPort;
	}

	public void setStrPort(String strPort) {
		this.strPort = strPort;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getCloudTerminalTotalSpace() {
		// A field still at "0" yields the stored "TerminalTotalSpace", turned into text by
		// String.valueOf, e.g. a stored 1024 gives "1024". With nothing stored, "0" is returned.
		if (cloudTerminalTotalSpace.equals("0")) {
			Object obj = SysApp.getSp().get("TerminalTotalSpace");
			if (obj != null) {
				return String.valueOf(obj);
			}
		}
		return cloudTerminalTotalSpace;
	}

	public void setCloudTerminalTotalSpace(String cloudTerminalTotalSpace) {
		this.cloudTerminalTotalSpace = cloudTerminalTotalSpace;
	}

	public String getCloudTerminalURL() {
		return cloudTerminalURL;
	}

	public void setCloudTerminalURL(String cloudTerminalURL) {
		this.cloudTerminalURL = cloudTerminalURL;
	}

	public String getCloudTerminalUsedSpace() {
		// Same fallback: while the field is still "0", a stored "TerminalUsedSpace" is returned.
		if (cloudTerminalUsedSpace.equals("0")) {
			Object obj = SysApp.getSp().get("TerminalUsedSpace");
			if (obj != null) {
				return String.valueOf(obj);
			}
		}
		return cloudTerminalUsedSpace;
	}

	public void setCloudTerminalUsedSpace(String cloudTerminalUsedSpace) {
		this.cloudTerminalUsedSpace = cloudTerminalUsedSpace;
	}

	/**
	 * Unlike total and used space, there is no stored fallback; "0" is returned until the value is
	 * set.
	 */
	public String getCloudTerminalFreeSpace() {
		return cloudTerminalFreeSpace;
	}

	public void setCloudTerminalFreeSpace(String cloudTerminalFreeSpace) {
		this.cloudTerminalFreeSpace = cloudTerminalFreeSpace;
	}

	public AccountInfoBean getAccountInfoBean() {
		return accountInfoBean;
	}

	/**
	 * accountInfoBean must be non-null, because its account and nickname are read immediately.
	 */
	public void setAccountInfoBean(AccountInfoBean accountInfoBean) {
		this.accountInfoBean = accountInfoBean;

		// getAccount reads SysApp.currentAccount, so this copies the shared account name, not a
		// value kept inside the profile bean.
		this.username = accountInfoBean.getAccount();
		// A profile with the default nickname "" leaves usernick empty, so getUsernick falls back
		// to the stored "UserNickName".
		this.usernick = accountInfoBean.getNickname();
	}

	public String getFirmver() {
		return firmver;
	}

	public void setFirmver(String firmver) {
		this.firmver = firmver;
	}

	public HeadFigureBean getFigure() {
		return figure;
	}

	public void setFigure(HeadFigureBean figuer) {
		this.figure = figuer;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
