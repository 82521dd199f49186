/*
 * The task first checks that the device is online and that the account has a token and terminal
 * URL. It then compares main versions and returns a state code, with 0 meaning success. The
 * constructors store the group and/or note that a single operation works on. updateVersion uses
 * them to mark local notes and groups unsynced (1) or synced (0). onPostExecute sends 0 to
 * syncSuccessTo and other codes to error handling chosen by type. The activity is cast to
 * IShowActivity for note callbacks and to NoteMainActivity for group and full-sync refreshes, so
 * it must match the types it launches. NoteMainActivity.isSyncToCloud is true during full syncs
 * and reset on several outcomes.
 */
package com.evvevex.cloudstorage.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.NoteMainActivity;
import com.evvevex.cloudstorage.bean.CloudMainVersionBean;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.NoteCheckForServerUtil;
import com.evvevex.cloudstorage.utils.RequestErrorMsg;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

/**
 * 对笔记做完整性检查的异步任务类
 * 比较本地数据库与服务器的记事本主版本信息，根据结果做同步或直接执行单个分组/笔记操作。
 */
public class NoteCheckMVTask extends AsyncTask<Integer, Integer, Integer> {

    /**
     * Operation types are passed as the first execute parameter. They also select the result
     * handling in onPostExecute.
     */
    public static final int SYNC_ALL_NOTE_INFO = 0;
    public static final int GROUP_ADD_TASK = 1;
    public static final int GROUP_DELETE_TASK = 2;
    public static final int GROUP_MODIFY_TASK = 3;
    public static final int NOTE_ADD_TASK = 4;
    public static final int NOTE_MODIFY_TASK = 5;
    public static final int NOTE_MOVE_TO_OTHER_TASK = 6;
    public static final int NOTE_DELETE_TASK = 7;

    private static final String TAG = "NoteCheckMVTask";

    private CommonLog log = LogFactory.createLog(TAG);

    /**
     * The activity is used as the database context and as the target of the result callbacks.
     */
    private Activity uiActivity;
    //用来保存分组信息
    private CloudNoteGroupBean groupBean;
    /**
     * Used by the note move and delete operations, and by updateVersion to limit the state change
     * to the note's group.
     */
    private CloudNoteContentsBean noteBean;

    /**
     * Holds the status from checkNetState: -4 when the token or terminal URL is empty.
     * toastErrorByStateCode shows the task result, not this value.
     */
    private int resultCode = 0;
    /**
     * Kept when execute is called without parameters.
     */
    private int type = NoteCheckMVTask.SYNC_ALL_NOTE_INFO;//默认的方式（同步全部）

    public NoteCheckMVTask(Activity activity) {
        this.uiActivity = activity;
    }

    public NoteCheckMVTask(Activity activity, CloudNoteGroupBean groupBean) {
        this(activity);
        this.groupBean = groupBean;
    }

    public NoteCheckMVTask(Activity activity, CloudNoteContentsBean noteBean) {
        this(activity);
        this.noteBean = noteBean;
    }

