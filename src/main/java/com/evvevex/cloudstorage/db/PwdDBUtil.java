/*
 * Saves and lists password entries as notes in the local note database, filing each one under the
 * group whose UUID the helper returns from getPwdManagerUUID. getInstance builds one shared
 * instance from the application context on first use. insertOrUpdateData stamps an entry with that
 * group, state 1, the current user id and the helper's info string, then inserts or updates it.
 * queryAllPwdInfo reads that group's notes back.
 */
package com.evvevex.cloudstorage.db;

import android.content.Context;

import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.List;

public class PwdDBUtil {

    private static final String TAG ="pwd_db";
    private static PwdDBUtil util;
    private CommonLog log =LogFactory.createLog(TAG);
    private Context mContext;
    private NoteNativeDBHelper dbHelper;

    private PwdDBUtil(Context context, String dbName, int version)
    {
        this.mContext = context;
        this.dbHelper = new NoteNativeDBHelper(mContext);
    }

    /**
     * The first call reads SysApp.currentAccount, so an account must already be set; later calls
     * return the same instance even if the account has changed.
     */
    public static PwdDBUtil getInstance()
    {
        if(util==null){
            util = new PwdDBUtil(SysApp.getAppContext(),String.valueOf(SysApp.currentAccount.getUserAccount()), 1);
        }
        return util;
    }


    public void insertOrUpdateData(CloudNoteContentsBean mCloudNoteContentsBean)
    {
        dbHelper.updateNotesAndGroupState(1, dbHelper.getPwdManagerUUID());
        mCloudNoteContentsBean.setGroupUUID(dbHelper.getPwdManagerUUID());
        mCloudNoteContentsBean.setState(1);
        mCloudNoteContentsBean.setUserId(SysApp.currentAccount.getUserId());
        mCloudNoteContentsBean.setUpdateByName(dbHelper.getInfo());

        // A sync version of 0 or less with id 0 goes to addOneNoteContents, and the same with id 5
        // goes to updateNote; a sync version of 3 always updates, whatever the id.
        if (mCloudNoteContentsBean.getSnycVersion() <= 0 ) {
            if (mCloudNoteContentsBean.getId()>0) {
                dbHelper.updateNote(mCloudNoteContentsBean);
            }else{
                dbHelper.addOneNoteContents(mCloudNoteContentsBean);
            }
        }else{
            dbHelper.updateNote(mCloudNoteContentsBean);
        }
    }

    public List<CloudNoteContentsBean> queryAllPwdInfo(CloudNoteGroupBean groupBean) {
        // Passes the caller's group, -1 and true with the password group's UUID; a null result is
        // returned as null.
        List<CloudNoteContentsBean> contentlist = dbHelper.queryNoteContentsList(groupBean, -1, true,dbHelper.getPwdManagerUUID());
        return contentlist != null ? contentlist : null;
    }
}
