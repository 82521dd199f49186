/*
 * Lists the songs stored in the recently played database table and switches between two modes. In
 * play mode a tap plays the song, using the adapter's whole list as the queue. In select mode a
 * tap toggles the row's checkbox. The adapter reports each checkbox change through onChecked,
 * which leads to setCheckState and then setMenuVisiable. That path counts the checked files,
 * animates the top and bottom toolbars in or out, and sets isPlayMake, so checking at least one
 * song enters select mode and clearing all of them returns to play mode. initTask reloads the list
 * from the database and runs again after every delete. Every way of leaving the screen goes
 * through finish, which returns a result tagging this screen.
 */
package com.evvevex.cloudstorage.activities.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.db.MusicRecentlyDBHelper;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.tasks.GetNetVideoTask;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.MiniPlayerView;
import com.evvevex.cloudstorage.view.adapter.MusicListViewAdapter;

import java.util.ArrayList;

/**
 *  数据库存储音乐表 songList歌单列表页面
 *
 */
public class MusicRecentlyActivity extends IShowActivity implements View.OnClickListener,MusicListViewAdapter.OnBoxCheckedChanged{
    private Context mContext;
    private MiniPlayerView miniPlayer;
    private ListView pullView;
    private MusicListViewAdapter diskAdapter;
    private TextView tvTitle;
    private ImageView ivBack;
    /**空布局**/
    private LinearLayout pullbg;
    
    private final String T = "MusicRecentlyActivity";
    /**自定义歌单类型**/
    private String songListType = null;
    /**
     * logger
     */
    private CommonLog log = LogFactory.createLog("MusicRecentlyActivity");
    private AlertDialog loadProgress = null;
    private int intItemNum = 0;
    /**item 点击弹出菜单的 含有多个item图层的 顶部选择菜单**/
    private LinearLayout muiltiTopLinear,mulitiBottomLinear;
    /**子menu显示标题**/
    private TextView chooseNum;
    /**全选按钮**/
    private Button selectAll;
    private boolean isPlayMake = true;
    /**动画**/
    private Animation topAnimIn,topAnimOut,bottomAnimIn,bottomAnimOut;
    private int checkCount = 0;
    private boolean[] checkPostion = null;
    private boolean isCheckAll = false;
    /**自定义歌单ID**/
    private int playListId = 0;
    /**自定义歌单内歌曲List**/
    private ArrayList<MusicPlayListBean> songlists = null;
    private MusicRecentlyDBHelper musicRecently;
    
