package com.evvevex.cloudstorage.bean;

import android.text.TextUtils;

/**
 * 联系人地址: the formatted address and its type (a ContactsContract StructuredPostal.TYPE value).
 * Two entries are equal when both fields are, so a contact's HashSet holds each one once.
 */
public class ContactsAddressBean {

	private int addressType;
	private String addressValue;

	public ContactsAddressBean(int addressType, String addressValue) {
		this.addressType = addressType;
		this.addressValue = addressValue;
	}

	public int getAddressType() {
		return addressType;
	}

	public String getAddressValue() {
		return addressValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContactsAddressBean)) {
			return false;
		}
		ContactsAddressBean other = (ContactsAddressBean) o;
		return addressType == other.addressType && TextUtils.equals(addressValue, other.addressValue);
	}

	@Override
	public int hashCode() {
		return 31 * addressType + (addressValue == null ? 0 : addressValue.hashCode());
	}
}
