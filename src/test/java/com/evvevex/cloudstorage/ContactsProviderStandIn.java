package com.evvevex.cloudstorage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * STAND-IN, test scope: Android's contacts provider (authority com.android.contacts), which
 * Robolectric does not provide. It stores what is inserted in an in-memory SQLite database, as the
 * platform lays it out: contacts, raw_contacts (each raw contact is its own contact; nothing is
 * joined) and data rows (raw_contact_id, mimetype, data1..data15). Queries of contacts see the
 * computed display_name (the name row's data1, else its given name data2), sort_key,
 * has_phone_number and photo_id; queries of data, data/phones, data/emails and data/postals see
 * each row with its contact_id and photo_id. Updates and deletes pick rows by the app's selection
 * on those views; a deleted raw contact takes its data rows and its contact with it. applyBatch is
 * the platform's own (ContentProvider's, which resolves the back-references). Register it with
 * {@link #install()}.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the stand-in as the host's contacts provider for this test. */
	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(info);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, custom_ringtone TEXT)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT)");
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " is_primary INTEGER, is_super_primary INTEGER" + data + ", data15 BLOB)");
		String ofContact = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
				+ " AND d.mimetype = ";
		db.execSQL("CREATE VIEW view_contacts AS SELECT *, display_name AS sort_key FROM (SELECT c._id AS _id,"
				+ " c.custom_ringtone AS custom_ringtone,"
				+ " (SELECT COALESCE(d.data1, d.data2)" + ofContact + "'" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
				+ " EXISTS (SELECT 1" + ofContact + "'" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " (SELECT d._id" + ofContact + "'" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id FROM contacts c)");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, c.photo_id AS photo_id"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON c._id = r.contact_id");
		return true;
	}

	/** Where the rows of uri are read from: the views of contacts and data, raw_contacts itself. */
	private static String source(String table) {
		return table.equals("raw_contacts") ? table : "view_" + table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(source(path.get(0)));
		if (path.size() > 1) {
			// data/phones, data/emails, data/postals: the data rows of that kind
			String kind = path.get(1);
			qb.appendWhere("mimetype = ");
			qb.appendWhereEscapeString(kind.equals("phones") ? Phone.CONTENT_ITEM_TYPE
					: kind.equals("emails") ? Email.CONTENT_ITEM_TYPE : StructuredPostal.CONTENT_ITEM_TYPE);
		}
		return qb.query(db, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("raw_contacts")) {
			values = new ContentValues(values);
			values.put("contact_id", db.insert("contacts", "custom_ringtone", new ContentValues()));
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String table = uri.getPathSegments().get(0);
		return db.update(table, values, "_id IN (SELECT _id FROM " + source(table) + " WHERE " + selection + ")", args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String table = uri.getPathSegments().get(0);
		int n = db.delete(table, "_id IN (SELECT _id FROM " + source(table) + " WHERE " + selection + ")", args);
		db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
		db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
