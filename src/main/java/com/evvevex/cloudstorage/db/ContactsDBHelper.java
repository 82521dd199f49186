/*
 * Writes a list of ContactsBean to a standalone SQLite backup file and reads them back. savedAsSQL
 * turns each contact into one row, building each list column with pair and document.
 * getAllContacts undoes this through values, rebuilding every list as a set. createTableSql is
 * shared with DBHelper so both contacts tables have the same columns, and cleanUp closes the file
 * once writing or reading is done.
 */
package com.evvevex.cloudstorage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvevex.cloudstorage.bean.ContactsAddressBean;
import com.evvevex.cloudstorage.bean.ContactsBean;
import com.evvevex.cloudstorage.bean.ContactsCompanyBean;
import com.evvevex.cloudstorage.bean.ContactsEmailBean;
import com.evvevex.cloudstorage.bean.ContactsIMBean;
import com.evvevex.cloudstorage.bean.ContactsPhonenumBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contacts backup file: a database at a given path (the backup that is uploaded, or the one
 * downloaded for a restore) with one table, CommConst.Contracts_TABLE_NAME, one row per contact.
 * The rows have the layout of DBUtil's contacts table: plain columns for name, picture, birth
 * date, ringtone, note and nickname, and each list (phones, emails, IMs, addresses, companies)
 * as a JSON document {"values":[{"type":...,"num":...}, ...]}; a company keeps its name in
 * "type" and its title in "num".
 */
public class ContactsDBHelper extends SQLiteOpenHelper {

	/**
	 * With version 1 only, onUpgrade is never reached by a file this helper created itself.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = CommConst.Contracts_TABLE_NAME;

	private static final String NAME = "_name";
	private static final String BIG_PIC = "_big_pic";
	private static final String BRITH_DATE = "_brith_date";
	private static final String MUSIC = "_music";
	private static final String NOTE = "_note";
	private static final String NICKNAME = "_nickname";
	private static final String PHONENUM = "_phonenum";
	private static final String EMAIL = "_email";
	private static final String IM = "_im";
	private static final String ADDRESS = "_address";
	private static final String COMPANY = "_company";

	private static CommonLog log = LogFactory.createLog("ContactsDBHelper");

	/**
	 * The contacts table, also used by DBHelper for DBUtil's copy of it.
	 */
	static String createTableSql(String table) {
		// IF NOT EXISTS lets the statement run again on a file that already has the table, keeping
		// its rows.
		return "CREATE TABLE IF NOT EXISTS " + table + " (_id integer primary key autoincrement, "
				+ NAME + " text, " + BIG_PIC + " blob, " + BRITH_DATE + " text, " + MUSIC + " text, "
				+ NOTE + " text, " + NICKNAME + " text, " + PHONENUM + " text, " + EMAIL + " text, "
				+ IM + " text, " + ADDRESS + " text, " + COMPANY + " text)";
	}

