package com.evvevex.cloudstorage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvevex.cloudstorage.comm.CommConst;

/**
 * Opens the app's database (CommConst.DB_NAME) for DBUtil and creates the tables DBUtil's SQL
 * works on: the saved users, the upload/download task records, the auto backup folders and the
 * contacts backup.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DIRECTORY_TABLE_NAME = "cloud_directory";
	private static final String CONTACTS_TABLE_NAME = "cloud_contacts";

	private static DBHelper helper;

	/**
	 * Only the first call's context, name and version are used; later calls get the same helper.
	 */
	public static synchronized DBHelper getInstance(Context context, String dbName, int dbVersion) {
		if (helper == null) {
			helper = new DBHelper(context.getApplicationContext() != null
					? context.getApplicationContext() : context, dbName, dbVersion);
		}
		return helper;
	}

	private DBHelper(Context context, String dbName, int dbVersion) {
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// queryAllUserName reads the user name as column 1, so it must follow _id.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CommConst.USER_TABLE_NAME
				+ " (_id integer primary key autoincrement, username text, pwd text,"
				+ " issaved integer, savetime integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CommConst.OPERATION_TABLE_NAME
				+ " (_id integer primary key autoincrement, username text, filename text,"
				+ " operationtype integer, filetype integer, filepath text, filesize integer,"
				+ " hashcode text, isbackup integer default 0, progress text, targetpath text,"
				+ " cloudtype integer, fileid integer, cloud_shareid integer,"
				+ " server_shareid integer, key text, isfrom_my integer default 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DIRECTORY_TABLE_NAME
				+ " (_id integer primary key autoincrement, file_path text,"
				+ " directory_value text, save_time integer, username text)");
		db.execSQL(ContactsDBHelper.createTableSql(CONTACTS_TABLE_NAME));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists; the tables are created if any is missing.
		onCreate(db);
	}
}
