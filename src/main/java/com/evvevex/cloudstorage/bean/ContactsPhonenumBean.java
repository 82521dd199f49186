package com.evvevex.cloudstorage.bean;

import android.text.TextUtils;

/**
 * 联系人电话: the number and its type (the ContactsContract Phone.TYPE value as text).
 * Two entries are equal when both fields are, so a contact's HashSet holds each one once.
 */
public class ContactsPhonenumBean {

	private String phoneType;
	private String phoneNum;

	public ContactsPhonenumBean(String phoneType, String phoneNum) {
		this.phoneType = phoneType;
		this.phoneNum = phoneNum;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContactsPhonenumBean)) {
			return false;
		}
		ContactsPhonenumBean other = (ContactsPhonenumBean) o;
		return TextUtils.equals(phoneType, other.phoneType) && TextUtils.equals(phoneNum, other.phoneNum);
	}

	@Override
	public int hashCode() {
		return 31 * (phoneType == null ? 0 : phoneType.hashCode()) + (phoneNum == null ? 0 : phoneNum.hashCode());
	}
}
