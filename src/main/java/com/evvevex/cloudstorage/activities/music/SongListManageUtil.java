/*
 * Helper bound to an IShowActivity that lets the user add a set of files to one of their play
 * lists. initSongListView reads the current account's play lists from MusicCloudDBHelper and shows
 * them in a dialog below a leading "create" row. Picking an existing list starts
 * SongLiskManageTask with "add_music_to_song_list". Picking the create row opens a second dialog
 * that asks for a name and starts the task with "add_one_and_add_music". songlists and
 * songListDialog are shared between the picker and DismissDialog, while songText holds the name
 * field of the most recent create dialog.
 */
package com.evvevex.cloudstorage.activities.music;

import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicCloudDBHelper;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.tasks.SongLiskManageTask;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.util.ArrayList;

public class SongListManageUtil {
    
    private IShowActivity uiActivity;
    
    /**
     * Backs the picker rows, offset by one for the create row; DismissDialog sets it to null.
     */
    private ArrayList<MusicPlayListBean> songlists = null;
    
    private CustomDialog songListDialog = null;
    
    private EditText songText = null;
    
    public SongListManageUtil(IShowActivity uiActivity) {
        this.uiActivity = uiActivity;
    }
    
    public void initSongListView(final ArrayList<FileBean> fileList) {
        // The database is read on the calling thread and released with cleanUp once the lists are
        // loaded.
        MusicCloudDBHelper dbHelper = new MusicCloudDBHelper(uiActivity, null);
        songlists = dbHelper.getAllPlayList(SysApp.currentAccount.getUserId());
        dbHelper.cleanUp();
        
        final ListView listView = new ListView(uiActivity);
        final PlayListAdapter listAdapter = new PlayListAdapter();
        listView.setAdapter(listAdapter);
        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(uiActivity);
        manageBuilder.setTitle(R.string.music_dialog_add_to_my_list);
        manageBuilder.setContentView(listView);
        songListDialog = manageBuilder.create();
        songListDialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the first row creates a new song list
                if (position == 0) {
                    createSongList(fileList);
                } else {
                    // Row 0 is the create entry, so list rows map to position - 1; for example,
                    // position 3 reads songlists index 2.
                    MusicPlayListBean bean = songlists.get(position - 1);
                    // A list id of zero or less starts no task, but the picker still closes below.
                    if (bean.getPlayListId() > 0) {
                        SongLiskManageTask songTask = new SongLiskManageTask(uiActivity, bean.getPlayListId(),
                                fileList);
                        if (Build.VERSION.SDK_INT < 14) {
                            songTask.execute("", "add_music_to_song_list");
                        }else
                        {
                            songTask.executeOnExecutor(SysApp.getExecutorNum(), "", "add_music_to_song_list");
                        }
                        
                    }
                    DismissDialog();
                }
            }
        });
    }
    
    /**
     * The null check makes repeated calls harmless, for example from both the picker and the
     * create dialog.
     */
    private void DismissDialog() {
        if (songListDialog != null) {
            songListDialog.dismiss();
            songListDialog = null;
            songlists = null;
        }
    }
    
    public void createSongList(final ArrayList<FileBean> fileList) {
        songText = null;
        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(uiActivity);
        manageBuilder.setTitle(R.string.music_song_menu_create);
        manageBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A blank name shows a toast and leaves the create dialog open so the user can try
                // again.
                String str = songText.getText().toString();
                if (songText != null && str != null && !str.equals("")) {
                    dialog.dismiss();
                    uiActivity.addMaskLayer();
                    // An id of 0 goes with the typed name, and the mask layer stays up until the
                    // activity's task callback removes it.
                    SongLiskManageTask task = new SongLiskManageTask(uiActivity, 0, fileList);
                    if (Build.VERSION.SDK_INT < 14) {
                        task.execute(str, "add_one_and_add_music");
                    }else
                    {
                        task.executeOnExecutor(SysApp.getExecutorNum(), str, "add_one_and_add_music");
                    }
                    // Also closes the picker when the create dialog was opened from its first row.
                    DismissDialog();
                }else
                {
                    ToastUtil.TextToast(uiActivity, R.string.music_song_create_input_error_null, 2000);
                }
            }
        });
        
        manageBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        manageBuilder.create().show();
        // The input field is taken from the builder after the dialog is shown, so it is set before
        // the user can press confirm.
        songText = manageBuilder.getMessage();
        
    }
    
    class PlayListAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            // One more row than there are lists, for the create entry; with no lists loaded only
            // that row appears.
            return songlists == null ? 1 : songlists.size() + 1;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the ViewHolder stored in the view tag, so every branch
            // below must reset visibility, because a recycled view may have held either kind of
            // row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(uiActivity).inflate(R.layout.music_local_listview_item, null);
                holder.icon = (ImageView)convertView.findViewById(R.id.music_local_item_icon);
                holder.title = (TextView)convertView.findViewById(R.id.music_local_item_title);
                holder.singer = (TextView)convertView.findViewById(R.id.music_local_item_singer);
                holder.more = (ImageView)convertView.findViewById(R.id.music_local_item_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            if (position > 0) {
                MusicPlayListBean bean = songlists.get(position - 1);
                holder.icon.setImageResource(R.drawable.mini_default_album);
                holder.title.setText(bean.getPlayListName());
                holder.singer.setText(bean.getMusicCount() + uiActivity.getString(R.string.music_count));
                holder.singer.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setImageResource(R.drawable.lay_icn_new);
                holder.title.setText(R.string.music_song_menu_create);
                holder.singer.setVisibility(View.GONE);
            }
            // The "more" icon is hidden on every row of this picker.
            holder.more.setVisibility(View.GONE);
            return convertView;
        }
        
        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView singer;
            ImageView more;
        }
        
    }
    
}
