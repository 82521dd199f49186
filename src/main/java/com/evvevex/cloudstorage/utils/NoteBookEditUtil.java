/*
 * Runs the notebook (note group) edit flow for the main note activity. A first dialog lists two
 * actions, rename and delete, and tapping one opens a confirmation dialog for that action. Both
 * actions work on the group bean that a caller must set first through either setter. They update
 * that bean in the local database through the helper. A group whose server update time is zero or
 * less refreshes the notebook UI at once; otherwise the code usually shows a mask layer and starts
 * a background sync task, which stopModifyTask can cancel.
 */
package com.evvevex.cloudstorage.utils;

import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.NoteMainActivity;
import com.evvevex.cloudstorage.activities.music.CustomDialog;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.tasks.NoteCheckMVTask;

import java.util.ArrayList;
import java.util.List;

public class NoteBookEditUtil {
    private NoteMainActivity uiActivity;
    /**
     * Row labels for the edit menu, in display order; the click handler finds the chosen action by
     * comparing the tapped label with the resource string.
     */
    private List<String> editList = null;
    private NoteNativeDBHelper dbHelper = null;
    private CloudNoteGroupBean groupBean = null;
    private NoteCheckMVTask task = null;
    private EditText noteBookText = null;
    private CheckBox noteBookDelCheck = null;
    /**
     * Tracks only the edit-menu dialog. The rename and delete dialogs are never stored here, so
     * DismissDialog cannot close them.
     */
    private CustomDialog mDialog;

    /**
     * The order of the two add calls fixes the menu order: rename is row 0 and delete is row 1.
     */
    public NoteBookEditUtil(NoteMainActivity activity) {
        uiActivity = activity;
        dbHelper = new NoteNativeDBHelper(uiActivity);
        editList = new ArrayList<String>();
        editList.add(uiActivity.getString(R.string.note_book_rename_book));
        editList.add(uiActivity.getString(R.string.del));

    }

    /**
     * Assigns the same field as setCloudGroupBean, so either setter prepares the bean for rename
     * and delete.
     */
    public void setCloudNoteGroupBean(CloudNoteGroupBean oldBean) {
        this.groupBean = oldBean;

    }

