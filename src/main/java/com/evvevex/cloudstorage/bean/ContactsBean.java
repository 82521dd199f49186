package com.evvevex.cloudstorage.bean;

import android.text.TextUtils;

import java.util.HashSet;

/**
 * 联系人信息: one contact as read from the phone book (ContactsManager) or from a backup file
 * (ContactsDBHelper / DBUtil). Contacts are matched by name: two beans with the same name are
 * equal. The detail sets start empty, never null.
 */
public class ContactsBean {

	private String contactsId;
	private String contacts_raw_id;
	private String name;
	private String nameSpell;
	private String sortKey;
	private byte[] big_pic_data;
	private String brithdate;
	private String music;
	private String nickName;
	private String note;
	private HashSet<ContactsPhonenumBean> phonenums = new HashSet<ContactsPhonenumBean>();
	private HashSet<ContactsEmailBean> emails = new HashSet<ContactsEmailBean>();
	private HashSet<ContactsIMBean> ims = new HashSet<ContactsIMBean>();
	private HashSet<ContactsAddressBean> addresses = new HashSet<ContactsAddressBean>();
	private HashSet<ContactsCompanyBean> companies = new HashSet<ContactsCompanyBean>();

	/**
	 * Merges a backed-up copy of this contact into this (phone book) one before the phone book row
	 * is updated. The update adds every phone, email, IM and address the bean holds and rewrites
	 * its companies, so afterwards each set holds only the entries of other that this contact
	 * lacks. Returns -1 when other adds something (the contact needs updating), 0 when it adds
	 * nothing.
	 */
	public int mergeContactsInfo(ContactsBean other) {
		phonenums = missing(phonenums, other.phonenums);
		emails = missing(emails, other.emails);
		ims = missing(ims, other.ims);
		addresses = missing(addresses, other.addresses);
		companies = missing(companies, other.companies);
		boolean changed = !phonenums.isEmpty() || !emails.isEmpty() || !ims.isEmpty()
				|| !addresses.isEmpty() || !companies.isEmpty();
		return changed ? -1 : 0;
	}

	private static <T> HashSet<T> missing(HashSet<T> mine, HashSet<T> theirs) {
		HashSet<T> result = new HashSet<T>();
		if (theirs != null) {
			for (T item : theirs) {
				if (mine == null || !mine.contains(item)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ContactsBean)) {
			return false;
		}
		return TextUtils.equals(name, ((ContactsBean) o).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public String getContacts_raw_id() {
		return contacts_raw_id;
	}

	public void setContacts_raw_id(String contacts_raw_id) {
		this.contacts_raw_id = contacts_raw_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameSpell(String nameSpell) {
		this.nameSpell = nameSpell;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public byte[] getBig_pic_data() {
		return big_pic_data;
	}

	public void setBig_pic_data(byte[] big_pic_data) {
		this.big_pic_data = big_pic_data;
	}

	public String getBrithdate() {
		return brithdate;
	}

	public void setBrithdate(String brithdate) {
		this.brithdate = brithdate;
	}

	public String getMusic() {
		return music;
	}

	public void setMusic(String music) {
		this.music = music;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public HashSet<ContactsPhonenumBean> getPhonenums() {
		return phonenums;
	}

	public void setPhonenums(HashSet<ContactsPhonenumBean> phonenums) {
		this.phonenums = phonenums;
	}

	public HashSet<ContactsEmailBean> getEmails() {
		return emails;
	}

	public void setEmails(HashSet<ContactsEmailBean> emails) {
		this.emails = emails;
	}

	public HashSet<ContactsIMBean> getIms() {
		return ims;
	}

	public void setIms(HashSet<ContactsIMBean> ims) {
		this.ims = ims;
	}

	public HashSet<ContactsAddressBean> getAddresses() {
		return addresses;
	}

	public void setAddresses(HashSet<ContactsAddressBean> addresses) {
		this.addresses = addresses;
	}

	public HashSet<ContactsCompanyBean> getCompanies() {
		return companies;
	}

	public void setCompanies(HashSet<ContactsCompanyBean> companies) {
		this.companies = companies;
	}
}
