/*
 * Reads and writes the device address book through the Android contacts provider, mapping provider
 * rows to and from ContactsBean objects. The fields covered are name, phones, emails, IMs,
 * addresses, companies, birthday, note, nickname, photo and ringtone. Writes mostly collect
 * ContentProviderOperation lists and apply them with applyBatch under ContactsContract.AUTHORITY.
 * New data rows point at their raw contact either by a literal raw id or by a back reference to a
 * raw-contact insert earlier in the same list. Reads start from the Contacts table, take the first
 * raw contact, then run a separate query per data kind keyed by contact id. The constructor stores
 * the Context in a static field that every instance and the static BatchAddContact share, so an
 * instance must exist before that static method runs.
 */
package com.evvevex.cloudstorage.managers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.evvevex.cloudstorage.bean.ContactsAddressBean;
import com.evvevex.cloudstorage.bean.ContactsBean;
import com.evvevex.cloudstorage.bean.ContactsCompanyBean;
import com.evvevex.cloudstorage.bean.ContactsEmailBean;
import com.evvevex.cloudstorage.bean.ContactsIMBean;
import com.evvevex.cloudstorage.bean.ContactsPhonenumBean;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 功能：联系人管理类
 */
public class ContactsManager {
	private final String T = "ContactsManager";
	private CommonLog log = LogFactory.createLog(T);
	/**
	 * Resolver cached by the constructor and used by most instance methods; getAllContacts fetches
	 * it again from mContext if it is null. Several methods instead declare a local resolver of
	 * the same name taken from mContext.
	 */
	private ContentResolver cr;
	/**
	 * Set only at the end of saveAllDataToLocal, after its loop finishes without an early return,
	 * and read back by getNum; it stays 0 until then.
	 */
	public int num = 0;
	/**
	 * Static, so the Context from the most recent constructor call is shared by every instance and
	 * by BatchAddContact.
	 */
	private static Context mContext;

	public ContactsManager(Context context) {
		// The constructor must run before any static use of mContext, including BatchAddContact.
		mContext = context;
		cr = mContext.getContentResolver();
	}

	public boolean clearLocalContacts() {
		return false;
	}

	/**
	 * 添加联系人信息
	 * 
	 * @param cb
	 */
	public boolean addContactInfo(ContactsBean cb) {
		// Writes one contact in two phases. First the raw contact row is inserted directly with
		// empty values so that its id is known. Then each data row is queued with that literal id
		// and applied as one batch. The raw insert happens before and outside the batch, so that
		// row stays even when applyBatch throws. Returns true only when the batch applies;
		// RemoteException and OperationApplicationException are printed and give false. A
		// NumberFormatException from a non-numeric phone or email type is not caught.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();
		Uri rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);
		// 然后获取raw_contact_id的值
		long rawContactId = ContentUris.parseId(rawContactUri);
		// The new raw id goes back into the bean, where updateContactImg and updateContactInfo
		// later read it to address this raw contact.
		cb.setContacts_raw_id(String.valueOf(rawContactId));

