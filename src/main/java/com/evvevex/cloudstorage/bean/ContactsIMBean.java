package com.evvevex.cloudstorage.bean;

import android.text.TextUtils;

/**
 * 联系人IM: the account and its protocol (the ContactsContract Im.PROTOCOL value as text).
 * Two entries are equal when both fields are, so a contact's HashSet holds each one once.
 */
public class ContactsIMBean {

	private String imType;
	private String imValue;

	public ContactsIMBean(String imType, String imValue) {
		this.imType = imType;
		this.imValue = imValue;
	}

	public String getImType() {
		return imType;
	}

	public String getImValue() {
		return imValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContactsIMBean)) {
			return false;
		}
		ContactsIMBean other = (ContactsIMBean) o;
		return TextUtils.equals(imType, other.imType) && TextUtils.equals(imValue, other.imValue);
	}

	@Override
	public int hashCode() {
		return 31 * (imType == null ? 0 : imType.hashCode()) + (imValue == null ? 0 : imValue.hashCode());
	}
}
