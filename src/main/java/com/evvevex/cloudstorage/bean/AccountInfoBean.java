/*
 * Holds a user's profile fields such as nickname, sex, signature and head figure. The account name
 * is routed through the shared SysApp.currentAccount.
 */
package com.evvevex.cloudstorage.bean;

import com.evvevex.cloudstorage.comm.SysApp;

public class AccountInfoBean {

	private String account = "";
	private String sex;
	private String nickname = "";
	private String photo;
	private String constellation;
	private String brithday;
	private String zodiac;
	private String qq;

	private HeadFigureBean figuer = new HeadFigureBean();
	private String signature = "";

	@Deprecated
	public void setAccount(String account) {
		// Besides the local field, the shared current account is updated, so every holder of
		// SysApp.currentAccount sees the new name.
		SysApp.currentAccount.setUserAccount(account);
		this.account = account;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setFiguer(HeadFigureBean figuer) {
		this.figuer = figuer;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Deprecated
	public String getAccount() {
		// Reads the shared account rather than the local field, so the stored login fallback of
		// CloudAccountBean.getUserAccount can be returned.
		return SysApp.currentAccount.getUserAccount();
	}

	public String getSex() {
		return sex;
	}

	public String getSignature() {
		return signature;
	}

	public HeadFigureBean getFigure() {
		return figuer;
	}

	public String getNickname() {
		return nickname;
	}
}
