/*
 * Shows the user's play lists so that any number of them can be marked and deleted. onCreate wires
 * the views and starts a SongLiskManageTask with "-1". The result returns through
 * onPostExecuteTask as a "songList" bundle entry, which fills playList and builds the adapter. The
 * selection lives in three pieces that setCheckState and initDeletePos keep in step: the deletePos
 * flags, needDeleteList and needDeleteNum. Confirming the delete dialog runs the task again with
 * "delete_list", and a true "isDelSuccess" result sets result code 0 and finishes the activity.
 */
package com.evvevex.cloudstorage.activities.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.tasks.SongLiskManageTask;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class SongListManageActivity extends IShowActivity implements View.OnClickListener {
    
    private final String TAG = "SongListManageActivity";
    
    private ListView songList = null;
    
    private TextView title = null;
    
    private SongListAdapter songAdapter = null;
    
    private ArrayList<MusicPlayListBean> playList;
    
    private ArrayList<MusicPlayListBean> needDeleteList = new ArrayList<MusicPlayListBean>();
    
    private Button selectAll = null;
    
    private Button deleteBtn = null;
    
    private ImageView btnBack = null;
    
    private AlertDialog loadProgress = null;
    
    /**
     * One flag per row, index-aligned with playList; it stays null until a non-empty list arrives,
     * which is why the select-all branch checks it first.
     */
    private boolean[] deletePos = null;
    
    /**
     * True while every row is marked; it picks the select-all button label, makes getView draw
     * every row as selected, and is passed to the delete task.
     */
    private boolean isAllDelete = false;
    
    /**
     * Number of true entries in deletePos, matching the size of needDeleteList; the delete button
     * refuses to act while it is zero.
     */
    private int needDeleteNum = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_song_manage_activity);
        title = (TextView)findViewById(R.id.music_manage_title);
        title.setText(R.string.music_manage_song_list_title);
        songList = (ListView)findViewById(R.id.music_song_list_item);
        selectAll = (Button)findViewById(R.id.select_all);
        selectAll.setOnClickListener(this);
        deleteBtn = (Button)findViewById(R.id.music_song_delete_btn);
        deleteBtn.setOnClickListener(this);
        btnBack = (ImageView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        
        SongLiskManageTask songTask = new SongLiskManageTask(this);
        // Below API 14 the task runs through plain execute; from API 14 on it runs on the executor
        // supplied by SysApp.
        if (Build.VERSION.SDK_INT < 14) {
            songTask.execute("-1");
        }else
        {
            songTask.executeOnExecutor(SysApp.getExecutorNum(), "-1");
        }
      
    }
    
    private void initSongList() {
        // An empty list sets no adapter and leaves deletePos null, so the list shows nothing,
        // select-all does nothing and the delete button only shows a toast.
        if (playList.size() > 0) {
            deletePos = new boolean[playList.size()];
            songAdapter = new SongListAdapter(this);
            songList.setAdapter(songAdapter);
            songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setCheckState(position);
                }
                
            });
        }
    }
    
    /**
     * Flips one row and recomputes the all-selected state. With 3 rows and rows 0 and 1 marked
     * (count 2), tapping row 2 gives 3 == deletePos.length, so isAllDelete becomes true and the
     * button shows the cancel label; tapping row 0 again drops the count to 2 and restores the
     * choose-all label.
     */
    public void setCheckState(int position) {
        if (deletePos[position]) {
            deletePos[position] = false;
            // ArrayList.remove(Object) matches by equals and removes only the first equal element.
            needDeleteList.remove(playList.get(position));
            needDeleteNum--;
        } else {
            deletePos[position] = true;
            needDeleteList.add(playList.get(position));
            needDeleteNum++;
        }
        if (needDeleteNum == deletePos.length) {
            isAllDelete = true;
            selectAll.setText(R.string.cancelchooseAll);
        } else {
            isAllDelete = false;
            selectAll.setText(R.string.chooseAll);
        }
        // Redraws the rows so the selection icons follow the new flags.
        songAdapter.notifyDataSetChanged();
        Log.e(TAG, " deletePos[" + position + "] = " + deletePos[position] + "     needDeleteNum = "
                + needDeleteNum + "   isAllDelete === " + isAllDelete);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.select_all:
                if (deletePos != null) {
                    // Selects every row unless all are already selected, in which case it clears
                    // them all.
                    initDeletePos(!isAllDelete, deletePos.length);
                }
                break;
            case R.id.music_song_delete_btn:
                if (needDeleteNum <= 0) {
                    ToastUtil.TextToast(this, R.string.music_song_manage_not_seleted, 2000);
                }else
                {
                    initDeleteDialog();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Selects or clears every entry of the list.
     */
    private void initDeletePos(boolean flag, int length) {
        isAllDelete = flag;
        if (isAllDelete) {
            selectAll.setText(R.string.cancelchooseAll);
        } else {
            selectAll.setText(R.string.chooseAll);
        }
        // The selection is rebuilt from scratch rather than edited, so earlier per-row toggles
        // cannot leave stale entries behind.
        deletePos = new boolean[length];
        if (needDeleteList != null) {
            needDeleteList.clear();
        }
        needDeleteList = new ArrayList<MusicPlayListBean>();
        if (isAllDelete) {
            for (int i = 0; i < length; i++) {
                deletePos[i] = true;
            }
            // Selecting all copies the whole playList and sets the count to length, keeping the
            // flags, list and count in step.
            needDeleteList.addAll(playList);
            needDeleteNum = length;
        } else {
            needDeleteNum = 0;
        }
        songAdapter.notifyDataSetChanged();
    }
    
    private void initDeleteDialog() {
        CustomDialog.Builder manageBuilder = new CustomDialog.Builder(this);
        manageBuilder.setMessageForTextView(R.string.music_manage_song_list_delete_msg);
        manageBuilder.setTitle(R.string.hint);
        
        manageBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                addMaskLayer();
                addMaskLayer();
                // The task takes the selection and all-selected state as they stand when the user
                // confirms.
                SongLiskManageTask songTask = new SongLiskManageTask(SongListManageActivity.this, needDeleteList, isAllDelete);
                if (Build.VERSION.SDK_INT < 14) {
                    songTask.execute("-1", "delete_list");
                }else
                {
                    songTask.executeOnExecutor(SysApp.getExecutorNum(), "-1", "delete_list");
                }
               
            }
        });
        
        manageBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        manageBuilder.create().show();
    }
    
    @Override
    public void addMaskLayer() {
        // Any progress dialog already showing is cancelled before a new one is created, so the
        // field only ever references one dialog and removeMaskLayer can close it.
        if (loadProgress != null) {
            loadProgress.cancel();
            loadProgress = null;
        }
        loadProgress = DialogUtil.loadProgress(this, null);
    }
    
    @Override
    public void removeMaskLayer() {
        if (loadProgress != null) {
            loadProgress.cancel();
            loadProgress = null;
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onPostExecuteTask(Bundle bundle) {
        // Called for both the load result and the delete result, so the progress dialog is removed
        // before either is handled.
        removeMaskLayer();
        if (bundle != null) {
            Serializable values = bundle.getSerializable("songList");
            if(values != null)
            {
                ArrayList<MusicPlayListBean> playList = (ArrayList<MusicPlayListBean>)values;
                if (playList != null) {
                    // A newly loaded list replaces the old one, and initSongList gives it a fresh
                    // flag array and adapter.
                    this.playList = playList;
                    initSongList();
                }
            }
            
            boolean isDelSuccess = false;
            try
            {
                // Bundle.getBoolean returns false when the key is absent, so a load-only result
                // does not close the activity.
                isDelSuccess = bundle.getBoolean("isDelSuccess");
            }catch (Exception e) {
                e.printStackTrace();
            }
            
            if(isDelSuccess){
                    setResult(0);
                    finish();
            }
        }
    }
    
    /**
     * One row per playList entry; getItem and getItemId return placeholders, so the row position
     * is the only link to the data.
     */
    private class SongListAdapter extends BaseAdapter {
        
        private Context context;
        
        public SongListAdapter(Context context) {
            this.context = context;
        }
        
        @Override
        public int getCount() {
            return playList.size();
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
            View view = LayoutInflater.from(context).inflate(R.layout.music_song_manage_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.selectImg = (ImageView)view.findViewById(R.id.music_song_manage_item_icon);
            holder.title = (TextView)view.findViewById(R.id.music_song_manage_item_title);
            holder.count = (TextView)view.findViewById(R.id.music_song_manage_item_count);
            
            MusicPlayListBean bean = playList.get(position);
            holder.title.setText(bean.getPlayListName());
            // Shows the list's song count followed by the music_count string.
            holder.count.setText(bean.getMusicCount() + getString(R.string.music_count));
            // A row counts as selected if all rows are marked or its own flag is set.
            if (isAllDelete || deletePos[position]) {
                holder.selectImg.setImageResource(R.drawable.edit_btn_selected);
            } else {
                holder.selectImg.setImageResource(R.drawable.edit_btn_unselected);
            }
            
            return view;
        }
        
        class ViewHolder {
            ImageView selectImg;
            TextView title;
            TextView count;
        }
        
    }
    
}
