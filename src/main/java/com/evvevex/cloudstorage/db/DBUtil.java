/*
 * Records file transfer tasks, saved login accounts, per-path directory values and contacts in one
 * SQLite database, through a single static handle that the private constructor opens via DBHelper.
 * getInstance must run before any other method. Until it does, db is null; most methods then do
 * nothing, and queries return null, an empty array or a default. Task rows in
 * file_operation_record are found either by their _id (the bean's localId) or by user name plus
 * hashcode, and several lookups are limited to SysApp.getCurrentUser(). Multi-valued contact
 * fields are stored as JSON text of the form {"values":[{"type":...,"num":...}]}, which savedAsSQL
 * and phonenumsJson write and getAllContacts parses back.
 */
package com.evvevex.cloudstorage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.evvevex.cloudstorage.bean.ContactsAddressBean;
import com.evvevex.cloudstorage.bean.ContactsBean;
import com.evvevex.cloudstorage.bean.ContactsCompanyBean;
import com.evvevex.cloudstorage.bean.ContactsEmailBean;
import com.evvevex.cloudstorage.bean.ContactsIMBean;
import com.evvevex.cloudstorage.bean.ContactsPhonenumBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.UserBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {
    private static final String T = "db";
    private static CommonLog log = LogFactory.createLog(T);
    /**
     * The one database handle shared by every DBUtil call. The constructor assigns it, and it
     * stays null until getInstance has run once. Because it is public and static, any assignment
     * to it (estableDB makes one) sends every later call to the new database.
     */
    public static SQLiteDatabase db = null;
    /**
     * The cached instance that getInstance returns; once it is set, the arguments of later
     * getInstance calls are ignored.
     */
    private static DBUtil util;

    /**
     * The first call builds the instance and opens the database with the given name and version.
     * Every later call returns that same instance, whatever it is passed. Call it before any other
     * method, since they all read the static db it fills.
     */
    public static DBUtil getInstance(Context context, String dbName,
                                     int dbVersion) {
        if (util == null) {
            util = new DBUtil(context, dbName, dbVersion);
        }
        return util;
    }

    private DBUtil(Context context, String dbName, int dbVersion) {
        DBHelper helper = DBHelper.getInstance(context, dbName, dbVersion);
        // The handle from getReadableDatabase is also used for every write below; SQLiteOpenHelper
        // normally returns a writable database from it.
        db = helper.getReadableDatabase();
    }

    /**
     * Matches on operationtype alone, so rows of every user with that type are removed, not only
     * the current user's. db is used without a null check here, so it must already be open.
     */
    public void deleteOperationByType(int type) {
        //删除数据 file_operation_record 依据操作的类型
        String sql = "delete from file_operation_record where operationtype = ?";
        db.execSQL(sql, new Object[] { type });
    }

    /**
     * 删除指定的上传数据
     */
    public void deleteOperation(FileBean filebean) {
        // A positive localId means the bean came from a stored row, filled in by insertOperation
        // or one of the queries, so that row is deleted by _id. Otherwise rows are matched by
        // source path, the account in SysApp.currentAccount and the bean's file status as
        // operationtype, and every match is removed. SysApp.currentAccount must be non-null on
        // that path.
        if (filebean.getLocalId() > 0) {
            String sql = "delete from file_operation_record where _id= ?";
            db.execSQL(sql, new Object[] { filebean.getLocalId() });
        } else {
            String sql = "delete from file_operation_record where filepath = ? and username = ? and operationtype=?";
            db.execSQL(sql, new Object[] { filebean.getSourcePath(),
                    SysApp.currentAccount.getUserAccount() ,filebean.getFileStatus()});

        }
        // Runs on both branches; nothing reports whether a row was actually removed.
        log.e("delFilename:" +  filebean.getFileName() + "  id :" + filebean.getLocalId()+"::"+filebean.getUserName());
    }

    /**
     * 删除指定的上传数据
     *
     * @param files
     */
    public void deleteOperationBatch(List<FileBean> files) {
        // Deletes by _id only, unlike deleteOperation, which falls back to path, user and status
        // when the bean has no positive localId.
        if (db != null) {
            String sql = "delete from file_operation_record where _id = ?";
            // One transaction covers the whole list. If any delete throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every delete in
            // the batch. The exception is only printed, so the caller gets no sign that nothing
            // was removed.
            db.beginTransaction();
            try {
                for (FileBean filebean : files) {
                    db.execSQL(sql, new Object[] { filebean.getLocalId() });
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 插入一条数据
     *
     * @param file
     */
    public void insertOperation(FileBean file) {
        if (db != null) {
            // Works as an insert-or-update keyed on the current user plus hashcode. When such a
            // row exists, it is updated in place and its _id is read back into the bean. A null or
            // empty hashcode never counts as existing, so it always leads to a new row. Example:
            // uploading again a file whose hash is already stored rewrites that row's status and
            // target path instead of adding a second row.
            if (queryFileIsExistByHashcode(file.getStrHashcode())) {
                updateOperationByHash(file);
                // Takes the _id of the first row matching user and hash, so if several rows share
                // that hash the bean gets only the first one's id. The long is narrowed to int.
                file.setLocalId((int) DatabaseUtils.longForQuery(db,
                        "select _id from file_operation_record where username = ? and hashcode = ?",
                        new String[] { SysApp.getCurrentUser(), file.getStrHashcode() }));
            } else {
                String sql = "insert into file_operation_record (username,filename,operationtype,filetype,filepath,filesize,hashcode,isbackup,progress,targetpath,cloudtype,fileid,cloud_shareid,server_shareid,key) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // isbackup is 1 for status 1005 or 1006 and 0 for any other status; progress
                // starts as the string "0".
                int i = 0;
                if (file.getFileStatus() == 1005
                        || file.getFileStatus() == 1006)
                    i = 1;
                // The values follow the column list in order, fifteen in all, so adding a column
                // means changing both together.
                db.execSQL(
                        sql,
                        new Object[] { file.getUserName(), file.getFileName(),
                                file.getFileStatus(), file.getFileType(),
                                file.getSourcePath(), file.getFileSize(),
                                file.getStrHashcode(), i, "0",
                                file.getTargetPath(), file.getCloudType(),
                                file.getFileId(), file.getShareId(),
                                file.getId(), file.getKey() });
                // the task keeps its row's id: its status updates (updateOperation) are keyed by it
                file.setLocalId((int) DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null));
            }
        }
    }

    /**
     * Inserts every bean as a new row with no hashcode check, so beans already stored get
     * duplicate rows, and the beans' localId fields are not filled in. Unlike insertOperation, it
     * sets isbackup to 1 only for status 1005, and it also writes isfrom_my as 1 or 0.
     */
    public void inertOperationBatch (List<FileBean> files) {
        if (db != null) {

            String sql = "insert into file_operation_record (username,filename,operationtype,filetype,filepath,filesize,hashcode,isbackup,progress,targetpath,cloudtype,fileid,cloud_shareid,server_shareid,key,isfrom_my) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // All inserts share one transaction. A failure in any of them rolls back the whole
            // list, and the exception is only printed.
            db.beginTransaction();
            try {
                // Holding the list's monitor keeps other threads that lock the same list from
                // changing it while it is iterated.
                synchronized (files) {
                    for (FileBean fb : files) {
                        int isbackup = 0;
                        if (fb.getFileStatus() == 1005)
                            isbackup = 1;
                        db.execSQL(sql, new Object[] {fb.getUserName(),fb.getFileName(),
                                fb.getFileStatus(),fb.getFileType(),fb.getSourcePath(),
                                fb.getFileSize(),fb.getStrHashcode(),isbackup,"0",fb.getTargetPath(),
                                fb.getCloudType(),fb.getFileId(),fb.getShareId(),fb.getId(),fb.getKey(),fb.isFromMyCloud()?1:0});
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

     /**
     * @param files
     *            清理那些已经完成的文件
     */

    public void clearUpOverRecord(List<FileBean> files) {
        // Finished tasks are not deleted: their rows stay and get isbackup set to -1, so queries
        // that select by user or status still return them. The updates run as one transaction and
        // roll back together if any of them throws.
        if (db != null) {
        	String sql = "update file_operation_record set  isbackup = ? where _id=? ";
            db.beginTransaction();
            try {
                for (FileBean file : files) {
                	db.execSQL(sql, new Object[] { -1, file.getLocalId() });
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 依据HashCode来更新一条记录
     *
     * @param file
     */
    public void updateOperationByHash(FileBean file) {
        if (db != null) {
            int i = 0;
            if (file.getFileStatus() == 1005)
                i = 1;
            // Every row of the current user whose hashcode matches is changed. Only
            // operationtype, isbackup and targetpath are written; isbackup is 1 only for status
            // 1005.
            String sql = "update file_operation_record set  operationtype =? , isbackup = ?,targetpath = ? where hashcode=? and username = ?  ";
            db.execSQL(sql, new Object[] { file.getFileStatus(), i,
                    file.getTargetPath(), file.getStrHashcode(), SysApp.getCurrentUser() });
        }
    }

    /**
     * 修改一条数据
     */
    public void updateOperation(FileBean file) {
        // Writes status, isbackup, hashcode, target path and size to the row whose _id is the
        // bean's localId; a localId that matches no row changes nothing. Example: status 1005 with
        // localId 12 sets row 12's operationtype to 1005 and isbackup to 1, while any other status
        // sets isbackup to 0.
        if (db != null) {
            int i = 0;
            if (file.getFileStatus() == 1005)
                i = 1;
            String sql = "update file_operation_record set  operationtype =? , isbackup = ?,hashcode = ?,targetpath = ? ,filesize = ? where _id=?  ";
            db.execSQL(sql, new Object[] { file.getFileStatus(), i,
                    file.getStrHashcode(), file.getTargetPath(),
                    file.getFileSize(), file.getLocalId() });
        }
    }

    /**
     * Writes a task's new status (with its hash, target and size) to its row; the same update as
     * updateOperation, keyed by the local _id.
     */
    public void updataOperation(FileBean file) {
        updateOperation(file);
    }

    /**
     * --根据FileBean的localId
     * @param files
     */
    public void updateOperationBatch(List<FileBean> files) {
        // Only operationtype is written here, row by row via _id. Locking the shared handle makes
        // two concurrent calls of this method run their transactions one after the other.
        if (db != null) {
            synchronized (db) {
                String sql = "update file_operation_record set  operationtype =? where _id=? ";
                db.beginTransaction();
                try {
                    // The statements run over a copy of the list, so additions or removals on
                    // files while the transaction is open do not change which beans are written.
                    List<FileBean> tempFiles = new ArrayList<FileBean>(
                            files.size());
                    tempFiles.addAll(files);

                    for (FileBean file : tempFiles) {
                        db.execSQL(
                                sql,
                                new Object[] { file.getFileStatus(),
                                        file.getLocalId() });
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The exception is logged and printed only. The transaction then ends without
                    // being marked successful, so none of the status changes in this batch are
                    // kept.
                    log.e("Exception:" + e);
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    public void updateFileProgress(FileBean file) {
        if (db != null) {
            // Stores whatever string the bean holds as its progress; queryFileProgress reads it
            // back by the same _id.
            String sql = "update file_operation_record set  progress =? where  _id=? ";
            db.execSQL(
                    sql,
                    new Object[] { file.getTransmissionProgress(),
                            file.getLocalId() });
        }
    }

    /**
     * Returns the stored progress text of the bean's row. It returns "0" when db is null, when no
     * row has that _id, or when the stored value is null or empty. Example: a row whose progress
     * is "45" yields "45", and a row just created by insertOperation yields "0". The cursor is
     * closed on every path before returning.
     */
    public String queryFileProgress(FileBean file) {
        if (db != null) {
            Cursor cur = db.rawQuery(
                    "select * from file_operation_record  where _id = ?",
                    new String[] { String.valueOf(file.getLocalId()) });
            // Called before the count check. On an empty result it just returns false, and the
            // count test below sends control to the "0" fallback.
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                String s = cur.getString(cur.getColumnIndex("progress"));
                cur.close();
                if(TextUtils.isEmpty(s))
                    return String.valueOf(0);
                log.v("queryFileProgress:"+s);
                return s;
            }
            cur.close();

        }
        return String.valueOf(0);
    }

    /**
     * Returns the current user's first row with this hashcode as a new bean, or null when there is
     * none or db is null. The bean allocated above is dropped on the null path.
     */
    public FileBean queryFileByHashCode(String hashCode) {
        FileBean file = new FileBean();
        if (db != null) {
            Cursor cur = db.rawQuery(
                    "select * from file_operation_record  where username = ? and hashcode=?",
                    new String[] { SysApp.getCurrentUser(), hashCode });
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                // Column-to-field mapping shared with the two list queries: cloud_shareid fills
                // shareId, server_shareid fills id, isbackup fills backUpType, and isfrom_my gives
                // true only when it holds 1.
                file.setLocalId(cur.getInt(cur.getColumnIndex("_id")));
                file.setUserName(cur.getString(cur.getColumnIndex("username")));
                file.setFileName(cur.getString(cur.getColumnIndex("filename")));
                file.setSourcePath(cur.getString(cur.getColumnIndex("filepath")));
                file.setFileType(cur.getInt(cur.getColumnIndex("filetype")));
                file.setFileStatus(cur.getInt(cur
                        .getColumnIndex("operationtype")));
                file.setStrHashcode(cur.getString(cur.getColumnIndex("hashcode")));
                file.setFileSize(cur.getLong(cur.getColumnIndex("filesize")));
                file.setBackUpType(cur.getInt(cur.getColumnIndex("isbackup")));
                file.setTargetpath(cur.getString(cur.getColumnIndex("targetpath")));
                file.setTransmissionProgress(cur.getString(cur
                        .getColumnIndex("progress")));
                file.setCloudType(cur.getInt(cur.getColumnIndex("cloudtype")));
                file.setFileId(cur.getInt(cur.getColumnIndex("fileid")));
                file.setShareId(cur.getInt(cur.getColumnIndex("cloud_shareid")));
                file.setId(cur.getInt(cur.getColumnIndex("server_shareid")));
                file.setKey(cur.getString(cur.getColumnIndex("key")));
                file.setFromMyCloud(cur.getInt(cur.getColumnIndex("isfrom_my"))==1);
                cur.close();
                return file;
            }
            cur.close();
        }
        return null;
    }

    /**
     * 依据用户名读文件数据
     *
     * @return
     */
    public ArrayList<FileBean> queryFileByUserName(String userName) {
        // Reads every row stored under the given user name, which need not be the current user.
        // Returns null, not an empty list, when there are no rows or db is null, so callers must
        // test for null.
        if (db != null) {
            ArrayList<FileBean> list = new ArrayList<FileBean>();
            FileBean file;
            Cursor cur = db.rawQuery(
                    "select * from file_operation_record  where username = ?",
                    new String[] { userName });
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                // moveToFirst above followed by moveToNext at the loop end visits each row exactly
                // once.
                do {
                    file = new FileBean();
                    file.setLocalId(cur.getInt(cur.getColumnIndex("_id")));
                    file.setUserName(cur.getString(cur.getColumnIndex("username")));
                    file.setFileName(cur.getString(cur.getColumnIndex("filename")));
                    file.setSourcePath(cur.getString(cur.getColumnIndex("filepath")));
                    file.setFileType(cur.getInt(cur.getColumnIndex("filetype")));
                    file.setFileStatus(cur.getInt(cur.getColumnIndex("operationtype")));
                    file.setStrHashcode(cur.getString(cur.getColumnIndex("hashcode")));
                    file.setFileSize(cur.getLong(cur.getColumnIndex("filesize")));
                    file.setBackUpType(cur.getInt(cur.getColumnIndex("isbackup")));
                    file.setTargetpath(cur.getString(cur.getColumnIndex("targetpath")));
                    file.setTransmissionProgress(cur.getString(cur.getColumnIndex("progress")));
                    file.setCloudType(cur.getInt(cur.getColumnIndex("cloudtype")));
                    file.setFileId(cur.getInt(cur.getColumnIndex("fileid")));
                    file.setShareId(cur.getInt(cur.getColumnIndex("cloud_shareid")));
                    file.setId(cur.getInt(cur.getColumnIndex("server_shareid")));
                    file.setKey(cur.getString(cur.getColumnIndex("key")));
                    file.setFromMyCloud(cur.getInt(cur.getColumnIndex("isfrom_my"))==1);
                    list.add(file);
                } while (cur.moveToNext());
                cur.close();
                return list;
            }
            cur.close();
        }
        return null;
    }

    /**
     * 根据状态读取文件
     *
     * @param fileStatus
     * @return
     */
    public ArrayList<FileBean> queryFileByStatus(int fileStatus) {
        // Uses the same row-to-bean mapping as queryFileByUserName, limited to the current user
        // and one operationtype passed as a string argument. It also returns null rather than an
        // empty list when nothing matches or db is null.
        if (db != null) {
            ArrayList<FileBean> list = new ArrayList<FileBean>();
            FileBean file;
            String[] selectionArgs = new String[] { SysApp.getCurrentUser(),
                    String.valueOf(fileStatus) };
            Cursor cur = db.rawQuery(
                    "select * from file_operation_record  where  username = ? and operationtype=?",
                    selectionArgs);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    file = new FileBean();
                    file.setLocalId(cur.getInt(cur.getColumnIndex("_id")));
                    file.setUserName(cur.getString(cur.getColumnIndex("username")));
                    file.setFileName(cur.getString(cur.getColumnIndex("filename")));
                    file.setSourcePath(cur.getString(cur
                            .getColumnIndex("filepath")));
                    file.setFileType(cur.getInt(cur.getColumnIndex("filetype")));
                    file.setFileStatus(cur.getInt(cur.getColumnIndex("operationtype")));
                    file.setStrHashcode(cur.getString(cur.getColumnIndex("hashcode")));
                    file.setFileSize(cur.getLong(cur.getColumnIndex("filesize")));
                    file.setBackUpType(cur.getInt(cur.getColumnIndex("isbackup")));
                    file.setTargetpath(cur.getString(cur.getColumnIndex("targetpath")));
                    file.setTransmissionProgress(cur.getString(cur.getColumnIndex("progress")));
                    file.setCloudType(cur.getInt(cur.getColumnIndex("cloudtype")));
                    file.setFileId(cur.getInt(cur.getColumnIndex("fileid")));
                    file.setShareId(cur.getInt(cur.getColumnIndex("cloud_shareid")));
                    file.setId(cur.getInt(cur.getColumnIndex("server_shareid")));
                    file.setKey(cur.getString(cur.getColumnIndex("key")));
                    file.setFromMyCloud(cur.getInt(cur.getColumnIndex("isfrom_my"))==1);
                    list.add(file);
                } while (cur.moveToNext());
                cur.close();
                return list;
            }
            cur.close();
        }
        return null;
    }

    /**
     * 查询Hashcode 是否存在
     *
     * @param hashcode
     * @return
     */
    public boolean queryFileIsExistByHashcode(String hashcode) {
        // A null or empty hash returns false without a query. Otherwise the answer is whether the
        // current user has at least one row with this hash.
        if (!TextUtils.isEmpty(hashcode) && db != null) {
            String[] selectionArgs = new String[] { SysApp.getCurrentUser(),
                    hashcode };
            Cursor cur = db
                    .rawQuery(
                            "select * from file_operation_record  where  username = ? and hashcode = ? ",
                            selectionArgs);
            if (cur.getCount() > 0) {
                cur.close();
                return true;
            } else {
                cur.close();
            }
        }
        return false;
    }

    /**
     * 用户名存取管理
     */
    public String[] queryAllUserName() {
        // Lists stored account names, newest savetime first. The array is empty when db is null or
        // the table has no rows.
        String[] userNames;
        if (db != null) {
            int i = 0;
            Cursor cur = db.rawQuery(
                    "select * from cloud_user order by savetime desc", null);
            userNames = new String[cur.getCount()];
            while (cur.moveToNext()) {
                // Reads the second column by position rather than by name, so the result depends
                // on the cloud_user column order.
                userNames[i] = cur.getString(1);
                i++;
            }
            cur.close();
        } else {
            userNames = new String[0];
        }
        return userNames;
    }

    /**
     * Chooses between update and insert by scanning every stored name for an exact, case-sensitive
     * match with user.getUserName(), which must not be null. Example: if "user1" is stored, saving
     * "user1" again rewrites its password, saved flag and save time, while saving "User1" adds a
     * new row.
     */
    public void insertOrUpUserdate(UserBean user) {
        boolean isUpdate = false;
        String[] str = queryAllUserName();
        for (int i = 0; i < str.length; i++) {
            if (user.getUserName().equals(str[i])) {
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            updateUser(user);
        } else {
            if (db != null) {
                String sql = "insert into cloud_user (username,pwd,issaved,savetime) values (?,?,?,?)";
                db.execSQL(
                        sql,
                        new Object[] { user.getUserName(), user.getPwd(),
                                user.getIsSaved(), user.getSaveTime() });
            }
        }
    }

    public void deleteUser(String userName) {
        if (db != null) {
            String sql = "delete from cloud_user where username = ?";
            // Removes every row with that user name; a name that is not stored changes nothing.
            db.execSQL(sql, new Object[] { userName });
        }
    }

    public void updateUser(UserBean user) {
        if (db != null) {
            // The user name is the key and is never rewritten here; a name with no row updates
            // nothing.
            String sql = "update cloud_user set  pwd =?, issaved =?, savetime =? where username=?";
            db.execSQL(sql,
                    new Object[] { user.getPwd(), user.getIsSaved(),
                            user.getSaveTime(), user.getUserName() });
        }
    }

    /**
     * Returns every file_path in cloud_directory for SysApp.getCurrentUser(), in cursor order. The
     * array has exactly one slot per row and is empty when there are none or db is null.
     */
    public String[] queryPathByName(String username) {
        String[] paths = null;
        if (db != null) {
            Cursor cur = db.rawQuery(
                    "select file_path from cloud_directory where username = ?",
                    new String[] { SysApp.getCurrentUser() });
            int count = cur.getCount();
            paths = new String[count];
            if (count > 0) {
                cur.moveToFirst();
                for (int i = 0; i < count; i++) {
                    paths[i] = cur.getString(cur.getColumnIndex("file_path"));
                    cur.moveToNext();
                }
            }
            cur.close();
        } else {
            paths = new String[0];
        }
        return paths;
    }

    /**
     * Updates when the path is already stored for the current user or when isUpdate is passed as
     * true; otherwise it inserts a row stamped with the current time. Returns the new row id from
     * insert, which is -1 if the insert fails, and -1 on the update path or when db is null.
     * Example: saving "docs/a" twice returns a row id the first time and -1 the second, after
     * rewriting the stored value. filepath must not be null.
     */
    public long insertOrUpdateDirectoryValue(String filepath,
                                             String directoryValue, boolean isUpdate) {
        String username = SysApp.getCurrentUser();
        String[] paths = queryPathByName(username);
        long result = -1;
        for (int i = 0; i < paths.length; i++) {
            if (filepath.equals(paths[i])) {
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            updateDirectory(filepath, directoryValue, username);
        } else {
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("file_path", filepath);
                values.put("directory_value", directoryValue);
                values.put("save_time", System.currentTimeMillis());
                values.put("username", username);
                result = db.insert("cloud_directory", null, values);
            }
        }
        return result;
    }

    public void updateDirectory(String filepath, String directoryValue,
                                String username) {
        queryDirectoryPathByFilePath(filepath, username);
        if (db != null) {
            // Rewrites the value and save_time on every row with this path and user; if none
            // exists, nothing is written and no row is added.
            String sql = "update cloud_directory set  directory_value =?, save_time =? where file_path =? and username=?";
            db.execSQL(
                    sql,
                    new Object[] { directoryValue, System.currentTimeMillis(),
                            filepath, username });
        }
    }

    /**
     * 把旧路径（去掉第一个"/"之前的部分）对应的记录改为新路径
     */
    public void updateFilePath(String oldFilePath, String newFilePath,
            String username) {
        // id stays -1 unless a row matches, and the update below runs only for a positive id.
        int id = -1;
        String oldpath = "";
        if (db != null) {
            Cursor cur = db.rawQuery("select _id ,file_path from cloud_directory where username = ?", new String[]{username});
            // Drops everything up to and including the first "/" of the old path before comparing.
            // Example: "root/docs/a" becomes "docs/a". A path without "/" gives indexOf -1, so
            // substring(0) keeps it whole.
            int position = oldFilePath.indexOf("/");
            oldpath=oldFilePath.substring(position+1,oldFilePath.length());
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                do{
                    // Every row of the user is checked; if several hold the same path, the id of
                    // the last one in cursor order is kept.
                    if(oldpath.equals(cur.getString(cur.getColumnIndex("file_path")))){
                        id = cur.getInt(cur.getColumnIndex("_id"));
                    }
                }while (cur.moveToNext());

            }
            cur.close();
        }
        if(id>0 && db != null){
            String sql = "update cloud_directory set  file_path = ? where username = ? and _id = ?";
            // The new path is stored exactly as given, without the prefix stripping applied to the
            // old path.
            db.execSQL(sql, new Object[] { newFilePath,username,id});
        }
    }

    /**
     * 依据名称获取value
     *
     * @param filepath
     * @return
     */
    public String queryDirectoryPathByFilePath(String filepath, String username) {
        // Returns the directory_value of the first row for this path and user, or null when there
        // is none or db is null.
        String value = null;
        if (db != null) {
            Cursor cur = db
                    .rawQuery(
                            "select directory_value from cloud_directory where file_path = ? and username = ?",
                            new String[] { filepath, username });
            if (cur.moveToFirst()) {
                value = cur.getString(cur.getColumnIndex("directory_value"));
            }
            cur.close();
        }
        return value;
    }

    public int deleteAllDirectory() {
        int result = -10086;
        // Removes every row with a positive _id, for all users. The result is the number of rows
        // deleted, or -10086 when db is null.
        if (db != null)
            result = db.delete("cloud_directory", "_id >0", null);
        return result;
    }

    /**
     * Replaces the shared handle with a database opened or created at the given path, so every
     * later call on any DBUtil uses that file.
     */
    private void estableDB(String dbName) {
        log.v("path   ====   " + dbName);
        db = SQLiteDatabase.openOrCreateDatabase(dbName, null);
    }

    /**
     * Builds one ContactsBean per row of cloud_contacts. Returns null when db is null and an empty
     * list when the table is empty. Apart from the name, a column that is null leaves the matching
     * bean field unset.
     */
    public ArrayList<ContactsBean> getAllContacts() {
        ArrayList<ContactsBean> al = new ArrayList<ContactsBean>();
        if (db != null) {
            Cursor cur = db.query("cloud_contacts", null, null, null, null,
                    null, null);
            int count = cur.getCount();
            if (count > 0) {
                cur.moveToFirst();
                String value;
                for (int i = 0; i < count; i++) {
                    ContactsBean cb = new ContactsBean();
                    cb.setName(cur.getString(cur.getColumnIndex("_name")));
                    if (cur.getBlob(cur.getColumnIndex("_big_pic")) != null) {
                        byte[] big_pic = cur.getBlob(cur
                                .getColumnIndex("_big_pic"));
                        cb.setBig_pic_data(big_pic);
                    }
                    if ((value = cur
                            .getString(cur.getColumnIndex("_brith_date"))) != null)
                        cb.setBrithdate(value);
                    if ((value = cur.getString(cur.getColumnIndex("_music"))) != null)
                        cb.setMusic(value);

                    if ((value = cur.getString(cur.getColumnIndex("_nickname"))) != null)
                        cb.setNickName(value);
                    if ((value = cur.getString(cur.getColumnIndex("_note"))) != null)
                        cb.setNote(value);

                    // phonenums
                    if ((value = cur.getString(cur.getColumnIndex("_phonenum"))) != null) {
                        // Parse rule for the five JSON columns: each expects
                        // {"values":[{"type":...,"num":...}]}. Example:
                        // {"values":[{"type":"2","num":"123"}]} gives one ContactsPhonenumBean
                        // built from "2" and "123". If parsing fails partway, the set keeps the
                        // entries read before the error and is still stored on the bean.
                        HashSet<ContactsPhonenumBean> ha = new HashSet<ContactsPhonenumBean>();
                        try {
                            JSONObject jo = new JSONObject(value);
                            JSONArray ja = jo.getJSONArray("values");
                            int length = ja.length();
                            for (int n = 0; n < length; n++) {
                                JSONObject joo = (JSONObject) ja.get(n);
                                ha.add(new ContactsPhonenumBean(joo
                                        .getString("type"), joo
                                        .getString("num")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            log.v("ee==== " + e.toString());
                        }
                        cb.setPhonenums(ha);

                    }
                    // addresses
                    if ((value = cur.getString(cur.getColumnIndex("_address"))) != null) {
                        HashSet<ContactsAddressBean> ha = new HashSet<ContactsAddressBean>();
                        try {
                            JSONObject jo = new JSONObject(value);
                            JSONArray ja = jo.getJSONArray("values");
                            int length = ja.length();
                            for (int n = 0; n < length; n++) {
                                JSONObject joo = (JSONObject) ja.get(n);
                                // Address types are read with getInt, unlike the other four kinds.
                                // org.json converts a numeric string such as "1" to 1, while a
                                // non-numeric type throws and ends the loop for this contact's
                                // addresses.
                                ha.add(new ContactsAddressBean(joo
                                        .getInt("type"), joo.getString("num")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cb.setAddresses(ha);

                    }
                    // companies
                    if ((value = cur.getString(cur.getColumnIndex("_company"))) != null) {
                        HashSet<ContactsCompanyBean> ha = new HashSet<ContactsCompanyBean>();
                        try {
                            JSONObject jo = new JSONObject(value);
                            JSONArray ja = jo.getJSONArray("values");
                            int length = ja.length();
                            for (int n = 0; n < length; n++) {
                                JSONObject joo = (JSONObject) ja.get(n);
                                ha.add(new ContactsCompanyBean(joo
                                        .getString("type"), joo
                                        .getString("num")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cb.setCompanies(ha);

                    }
                    // emails
                    if ((value = cur.getString(cur.getColumnIndex("_email"))) != null) {
                        HashSet<ContactsEmailBean> ha = new HashSet<ContactsEmailBean>();
                        try {
                            JSONObject jo = new JSONObject(value);
                            JSONArray ja = jo.getJSONArray("values");
                            int length = ja.length();
                            for (int n = 0; n < length; n++) {
                                JSONObject joo = (JSONObject) ja.get(n);
                                ha.add(new ContactsEmailBean(joo
                                        .getString("type"), joo
                                        .getString("num")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cb.setEmails(ha);

                    }
                    // im
                    if ((value = cur.getString(cur.getColumnIndex("_im"))) != null) {
                        HashSet<ContactsIMBean> ha = new HashSet<ContactsIMBean>();
                        try {
                            JSONObject jo = new JSONObject(value);
                            JSONArray ja = jo.getJSONArray("values");
                            int length = ja.length();
                            for (int n = 0; n < length; n++) {
                                JSONObject joo = (JSONObject) ja.get(n);
                                ha.add(new ContactsIMBean(
                                        joo.getString("type"), joo
                                        .getString("num")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cb.setIms(ha);

                    }
                    al.add(cb);
                    // The cursor advances at the end of each pass, so the loop runs exactly count
                    // times, starting from the first row.
                    cur.moveToNext();
                }
            }
            cur.close();
        } else
            al = null;
        return al;
    }

    /**
     * Inserts a contact row and returns its id, or -1 when db is null or the insert fails. Email
     * and address are stored exactly as given, and getAllContacts parses those columns as
     * {"values":[...]} JSON, so callers must pass that shape for them to read back.
     */
    public long insertContacts(String name, byte[] big_pic, String email,
                               String address, String music, String brithdate,
                               String phoneNum_tel, String phonenum_home,
                               String phonenum_work, String phonenum_other) {
        long result = -1;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("_name", name);
            // Without a picture, the column is left out of the insert rather than set.
            if (big_pic != null)
                values.put("_big_pic", big_pic);
            values.put("_email", email);
            values.put("_address", address);
            values.put("_music", music);
            values.put("_brith_date", brithdate);
            // The four numbers become one JSON value; when all four are null, the column is
            // written as null.
            values.put("_phonenum", phonenumsJson(phoneNum_tel, phonenum_home, phonenum_work, phonenum_other));
            result = db.insert("cloud_contacts", null, values);
        }
        return result;
    }

    /**
     * The given numbers as the _phonenum JSON that getAllContacts reads, typed as the mobile, home,
     * work and other Phone.TYPE values. Null numbers are left out, and null is returned when none
     * is given.
     */
    private static String phonenumsJson(String tel, String home, String work, String other) {
        String[][] nums = { { String.valueOf(Phone.TYPE_MOBILE), tel }, { String.valueOf(Phone.TYPE_HOME), home },
                { String.valueOf(Phone.TYPE_WORK), work }, { String.valueOf(Phone.TYPE_OTHER), other } };
        JSONArray ja = new JSONArray();
        try {
            for (String[] num : nums) {
                // Example: with only tel and work given, the array gets two entries, typed
                // String.valueOf(Phone.TYPE_MOBILE) and String.valueOf(Phone.TYPE_WORK) in that
                // order, and home and other are skipped.
                if (num[1] != null)
                    ja.put(new JSONObject().put("type", num[0]).put("num", num[1]));
            }
            return ja.length() == 0 ? null : new JSONObject().put("values", ja).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inserts one new row per bean with no check for existing names, so saving the same list twice
     * duplicates contacts. db is read without a null check, so the database must already be open.
     * No transaction is used, so each insert stands on its own.
     */
    public void savedAsSQL(ArrayList<ContactsBean> al) {
        for (ContactsBean cb : al) {
            ContentValues values = new ContentValues();
            values.put("_name", cb.getName());
            byte[] big_pic = cb.getBig_pic_data();
            // A null picture or null string field is left out of the row, so those columns keep
            // their defaults.
            if (big_pic != null)
                values.put("_big_pic", big_pic);
            String str;

            if ((str = cb.getMusic()) != null)
                values.put("_music", str);
            if ((str = cb.getBrithdate()) != null)
                values.put("_brith_date", str);

            if ((str = cb.getNote()) != null)
                values.put("_note", str);
            if ((str = cb.getNickName()) != null)
                values.put("_nickname", str);

            // phonenums
            HashSet<ContactsPhonenumBean> phonenums = cb.getPhonenums();
            // A null set leaves _phonenum out of the row, while a non-null but empty set is still
            // written as {"values":[]}.
            if (phonenums != null) {
                Iterator<ContactsPhonenumBean> iter = phonenums.iterator();
                JSONObject phonenum = new JSONObject();
                JSONArray ja = new JSONArray();
                try {
                    // The array is attached before it is filled. The object keeps a reference to
                    // it, so entries put afterwards still appear in toString().
                    phonenum.put("values", ja);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                while (iter.hasNext()) {
                    ContactsPhonenumBean cp = iter.next();
                    JSONObject joo = new JSONObject();
                    try {
                        joo.put("type", cp.getPhoneType());
                        joo.put("num", cp.getPhoneNum());
                        ja.put(joo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                values.put("_phonenum", phonenum.toString());

            }

            // addresses;
            HashSet<ContactsAddressBean> addresses = cb.getAddresses();
            if (addresses != null) {
                Iterator<ContactsAddressBean> iter = addresses.iterator();
                JSONObject address = new JSONObject();
                JSONArray ja = new JSONArray();
                try {
                    address.put("values", ja);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                while (iter.hasNext()) {
                    ContactsAddressBean cp = iter.next();
                    JSONObject joo = new JSONObject();
                    try {
                        // Addresses are written with their int type, and getAllContacts reads that
                        // field back with getInt.
                        joo.put("type", cp.getAddressType());
                        joo.put("num", cp.getAddressValue());
                        ja.put(joo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                values.put("_address", address.toString());

            }

            // im
            HashSet<ContactsIMBean> ims = cb.getIms();
            if (ims != null) {
                Iterator<ContactsIMBean> iter = ims.iterator();
                JSONObject im = new JSONObject();
                JSONArray ja = new JSONArray();
                try {
                    im.put("values", ja);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                while (iter.hasNext()) {
                    ContactsIMBean cp = iter.next();
                    JSONObject joo = new JSONObject();
                    try {
                        joo.put("type", cp.getImType());
                        joo.put("num", cp.getImValue());
                        ja.put(joo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                values.put("_im", im.toString());

            }
            // emails
            HashSet<ContactsEmailBean> emails = cb.getEmails();
            if (emails != null) {
                Iterator<ContactsEmailBean> iter = emails.iterator();
                JSONObject email = new JSONObject();
                JSONArray ja = new JSONArray();
                try {
                    email.put("values", ja);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                while (iter.hasNext()) {
                    ContactsEmailBean cp = iter.next();
                    JSONObject joo = new JSONObject();
                    try {
                        joo.put("type", cp.getEmailType());
                        joo.put("num", cp.getEmailValue());
                        ja.put(joo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                values.put("_email", email.toString());
            }
            // companies
            HashSet<ContactsCompanyBean> companies = cb.getCompanies();
            if (companies != null) {
                Iterator<ContactsCompanyBean> iter = companies.iterator();
                JSONObject company = new JSONObject();
                JSONArray ja = new JSONArray();
                try {
                    company.put("values", ja);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                while (iter.hasNext()) {
                    ContactsCompanyBean cp = iter.next();
                    JSONObject joo = new JSONObject();
                    try {
                        // The company name goes under "type" and the title under "num", the same
                        // order in which getAllContacts passes them to the ContactsCompanyBean
                        // constructor.
                        joo.put("type", cp.getCompanyName());
                        joo.put("num", cp.getCompanyTitle());
                        ja.put(joo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                values.put("_company", company.toString());
            }
            // insert reports failure by returning -1 rather than by throwing. The result is not
            // checked, so a failed row is skipped without notice and the loop goes on.
            db.insert("cloud_contacts", null, values);

        }
    }

    public long updateContacts(String name, byte[] big_pic, String email,
                               String address, String music, String brithdate,
                               String phoneNum_tel, String phonenum_home,
                               String phonenum_work, String phonenum_other) {
        long result = -1;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("_name", name);
            // A null picture leaves the stored picture unchanged. Null email, address, music and
            // birth date are written as null, and so are the phone numbers when all four are null.
            if (big_pic != null)
                values.put("_big_pic", big_pic);
            values.put("_email", email);
            values.put("_address", address);
            values.put("_music", music);
            values.put("_brith_date", brithdate);
            values.put("_phonenum", phonenumsJson(phoneNum_tel, phonenum_home, phonenum_work, phonenum_other));
            // Matches on _name, so every contact sharing that name is rewritten. Returns the
            // number of rows changed, 0 when no name matches, or -1 when db is null.
            result = db.update("cloud_contacts", values, "_name=?",
                    new String[] { name });
        }
        return result;
    }

    public void updatePersonMusic(String musicPath) {

    }

    /*
     * 共享文件下载
     */

    public void inertShareDownRecored(List<FileBean> fileinfos) {
        if (db != null) {
            String sql = "insert into file_operation_record (username,filename,operationtype,filetype,filepath,filesize,hashcode,isbackup) values(?,?,?,?,?,?,?,?)";
            db.beginTransaction();
            try {
                for (FileBean bean : fileinfos) {
                    db.execSQL(sql, new Object[] {});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

}