		// Looks up the aggregate contact the provider linked to the new raw contact. Its id is
		// stored in the bean and later selects the row for the ringtone update. If no row comes
		// back, the bean keeps whatever contact id it already had.
		Cursor cur = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + "=?",
				new String[] { String.valueOf(rawContactId) }, null);
		if (cur.moveToFirst()) {
			String contactId = cur.getString(0);
			cb.setContactsId(contactId);
		}
		cur.close();
		// Same data table as Data.CONTENT_URI, written as a literal. The plain keys raw_contact_id
		// and mimetype used with it name the same columns as Data.RAW_CONTACT_ID and
		// Data.MIMETYPE.
		Uri uri = Uri.parse("content://com.android.contacts/data");
		ContentProviderOperation op;
		// 姓名
		op = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withYieldAllowed(true)
				.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, cb.getName()).build();
		// The name row is queued unconditionally, with the bean's name as the given name. The
		// single-valued fields below are added only when non-null and non-empty.
		operations.add(op);
		// 保存生日信息
		String birthDate = cb.getBrithdate();
		// The birthday becomes an Event row of birthday type; the bean's string is stored as the
		// start date exactly as given.
		if (birthDate != null && !birthDate.equals("")) {
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthDate).withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_BIRTHDAY).build();
			operations.add(op);
		}
		// 保存便签
		String note = cb.getNote();
		if (note != null && !note.equals("")) {
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note).build();
			operations.add(op);
		}
		// 保存昵称
		String nickName = cb.getNickName();
		if (nickName != null && !nickName.equals("")) {
			// Nickname rows are marked TYPE_CUSTOM, the same type addNickName and updateOneContent
			// use.
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName).build();
			operations.add(op);
		}
		// 保存im
		HashSet<ContactsIMBean> ims = cb.getIms();
		// Each element of the set becomes its own data row, and an empty set adds nothing. The IM
		// protocol is written as the bean's type value unchanged.
		for (Iterator<ContactsIMBean> iterator = ims.iterator(); iterator.hasNext();) {
			ContactsIMBean im = iterator.next();
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.getImType()).withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getImValue()).build();
			operations.add(op);
		}
		// 保存地址
		HashSet<ContactsAddressBean> address = cb.getAddresses();
		for (Iterator<ContactsAddressBean> iterator = address.iterator(); iterator.hasNext();) {
			ContactsAddressBean ca = iterator.next();
			// The address type and formatted address are copied as they are; no street or city
			// fields are split out.
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ca.getAddressType())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ca.getAddressValue()).build();
			operations.add(op);
		}
		// 保存电话
		HashSet<ContactsPhonenumBean> phones = cb.getPhonenums();
		for (Iterator<ContactsPhonenumBean> iterator = phones.iterator(); iterator.hasNext();) {
			ContactsPhonenumBean cp = iterator.next();
			// Phone and email types are held as strings in the beans and parsed to int here. A
			// non-numeric type throws NumberFormatException while the list is still being built,
			// before anything in the batch runs.
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cp.getPhoneNum()).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(cp.getPhoneType())).build();
			operations.add(op);
		}
		// 保存公司
		HashSet<ContactsCompanyBean> company = cb.getCompanies();
		for (Iterator<ContactsCompanyBean> iterator = company.iterator(); iterator.hasNext();) {
			ContactsCompanyBean ca = iterator.next();
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, ca.getCompanyName()).withValue(ContactsContract.CommonDataKinds.Organization.TITLE, ca.getCompanyTitle()).build();
			operations.add(op);
		}
		// 保存邮箱
		HashSet<ContactsEmailBean> emails = cb.getEmails();
		for (Iterator<ContactsEmailBean> iterator = emails.iterator(); iterator.hasNext();) {
			ContactsEmailBean ce = iterator.next();
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true)
					.withValue("raw_contact_id", rawContactId).withValue("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, ce.getEmailValue()).withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.parseInt(ce.getEmailType())).build();
			operations.add(op);
		}
		// 保存头像图片
		byte[] data = cb.getBig_pic_data();
		// The photo row is flagged IS_SUPER_PRIMARY, which makes it the default photo for the
		// aggregate contact. It is queued only when the bean holds bytes.
		if (data != null) {
			log.d("pic data is in");
			op = ContentProviderOperation.newInsert(uri).withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withYieldAllowed(true).withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, data)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).build();

			operations.add(op);

		}
		// 保存铃声
		String music = cb.getMusic();
		if (music != null && !music.equals("")) {
			// The ringtone lives on the Contacts row, not in Data. So this is an update selected
			// by the contact id found above, rather than an insert keyed by the raw id.
			op = ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI).withSelection(
					ContactsContract.Contacts._ID + " =?", new String[] { cb.getContactsId() }).withYieldAllowed(true)
					.withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, music).build();
			operations.add(op);
		}
		try {
			// Every queued row goes in one call. Each op sets withYieldAllowed, so the provider
			// may yield between operations during a long batch.
			cr.applyBatch(ContactsContract.AUTHORITY, operations);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加联系人信息到联系人list中
	 * 
	 * @param cb
	 * @param operations
	 */
	public ArrayList<ContentProviderOperation> addContactOperation(ContactsBean cb, ArrayList<ContentProviderOperation> operations) {
		/* app提供的操作到ArrayList的业务方法 */
		Uri uri;
		// Appends the ops for one bean to the caller's list and returns that same list, without
		// applying anything. Unlike addContactInfo, it queues no photo or ringtone row. backRef is
		// the index the raw-contact insert will take in the list. Each data row passes it to
		// withValueBackReference, and the provider substitutes the id that insert produced when
		// the batch runs. Example: if operations already holds 5 ops, the raw insert lands at
		// index 5 and every data row for this bean points back to 5.
		int backRef = operations.size();
		// Raw contact with null account name and type, so it is not tied to any account.
		operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_name", null)
				.withValue("account_type", null).build());

		uri = Uri.parse("content://com.android.contacts/data");
		ContentProviderOperation op;

		// getName must be non-null here: trim is called on it, so a null name throws
		// NullPointerException after the raw insert is already in the list.
		String name = cb.getName();
		name.trim().lastIndexOf(' ');

		// The name row takes its raw id from the back reference, not from a literal id as
		// addContactInfo does.
		op = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRef)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, cb.getName()).build();
		operations.add(op);
		// 保存生日信息
		String birthDate = cb.getBrithdate();
		if (birthDate != null && !birthDate.equals("")) {
			// Same birthday row as in addContactInfo, keyed by the back reference.
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthDate)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_BIRTHDAY).build();
			operations.add(op);
		}
		// 保存便签
		String note = cb.getNote();
		if (note != null && !note.equals("")) {
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note).build();
			operations.add(op);
		}
		// 保存昵称
		String nickName = cb.getNickName();
		if (nickName != null && !nickName.equals("")) {
			// The nickname row here sets only the name and carries no TYPE column.
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName).build();
			operations.add(op);
		}
		// 保存im
		HashSet<ContactsIMBean> ims = cb.getIms();
		for (Iterator<ContactsIMBean> iterator = ims.iterator(); iterator.hasNext();) {
			ContactsIMBean im = iterator.next();
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.getImType())
					.withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getImValue()).build();
			operations.add(op);
		}
		// 保存地址
		HashSet<ContactsAddressBean> address = cb.getAddresses();
		for (Iterator<ContactsAddressBean> iterator = address.iterator(); iterator.hasNext();) {
			ContactsAddressBean ca = iterator.next();
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ca.getAddressType())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ca.getAddressValue()).build();
			operations.add(op);
		}
		// 保存电话

		HashSet<ContactsPhonenumBean> phones = cb.getPhonenums();
		for (Iterator<ContactsPhonenumBean> iterator = phones.iterator(); iterator.hasNext();) {
			ContactsPhonenumBean cp = iterator.next();
			// Phone and email types are parsed with Integer.parseInt. A non-numeric value throws
			// and leaves this bean's ops half-appended to the caller's list.
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cp.getPhoneNum())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(cp.getPhoneType())).build();
			operations.add(op);
		}
		// 保存公司
		HashSet<ContactsCompanyBean> company = cb.getCompanies();
		for (Iterator<ContactsCompanyBean> iterator = company.iterator(); iterator.hasNext();) {
			ContactsCompanyBean ca = iterator.next();
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, ca.getCompanyName())
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, ca.getCompanyTitle()).build();
			operations.add(op);
		}
		// 保存邮箱
		HashSet<ContactsEmailBean> emails = cb.getEmails();
		for (Iterator<ContactsEmailBean> iterator = emails.iterator(); iterator.hasNext();) {
			ContactsEmailBean ce = iterator.next();
			op = ContentProviderOperation.newInsert(uri).withYieldAllowed(true).withValueBackReference("raw_contact_id", backRef)
					.withValue("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, ce.getEmailValue())
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.parseInt(ce.getEmailType())).build();
			operations.add(op);
		}

		// Returns the list object it was given, now longer. Callers holding both references see
		// one list.
		return operations;
	}

	public void addContact(ContactsBean bean) {
		// Hands this bean and the cached resolver to NativeContactImpl; nothing is returned to the
		// caller.
		NativeContactImpl nativeImpl = new NativeContactImpl();
		nativeImpl.addContact(bean, cr);
	}

	/**
	 * 执行添加昵称操作
	 * 
	 * @param rawContactId
	 * @param content
	 */
	public Uri addNickName(long rawContactId, String content) {
		// Direct single-row insert, outside any batch, that ties a custom-type nickname to an
		// existing raw contact id. Returns the Uri of the new data row as the provider gives it.
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		// 写入昵称内容
		values.put(ContactsContract.CommonDataKinds.Nickname.NAME, content);
		// 内容类型
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM);
		return cr.insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/**
	 * 获取联系人
	 */
	public ArrayList<ContactsBean> getAllContacts() {
		// Builds a full bean for each aggregate contact, ordered by display name with localized
		// collation. Each contact costs separate queries for raw id, birthday, phones and photo,
		// emails, IMs, addresses, companies, notes and nicknames. The query count therefore grows
		// with the number of contacts. Contacts with a null display name or no raw contact are
		// left out of the result.
		ArrayList<ContactsBean> beans = new ArrayList<ContactsBean>();

		// Restores the cached resolver from the static context if it has been cleared.
		if (cr == null) {
			cr = mContext.getContentResolver();
		}
		// These timestamps bracket only the main contacts query, not the per-contact queries
		// below.
		log.i("query before time:" + System.currentTimeMillis());
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		log.i("query after time:" + System.currentTimeMillis());
		// The loop is a do-while entered after moveToFirst. Each continue below jumps to the
		// moveToNext test, so a skipped contact moves on to the next row.
		if (cur != null && cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex(Contacts._ID);
			int displayNameColumn = cur.getColumnIndex(Contacts.DISPLAY_NAME);
			do {
				log.v("do  time:" + System.currentTimeMillis());
				// Get the field values
				ContactsBean cb = new ContactsBean();
				String contactId = cur.getString(idColumn);
				cb.setContactsId(contactId);
				String disPlayName = null;
				// Any exception while reading the name is swallowed and leaves disPlayName null.
				// The contact is then skipped the same way as one with a real null name.
				try {
					disPlayName = cur.getString(displayNameColumn);
				} catch (Exception e) {
				}
				if (disPlayName != null) {
					cb.setName(disPlayName);
				} else {
					continue;
				}

				// Only the first raw contact of the aggregate is used. The birthday below is found
				// by this raw id alone, while the later kinds go by contact id and see rows from
				// every raw contact merged into it.
				Cursor rawCursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
						new String[] { String.valueOf(contactId) }, null);
				// 没有原始联系人时跳过该联系人
				if (rawCursor == null || !rawCursor.moveToFirst()) {
					continue;
				}
				String rawContactId = rawCursor.getString(rawCursor.getColumnIndex(RawContacts._ID));
				cb.setContacts_raw_id(rawContactId);
				String[] projection = new String[] { ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
						ContactsContract.CommonDataKinds.Event.START_DATE, };

				// The selection is built by string concatenation: Event mimetype, birthday type
				// and the raw id inlined. Only the first matching row is read, so a contact with
				// two birthday events keeps one of them.
				String selection = Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and "
						+ ContactsContract.CommonDataKinds.Event.TYPE + "='"
						+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + "' and "
						+ ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " = " + rawContactId;
				Cursor birthdayCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
				if (birthdayCursor != null && birthdayCursor.moveToFirst()) {
					String birthday = birthdayCursor.getString(birthdayCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
					if (birthday != null) {
						cb.setBrithdate(birthday);
					}
				}
				birthdayCursor.close();
				rawCursor.close();
				// HAS_PHONE_NUMBER comes from the all-column contacts query. It gates both the
				// phone query and the photo lookup, so a contact with no phone gets no photo data
				// from this method.
				int phoneCount = cur.getInt(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

				if (phoneCount > 0) {
					HashSet<ContactsPhonenumBean> phonenums = new HashSet<ContactsPhonenumBean>();
					// The phone cursor is shared. GetLinkManPhoto moves it to the first row, and
					// the loop below calls moveToFirst again, so every phone row is still read.
					Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);

					// 查询图片信息
					cb.setBig_pic_data(GetLinkManPhoto(phones));

					if (phones != null) {
						if (phones.moveToFirst()) {
							do {
								String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
								String phoneType = phones.getString(phones.getColumnIndex(Phone.TYPE));
								// Type and number are kept as the strings the cursor returns;
								// duplicates collapse according to how ContactsPhonenumBean
								// defines equality.
								phonenums.add(new ContactsPhonenumBean(phoneType, phoneNumber));
							} while (phones.moveToNext());
						}
					}

					cb.setPhonenums(phonenums);
					phones.close();
				}

				// emails
				HashSet<ContactsEmailBean> cEmails = new HashSet<ContactsEmailBean>();
				// Email rows are filtered by contact id inlined into the selection rather than
				// passed as an argument.
				Cursor emails = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + contactId, null, null);
				if (emails != null && emails.moveToFirst()) {
					do {
						String emailType = emails.getString(emails.getColumnIndex(Email.TYPE));
						String emailValue = emails.getString(emails.getColumnIndex(Email.DATA));
						cEmails.add(new ContactsEmailBean(emailType, emailValue));
					} while (emails.moveToNext());
				}
				cb.setEmails(cEmails);
				emails.close();
				// ===============获取IM信息======================
				Cursor IMs = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, Im.PROTOCOL, Im.DATA }, ContactsContract.Data.CONTACT_ID
						+ "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'",

				new String[] { contactId }, null);

				// IM rows come from the generic Data table, filtered by contact id and the IM
				// mimetype.
				HashSet<ContactsIMBean> cims = new HashSet<ContactsIMBean>();
				if (IMs != null) {
					if (IMs.moveToFirst()) {
						do {
							String type = IMs.getString(IMs.getColumnIndex(Im.PROTOCOL));
							String date = IMs.getString(IMs.getColumnIndex(Im.DATA));
							cims.add(new ContactsIMBean(type, date));
						} while (IMs.moveToNext());
					}
				}
				cb.setIms(cims);
				IMs.close();
				// =============获取地址信息=============================================================

				Cursor address = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, Email.CONTACT_ID + " = "
						+ contactId, null, null);

				// The address query filters on Email.CONTACT_ID, which names the same contact_id
				// column that every data kind shares.
				HashSet<ContactsAddressBean> addresses = new HashSet<ContactsAddressBean>();
				if (address != null) {
					if (address.moveToFirst()) {
						do {

							String type = address.getString(address.getColumnIndex(StructuredPostal.TYPE));
							String formatAddress = address.getString(address.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));

							// An empty or null type falls back to "1" and an empty address to "",
							// so parseInt never sees an empty type and the bean never holds a null
							// address. Example: a row with TYPE null and FORMATTED_ADDRESS "Main
							// St" becomes ContactsAddressBean(1, "Main St").
							if (TextUtils.isEmpty(type)) {
								type = "1";
							}

							if (TextUtils.isEmpty(formatAddress)) {
								formatAddress = "";
							}
							addresses.add(new ContactsAddressBean(Integer.parseInt(type), formatAddress));
						} while (address.moveToNext());
					}
				}
				cb.setAddresses(addresses);
				address.close();
				// ==============获取公司信息===========================================================
				Cursor organizations = cr.query(Data.CONTENT_URI, new String[] { Data._ID, Organization.COMPANY, Organization.TITLE },
						Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", new String[] { contactId }, null);

				// Company and title pairs go into a set, one bean per organization row.
				HashSet<ContactsCompanyBean> companies = new HashSet<ContactsCompanyBean>();
				if (organizations != null) {
					if (organizations.moveToFirst()) {
						do {
							String company = organizations.getString(organizations.getColumnIndex(Organization.COMPANY));
							String title = organizations.getString(organizations.getColumnIndex(Organization.TITLE));
							ContactsCompanyBean ccb = new ContactsCompanyBean(company, title);
							companies.add(ccb);
						} while (organizations.moveToNext());
					}
				}
				cb.setCompanies(companies);
				organizations.close();
				// =========获取便签===================================================================
				Cursor notes = cr.query(Data.CONTENT_URI, new String[] { Data._ID, Note.NOTE }, Data.CONTACT_ID + "=? AND "

						+ Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'", new String[] { contactId }, null);

				// setNote runs for each matching row, so a contact with several note rows keeps
				// the last one the cursor returns.
				if (notes != null) {
					if (notes.moveToFirst()) {
						do {
							String noteinfo = notes.getString(notes.getColumnIndex(Note.NOTE));
							cb.setNote(noteinfo);
						} while (notes.moveToNext());
					}
				}
				notes.close();

				// =============获取昵称信息=============================================================

				Cursor nicknames = cr.query(Data.CONTENT_URI, new String[] { Data._ID, Nickname.NAME }, Data.CONTACT_ID + "=? AND "
						+ Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", new String[] { contactId }, null);

				// As with notes, the last nickname row read overwrites earlier ones.
				if (nicknames != null) {
					if (nicknames.moveToFirst()) {
						do {
							String nickname_ = nicknames.getString(nicknames.getColumnIndex(Nickname.NAME));
							cb.setNickName(nickname_);
						} while (nicknames.moveToNext());
					}
				}
				nicknames.close();
				// A bean is added only after every kind has been gathered; skipped contacts never
				// reach this line.
				beans.add(cb);
			} while (cur.moveToNext());
		}
		cur.close();
		return beans;
	}

	private byte[] GetLinkManPhoto(Cursor phone) {

		// Reads a contact's photo bytes. PHOTO_ID on the first row of the given phone cursor is
		// the _ID of the photo data row, which is then queried for its PHOTO blob. Returns null
		// when the cursor is empty or the id is 0 or less. The cursor must be non-null, and it is
		// left positioned on its first row.
		if (phone.moveToFirst()) {
			int photoid = phone.getInt(phone.getColumnIndex(Phone.PHOTO_ID));
			if (photoid > 0) {

				// The photo row is looked up by its own _ID through a fresh resolver from the
				// static context.
				Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID + "=" + photoid, null,
						null);
				// When PHOTO_ID is positive, the photo row is taken to be present; getBlob reads
				// column 0, the only column projected.
				c.moveToFirst();
				byte[] blob = c.getBlob(0);
				c.close();

				return blob;

			}
		}
		return null;

	}

	/**
	 * 获取联系人列表
	 */
	public ArrayList<ContactsBean> getListContacts() {
		// 得到ContentResolver对象
		ContentResolver cr = mContext.getContentResolver();
		// Light listing: only id, name, phone flag and sort key are queried, ordered by the
		// primary sort key with localized collation. Only contacts whose HAS_PHONE_NUMBER reads
		// "1" and whose name is non-null become beans. Their phones are then filled in by
		// Pad_FirstPhone in one pass over all phone rows.
		ArrayList<ContactsBean> beans = new ArrayList<ContactsBean>();
		// 取得电话本中开始一项的光标
		Cursor cursor = cr.query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.SORT_KEY_PRIMARY }, null, null,
				Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");

		// The cursor starts before the first row, so a plain while on moveToNext visits every row.
		while (cursor.moveToNext()) {
			String has_phone_number = cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
			if (has_phone_number.equals("1")) {

				// 取得联系人名字
				String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				if (name != null) {
					String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));

					// The sort key joins the display name, a space and the spelling from cn2Spell.
					// For a name N whose spelling comes back as S, the key is "N S".
					String nameSpell = StringUtil.cn2Spell(name);
					String sort_key = name + " " + nameSpell;

					has_phone_number = cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

					ContactsBean cb = new ContactsBean();
					cb.setContactsId(contactId);
					cb.setName(name);
					cb.setSortKey(sort_key);
					cb.setNameSpell(nameSpell);

					beans.add(cb);
				}
			}
		}

		cursor.close();
		// Phones are attached after the contacts cursor is closed, matched by contact id.
		Pad_FirstPhone(beans);
		return beans;
	}

	public ContactsBean getUpdatedContactsbean(ContactsBean cb) {
		// Refreshes the given bean in place from the provider by its contact id and returns that
		// same object. If no contact has that id, only the cursor is closed and the bean is
		// returned as it came in. Fields are overwritten kind by kind, with the same per-kind
		// queries as getAllContacts.
		ContentResolver cr = mContext.getContentResolver();
		String strId = cb.getContactsId();
		// The contact id is inlined into the selection unquoted, so it must be a numeric string.
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, Contacts._ID + " = " + strId, null, Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC");

		if (cur.moveToFirst()) {

			int idColumn = cur.getColumnIndex(Contacts._ID);
			int displayNameColumn = cur.getColumnIndex(Contacts.DISPLAY_NAME);
			// 获取联系人id
			String contactId = cur.getString(idColumn);
			cb.setContactsId(contactId);
			// 获取联系人name
			String disPlayName = cur.getString(displayNameColumn);
			cb.setName(disPlayName);
			// 获取raw_id
			Cursor rawCursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
					new String[] { String.valueOf(contactId) }, null);

			String rawContactId;
			// Reads the first raw contact's id; the birthday lookup below depends on it.
			rawCursor.moveToFirst();
			rawContactId = rawCursor.getString(rawCursor.getColumnIndex(RawContacts._ID));
			rawCursor.close();
			cb.setContacts_raw_id(rawContactId);
			// 获取生日
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Event.START_DATE, };

			String selection = Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and "
					+ ContactsContract.CommonDataKinds.Event.TYPE + "='" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
					+ "' and " + ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " = " + rawContactId;
			Cursor birthdayCursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
			if (birthdayCursor.moveToFirst()) {
				String birthday = birthdayCursor.getString(birthdayCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
				if (birthday != null) {
					cb.setBrithdate(birthday);
				}
			}
			birthdayCursor.close();
			// As in getAllContacts, HAS_PHONE_NUMBER gates both the phone rows and the photo.
			int phoneCount = cur.getInt(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
			// 获取铃声
			String music = cur.getString(cur.getColumnIndex(Contacts.CUSTOM_RINGTONE));
			cb.setMusic(music);

			if (phoneCount > 0) {
				HashSet<ContactsPhonenumBean> phonenums = new HashSet<ContactsPhonenumBean>();
				// GetLinkManPhoto moves this cursor first; the moveToFirst below resets it so
				// every phone row is read.
				Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
				// 图片
				cb.setBig_pic_data(GetLinkManPhoto(phones));

				if (phones.moveToFirst()) {
					do {
						String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						String phoneType = phones.getString(phones.getColumnIndex(Phone.TYPE));
						phonenums.add(new ContactsPhonenumBean(phoneType, phoneNumber));
					} while (phones.moveToNext());
				}

				cb.setPhonenums(phonenums);
				phones.close();
			}

			// emails
			HashSet<ContactsEmailBean> cEmails = new HashSet<ContactsEmailBean>();
			Cursor emails = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + contactId, null, null);
			if (emails.moveToFirst()) {
				do {
					String emailType = emails.getString(emails.getColumnIndex(Email.TYPE));
					String emailValue = emails.getString(emails.getColumnIndex(Email.DATA));
					cEmails.add(new ContactsEmailBean(emailType, emailValue));
				} while (emails.moveToNext());
			}
			cb.setEmails(cEmails);
			emails.close();
			// //===============获取IM信息======================
			Cursor IMs = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, Im.PROTOCOL,

					Im.DATA

					}, ContactsContract.Data.CONTACT_ID + "=? AND "

					+ ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'",

			new String[] { contactId }, null);

			HashSet<ContactsIMBean> cims = new HashSet<ContactsIMBean>();
			if (IMs.moveToFirst()) {
				do {
					String type = IMs.getString(IMs.getColumnIndex(Im.PROTOCOL));
					String date = IMs.getString(IMs.getColumnIndex(Im.DATA));

					cims.add(new ContactsIMBean(type, date));

				} while (IMs.moveToNext());
			}
			cb.setIms(cims);
			IMs.close();
			// //=============获取地址信息=============================================================

			Cursor address = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
					Email.CONTACT_ID + " = " + contactId, null, null);

			HashSet<ContactsAddressBean> addresses = new HashSet<ContactsAddressBean>();
			if (address.moveToFirst()) {
				do {

					String type = address.getString(address.getColumnIndex(StructuredPostal.TYPE));
					String formatAddress = address.getString(address.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
					// TYPE is parsed with no default here, so a null or empty type throws
					// NumberFormatException and ends the refresh.
					addresses.add(new ContactsAddressBean(Integer.parseInt(type), formatAddress));

				} while (address.moveToNext());
			}
			cb.setAddresses(addresses);
			address.close();
			// //==============获取公司信息===========================================================
			Cursor organizations = cr.query(Data.CONTENT_URI, new String[] { Data._ID, Organization.COMPANY, Organization.TITLE },
					Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", new String[] { contactId }, null);

			HashSet<ContactsCompanyBean> companies = new HashSet<ContactsCompanyBean>();
			// As elsewhere, each organization row becomes one company bean in the set.
			if (organizations.moveToFirst()) {
				do {
					String company = organizations.getString(organizations.getColumnIndex(Organization.COMPANY));
					String title = organizations.getString(organizations.getColumnIndex(Organization.TITLE));
					companies.add(new ContactsCompanyBean(company, title));

				} while (organizations.moveToNext());
			}
			cb.setCompanies(companies);
			organizations.close();
			// =========获取便签===================================================================
			Cursor notes = cr.query(Data.CONTENT_URI, new String[] { Data._ID, Note.NOTE }, Data.CONTACT_ID + "=? AND "

			+ Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'", new String[] { contactId },
					null);

			// With several note rows the last one read wins; nicknames below behave the same way.
			if (notes.moveToFirst()) {
				do {
					String noteinfo = notes.getString(notes.getColumnIndex(Note.NOTE));
					cb.setNote(noteinfo);
				} while (notes.moveToNext());
			}
			notes.close();

			// =============获取昵称信息=============================================================

			Cursor nicknames = cr.query(Data.CONTENT_URI, new String[] { Data._ID, Nickname.NAME }, Data.CONTACT_ID + "=? AND "
					+ Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", new String[] { contactId }, null);

			if (nicknames.moveToFirst()) {
				do {
					String nickname_ = nicknames.getString(nicknames.getColumnIndex(Nickname.NAME));
					cb.setNickName(nickname_);
				} while (nicknames.moveToNext());
			}
			nicknames.close();
			// =================联系人音乐信息====================================================
			Cursor musicCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE }, ContactsContract.Contacts._ID + "=?", new String[] { contactId },
					null);
			// Only the first row is read; a null ringtone is stored as null.
			if (musicCursor.moveToFirst()) {

				String musicPath = musicCursor.getString(musicCursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));

				cb.setMusic(musicPath);

			}
			musicCursor.close();

		}
		cur.close();
		return cb;

	}

	/**
	 * 获取所有联系人手机号码
	 * 
	 * @param list_ShowData
	 */
	private void Pad_FirstPhone(List<ContactsBean> list_ShowData) {
		// Adds each phone number in the Data table to the bean with the matching contact id. Each
		// phone row is compared against every bean in the list, so the work grows as phone rows
		// times beans. Each number is added with type "2" whatever its stored type, and a null
		// number becomes "". Rows whose contact has no bean in the list are ignored.
		ContentResolver cr = mContext.getContentResolver();
		Cursor phones = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.NUMBER },
				ContactsContract.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'", null, null);

		while (phones.moveToNext()) {
			String contactId = phones.getString(phones.getColumnIndex(Phone.CONTACT_ID));
			String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			for (ContactsBean productResultListBean : list_ShowData) {
				if (productResultListBean.getContactsId().equals(contactId)) {
					phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (phoneNumber == null)
						phoneNumber = "";
					HashSet<ContactsPhonenumBean> hs = productResultListBean.getPhonenums();
					// The fixed type "2" applies to every added entry. A contact with three
					// numbers gains three entries, subject to how ContactsPhonenumBean defines
					// equality in the set.
					hs.add(new ContactsPhonenumBean("2", phoneNumber));
					productResultListBean.setPhonenums(hs);
				}
			}
		}
		phones.close();

	}

	public void delAllContact() {
		// The selection _id!=-1 matches every raw contact row with an id other than -1.
		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		cr.delete(uri, "_id!=-1", null);

	}

	/**
	 * 保存到本地
	 * 
	 * @param locaBeans
	 */
	public boolean saveAllDataToLocal(List<ContactsBean> locaBeans) {

		// Saves the beans one at a time, each with its own applyBatch call. A failure on one bean
		// returns false at once, while beans saved earlier stay saved and num is left unchanged.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> arr = new ArrayList<ContentProviderOperation>();
		// i starts at 0 and rises once per bean, so num ends equal to the number of beans saved;
		// 3 beans give 3.
		int i = 0;

		for (Iterator<ContactsBean> iterator = locaBeans.iterator(); iterator.hasNext();) {
			i++;
			ContactsBean cb = iterator.next();
			// addContactOperation appends to operations and returns that same list, so arr and
			// operations are one object. Clearing arr after the batch empties operations too, so
			// the next bean's backRef is 0 again and each batch holds a single bean's ops.
			arr = addContactOperation(cb, operations);
			log.d("operations.size(): " + operations.size());
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, arr);
				arr.clear();

			} catch (RemoteException e) {
				log.d("RemoteException: " + e);
				return false;
			} catch (OperationApplicationException e) {
				log.d("OperationApplicationException: " + e);
				return false;
			}
		}
		num = i;
		// operations is already empty at this point, so this last batch carries no operations; its
		// outcome alone decides the final return value.
		operations.clear();
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, operations);
			return true;
		} catch (RemoteException e) {
			log.d("RemoteException: " + e);
			return false;
		} catch (OperationApplicationException e) {
			log.d("OperationApplicationException: " + e);
			return false;
		}
	}

	/**
	 * 获取添加到联系人的个数
	 */
	public int getNum() {
		return num;
	}

	public static void BatchAddContact(List<ContactsBean> list) throws RemoteException, OperationApplicationException {
		// Builds one batch holding every contact in the list and applies it once through the
		// static context, so the constructor must have run first. Failures reach the caller as
		// RemoteException or OperationApplicationException. A non-numeric phone or email type
		// throws NumberFormatException before anything is applied.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (ContactsBean contact : list) {

			// Back-reference index for this contact's rows. Example: a first contact with two
			// phones and nothing else fills ops 0 to 3 with raw insert, name, phone and phone, so
			// the second contact's raw insert index is 4.
			int rawContactInsertIndex = ops.size();
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.withYieldAllowed(true).build());
			// The name value is keyed by Phone.NUMBER, which is the data1 column; in a
			// structured-name row, data1 is the display-name column.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Contacts.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Contacts.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							contact.getName()).withYieldAllowed(true).build());

			HashSet<ContactsPhonenumBean> phones = contact.getPhonenums();
			for (Iterator<ContactsPhonenumBean> iterator = phones.iterator(); iterator
					.hasNext();) {
				ContactsPhonenumBean cp = iterator.next();
				// Each phone row also sets an empty label alongside the parsed numeric type.
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Contacts.Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, cp.getPhoneNum())
						.withValue(Phone.TYPE, Integer.parseInt(cp.getPhoneType()))
						.withValue(Phone.LABEL, "").withYieldAllowed(true).build());
			}

			HashSet<ContactsCompanyBean> company = contact.getCompanies();
			for (Iterator<ContactsCompanyBean> iterator = company.iterator(); iterator.hasNext();) {
				ContactsCompanyBean ca = iterator.next();
				ContentProviderOperation op = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withYieldAllowed(true)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, ca.getCompanyName())
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, ca.getCompanyTitle()).build();
				ops.add(op);
			}

			// 保存生日信息
			String birthDate = contact.getBrithdate();
			if (birthDate != null && !birthDate.equals("")) {
				// The birthday row matches the Event layout used by addContactInfo.
				ContentProviderOperation op = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthDate)
						.withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_BIRTHDAY).build();
				ops.add(op);
			}

			// //保存email
			HashSet<ContactsEmailBean> emails = contact.getEmails();
			for (Iterator<ContactsEmailBean> iterator = emails.iterator(); iterator.hasNext();) {
				ContactsEmailBean ce = iterator.next();
				ContentProviderOperation op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, ce.getEmailValue())
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.parseInt(ce.getEmailType())).build();
				ops.add(op);
			}
			// ===============保存IM信息======================
			HashSet<ContactsIMBean> ims = contact.getIms();
			for (Iterator<ContactsIMBean> iterator = ims.iterator(); iterator.hasNext();) {
				ContactsIMBean im = iterator.next();
				ContentProviderOperation op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.getImType())
						.withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getImValue()).build();
				ops.add(op);
			}
			// ==============保存昵称===========================================================

			String nickName = contact.getNickName();
			if (nickName != null && !nickName.equals("")) {
				// The nickname row is marked TYPE_CUSTOM, as in addContactInfo.
				ContentProviderOperation op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM)
						.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName).build();
				ops.add(op);
			}

			// ==============保存便签===========================================================

			String note = contact.getNote();
			if (note != null && !note.equals("")) {
				ContentProviderOperation op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)

				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note).build();
				ops.add(op);
			}

			// //=============保存地址信息=============================================================
			HashSet<ContactsAddressBean> address = contact.getAddresses();
			for (Iterator<ContactsAddressBean> iterator = address.iterator(); iterator.hasNext();) {
				ContactsAddressBean ca = iterator.next();
				ContentProviderOperation op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ca.getAddressType())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ca.getAddressValue()).build();
				ops.add(op);
			}

		}

		if (ops != null) {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}

	}

	public void updateOneContent(ContactsBean contact, ArrayList<ContentProviderOperation> ops) {

		// Queues update ops, not inserts, for an existing contact, and applies nothing. Rows are
		// matched by contact id plus mimetype and, for email, IM, nickname and address, by a type
		// value. Phones are not touched. A bean value whose type has no existing row matches
		// nothing and changes nothing.
		String sourceId = contact.getContactsId();
		// //==============保存公司===========================================================

		HashSet<ContactsCompanyBean> company = contact.getCompanies();
		for (Iterator<ContactsCompanyBean> iterator = company.iterator(); iterator.hasNext();) {
			ContactsCompanyBean ca = iterator.next();

			// The selection has no type, so every organization row of the contact receives this
			// company's values. With several companies in the set, the op queued last decides what
			// remains.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)

			.withSelection(

			"" + ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? ",
					new String[] {
							sourceId,

							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE

					}).withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, ca.getCompanyName())
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, ca.getCompanyTitle()).build());

		}

		// //保存mail
		HashSet<ContactsEmailBean> emails = contact.getEmails();
		for (Iterator<ContactsEmailBean> iterator = emails.iterator(); iterator.hasNext();) {
			ContactsEmailBean ce = iterator.next();

			// Email rows are matched by the type string exactly as the bean holds it, and only the
			// address value is replaced.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true).withSelection(

			ContactsContract.Data.CONTACT_ID + " =? " + "   AND  " + ContactsContract.Data.MIMETYPE + "=? AND "
					+ ContactsContract.CommonDataKinds.Email.TYPE + " =? ",
					new String[] {
							sourceId,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
							ce.getEmailType()

					}).withValue(ContactsContract.CommonDataKinds.Email.DATA, ce.getEmailValue()).build());
		}
		// 保存IM信息
		HashSet<ContactsIMBean> ims = contact.getIms();
		for (Iterator<ContactsIMBean> iterator = ims.iterator(); iterator.hasNext();) {
			ContactsIMBean im = iterator.next();
			// IM rows are matched by protocol, so each protocol keeps one updated value per bean
			// entry.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true).withSelection(

			ContactsContract.Data.CONTACT_ID + " =?  AND " + ContactsContract.Data.MIMETYPE + " =?  AND "
					+ ContactsContract.CommonDataKinds.Im.PROTOCOL + " =? ",
					new String[] {
							sourceId,

							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,

							im.getImType()

					}).withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getImValue()).build());
		}

		// ==============保存昵称===========================================================
		String nickName = contact.getNickName();
		if (nickName != null && !nickName.equals("")) {
			// Only nickname rows stored with TYPE_CUSTOM match; nicknames of other types are not
			// updated.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)

			.withSelection(

			ContactsContract.Data.CONTACT_ID + " =?  AND " + ContactsContract.Data.MIMETYPE + " =?  AND "
					+ ContactsContract.CommonDataKinds.Nickname.TYPE + " =? ", new String[] {

			sourceId,

			ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, String.valueOf(
							ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM)

					}).withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName).build());

		}

		// //=============保存地址信息=============================================================
		HashSet<ContactsAddressBean> address = contact.getAddresses();
		for (Iterator<ContactsAddressBean> iterator = address.iterator(); iterator.hasNext();) {
			ContactsAddressBean ca = iterator.next();
			// The numeric address type is turned into a string for the selection argument, and
			// only the formatted address is replaced.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withYieldAllowed(true)
					.withSelection(
							ContactsContract.Data.CONTACT_ID + " =? AND " + " " + ContactsContract.Data.MIMETYPE + " " + " =? AND "
									+ ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " =? ",
							new String[] {
									sourceId,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
									String.valueOf(ca.getAddressType())

							})
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ca.getAddressValue())
					.build());
		}
		// ==============保存便签===========================================================
		String note = contact.getNote();
		if (note != null && !note.equals("")) {
			// The selection has no type, so the note text replaces every note row the contact has.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true).withSelection(

			ContactsContract.Data.CONTACT_ID + " =?  AND " + ContactsContract.Data.MIMETYPE + " =? ",
					new String[] { sourceId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE }).withValue(
					ContactsContract.CommonDataKinds.Note.NOTE, note).build());
		}

	}

	/**
	 * 保存一个list
	 * 
	 * @param list
	 */
	public void AddPhoneToContent(List<ContactsBean> list) {

		// Collects the ops for every bean into one list and applies them in one batch. Failures
		// are printed and swallowed, so the caller gets no signal. Most rows produced are inserts,
		// as described for updateContactInfo.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (ContactsBean contact : list) {

			updateContactInfo(contact, ops);

		}

		if (ops != null) {
			try {
				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}

	}

	public Uri addPhone(long rawContactId, String content) {
		// Single insert, outside any batch, of a TYPE_MOBILE phone row for an existing raw
		// contact, using the static context's resolver. Returns the new row's Uri.
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		// 写入电话内容
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, content);
		// 内容类型
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		// 电话类型
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

		return mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	/*
	 * 更新联系人图片
	 */
	public void updateContactImg(ContactsBean cb) {
		// Writes the bean's photo for its stored raw id. If a photo row already exists for that
		// raw contact it is updated in place; otherwise a new one is inserted. Does nothing when
		// the photo bytes are null.
		ContentValues values = new ContentValues();

		String rawContactId = cb.getContacts_raw_id();
		byte[] data = cb.getBig_pic_data();
		if (data != null) {
			values.clear();
			// -1 marks that no photo row was found; the first matching row's _ID replaces it and
			// sends the write down the update path.
			int photoRow = -1;
			// The raw id is inlined into the where clause, and SQLite accepts == as equality.
			String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=='"
					+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
			Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
			// getColumnIndexOrThrow throws IllegalArgumentException if _ID is missing from the
			// all-column result.
			int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
			if (cursor.moveToFirst()) {
				photoRow = cursor.getInt(idIdx);
			}
			cursor.close();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			// The same super-primary flag as in addContactInfo keeps this photo the contact's
			// default on both paths.
			values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, data);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			if (photoRow >= 0) {
				cr.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
			} else {

				cr.insert(ContactsContract.Data.CONTENT_URI, values);

			}

		}

	}

	public boolean updateContactInfo(ContactsBean cb, ArrayList<ContentProviderOperation> ops) {

		// Appends ops for one bean to the caller's list without applying them. IMs, addresses,
		// phones and emails are queued as inserts of new rows under the bean's raw id, so existing
		// rows of those kinds stay and the new ones sit beside them. Companies instead update
		// existing organization rows matched by contact id. Returns true whenever it reaches the
		// end.
		String rawContactId = cb.getContacts_raw_id();
		log.d("rawContactId    =====    " + rawContactId);
		ContentProviderOperation op;

		// 保存im
		HashSet<ContactsIMBean> ims = cb.getIms();
		for (Iterator<ContactsIMBean> iterator = ims.iterator(); iterator.hasNext();) {
			ContactsIMBean im = iterator.next();

			// The raw id is passed as the string held in the bean, not parsed to a long.
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.getImType())
					.withValue(ContactsContract.CommonDataKinds.Im.DATA, im.getImValue()).build();
			ops.add(op);
		}

		// 保存地址
		HashSet<ContactsAddressBean> address = cb.getAddresses();
		for (Iterator<ContactsAddressBean> iterator = address.iterator(); iterator.hasNext();) {

			ContactsAddressBean ca = iterator.next();

			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ca.getAddressType())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ca.getAddressValue()).build();
			ops.add(op);

		}

		// 保存电话
		HashSet<ContactsPhonenumBean> phones = cb.getPhonenums();

		for (Iterator<ContactsPhonenumBean> iterator = phones.iterator(); iterator.hasNext();) {
			ContactsPhonenumBean cp = iterator.next();

			// The phone type is parsed here; a non-numeric type throws and leaves the earlier ops
			// for this bean in the list.
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cp.getPhoneNum())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(cp.getPhoneType())).build();
			ops.add(op);

		}
		// 修改公司
		HashSet<ContactsCompanyBean> company = cb.getCompanies();
		for (Iterator<ContactsCompanyBean> iterator = company.iterator(); iterator.hasNext();) {
			ContactsCompanyBean ca = iterator.next();
			log.v("Organization------------" + ca.getCompanyName() + "   " + ca.getCompanyTitle());
			// As in updateOneContent, the selection has no type, so every organization row of the
			// contact takes this company's values, and the last company in the set wins.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
					.withSelection("" + ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? ", new String[] { cb.getContactsId(),

					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, ca.getCompanyName())
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, ca.getCompanyTitle()).build());

		}

		// //保存mail
		HashSet<ContactsEmailBean> emails = cb.getEmails();
		for (Iterator<ContactsEmailBean> iterator = emails.iterator(); iterator.hasNext();) {
			ContactsEmailBean ce = iterator.next();
			// Emails are inserted as new rows, unlike updateOneContent, which updates the existing
			// row of the same type.
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withYieldAllowed(true)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, ce.getEmailValue())
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, Integer.parseInt(ce.getEmailType())).build();
			ops.add(op);
		}

		return true;
	}

}
