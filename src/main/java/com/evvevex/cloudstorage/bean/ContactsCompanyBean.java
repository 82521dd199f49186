package com.evvevex.cloudstorage.bean;

import android.text.TextUtils;

/**
 * 联系人公司: the company name and the job title.
 * Two entries are equal when both fields are, so a contact's HashSet holds each one once.
 */
public class ContactsCompanyBean {

	private String companyName;
	private String companyTitle;

	public ContactsCompanyBean(String companyName, String companyTitle) {
		this.companyName = companyName;
		this.companyTitle = companyTitle;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCompanyTitle() {
		return companyTitle;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContactsCompanyBean)) {
			return false;
		}
		ContactsCompanyBean other = (ContactsCompanyBean) o;
		return TextUtils.equals(companyName, other.companyName) && TextUtils.equals(companyTitle, other.companyTitle);
	}

	@Override
	public int hashCode() {
		return 31 * (companyName == null ? 0 : companyName.hashCode()) + (companyTitle == null ? 0 : companyTitle.hashCode());
	}
}
