package com.evvevex.cloudstorage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.CloudMainVersionBean;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.NoteJsonUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地笔记数据库: the notes, the note groups (note books) and the note book's main version of each
 * user, also holding the password manager's records (notes of the password group).
 * <p>
 * Every user has two default groups, made by createNotesVersionAndDefault: the default note
 * group, whose uuid is the user id ("42"), and the password manager group, whose uuid is the user
 * id followed by "_pwd" ("42_pwd"). Both are derived from the user id, so the device and the
 * server name them alike without syncing them first. Other groups get a random uuid.
 * <p>
 * Rows belong to the user id they were written with; queries see only the current user's rows.
 * Notes written while nobody was signed in (user id 0 or less, password records excepted) are the
 * "no account" notes: a signed-in user sees them in his default group (a query with a group bean
 * that has no uuid) and takes them over when such a note is written back.
 * <p>
 * States of groups and notes: 0 synced, 1 changed locally, -1 deleted locally. The main version's
 * state is 1 while anything waits for a sync. Times are in seconds. Notes are keyed by their row
 * id, groups by their uuid.
 * <p>
 * All helpers share one database connection, so any number of them may be created and used from
 * any thread.
 */
public class NoteNativeDBHelper {

	private static final String DB_NAME = "cloud_note.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_VERSION = "note_main_version";
	private static final String TABLE_GROUP = "note_group";
	private static final String TABLE_NOTE = "note_contents";

	private static final String ID = "_id";
	private static final String USER_ID = "user_id";
	private static final String STATE = "state";
	private static final String UUID = "uuid";
	private static final String CLIENT_CREATE_TIME = "client_create_time";
	private static final String CLIENT_UPDATE_TIME = "client_update_time";
	private static final String SERVER_CREATE_TIME = "server_create_time";
	private static final String SERVER_UPDATE_TIME = "server_update_time";
	// main version
	private static final String MAIN_VERSION = "main_version";
	private static final String CREATE_TIME = "create_time";
	private static final String UPDATE_TIME = "update_time";
	// group
	private static final String GROUP_NAME = "group_name";
	private static final String GROUP_VERSION = "group_version";
	private static final String IS_DEFAULT = "is_default";
	// note
	private static final String GROUP_UUID = "group_uuid";
	private static final String TITLE = "title";
	private static final String CONTENT_TEXT = "content_text";
	private static final String CONTENT = "content";
	private static final String CONTENT_FILE = "content_file";
	private static final String FILE_IDS = "file_ids";
	private static final String NOTE_VERSION = "note_version";
	private static final String UPDATE_BY_NAME = "update_by_name";

	/** Page size of the note lists that are read page by page. */
	private static final int PAGE_SIZE = 10;
	private static final String PWD_GROUP_SUFFIX = "_pwd";

	/** Notes of a user that has no account, other than password records. */
	private static final String NO_ACCOUNT_NOTES = "n." + USER_ID + " <= 0 AND n." + GROUP_UUID
			+ " <> (n." + USER_ID + " || '" + PWD_GROUP_SUFFIX + "')";

	private static final String NOTE_SELECT = "SELECT n.*, g." + GROUP_NAME + " FROM " + TABLE_NOTE
			+ " AS n LEFT JOIN " + TABLE_GROUP + " AS g ON n." + GROUP_UUID + " = g." + UUID;

	private static CommonLog log = LogFactory.createLog("NoteNativeDBHelper");

	private static OpenHelper openHelper;
	private static Context openContext;

	private Context mContext;

