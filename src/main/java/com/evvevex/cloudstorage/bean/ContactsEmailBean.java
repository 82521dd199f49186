package com.evvevex.cloudstorage.bean;

import android.text.TextUtils;

/**
 * 联系人邮箱: the address and its type (the ContactsContract Email.TYPE value as text).
 * Two entries are equal when both fields are, so a contact's HashSet holds each one once.
 */
public class ContactsEmailBean {

	private String emailType;
	private String emailValue;

	public ContactsEmailBean(String emailType, String emailValue) {
		this.emailType = emailType;
		this.emailValue = emailValue;
	}

	public String getEmailType() {
		return emailType;
	}

	public String getEmailValue() {
		return emailValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContactsEmailBean)) {
			return false;
		}
		ContactsEmailBean other = (ContactsEmailBean) o;
		return TextUtils.equals(emailType, other.emailType) && TextUtils.equals(emailValue, other.emailValue);
	}

	@Override
	public int hashCode() {
		return 31 * (emailType == null ? 0 : emailType.hashCode()) + (emailValue == null ? 0 : emailValue.hashCode());
	}
}