    /**
     * Closes any earlier menu first, so repeated calls leave one menu open. A group bean must
     * already be set, because rename reads its name as soon as its dialog is shown.
     */
    public void initEditNotBook() {
        DismissDialog();
        ListView listView = new ListView(uiActivity);
        EditListAdapter listAdapter = new EditListAdapter();
        listView.setAdapter(listAdapter);
        //标题        内容         按钮
        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(uiActivity);
        manageBuilder.setTitle(R.string.edit);
        manageBuilder.setContentView(listView);
        mDialog = manageBuilder.create();
        mDialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editList.get(position).equals(uiActivity.getString(R.string.note_book_rename_book))) {
                    reNameNoteBook();
                } else if (editList.get(position).equals(uiActivity.getString(R.string.del))) {
                    deleteNoteBook();
                }

            }
        });

    }

    /**
     * Clears the field after dismissing, so a second call does nothing instead of dismissing
     * again.
     */
    private void DismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

    }

    public void setCloudGroupBean(CloudNoteGroupBean bean) {
        groupBean = bean;
    }

    /***
     * 弹出对话框，执行重命名操作
     */
    public void reNameNoteBook() {
        DismissDialog();
        noteBookText = null;
        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(uiActivity);
        manageBuilder.setTitle(R.string.note_book_rename_book);

        manageBuilder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the text field that was captured after the dialog was shown,
                        // holding whatever the user typed over the prefilled name.
                        String newGroupName = noteBookText.getText().toString();

                        // On an empty name the handler only shows a toast and does not call
                        // dismiss, so the user can try again.
                        if ((noteBookText == null) || (newGroupName == null) || (newGroupName.equals(""))) {
                            ToastUtil.TextToast(uiActivity, R.string.note_book_input_error_null, 2000);
                        } else {
                            // The new name goes onto the bean before the duplicate check, because
                            // checkRenameGroupName takes the whole bean. On a duplicate the old
                            // name is put back, so the in-memory bean never keeps a rejected name.
                            String oldGroupName = groupBean.getGroupName();
                            groupBean.setGroupName(newGroupName);
                            if (dbHelper.checkRenameGroupName(groupBean)) {//判断是否重复
                                groupBean.setGroupName(oldGroupName);
                                ToastUtil.TextToast(uiActivity, R.string.note_book_repeat_error, 2000);
                            } else {
                                dialog.dismiss();
                                // Here the group is only updated locally and the UI refreshed; no
                                // sync task runs and no mask layer is added.
                                if (groupBean.getServerUpdateTime() <= 0) {//未同步过,需要改数据库表示已修改
                                    groupBean.setState(1);
                                    dbHelper.updateNoteGroup(groupBean);
                                    uiActivity.startRrefreshNotebookUI();

                                } else {
                                    // The mask layer goes up before the update. The task is
                                    // started only when updateNoteGroup returns a positive row
                                    // count, so a count of 0 leaves the mask layer on.
                                    uiActivity.addMaskLayer();
                                    groupBean.setState(1);
                                    int index = dbHelper.updateNoteGroup(groupBean);//标识需要修改
                                    task = new NoteCheckMVTask(uiActivity, groupBean);
                                    //接口同步 ,重命名
                                    if (index > 0) {
                                        // Before API 14 plain execute is used. From API 14 on, the
                                        // task runs on the executor supplied by SysApp.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            task.execute(NoteCheckMVTask.GROUP_MODIFY_TASK);
                                        } else {
                                            task.executeOnExecutor(SysApp.getExecutorNum(), NoteCheckMVTask.GROUP_MODIFY_TASK);
                                        }
                                    }
                                }
                            }
                        }
                    }

                });
        manageBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        manageBuilder.create().show();
        // The edit field is fetched from the builder only after create().show(), then prefilled
        // with the current group name. The confirm handler reads it through noteBookText.
        noteBookText = manageBuilder.getMessage();
        noteBookText.setText(groupBean.getGroupName());
    }

    /**
     * 删除笔记本
     */
    public void deleteNoteBook() {
        DismissDialog();
        noteBookDelCheck = null;
        View delView = LayoutInflater.from(uiActivity).inflate(R.layout.note_book_dialog_delete_view, null);
        // The checkbox comes from the inflated delete layout. Its state is read only when confirm
        // is pressed.
        noteBookDelCheck = (CheckBox) delView.findViewById(R.id.note_book_delete_check);
        //标题 内容  按钮
        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(uiActivity);
        manageBuilder.setContentView(delView);
        manageBuilder.setTitle(R.string.del);

        manageBuilder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // State -1 and type "delete" are set before branching, so both the sync
                        // path and the local path receive a bean already marked this way.
                        groupBean.setState(-1);
                        groupBean.setType("delete");
                        // Only a synced group with the checkbox ticked is marked deleted in the
                        // database and then removed on the server by the sync task
                        // (GROUP_DELETE_TASK); every other case deletes the local row directly.
                        if (groupBean.getServerUpdateTime() > 0 && noteBookDelCheck.isChecked()) {//已同步过  & 并且复选框选中， 同时删除本地和服务端
                            // Any result of 0 or more counts as success here, while the local path
                            // needs deleteOneGroup to return more than 0.
                            if (dbHelper.setGroupAndNoteDelState(groupBean) >= 0) {//标识为删除
                                uiActivity.addMaskLayer();
                                // 同步任务
                                task = new NoteCheckMVTask(uiActivity, groupBean);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    task.execute(NoteCheckMVTask.GROUP_DELETE_TASK);
                                } else {
                                    task.executeOnExecutor(SysApp.getExecutorNum(), NoteCheckMVTask.GROUP_DELETE_TASK);
                                }
                            } else {
                                ToastUtil.TextToast(uiActivity, R.string.delFail, 2000);
                            }
                        } else {
                            // 未同步过或者复选框未选中 ,只删除本地
                            if (dbHelper.deleteOneGroup(groupBean) > 0) {//数据库删除成功
                                // Only after a synced group is removed locally does the code also
                                // call updateNotesAndGroupState with 1 and a null second argument.
                                // A never-synced group skips this call.
                                if (groupBean.getServerUpdateTime() > 0) {//需要修改其他删除记录状态
                                    dbHelper.updateNotesAndGroupState(1, null);
                                }
                                ToastUtil.TextToast(uiActivity, R.string.delSuccess, 2000);
                                uiActivity.startRrefreshNotebookUI();
                            } else {
                                ToastUtil.TextToast(uiActivity, R.string.delFail, 2000);
                            }

                        }
                    }
                });
        manageBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }

                });
        manageBuilder.create().show();
    }

    /**
     * Cancels with interruption allowed and clears the field. Only the task most recently stored
     * by rename or delete is reachable, so an earlier one keeps running.
     */
    public void stopModifyTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }


    /**
     * Feeds the edit menu one row per label in editList. It reuses the notebook list item layout
     * with its extra views hidden.
     */
    class EditListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return editList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null and id 0 for every row; the click listener works from the position and
            // editList instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new view is inflated only when none is recycled, and its holder is stored as the
            // tag. A recycled view reuses its holder without another findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(uiActivity).inflate(R.layout.note_book_list_item, null);
                holder.noteBookTitle = (TextView) convertView.findViewById(R.id.note_book_item_title);
                holder.noteCount = (TextView) convertView.findViewById(R.id.note_book_item_count);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.note_book_item_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.noteBookTitle.setText(editList.get(position));
            // The count and more icons are hidden because these rows are plain actions, not
            // notebooks.
            holder.noteCount.setVisibility(View.GONE);
            holder.ivMore.setVisibility(View.GONE);

            return convertView;
        }

        class ViewHolder {
            TextView noteBookTitle;
            TextView noteCount;
            ImageView ivMore;

        }

    }

}