	public NoteNativeDBHelper(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VERSION + " (" + ID
					+ " integer primary key autoincrement, " + USER_ID + " integer, " + MAIN_VERSION
					+ " integer default 0, " + CREATE_TIME + " integer default 0, " + UPDATE_TIME
					+ " integer default 0, " + STATE + " integer default 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GROUP + " (" + ID
					+ " integer primary key autoincrement, " + UUID + " text not null, " + GROUP_NAME
					+ " text, " + GROUP_VERSION + " integer default 0, " + CLIENT_CREATE_TIME
					+ " integer default 0, " + CLIENT_UPDATE_TIME + " integer default 0, "
					+ SERVER_CREATE_TIME + " integer default 0, " + SERVER_UPDATE_TIME
					+ " integer default 0, " + IS_DEFAULT + " integer default 0, " + STATE
					+ " integer default 0, " + USER_ID + " integer)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOTE + " (" + ID
					+ " integer primary key autoincrement, " + UUID + " text not null, " + GROUP_UUID
					+ " text, " + TITLE + " text, " + CONTENT_TEXT + " text, " + CONTENT + " text, "
					+ CONTENT_FILE + " text, " + FILE_IDS + " text, " + CLIENT_CREATE_TIME
					+ " integer default 0, " + CLIENT_UPDATE_TIME + " integer default 0, "
					+ SERVER_CREATE_TIME + " integer default 0, " + SERVER_UPDATE_TIME
					+ " integer default 0, " + NOTE_VERSION + " integer default 0, " + STATE
					+ " integer default 0, " + USER_ID + " integer, " + UPDATE_BY_NAME + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists.
			onCreate(db);
		}
	}

	/**
	 * The shared database; reopened when the application context changes.
	 */
	private SQLiteDatabase getDb() {
		synchronized (NoteNativeDBHelper.class) {
			if (openHelper == null || openContext != mContext) {
				openHelper = new OpenHelper(mContext);
				openContext = mContext;
			}
			return openHelper.getWritableDatabase();
		}
	}

	/**
	 * Lets go of this helper. The database stays open for the other helpers that share it.
	 */
	public void cleanUp() {
		// Nothing is held per helper: the connection is shared and stays open.
	}

	// =========================================================================================
	// user
	// =========================================================================================

	/**
	 * The signed-in user's id, -1 when nobody is signed in.
	 */
	public int getCurrentUserId() {
		return SysApp.currentAccount.getUserId();
	}

	/**
	 * The name written into notes as their last editor: the signed-in account.
	 */
	public String getInfo() {
		return SysApp.currentAccount.getUserAccount();
	}

	/**
	 * The uuid of the current user's password manager group.
	 */
	public String getPwdManagerUUID() {
		return getCurrentUserId() + PWD_GROUP_SUFFIX;
	}

	private String getDefaultGroupUUID() {
		return String.valueOf(getCurrentUserId());
	}

	private String userArg() {
		return String.valueOf(getCurrentUserId());
	}

	// =========================================================================================
	// main version
	// =========================================================================================

	/**
	 * Makes sure the current user has a main version row (version 0, synced), a default note group
	 * and a password manager group. Existing ones are left as they are.
	 */
	public void createNotesVersionAndDefault() {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			if (count(db, TABLE_VERSION, USER_ID + " = ?", userArg()) == 0) {
				ContentValues values = new ContentValues();
				values.put(USER_ID, getCurrentUserId());
				values.put(MAIN_VERSION, 0);
				values.put(STATE, 0);
				db.insert(TABLE_VERSION, null, values);
			}
			createDefaultGroup(db, getDefaultGroupUUID(), mContext.getString(R.string.note_default_group));
			createDefaultGroup(db, getPwdManagerUUID(), mContext.getString(R.string.note_pwd_group));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void createDefaultGroup(SQLiteDatabase db, String uuid, String name) {
		if (count(db, TABLE_GROUP, UUID + " = ? AND " + USER_ID + " = ?", uuid, userArg()) == 0) {
			long now = System.currentTimeMillis() / 1000;
			ContentValues values = new ContentValues();
			values.put(UUID, uuid);
			values.put(GROUP_NAME, name);
			values.put(CLIENT_CREATE_TIME, now);
			values.put(CLIENT_UPDATE_TIME, now);
			values.put(IS_DEFAULT, 1);
			values.put(STATE, 0);
			values.put(USER_ID, getCurrentUserId());
			db.insert(TABLE_GROUP, null, values);
		}
	}

	/**
	 * The current user's main version. Never null: without a stored row the bean has version 0,
	 * times 0 and state 0.
	 */
	public CloudMainVersionBean queryNotesVersion() {
		CloudMainVersionBean bean = new CloudMainVersionBean();
		Cursor cur = getDb().query(TABLE_VERSION, null, USER_ID + " = ?", new String[] { userArg() },
				null, null, null);
		try {
			if (cur.moveToFirst()) {
				bean.setMainVersion(cur.getInt(cur.getColumnIndex(MAIN_VERSION)));
				bean.setCreateTime(cur.getLong(cur.getColumnIndex(CREATE_TIME)));
				bean.setUpdateTime(cur.getLong(cur.getColumnIndex(UPDATE_TIME)));
				bean.setState(cur.getInt(cur.getColumnIndex(STATE)));
			}
		} finally {
			cur.close();
		}
		return bean;
	}

	/**
	 * Stores the server's main version, create and update time; the state is kept.
	 */
	public int updateMainVersionInfo(CloudMainVersionBean bean) {
		ContentValues values = new ContentValues();
		values.put(MAIN_VERSION, bean.getMainVersion());
		values.put(CREATE_TIME, bean.getCreateTime());
		values.put(UPDATE_TIME, bean.getUpdateTime());
		return saveMainVersion(values);
	}

	/**
	 * As updateMainVersionInfo, and marks the main version synced (state 0).
	 */
	public int updateMainVersionInfoAndSynced(CloudMainVersionBean bean) {
		ContentValues values = new ContentValues();
		values.put(MAIN_VERSION, bean.getMainVersion());
		values.put(CREATE_TIME, bean.getCreateTime());
		values.put(UPDATE_TIME, bean.getUpdateTime());
		values.put(STATE, 0);
		return saveMainVersion(values);
	}

	/**
	 * Stores a main version and its update time given by the server.
	 */
	public int updateMainVersionAndTime(int mainVersion, long updateTime) {
		ContentValues values = new ContentValues();
		values.put(MAIN_VERSION, mainVersion);
		values.put(UPDATE_TIME, updateTime);
		return saveMainVersion(values);
	}

	/**
	 * Updates the current user's main version row, creating it when missing. Returns the number of
	 * rows written.
	 */
	private int saveMainVersion(ContentValues values) {
		SQLiteDatabase db = getDb();
		int rows = db.update(TABLE_VERSION, values, USER_ID + " = ?", new String[] { userArg() });
		if (rows == 0) {
			values.put(USER_ID, getCurrentUserId());
			rows = db.insert(TABLE_VERSION, null, values) > 0 ? 1 : 0;
		}
		return rows;
	}

	/**
	 * Records the sync state after a change or a sync. The main version takes the state; with a
	 * group uuid, that group takes it too. State 0 (synced) also clears the notes: with a group
	 * uuid those of that group, without one every note and group of the user. Rows marked deleted
	 * (-1) keep their state.
	 */
	public void updateNotesAndGroupState(int state, String groupUUID) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(STATE, state);
			db.update(TABLE_VERSION, values, USER_ID + " = ?", new String[] { userArg() });
			String notDeleted = " AND " + STATE + " <> -1";
			if (groupUUID != null) {
				db.update(TABLE_GROUP, values, UUID + " = ?" + notDeleted, new String[] { groupUUID });
				if (state == 0) {
					db.update(TABLE_NOTE, values, GROUP_UUID + " = ? AND " + USER_ID + " = ?" + notDeleted,
							new String[] { groupUUID, userArg() });
				}
			} else if (state == 0) {
				db.update(TABLE_GROUP, values, USER_ID + " = ?" + notDeleted, new String[] { userArg() });
				db.update(TABLE_NOTE, values, USER_ID + " = ?" + notDeleted, new String[] { userArg() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// =========================================================================================
	// groups
	// =========================================================================================

	/**
	 * The current user's groups that are not marked deleted, each with its note count: the default
	 * groups first, then by creation. withPwdGroup false leaves out the password manager group.
	 */
	public List<CloudNoteGroupBean> queryNotesGroupList(boolean withPwdGroup) {
		String sql = "SELECT g.*, (SELECT count(*) FROM " + TABLE_NOTE + " AS n WHERE n." + GROUP_UUID
				+ " = g." + UUID + " AND n." + USER_ID + " = g." + USER_ID + " AND n." + STATE
				+ " <> -1) AS note_count FROM " + TABLE_GROUP + " AS g WHERE g." + USER_ID
				+ " = ? AND g." + STATE + " <> -1";
		String[] args = new String[] { userArg() };
		if (!withPwdGroup) {
			sql += " AND g." + UUID + " <> ?";
			args = new String[] { userArg(), getPwdManagerUUID() };
		}
		sql += " ORDER BY g." + IS_DEFAULT + " DESC, g." + CLIENT_CREATE_TIME + ", g." + ID;
		return readGroups(getDb().rawQuery(sql, args));
	}

	/**
	 * Every group of the current user, deleted ones included, for a sync.
	 */
	public List<CloudNoteGroupBean> queryAllGroupList() {
		return readGroups(getDb().query(TABLE_GROUP, null, USER_ID + " = ?", new String[] { userArg() },
				null, null, ID));
	}

	/**
	 * The current user's default note group, or null before createNotesVersionAndDefault made it.
	 */
	public CloudNoteGroupBean queryDefaultGroupInfo() {
		List<CloudNoteGroupBean> groups = readGroups(getDb().query(TABLE_GROUP, null,
				UUID + " = ? AND " + USER_ID + " = ?", new String[] { getDefaultGroupUUID(), userArg() },
				null, null, null));
		return groups.isEmpty() ? null : groups.get(0);
	}

	/**
	 * True when another group of the current user (one with a different uuid, not marked deleted)
	 * already has the bean's name.
	 */
	public boolean checkRenameGroupName(CloudNoteGroupBean bean) {
		String uuid = bean.getUuid() != null ? bean.getUuid() : "";
		return count(getDb(), TABLE_GROUP, GROUP_NAME + " = ? AND " + UUID + " <> ? AND " + USER_ID
				+ " = ? AND " + STATE + " <> -1", bean.getGroupName(), uuid, userArg()) > 0;
	}

	/**
	 * Stores a group that is not on the server yet (or not yet synced down) for the given user.
	 * Returns the new row id, which the bean takes too, or -1 when nothing was stored.
	 */
	public int addUnAsyncNoteGroup(CloudNoteGroupBean bean, int userId) {
		ContentValues values = groupValues(bean);
		values.put(USER_ID, userId);
		int id = (int) getDb().insert(TABLE_GROUP, null, values);
		if (id > 0) {
			bean.setId(id);
			bean.setUserId(userId);
		}
		return id > 0 ? id : -1;
	}

	/**
	 * Writes the bean's fields to the group with its uuid. Returns the number of rows written.
	 */
	public int updateNoteGroup(CloudNoteGroupBean bean) {
		ContentValues values = groupValues(bean);
		values.put(USER_ID, bean.getUserId());
		return getDb().update(TABLE_GROUP, values, UUID + " = ?", new String[] { bean.getUuid() });
	}

	/**
	 * Stores a server group's version and update time.
	 */
	public int updateGroupVersionAndTime(String groupUUID, int groupVersion, long serverUpdateTime) {
		ContentValues values = new ContentValues();
		values.put(GROUP_VERSION, groupVersion);
		values.put(SERVER_UPDATE_TIME, serverUpdateTime);
		return getDb().update(TABLE_GROUP, values, UUID + " = ?", new String[] { groupUUID });
	}

	/**
	 * Marks the group and its notes deleted (-1) until the server has removed them. Returns the
	 * number of group rows marked, -1 when the marking failed.
	 */
	public int setGroupAndNoteDelState(CloudNoteGroupBean bean) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(STATE, -1);
			int rows = db.update(TABLE_GROUP, values, UUID + " = ?", new String[] { bean.getUuid() });
			db.update(TABLE_NOTE, values, GROUP_UUID + " = ?", new String[] { bean.getUuid() });
			db.setTransactionSuccessful();
			return rows;
		} catch (RuntimeException e) {
			log.e("setGroupAndNoteDelState: " + e);
			return -1;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes the group and its notes. Returns the number of group rows removed.
	 */
	public int deleteOneGroup(CloudNoteGroupBean bean) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			int rows = db.delete(TABLE_GROUP, UUID + " = ?", new String[] { bean.getUuid() });
			db.delete(TABLE_NOTE, GROUP_UUID + " = ?", new String[] { bean.getUuid() });
			db.setTransactionSuccessful();
			return rows;
		} finally {
			db.endTransaction();
		}
	}

	private static ContentValues groupValues(CloudNoteGroupBean bean) {
		ContentValues values = new ContentValues();
		values.put(UUID, bean.getUuid());
		values.put(GROUP_NAME, bean.getGroupName());
		values.put(GROUP_VERSION, bean.getGroupVersion());
		values.put(CLIENT_CREATE_TIME, bean.getClientCreateTime());
		values.put(CLIENT_UPDATE_TIME, bean.getClientUpdateTime());
		values.put(SERVER_CREATE_TIME, bean.getServerCreateTime());
		values.put(SERVER_UPDATE_TIME, bean.getServerUpdateTime());
		values.put(IS_DEFAULT, bean.isDefault() ? 1 : 0);
		values.put(STATE, bean.getState());
		return values;
	}

	private static List<CloudNoteGroupBean> readGroups(Cursor cur) {
		List<CloudNoteGroupBean> groups = new ArrayList<CloudNoteGroupBean>();
		try {
			int countIndex = cur.getColumnIndex("note_count");
			while (cur.moveToNext()) {
				CloudNoteGroupBean bean = new CloudNoteGroupBean();
				bean.setId(cur.getInt(cur.getColumnIndex(ID)));
				bean.setUuid(cur.getString(cur.getColumnIndex(UUID)));
				bean.setGroupName(cur.getString(cur.getColumnIndex(GROUP_NAME)));
				bean.setGroupVersion(cur.getInt(cur.getColumnIndex(GROUP_VERSION)));
				bean.setClientCreateTime(cur.getLong(cur.getColumnIndex(CLIENT_CREATE_TIME)));
				bean.setClientUpdateTime(cur.getLong(cur.getColumnIndex(CLIENT_UPDATE_TIME)));
				bean.setServerCreateTime(cur.getLong(cur.getColumnIndex(SERVER_CREATE_TIME)));
				bean.setServerUpdateTime(cur.getLong(cur.getColumnIndex(SERVER_UPDATE_TIME)));
				bean.setDefault(cur.getInt(cur.getColumnIndex(IS_DEFAULT)) == 1);
				bean.setState(cur.getInt(cur.getColumnIndex(STATE)));
				bean.setUserId(cur.getInt(cur.getColumnIndex(USER_ID)));
				if (countIndex >= 0) {
					bean.setNoteCount(cur.getInt(countIndex));
				}
				groups.add(bean);
			}
		} finally {
			cur.close();
		}
		return groups;
	}

	// =========================================================================================
	// notes
	// =========================================================================================

	/**
	 * Stores the bean as a new local note with a new uuid (a note written on the device, or a
	 * local copy kept apart from its cloud original). The bean takes the uuid and the new row id.
	 * Returns the row id, -1 when nothing was stored.
	 */
	public int addOneNoteContents(CloudNoteContentsBean bean) {
		bean.setUuid(StringUtil.getUUID());
		return insertNote(bean);
	}

	/**
	 * Stores a note that came from the server, keeping its uuid. The bean takes the new row id.
	 * Returns the row id, -1 when nothing was stored.
	 */
	public int addCloudNoteContents(CloudNoteContentsBean bean) {
		return insertNote(bean);
	}

	private int insertNote(CloudNoteContentsBean bean) {
		int id = (int) getDb().insert(TABLE_NOTE, null, noteValues(bean));
		if (id > 0) {
			bean.setId(id);
			return id;
		}
		return -1;
	}

	/**
	 * Writes every field of the bean to the note with its row id. Returns that id when the note
	 * was written (so the result serves as the note's id and as a success count), -1 otherwise.
	 */
	public int updateNote(CloudNoteContentsBean bean) {
		int rows = getDb().update(TABLE_NOTE, noteValues(bean), ID + " = ?",
				new String[] { String.valueOf(bean.getId()) });
		return rows > 0 ? bean.getId() : -1;
	}

	/**
	 * Writes every field of the bean to the note with its uuid. Returns 0 when a note was written,
	 * -1 when none has that uuid.
	 */
	public int updateNoteByUUID(CloudNoteContentsBean bean) {
		int rows = getDb().update(TABLE_NOTE, noteValues(bean), UUID + " = ?",
				new String[] { bean.getUuid() });
		return rows > 0 ? 0 : -1;
	}

	/**
	 * After the note was created on the server: stores what the upload changed (server version and
	 * times, file ids, content with the uploaded files' paths, state). Returns the rows written.
	 */
	public int updateOneNoteByAdd(CloudNoteContentsBean bean) {
		ContentValues values = new ContentValues();
		values.put(NOTE_VERSION, bean.getSnycVersion());
		values.put(SERVER_CREATE_TIME, bean.getServerCreateTime());
		values.put(SERVER_UPDATE_TIME, bean.getServerUpdateTime());
		values.put(FILE_IDS, bean.getFileIds());
		values.put(CONTENT, bean.getContentArrayStr());
		values.put(CONTENT_FILE, bean.getContentFileJsonStr());
		values.put(STATE, bean.getState());
		return getDb().update(TABLE_NOTE, values, ID + " = ?", new String[] { String.valueOf(bean.getId()) });
	}

	/**
	 * Sets the state of the note with this row id. Returns the rows written.
	 */
	public int updateNoteState(int id, int state) {
		ContentValues values = new ContentValues();
		values.put(STATE, state);
		return getDb().update(TABLE_NOTE, values, ID + " = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Puts the note into the bean's toGroupUUID. The bean itself keeps its old group uuid, which
	 * the caller still needs for the source group. Returns the rows written.
	 */
	public int moveOneNoteToOtherGroup(CloudNoteContentsBean bean) {
		ContentValues values = new ContentValues();
		values.put(GROUP_UUID, bean.getToGroupUUID());
		return getDb().update(TABLE_NOTE, values, ID + " = ?", new String[] { String.valueOf(bean.getId()) });
	}

	/**
	 * Removes the note with the bean's row id. Returns the rows removed.
	 */
	public int deleteOneNote(CloudNoteContentsBean bean) {
		return getDb().delete(TABLE_NOTE, ID + " = ?", new String[] { String.valueOf(bean.getId()) });
	}

	/**
	 * The note with this uuid, or null.
	 */
	public CloudNoteContentsBean queryOneNoteByCloudId(String uuid) {
		List<CloudNoteContentsBean> notes = readNotes(getDb().rawQuery(NOTE_SELECT + " WHERE n." + UUID
				+ " = ?", new String[] { uuid }));
		return notes.isEmpty() ? null : notes.get(0);
	}

	/**
	 * The note with this row id, or null.
	 */
	public CloudNoteContentsBean queryNoteContentById(int id) {
		List<CloudNoteContentsBean> notes = readNotes(getDb().rawQuery(NOTE_SELECT + " WHERE n." + ID
				+ " = ?", new String[] { String.valueOf(id) }));
		return notes.isEmpty() ? null : notes.get(0);
	}

	/**
	 * The notes of a group, newest first.
	 * <ul>
	 * <li>groupUUID names the group (the group bean's uuid when groupUUID is null). A group bean
	 * without a uuid asks instead for the "no account" notes, returned as notes of groupUUID and
	 * of the current user (nothing while nobody is signed in).</li>
	 * <li>isAll true gives every note, deleted ones included (for a sync); false gives the page of
	 * 10 notes that are not deleted, after skipping offset notes (offset below 0 counts as 0).</li>
	 * </ul>
	 * Never null.
	 */
	public List<CloudNoteContentsBean> queryNoteContentsList(CloudNoteGroupBean groupBean, int offset,
			boolean isAll, String groupUUID) {
		return queryNotes(groupBean, offset, isAll, groupUUID, false);
	}

	/**
	 * As queryNoteContentsList, leaving out the password manager's records.
	 */
	public List<CloudNoteContentsBean> queryNoteContentsListExceptPwdInfo(CloudNoteGroupBean groupBean,
			int offset, boolean isAll, String groupUUID) {
		return queryNotes(groupBean, offset, isAll, groupUUID, true);
	}

	private List<CloudNoteContentsBean> queryNotes(CloudNoteGroupBean groupBean, int offset, boolean isAll,
			String groupUUID, boolean exceptPwd) {
		boolean noAccount = groupBean != null && groupBean.getUuid() == null;
		if (noAccount && getCurrentUserId() <= 0) {
			return new ArrayList<CloudNoteContentsBean>();
		}
		List<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(NOTE_SELECT);
		if (noAccount) {
			sql.append(" WHERE ").append(NO_ACCOUNT_NOTES);
		} else {
			sql.append(" WHERE n.").append(USER_ID).append(" = ?");
			args.add(userArg());
			String uuid = groupUUID != null ? groupUUID : (groupBean != null ? groupBean.getUuid() : null);
			if (uuid != null) {
				sql.append(" AND n.").append(GROUP_UUID).append(" = ?");
				args.add(uuid);
			}
		}
		if (exceptPwd) {
			sql.append(" AND n.").append(GROUP_UUID).append(" <> ?");
			args.add(getPwdManagerUUID());
		}
		if (!isAll) {
			sql.append(" AND n.").append(STATE).append(" <> -1");
		}
		sql.append(" ORDER BY n.").append(CLIENT_UPDATE_TIME).append(" DESC, n.").append(ID).append(" DESC");
		if (!isAll) {
			sql.append(" LIMIT ").append(PAGE_SIZE).append(" OFFSET ").append(Math.max(offset, 0));
		}
		List<CloudNoteContentsBean> notes = readNotes(getDb().rawQuery(sql.toString(),
				args.toArray(new String[args.size()])));
		if (noAccount) {
			for (CloudNoteContentsBean note : notes) {
				note.setGroupUUID(groupUUID);
				note.setUserId(getCurrentUserId());
			}
		}
		return notes;
	}

	/**
	 * Searches the current user's notes (isQueryNote true) or password records (false) that are
	 * not deleted, by a piece of their title or summary, newest first. Never null.
	 */
	public List<CloudNoteContentsBean> queryNoteContentsList(String searchStr, boolean isQueryNote) {
		String like = "%" + searchStr + "%";
		String sql = NOTE_SELECT + " WHERE n." + USER_ID + " = ? AND n." + STATE + " <> -1 AND n."
				+ GROUP_UUID + (isQueryNote ? " <> ?" : " = ?") + " AND (n." + TITLE + " LIKE ? OR n."
				+ CONTENT_TEXT + " LIKE ?) ORDER BY n." + CLIENT_UPDATE_TIME + " DESC, n." + ID + " DESC";
		return readNotes(getDb().rawQuery(sql, new String[] { userArg(), getPwdManagerUUID(), like, like }));
	}

	/**
	 * Number of "no account" notes (see queryNoteContentsList) that are not deleted; 0 while nobody
	 * is signed in.
	 */
	public int queryNoAccountDefaultNoteCount() {
		if (getCurrentUserId() <= 0) {
			return 0;
		}
		Cursor cur = getDb().rawQuery("SELECT count(*) FROM " + TABLE_NOTE + " AS n WHERE "
				+ NO_ACCOUNT_NOTES + " AND n." + STATE + " <> -1", null);
		try {
			return cur.moveToFirst() ? cur.getInt(0) : 0;
		} finally {
			cur.close();
		}
	}

	private static ContentValues noteValues(CloudNoteContentsBean bean) {
		ContentValues values = new ContentValues();
		values.put(UUID, bean.getUuid());
		values.put(GROUP_UUID, bean.getGroupUUID());
		values.put(TITLE, bean.getTitle());
		values.put(CONTENT_TEXT, bean.getContentText());
		values.put(CONTENT, bean.getContentArrayStr());
		values.put(CONTENT_FILE, bean.getContentFileJsonStr());
		values.put(FILE_IDS, bean.getFileIds());
		values.put(CLIENT_CREATE_TIME, bean.getClientCreateTime());
		values.put(CLIENT_UPDATE_TIME, bean.getClientUpdateTime());
		values.put(SERVER_CREATE_TIME, bean.getServerCreateTime());
		values.put(SERVER_UPDATE_TIME, bean.getServerUpdateTime());
		values.put(NOTE_VERSION, bean.getSnycVersion());
		values.put(STATE, bean.getState());
		values.put(USER_ID, bean.getUserId());
		values.put(UPDATE_BY_NAME, bean.getUpdateByName());
		return values;
	}

	/**
	 * Reads the notes of a NOTE_SELECT cursor, with their group's name, their content pieces and
	 * the file piece shown in lists.
	 */
	private static List<CloudNoteContentsBean> readNotes(Cursor cur) {
		List<CloudNoteContentsBean> notes = new ArrayList<CloudNoteContentsBean>();
		try {
			while (cur.moveToNext()) {
				CloudNoteContentsBean bean = new CloudNoteContentsBean();
				bean.setId(cur.getInt(cur.getColumnIndex(ID)));
				bean.setUuid(cur.getString(cur.getColumnIndex(UUID)));
				bean.setGroupUUID(cur.getString(cur.getColumnIndex(GROUP_UUID)));
				bean.setGroupName(cur.getString(cur.getColumnIndex(GROUP_NAME)));
				bean.setTitle(cur.getString(cur.getColumnIndex(TITLE)));
				bean.setContentText(cur.getString(cur.getColumnIndex(CONTENT_TEXT)));
				String content = cur.getString(cur.getColumnIndex(CONTENT));
				bean.setContentArrayStr(content != null ? content : "");
				bean.setContentFileJsonStr(cur.getString(cur.getColumnIndex(CONTENT_FILE)));
				bean.setContentFileType(NoteJsonUtil.getFileTypeFormJsonStr(bean.getContentFileJsonStr()));
				bean.setFileIds(cur.getString(cur.getColumnIndex(FILE_IDS)));
				bean.setClientCreateTime(cur.getLong(cur.getColumnIndex(CLIENT_CREATE_TIME)));
				bean.setClientUpdateTime(cur.getLong(cur.getColumnIndex(CLIENT_UPDATE_TIME)));
				bean.setServerCreateTime(cur.getLong(cur.getColumnIndex(SERVER_CREATE_TIME)));
				bean.setServerUpdateTime(cur.getLong(cur.getColumnIndex(SERVER_UPDATE_TIME)));
				bean.setSnycVersion(cur.getInt(cur.getColumnIndex(NOTE_VERSION)));
				bean.setState(cur.getInt(cur.getColumnIndex(STATE)));
				bean.setUserId(cur.getInt(cur.getColumnIndex(USER_ID)));
				bean.setUpdateByName(cur.getString(cur.getColumnIndex(UPDATE_BY_NAME)));
				bean.setContentList(NoteJsonUtil.getNoteContentsList(bean));
				notes.add(bean);
			}
		} finally {
			cur.close();
		}
		return notes;
	}

	private static int count(SQLiteDatabase db, String table, String where, String... args) {
		Cursor cur = db.rawQuery("SELECT count(*) FROM " + table + " WHERE " + where, args);
		try {
			return cur.moveToFirst() ? cur.getInt(0) : 0;
		} finally {
			cur.close();
		}
	}
}
