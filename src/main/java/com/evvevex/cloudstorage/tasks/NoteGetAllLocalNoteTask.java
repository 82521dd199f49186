/*
 * Loads the notes of one group from the local database in the background and passes them to
 * NoteMainActivity. A null group means the default group, whose UUID is looked up first. When the
 * group is the default, notes queried with an empty CloudNoteGroupBean are added to the list. The
 * result goes in a Bundle flagged isLoadNote, with the list under "notelists".
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.activities.NoteMainActivity;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 加载当前分组本地笔记的异步任务类
 */
public class NoteGetAllLocalNoteTask extends AsyncTask<Integer, Void, Integer> {

    private NoteMainActivity activity;

    private NoteNativeDBHelper dbHelper = null;
    private List<CloudNoteContentsBean> notelists = null;
    private List<CloudNoteGroupBean> booklists = null;
    private CloudNoteGroupBean currentBean = null;

    public NoteGetAllLocalNoteTask(NoteMainActivity activity, CloudNoteGroupBean currentBean) {
        this.activity = activity;
        // The helper is created in the constructor, on the thread that builds the task.
        dbHelper = new NoteNativeDBHelper(activity);
        this.currentBean = currentBean;
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        try {
            if (params.length > 0) {
                // params[0] is the skip offset passed to the queries. With no parameters nothing
                // is queried, the result is 1 and the list stays null.
                int firstSkip = params[0];
                String requestGroupUpdaeId = null;
                if (currentBean == null) {
                    // If no default group is found, the exception is caught below and an empty
                    // list is sent.
                    CloudNoteGroupBean defaultBean = dbHelper.queryDefaultGroupInfo();
                    requestGroupUpdaeId = defaultBean.getUuid();
                } else {
                    requestGroupUpdaeId = currentBean.getUuid();
                }
                notelists = dbHelper.queryNoteContentsListExceptPwdInfo(currentBean, firstSkip, false, requestGroupUpdaeId);

                if (null != currentBean && currentBean.isDefault()) {
                    // An empty group bean is queried with the same offset and UUID, and its notes
                    // are appended to the list.
                    List<CloudNoteContentsBean> localNoAccountfList = dbHelper.queryNoteContentsList(new CloudNoteGroupBean(), firstSkip, false, requestGroupUpdaeId);
                    if (localNoAccountfList != null) {
                        if (notelists != null) {
                            notelists.addAll(localNoAccountfList);
                        } else notelists = localNoAccountfList;
                    }
                }


                // Only reached when the queries succeed. An exception skips this cleanup.
                dbHelper.cleanUp();
            }

            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            // An empty list is set so the activity gets an empty list instead of null after a
            // failure.
            notelists = new ArrayList<CloudNoteContentsBean>();
        }

        return -1;
    }

    @Override
    protected void onPostExecute(Integer args) {
        super.onPostExecute(args);

        Bundle bundle = new Bundle();
        bundle.putBoolean("isLoadNote", true);
        bundle.putSerializable("booklists", (Serializable) booklists);
        bundle.putSerializable("notelists", (Serializable) notelists);
        // The activity is called back whatever the result was.
        activity.onPostExecuteTask(bundle);

    }

}
