/*
 * Writes one contact bean into the Android contacts provider. addContact inserts an empty raw
 * contact, stores its new id back on the bean as a string, adds a display-name row, then calls the
 * per-kind helpers. Each helper inserts Data rows tagged with that id. The helpers read the raw id
 * from the bean, so their rows only link correctly once that id is set, either by addContact or by
 * the caller. Every insert goes straight through the given ContentResolver, one call per row, with
 * no batching.
 */
package com.evvevex.cloudstorage.managers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.evvevex.cloudstorage.bean.ContactsAddressBean;
import com.evvevex.cloudstorage.bean.ContactsBean;
import com.evvevex.cloudstorage.bean.ContactsCompanyBean;
import com.evvevex.cloudstorage.bean.ContactsEmailBean;
import com.evvevex.cloudstorage.bean.ContactsIMBean;
import com.evvevex.cloudstorage.bean.ContactsPhonenumBean;

import java.util.HashSet;
import java.util.Iterator;

public class NativeContactImpl {
	/**
	 * Each insert is separate, so if a helper throws, for example on a non-numeric phone type, the
	 * raw contact and the rows already written stay in the provider.
	 */
	public void addContact(ContactsBean bean,ContentResolver cr)
	{
		ContentValues values = new ContentValues();
		// Inserting empty values creates the raw contact row; parseId takes the trailing numeric
		// segment of the returned Uri, so a Uri ending in /raw_contacts/42 gives 42.
		Uri rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);
		// This must come before the helper calls below, since every helper reads the raw id from
		// the bean rather than taking it as a parameter.
		bean.setContacts_raw_id(rawContactId+"");
		// The same ContentValues is reused, so it is cleared to keep the raw-contact insert's keys
		// out of the name row.
		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, bean.getName());	
		cr.insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
			
		addDate(bean, cr);
		addPhone(bean,cr);
		addEmail(bean,cr);
		addAddress(bean,cr);
		addOrganization(bean,cr);
		addIM(bean,cr);
		addRemark(bean,cr);
		addNickName(bean,cr);			
	}
	
	/**
	 * Inserts a birthday event only for a non-null, non-empty date string, stored as given without
	 * parsing; returns the new row's Uri, or null when nothing was inserted.
	 */
	public Uri addDate(ContactsBean cb,ContentResolver cr)
	{
		ContentValues values = new ContentValues();
		String birthDate = cb.getBrithdate();
		Uri uri=null;
		if(birthDate!=null && !birthDate.equals(""))
		{
			values.put(Data.RAW_CONTACT_ID, cb.getContacts_raw_id());
			values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE); 
			values.put(Event.START_DATE, birthDate);
			values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
			uri = cr.insert(ContactsContract.Data.CONTENT_URI, values); 
		}
		return uri;
	}
	
	/**
	 * Inserts one phone row per set entry, in whatever order the HashSet iterates, and returns
	 * only the last row's Uri, or null for an empty set.
	 */
	public Uri addPhone(ContactsBean cb,ContentResolver cr)
	{
		HashSet<ContactsPhonenumBean> phones = cb.getPhonenums();
		Iterator<ContactsPhonenumBean> iterator =phones.iterator();
		ContentValues values;
		Uri uri=null;
		while (iterator.hasNext()) {
			ContactsPhonenumBean cp = iterator.next();
			values = new ContentValues();
			values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, cb.getContacts_raw_id());
			values.put(android.provider.ContactsContract.Data.MIMETYPE,	Phone.CONTENT_ITEM_TYPE);
			values.put(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,cp.getPhoneNum());
			// The phone type is held as text and must parse as an int; otherwise
			// NumberFormatException ends the loop with earlier numbers already inserted.
			values.put(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,Integer.parseInt(cp.getPhoneType()));
			uri = cr.insert(android.provider.ContactsContract.Data.CONTENT_URI,
					values);
		}
		return uri;
	}

	public void addEmail(ContactsBean cb,ContentResolver cr)
	{
		HashSet<ContactsEmailBean> emails = cb.getEmails();
		Iterator<ContactsEmailBean> iterator = emails.iterator();
		ContentValues values;
		while (iterator.hasNext()) {
			ContactsEmailBean ce = iterator.next();
			values = new ContentValues();
			
			values.put(Data.RAW_CONTACT_ID, cb.getContacts_raw_id());
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			values.put(Email.DATA, ce.getEmailValue());
			// The email type has the same integer-parse requirement as phone types.
			values.put(Email.TYPE, Integer.parseInt(ce.getEmailType()));
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}
	
	public void addAddress(ContactsBean cb,ContentResolver cr)
	{
		HashSet<ContactsAddressBean> address = cb.getAddresses();
		Iterator<ContactsAddressBean> iterator = address.iterator();
		ContentValues values;
		while (iterator.hasNext()) {
			ContactsAddressBean ca = iterator.next();
			values = new ContentValues();
			
			values.put(Data.RAW_CONTACT_ID, cb.getContacts_raw_id());
			values.put(android.provider.ContactsContract.Data.MIMETYPE,StructuredPostal.CONTENT_ITEM_TYPE);
			values.put(StructuredPostal.FORMATTED_ADDRESS, ca.getAddressValue());
			// Integer.valueOf parses like parseInt here, so a non-numeric address type also
			// throws.
			values.put(StructuredPostal.TYPE, Integer.valueOf(ca.getAddressType()));
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}
	
	public void addOrganization(ContactsBean cb,ContentResolver cr)
	{
		HashSet<ContactsCompanyBean> company = cb.getCompanies();
		Iterator<ContactsCompanyBean> iterator =company.iterator();
		ContentValues values;
		while (iterator.hasNext()) {
			ContactsCompanyBean ca = iterator.next();
			values = new ContentValues();
			
			values.put(Data.RAW_CONTACT_ID, cb.getContacts_raw_id());
			values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, ca.getCompanyName());
			values.put(ContactsContract.CommonDataKinds.Organization.TITLE,ca.getCompanyTitle());			
			// Every company row is typed as work; the company bean supplies only name and title.
			values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}
	
	public void addIM(ContactsBean cb,ContentResolver cr)
	{
		HashSet<ContactsIMBean> ims = cb.getIms();
		Iterator<ContactsIMBean> iterator = ims.iterator();
		ContentValues values;
		while (iterator.hasNext()) {
			ContactsIMBean im = iterator.next();
			values = new ContentValues();
			
			values.put(Data.RAW_CONTACT_ID, cb.getContacts_raw_id());
			values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			values.put(Im.PROTOCOL, im.getImType());
			// The Email column constants name the same generic data columns an IM row uses for its
			// value and type, so these two lines write the IM handle and a work type.
			values.put(Email.DATA,im.getImValue());
			values.put(Email.TYPE, Im.TYPE_WORK);
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}
	
	/**
	 * Adds a note row only for a non-empty note and returns its Uri, or null.
	 */
	public Uri addRemark(ContactsBean cb,ContentResolver cr)
	{
		ContentValues values = new ContentValues();
		String note = cb.getNote();
		
		Uri uri=null;
		if(note!=null && !note.equals(""))
		{
			values.put(Data.RAW_CONTACT_ID, cb.getContacts_raw_id());
			values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			values.put(Note.NOTE,note);
			uri = cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return uri;
	}
	
	/**
	 * Uses the same empty check as the note, returning null when no nickname row is written.
	 */
	public Uri addNickName(ContactsBean cb,ContentResolver cr)
	{
		   ContentValues values=new ContentValues();  
	       String nickName = cb.getNickName();
	       Uri uri=null;
	       if(nickName!=null && !nickName.equals(""))
	       {		
		       values.put(Data.RAW_CONTACT_ID, cb.getContacts_raw_id());  
		       //内容类型    
		       values.put(Data.MIMETYPE,Nickname.CONTENT_ITEM_TYPE);  
		       values.put(Nickname.NAME, nickName);  
		       values.put(Nickname.TYPE, 0);  
		       uri = cr.insert(ContactsContract.Data.CONTENT_URI, values);  	      
	       }
	       return uri;
	}

	/**
	 * Unlike the other single-value helpers, this inserts with no empty check, so a row is written
	 * even when the bean value is null or empty, and the insert's Uri is returned directly.
	 */
	public Uri addWebSite(ContactsBean cb,ContentResolver cr)
	{
		ContentValues values=new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, cb.getContacts_raw_id());
		values.put(ContactsContract.CommonDataKinds.Website.MIMETYPE,  ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Website.URL, cb.getNickName());
		values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
		return cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
}