    public NoteCheckMVTask(Activity activity, CloudNoteContentsBean noteBean, CloudNoteGroupBean groupBean) {
        this(activity);
        this.noteBean = noteBean;
        this.groupBean = groupBean;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // -1 stays as the result when the server version is missing, negative or exactly 0.
        int stateCode = -1;
        if (params.length > 0) {
            //操作方式
            this.type = params[0].intValue();
        }
        NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(uiActivity);

        // When offline or without credentials, a single operation still marks local data unsynced
        // before returning -101.
        if (checkNetState() == -101) {
            if (type != SYNC_ALL_NOTE_INFO) {
                updateVersion(1, dbHelper);
            }
            return -101;
        }

        CloudMainVersionBean toCloudMainBean = NoteCheckForServerUtil.getNotesVersion(uiActivity);
        if (toCloudMainBean != null && toCloudMainBean.getMainVersion() > 0) {
            CloudMainVersionBean localMainBean = dbHelper.queryNotesVersion();
            // This applies only when the local data has been synced before (both times above 0). A
            // local createTime of 0 skips this replacement.
            if (localMainBean.getCreateTime() > 0 && localMainBean.getUpdateTime() > 0
                    && toCloudMainBean.getCreateTime() != localMainBean.getCreateTime()) {
                //创建时间与服务器不一致，用服务器数据替换本地
                if (type != SYNC_ALL_NOTE_INFO) {
                    updateVersion(1, dbHelper);
                }
                // The flag stays true only while the sync runs.
                NoteMainActivity.isSyncToCloud = true;
                stateCode = NoteCheckForServerUtil.synchronizeNotesByReplaceDisk(uiActivity, toCloudMainBean, this);
                NoteMainActivity.isSyncToCloud = false;
            } else {
                // Moves always run directly. A group add runs directly only when the local data
                // has been synced before.
                if (type == NOTE_MOVE_TO_OTHER_TASK || (type == GROUP_ADD_TASK
                        && localMainBean.getCreateTime() > 0 && localMainBean.getUpdateTime() > 0)) {
                    log.v("--------------0-----------");
                    stateCode = justOneExecutive(type, dbHelper);

                } else {
                    log.e("local V: " + localMainBean.getMainVersion() + "  cloud V: ---------- " + toCloudMainBean.getMainVersion()
                            + " state(NOTE_CONTENTS_STATE_NO_SYNC = 1) ----- "
                            + localMainBean.getState());
                    // The remaining group adds mark local data unsynced before the comparison.
                    if (type == GROUP_ADD_TASK) {
                        updateVersion(1, dbHelper);
                    }
                    // Example: cloud 5, local 5, state 0 runs the single operation. Cloud 6 with
                    // local 5, or any local state 1, leads to a full sync.
                    if (toCloudMainBean.getMainVersion() <= localMainBean.getMainVersion()
                            && localMainBean.getState() != 1) {
                        //本地版本不低于服务器且已同步，直接执行单个操作
                        if (type != SYNC_ALL_NOTE_INFO) {
                            log.v("--------------1-----------");
                            stateCode = justOneExecutive(type, dbHelper);
                            // The data is marked synced (0) only after the single operation
                            // succeeds.
                            if (stateCode == 0) {
                                updateVersion(0, dbHelper);
                                log.v("--------------2-----------");
                            }
                        } else {
                            // Versions match and nothing is pending, so a full sync finishes with
                            // nothing to do.
                            stateCode = 0;
                        }
                    } else {
                        NoteMainActivity.isSyncToCloud = true;
                        stateCode = NoteCheckForServerUtil.synchronizeNotes(uiActivity, this);
                        NoteMainActivity.isSyncToCloud = false;
                    }
                }
            }
        } else if (toCloudMainBean == null || toCloudMainBean.getMainVersion() < 0) {
            stateCode = -1;
        }


        return stateCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        log.v("----同步stateCode----" + result);
        if (uiActivity != null) {
            if (result == 0) {
                log.v("--------------3-----------");
                syncSuccessTo(type);
            } else {
                // A failed move still reports isSuccess true, adding isMovedFailed for -2 and
                // isNotConnected for any other code.
                if (type == NOTE_MOVE_TO_OTHER_TASK) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSuccess", true);
                    if (result == -2) {
                        bundle.putBoolean("isMovedFailed", true);
                    } else {
                        bundle.putBoolean("isNotConnected", true);
                    }
                    ((IShowActivity) uiActivity).onPostExecuteTask(bundle);
                } else if (type != SYNC_ALL_NOTE_INFO) {
                    // Other single operations mark every note and group unsynced again after a
                    // failure.
                    NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(uiActivity);
                    //字段重置
                    dbHelper.updateNotesAndGroupState(1, null);
                }
                // -10000 only refreshes the notebook UI after a full sync and shows no toast.
                if (result == -10000) {
                    if (type == SYNC_ALL_NOTE_INFO) {
                        ((NoteMainActivity) uiActivity).startRrefreshNotebookUI();
                    }
                } else {
                    // Failed note adds and edits still close the editor with RESULT_OK. The local
                    // change remains, marked unsynced.
                    if (type == NOTE_ADD_TASK || type == NOTE_MODIFY_TASK) {
                        uiActivity.setResult(Activity.RESULT_OK);
                        uiActivity.finish();
                    } else if (type == GROUP_ADD_TASK || type == GROUP_DELETE_TASK || type == GROUP_MODIFY_TASK) {
                        NoteMainActivity.isSyncToCloud = false;
                        ((NoteMainActivity) uiActivity).startRrefreshNotebookUI();
                    } else {
                        toastErrorByStateCode(result);
                        // A note delete still closes the waiting screen: the note stays marked
                        // deleted (-1) and the next sync removes it from the server.
                        if (type == NOTE_DELETE_TASK) {
                            syncSuccessTo(type);
                        }
                        if (type == SYNC_ALL_NOTE_INFO) {
                            NoteMainActivity.isSyncToCloud = false;//同步出现异常
                            ((NoteMainActivity) uiActivity).startRrefreshNotebookUI();
                        }
                    }
                }
            }
        }
    }

    /**
     * Note types report to the activity through IShowActivity. Group types and full sync clear
     * isSyncToCloud, show a 1000 ms toast and call NoteMainActivity.
     */
    public void syncSuccessTo(int type) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        if (type == NOTE_ADD_TASK || type == NOTE_MODIFY_TASK || type == NOTE_MOVE_TO_OTHER_TASK || type == NOTE_DELETE_TASK) {
            ((IShowActivity) uiActivity).onPostExecuteTask(bundle);

        } else if (type == GROUP_ADD_TASK || type == GROUP_DELETE_TASK || type == GROUP_MODIFY_TASK || type == SYNC_ALL_NOTE_INFO) {
            NoteMainActivity.isSyncToCloud = false;//同步成功
            if (type == GROUP_ADD_TASK) {
                ToastUtil.TextToast(uiActivity, R.string.save_success, 1000);
            } else if (type == GROUP_DELETE_TASK) {
                ToastUtil.TextToast(uiActivity, R.string.delSuccess, 1000);
            } else if (type == GROUP_MODIFY_TASK) {
                ToastUtil.TextToast(uiActivity, R.string.modify_success, 1000);
            } else if (type == SYNC_ALL_NOTE_INFO) {
                ToastUtil.TextToast(uiActivity, R.string.note_is_sync_success, 1000);
            }
            ((NoteMainActivity) uiActivity).onPostExecuteTask(bundle);
        }
    }


    /**
     * Local data is marked unsynced first, so any failure leaves it pending. Types without a
     * branch here, such as NOTE_ADD_TASK and NOTE_MODIFY_TASK, return -1.
     */
    public int justOneExecutive(int type, NoteNativeDBHelper dbHelper) {
        int stateCode = -1;
        //提前将同步状态置为未同步
        updateVersion(1, dbHelper);
        if (type == GROUP_ADD_TASK) {
            stateCode = NoteCheckForServerUtil.addCloudGroup(uiActivity, groupBean, true, false);
        } else if (type == GROUP_DELETE_TASK) {
            int compareResult = NoteCheckForServerUtil.groupCompareInfoForServer(uiActivity, groupBean, true, true);
            // When the comparison returns 1, the local group is updated and the main version
            // refreshed from the server. Delete then reports -1, while modify below reports 0.
            // Comparison results other than 0 or 1 keep -1.
            if (compareResult == 1) {
                dbHelper.updateNoteGroup(groupBean);
                CloudMainVersionBean cloudMainBean = NoteCheckForServerUtil.getNotesVersion(uiActivity);
                if (cloudMainBean != null && cloudMainBean.getMainVersion() > 0) {
                    dbHelper.updateMainVersionInfoAndSynced(cloudMainBean);
                }
                stateCode = -1;//表明错误
            } else if (compareResult == 0) {
                stateCode = NoteCheckForServerUtil.deleteCloudGroup(uiActivity, groupBean, true, false);
            }

        } else if (type == GROUP_MODIFY_TASK) {
            int compareResult = NoteCheckForServerUtil.groupCompareInfoForServer(uiActivity, groupBean, true, true);
            if (compareResult == 1) {
                dbHelper.updateNoteGroup(groupBean);
                CloudMainVersionBean cloudMainBean = NoteCheckForServerUtil.getNotesVersion(uiActivity);
                if (cloudMainBean != null && cloudMainBean.getMainVersion() > 0) {
                    dbHelper.updateMainVersionInfoAndSynced(cloudMainBean);
                }
                stateCode = 0;
            } else if (compareResult == 0) {
                stateCode = NoteCheckForServerUtil.modifyCloudGroup(uiActivity, groupBean, false, false);
            }
        } else if (type == NOTE_MOVE_TO_OTHER_TASK) {
            stateCode = NoteCheckForServerUtil.moveNoteToOtherGroup(uiActivity, noteBean, groupBean);
        } else if (type == NOTE_DELETE_TASK) {
            stateCode = NoteCheckForServerUtil.deleteOneNote(uiActivity, noteBean, true, false);
        }

        return stateCode;
    }

    private int checkNetState() {
        // 1 means ready. -101 is returned when the status check is not -1 or when credentials are
        // missing.
        int stateCode = 1;

        resultCode = AppCheckUtil.currentStatusCheck();
        if (resultCode != -1) {
            stateCode = -101;
        }

        // SysApp.currentAccount must be non-null here.
        if (SysApp.currentAccount.getToken() == null
                || SysApp.currentAccount.getToken().length() <= 0
                || SysApp.currentAccount.getCloudTerminalURL() == null
                || SysApp.currentAccount.getCloudTerminalURL().length() <= 0) {

            resultCode = -4;
            stateCode = -101;
        }
        return stateCode;
    }

    private void updateVersion(int versionState, NoteNativeDBHelper dbHelper) {
        // With only a note set, just that note's group is updated. Otherwise null is passed in
        // place of a group UUID.
        if (groupBean == null && noteBean != null) {
            dbHelper.updateNotesAndGroupState(versionState, noteBean.getGroupUUID());
        } else {
            dbHelper.updateNotesAndGroupState(versionState, null);
        }
    }

    private void toastErrorByStateCode(Integer result) {
        // null, -1 and -101 show the generic connection error for 3000 ms. Other codes show the
        // message for the result.
        if (result != null && result != -1 && result != -101) {
            RequestErrorMsg.toast(result);
        } else {
            ToastUtil.TextToast(SysApp.getAppContext(), SysApp.getAppContext().getString(R.string.cloudconnecterr), 3000);
        }
    }

}