	/**
	 * @param dbPath absolute path of the backup file; it is created when missing
	 */
	public ContactsDBHelper(Context context, String dbPath) {
		// The path is passed as the database name; SQLiteOpenHelper opens an absolute path as that
		// file rather than one in the app's database folder.
		super(context, dbPath, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql(TABLE_NAME));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Writes every contact as a new row, all in one transaction. Null fields are left out.
	 */
	public void savedAsSQL(ArrayList<ContactsBean> contacts) {
		// One transaction covers the whole list. If anything throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every row of this call.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContactsBean cb : contacts) {
				ContentValues values = new ContentValues();
				// The name is put even when null, so the column then holds NULL.
				values.put(NAME, cb.getName());
				if (cb.getBig_pic_data() != null) {
					values.put(BIG_PIC, cb.getBig_pic_data());
				}
				putIfNotNull(values, BRITH_DATE, cb.getBrithdate());
				putIfNotNull(values, MUSIC, cb.getMusic());
				putIfNotNull(values, NOTE, cb.getNote());
				putIfNotNull(values, NICKNAME, cb.getNickName());
				// A null list leaves the column NULL, which values turns into an empty set on
				// reading. An empty list stores {"values":[]}.
				if (cb.getPhonenums() != null) {
					JSONArray ja = new JSONArray();
					for (ContactsPhonenumBean bean : cb.getPhonenums()) {
						ja.put(pair(bean.getPhoneType(), bean.getPhoneNum()));
					}
					values.put(PHONENUM, document(ja));
				}
				if (cb.getEmails() != null) {
					JSONArray ja = new JSONArray();
					for (ContactsEmailBean bean : cb.getEmails()) {
						ja.put(pair(bean.getEmailType(), bean.getEmailValue()));
					}
					values.put(EMAIL, document(ja));
				}
				if (cb.getIms() != null) {
					JSONArray ja = new JSONArray();
					for (ContactsIMBean bean : cb.getIms()) {
						ja.put(pair(bean.getImType(), bean.getImValue()));
					}
					values.put(IM, document(ja));
				}
				if (cb.getAddresses() != null) {
					JSONArray ja = new JSONArray();
					for (ContactsAddressBean bean : cb.getAddresses()) {
						ja.put(pair(bean.getAddressType(), bean.getAddressValue()));
					}
					values.put(ADDRESS, document(ja));
				}
				if (cb.getCompanies() != null) {
					JSONArray ja = new JSONArray();
					for (ContactsCompanyBean bean : cb.getCompanies()) {
						ja.put(pair(bean.getCompanyName(), bean.getCompanyTitle()));
					}
					values.put(COMPANY, document(ja));
				}
				// insert returns -1 for a row it cannot write instead of throwing, so that contact
				// is left out while the others are still committed.
				db.insert(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads every contact of the file, in the order they were written. A list column that does
	 * not parse gives an empty set.
	 */
	public ArrayList<ContactsBean> getAllContacts() {
		ArrayList<ContactsBean> contacts = new ArrayList<ContactsBean>();
		// Ordering by the autoincrement _id returns the rows in the order savedAsSQL inserted
		// them.
		Cursor cur = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "_id");
		try {
			while (cur.moveToNext()) {
				ContactsBean cb = new ContactsBean();
				cb.setName(string(cur, NAME));
				// getBlob gives null for a NULL column, and the bean's picture is then left unset.
				byte[] pic = cur.getBlob(cur.getColumnIndex(BIG_PIC));
				if (pic != null) {
					cb.setBig_pic_data(pic);
				}
				cb.setBrithdate(string(cur, BRITH_DATE));
				cb.setMusic(string(cur, MUSIC));
				cb.setNote(string(cur, NOTE));
				cb.setNickName(string(cur, NICKNAME));

				// Each list is rebuilt as a HashSet, so the order of the entries in the file is
				// not kept.
				HashSet<ContactsPhonenumBean> phones = new HashSet<ContactsPhonenumBean>();
				JSONArray ja = values(string(cur, PHONENUM));
				for (int i = 0; i < ja.length(); i++) {
					JSONObject joo = ja.optJSONObject(i);
					phones.add(new ContactsPhonenumBean(joo.optString("type"), joo.optString("num")));
				}
				cb.setPhonenums(phones);

				HashSet<ContactsEmailBean> emails = new HashSet<ContactsEmailBean>();
				ja = values(string(cur, EMAIL));
				for (int i = 0; i < ja.length(); i++) {
					JSONObject joo = ja.optJSONObject(i);
					emails.add(new ContactsEmailBean(joo.optString("type"), joo.optString("num")));
				}
				cb.setEmails(emails);

				HashSet<ContactsIMBean> ims = new HashSet<ContactsIMBean>();
				ja = values(string(cur, IM));
				for (int i = 0; i < ja.length(); i++) {
					JSONObject joo = ja.optJSONObject(i);
					ims.add(new ContactsIMBean(joo.optString("type"), joo.optString("num")));
				}
				cb.setIms(ims);

				HashSet<ContactsAddressBean> addresses = new HashSet<ContactsAddressBean>();
				ja = values(string(cur, ADDRESS));
				for (int i = 0; i < ja.length(); i++) {
					JSONObject joo = ja.optJSONObject(i);
					// The address type is read with optInt, which gives 0 when "type" is missing
					// or not a number.
					addresses.add(new ContactsAddressBean(joo.optInt("type"), joo.optString("num")));
				}
				cb.setAddresses(addresses);

				HashSet<ContactsCompanyBean> companies = new HashSet<ContactsCompanyBean>();
				ja = values(string(cur, COMPANY));
				for (int i = 0; i < ja.length(); i++) {
					JSONObject joo = ja.optJSONObject(i);
					// The company's name comes back from "type" and its title from "num", the same
					// order pair was given them in savedAsSQL.
					companies.add(new ContactsCompanyBean(joo.optString("type"), joo.optString("num")));
				}
				cb.setCompanies(companies);

				contacts.add(cb);
			}
		} finally {
			cur.close();
		}
		return contacts;
	}

	/**
	 * Closes the file, so it can be uploaded or deleted.
	 */
	public void cleanUp() {
		close();
	}

	private static void putIfNotNull(ContentValues values, String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	private static String string(Cursor cur, String column) {
		return cur.getString(cur.getColumnIndex(column));
	}

	/**
	 * org.json drops a key that is put with a null value. A phone with a null number is saved as
	 * {"type":"2"}, and optString("num") later reads it back as "".
	 */
	private static JSONObject pair(Object type, Object num) {
		JSONObject joo = new JSONObject();
		try {
			joo.put("type", type);
			joo.put("num", num);
		} catch (JSONException e) {
			log.e("pair: " + e);
		}
		return joo;
	}

	/**
	 * The array is wrapped as {"values":[...]}, the shape that values expects when reading.
	 */
	private static String document(JSONArray ja) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("values", ja);
		} catch (JSONException e) {
			log.e("document: " + e);
		}
		return jo.toString();
	}

	private static JSONArray values(String json) {
		if (json != null) {
			try {
				// A NULL column or text that does not parse gives an empty array, so
				// getAllContacts sets empty sets rather than null.
				return new JSONObject(json).getJSONArray("values");
			} catch (JSONException e) {
				log.e("values: " + e);
			}
		}
		return new JSONArray();
	}
}