	/**
	 * 初始化参数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_recently_list_activity);
		mContext = this;
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.music_next_play_title);
		if(songListType != null){
			tvTitle.setText(songListType);
		}
		miniPlayer = (MiniPlayerView) findViewById(R.id.mini_player_panel_linear);
		pullbg = (LinearLayout) findViewById(R.id.pullbg);
		pullView = (ListView) findViewById(R.id.list_view);
		muiltiTopLinear = (LinearLayout)findViewById(R.id.muliti_tool_bar_top);
		mulitiBottomLinear = (LinearLayout) findViewById(R.id.muliti_tool_bar_bottom);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In select mode the checkbox is clicked instead of setting state here, so the tap
				// takes the same adapter listener path as ticking the box directly.
				if(isPlayMake){
					miniPlayer.PlayMusic(diskAdapter.getMusicList().get(position), diskAdapter.getMusicList(), position);
				}else{
					CheckBox mBox = (CheckBox) view.findViewById(R.id.my_all_check);
					mBox.performClick();
				}
			}
		});
		// Order matters here. On the first run initTask builds the adapter without touching the
		// menus, before selectAll, chooseNum and the animations exist. Later reloads go through
		// initCheckStatus, which needs all of them.
		initTask();
		initMutilLinear();
		initAnimation();
	}

	
	private void initMutilLinear() {
		LinearLayout del = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_del);
		del.setOnClickListener(this);
		LinearLayout share = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_share);
		share.setOnClickListener(this);
		// Share and upload are hidden, so only delete and save remain visible in the bottom bar.
		share.setVisibility(View.GONE);
		LinearLayout save = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_save);
		save.setOnClickListener(this);
		View upload = mulitiBottomLinear.findViewById(R.id.muliti_up);
		upload.setVisibility(View.GONE);
		
		/*上层Linear 内容*/
		Button cancel = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnExit);
		cancel.setOnClickListener(this);
		selectAll = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnChecked);
		selectAll.setOnClickListener(this);
		// The count label is looked up from the whole activity layout, not from the top toolbar.
		chooseNum = (TextView) findViewById(R.id.muliti_textCount);
	}


	@Override
	protected void onResume() {
		if(miniPlayer != null){
			miniPlayer.RefreshView();
		}
		super.onResume();
	}
	
	@Override
	public void finish() {
		// Back button, cancel-all and delete results all end here, so the caller always gets
		// RESULT_OK with resultActivity set to "recently".
		Intent intent = new Intent();
		intent.putExtra("resultActivity", "recently");
		setResult(RESULT_OK, intent);
		super.finish();
	}
	@Override
	public void resetCheckPosition(int count) {
		// This only grows the array and keeps the old flags. For example, a length of 3 with a
		// count of 5 gives a new array of 5: the first 3 values are copied and the last 2 are
		// false.
		if(checkPostion.length<count){
			boolean[] checks = checkPostion;
			checkPostion = new boolean[count];
			for (int i = 0; i < checks.length; i++) {
				checkPostion[i] = checks[i];
			}
		}
	}
	@Override
	public void setCheckState(boolean isChecked, int position) {
		// Both arguments are ignored; the menu state is always recomputed from the adapter's
		// current checked files.
		setMenuVisiable(diskAdapter.getCheckFiles().size());
		
	}
	private void initAnimation() {
		topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_out);
		bottomAnimIn =AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
		bottomAnimOut =AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
	}
	/**
	 * 多选菜单显示
	 * @param count
	 */
	private void setMenuVisiable(int count) {
		// For example, 4 of 4 checked sets isCheckAll and changes the label to cancel-all, so the
		// next press of that button clears everything. An empty list also counts as all checked,
		// because 0 equals 0.
		if(count == diskAdapter.getCount()){
			isCheckAll = true;
			selectAll.setText(R.string.cancelchooseAll);
		}else{
			isCheckAll = false;
			selectAll.setText(R.string.chooseAll);
		}
		if (count > 0) {
			// The visibility checks make each animation run only on a real show or hide, not on
			// every further checkbox change.
			if(muiltiTopLinear.getVisibility() != View.VISIBLE){
				muiltiTopLinear.setVisibility(View.VISIBLE);
				muiltiTopLinear.startAnimation(topAnimIn);
			}
			if(mulitiBottomLinear.getVisibility() != View.VISIBLE){
				mulitiBottomLinear.setVisibility(View.VISIBLE);
				mulitiBottomLinear.startAnimation(bottomAnimIn);
			}
			chooseNum.setText(String.format(getString(R.string.chooseNum), count));
			// Any checked item turns row taps into checkbox toggles until the count drops back to
			// 0.
			isPlayMake = false;
		} else{
			if(muiltiTopLinear.getVisibility() != View.GONE){
				muiltiTopLinear.setVisibility(View.GONE);
				muiltiTopLinear.startAnimation(topAnimOut);
			}
			if(mulitiBottomLinear.getVisibility() != View.GONE){
				mulitiBottomLinear.setVisibility(View.GONE);
				mulitiBottomLinear.startAnimation(bottomAnimOut);
			}
			chooseNum.setText(R.string.cloud_file_browser_nums_no);
			isPlayMake = true;
		}
			
	}
	private void initTask() {
		if(musicRecently == null){
			musicRecently = new MusicRecentlyDBHelper(MusicRecentlyActivity.this);
		}
		// The database is read again on every call, so the list reflects deletions just made.
		ArrayList<FileBean> lists=musicRecently.getAllMusicPlayList();
        if(diskAdapter ==null){
        	diskAdapter = new MusicListViewAdapter(this);
        	diskAdapter.setCheckedListener(this);
        	// Only the first call creates the adapter and registers this activity as its checked
        	// listener. Later calls clear the selection instead, which hides the toolbars and
        	// restores play mode.
        	checkCount = 0;
        	pullView.setAdapter(diskAdapter);
		}else{
			lists.size();
			initCheckStatus(false);
		}
		diskAdapter.setDataList(lists);
		// The flags are reallocated to the new row count, all false, which matches the selection
		// that was just cleared.
		checkPostion = new boolean[diskAdapter.getCount()];
        // The empty-state background shows only when the database returned no songs.
        if(diskAdapter.getCount() <= 0){
            pullbg.setVisibility(View.VISIBLE);
        }else{
            pullbg.setVisibility(View.GONE);
        }
	}


	@Override
	public void onClick(View v) {
		boolean checkAll= false;
		switch (v.getId()) {
		case R.id.main_pager:
			finish();;
			break;
		case R.id.muliti_btnExit:
			initCheckStatus(false);
			diskAdapter.notifyDataSetChanged();
			break;
		case R.id.muliti_btnChecked:
			// This toggles select-all: when everything is checked the button clears the selection,
			// otherwise it checks every row.
			checkAll = isCheckAll?false:true;
			initCheckStatus(checkAll);
			diskAdapter.notifyDataSetChanged();
			break;
		case R.id.muliti_del:
			DialogUtil.Confirm(mContext, R.string.del, R.string.music_manage_local_delete_msg, R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion runs only after the user confirms. The checked files and the
					// all-checked flag go to the database helper, then initTask reloads the list
					// and resets the selection.
					musicRecently.deleteAllMusicInfo((ArrayList<FileBean>)diskAdapter.getCheckFiles(),isCheckAll);
					initTask();
				}
			},  R.string.cancel,null);
			break;
		case R.id.muliti_save:
			// The checked files are passed to SongListManageUtil.initSongListView for the
			// save-to-song-list action.
			ArrayList<FileBean> musicLists = (ArrayList<FileBean>) diskAdapter.getCheckFiles();
			SongListManageUtil manage = new SongListManageUtil(this);
			manage.initSongListView(musicLists);
			break;
		default:
			break;
		}
		
		
	}
	/**
	 * 初始化多选 操作界面
	 * @param isChecked 是否全选
	 */
	private void initCheckStatus(boolean isChecked) {
		diskAdapter.setSelectAll(isChecked);
		int count = diskAdapter.getCheckFiles().size();
		setMenuVisiable(count);
	}
	@Override
	public void addMaskLayer() {
		// Any existing progress dialog is cancelled before a new one is created, so the field
		// holds at most one dialog.
		if(loadProgress!=null){
			loadProgress.cancel();
			loadProgress = null;
		}
		loadProgress = DialogUtil.loadProgress(mContext, null);
	}

	@Override
	public void removeMaskLayer() {
		if(loadProgress!=null){
			loadProgress.cancel();
			loadProgress = null;
		}
	}
	private GetNetVideoTask musicCloudTask;
	@Override
	public void onPostExecuteTask(Bundle bundle) {
		// A null bundle counts as result 0 and takes the default branch.
		int startType = bundle == null ? 0 : bundle.getInt("result");
		Log.e(T, "result::"+startType);
		switch (startType) {
		case 5001:
			// If result 5001 arrives while every song was checked, the screen closes. Otherwise
			// the list is redrawn.
			if(isCheckAll){
				finish();
			}else{
				removeMaskLayer();
				diskAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
		// This also runs after the 5001 branch; a second call does nothing because the field was
		// already set to null.
		removeMaskLayer();
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A background task is cancelled only when one is held.
		if(musicCloudTask!=null){
			musicCloudTask.cancel(true);
		}
	}
	
	@Override
	public void onChecked(int index, boolean isChecked) {
		// Adapter checkbox callbacks are routed into the same menu update as setCheckState.
		setCheckState(isChecked, index);
	}
	
}
