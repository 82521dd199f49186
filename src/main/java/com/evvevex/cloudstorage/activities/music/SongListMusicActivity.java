/*
 * Shows the tracks of one music playlist, loads them through a background task, and lets the user
 * either play a track or switch into a multi-select mode to delete tracks. While isPlayMake is
 * true a tap plays the track. Once any row is checked, setMenuVisiable shows the top and bottom
 * toolbars and turns taps into checkbox toggles. Selection lives in checkPostion, checkCount and
 * isCheckAll, which setCheckState, initCheckStatus and onPostExecuteTask must keep in step with
 * the adapter's list. The query result arrives in onPostExecuteTask, which fills the adapter and
 * closes the loading dialog that initTask opened.
 */
package com.evvevex.cloudstorage.activities.music;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.tasks.GetNetVideoTask;
import com.evvevex.cloudstorage.tasks.SongLiskManageTask;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.view.MiniPlayerView;
import com.evvevex.cloudstorage.view.adapter.SongListMusicViewAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public class SongListMusicActivity extends IShowActivity implements View.OnClickListener {
	/**
	 * Tag used for every log line written by this screen.
	 */
	private final String T = "SongListMusicActivity";

	private MiniPlayerView miniPlayer = null;

	private AlertDialog loadProgress = null;
	private Context mContext;
	private SongListMusicViewAdapter diskAdapter;
	private int intItemNum = 0;
	private SongLiskManageTask musicTask = null;
	private GetNetVideoTask musicCloudTask = null;

	private LinearLayout muiltiTopLinear = null;
	private LinearLayout mulitiBottomLinear = null;
	private ImageView ivBack;
	private TextView tvTitle;

	private Button selectAll = null;
	private TextView chooseNum = null;
	/**
	 * True while no row is checked; decides whether an item tap plays the track or toggles its
	 * checkbox.
	 */
	private boolean isPlayMake = true;
	private Animation topAnimIn;
	private Animation topAnimOut;
	private Animation bottomAnimIn;
	private Animation bottomAnimOut;

	private ListView pullView;
	private LinearLayout pullbg;

	/**
	 * Number of checked rows; it moves by one per setCheckState call and is reset only by
	 * initCheckStatus.
	 */
	private int checkCount = 0;
	/**
	 * One flag per adapter position; its length is taken as the total row count when deciding
	 * whether everything is selected.
	 */
	private boolean[] checkPostion = null;
	private boolean isCheckAll = false;
	/**
	 * Playlist whose tracks are shown, read from the launching intent; it stays 0 when the extra
	 * is absent and is sent as text to every task.
	 */
	private int playListId = 0;
	private ArrayList<MusicPlayListBean> songlists = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_recently_list_activity);
		mContext = this;
		playListId = getIntent().getIntExtra("playListId", playListId);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getIntent().getStringExtra("playListName"));
		miniPlayer = (MiniPlayerView) findViewById(R.id.mini_player_panel_linear);
		pullbg = (LinearLayout) findViewById(R.id.pullbg);
		pullView = (ListView) findViewById(R.id.list_view);
		muiltiTopLinear = (LinearLayout) findViewById(R.id.muliti_tool_bar_top);
		mulitiBottomLinear = (LinearLayout) findViewById(R.id.muliti_tool_bar_bottom);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(this);

		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Play mode passes the whole list and the tapped index, so the mini player gets
				// the surrounding queue as well as the track.
				if (isPlayMake) {
					miniPlayer.PlayMusic(diskAdapter.getMusicList().get(position), diskAdapter.getMusicList(), position);
				} else {
					// In select mode the tap only flips the row's checkbox instead of playing
					// anything.
					CheckBox mBox = (CheckBox) view.findViewById(R.id.my_all_check);
					mBox.setChecked(!mBox.isChecked());
				}
			}
		});

		diskAdapter = new SongListMusicViewAdapter(this);
		// Sized from the adapter before any data is loaded; onPostExecuteTask replaces it with an
		// array sized to the loaded list.
		checkPostion = new boolean[diskAdapter.getCount()];
		pullView.setAdapter(diskAdapter);
		// Opens the loading dialog and starts the query; onPostExecuteTask closes the dialog when
		// the task reports back.
		initTask(true);
		initAnimation();
		initMutilLinear();
	}

	private void initMutilLinear() {
		LinearLayout del = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_del);
		del.setOnClickListener(this);
		LinearLayout share = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_share);
		share.setOnClickListener(this);
		// Of the bottom toolbar actions, only delete stays visible; share, save and up are hidden.
		share.setVisibility(View.GONE);
		LinearLayout save = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_save);
		save.setOnClickListener(this);
		save.setVisibility(View.GONE);
		mulitiBottomLinear.findViewById(R.id.muliti_up).setVisibility(View.GONE);
		chooseNum = (TextView) findViewById(R.id.muliti_textCount);
		Button cancel = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnExit);
		cancel.setOnClickListener(this);
		selectAll = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnChecked);
		selectAll.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		if (miniPlayer != null) {
			// Redraws the mini player every time the screen comes back to the foreground.
			miniPlayer.RefreshView();
		}
		super.onResume();
	}

	@Override
	public void resetCheckPosition(int count) {
		// Only grows the array and copies the existing flags so earlier checks survive; e.g.
		// length 3 and count 5 give the old three flags followed by two false ones. A smaller
		// count leaves the array unchanged.
		if (checkPostion.length < count) {
			boolean[] checks = checkPostion;
			checkPostion = new boolean[count];
			for (int i = 0; i < checks.length; i++) {
				checkPostion[i] = checks[i];
			}
		}
	}

	private void initAnimation() {
		topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_out);
		bottomAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
		bottomAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
	}

	@Override
	public void setCheckState(boolean isChecked, int position) {
		// The counter moves by one per call without looking at the old flag, so each change must
		// be reported exactly once.
		if (isChecked) {
			checkCount++;
		} else {
			checkCount--;
		}
		checkPostion[position] = isChecked;
		// Everything counts as selected when the counter reaches the array length, e.g. 4 checked
		// out of 4 rows.
		if (checkCount == checkPostion.length) {
			isCheckAll = true;
		} else
			isCheckAll = false;
		setMenuVisiable(checkCount);
		diskAdapter.setCheckPostion(checkPostion);
	}

	private void setMenuVisiable(int count) {
		// The select-all button switches its label between select all and cancel select all.
		if (isCheckAll) {
			selectAll.setText(R.string.cancelchooseAll);
		} else {
			selectAll.setText(R.string.chooseAll);
		}
		if (count > 0) {

			// Visibility is checked first, so the slide-in animation runs only when a toolbar goes
			// from hidden to shown, not on every further check.
			if (muiltiTopLinear.getVisibility() != View.VISIBLE) {
				muiltiTopLinear.setVisibility(View.VISIBLE);
				muiltiTopLinear.startAnimation(topAnimIn);
			}
			if (mulitiBottomLinear.getVisibility() != View.VISIBLE) {
				mulitiBottomLinear.setVisibility(View.VISIBLE);
				mulitiBottomLinear.startAnimation(bottomAnimIn);
			}
			chooseNum.setText(String.format(getString(R.string.chooseNum), count));
			// Any selection switches item taps to toggling checkboxes.
			isPlayMake = false;

		} else {
			if (muiltiTopLinear.getVisibility() != View.GONE) {
				muiltiTopLinear.setVisibility(View.GONE);
				muiltiTopLinear.startAnimation(topAnimOut);
			}
			if (mulitiBottomLinear.getVisibility() != View.GONE) {
				mulitiBottomLinear.setVisibility(View.GONE);
				mulitiBottomLinear.startAnimation(bottomAnimOut);
			}
			chooseNum.setText(R.string.cloud_file_browser_nums_no);
			// With nothing selected, taps play tracks again.
			isPlayMake = true;
		}
	}

	private void initTask(boolean isInit) {
		if (isInit) {
			addMaskLayer();
		}
		musicTask = new SongLiskManageTask(this);
		// Below Ice Cream Sandwich plain execute is used; newer versions run on the executor from
		// SysApp. Both pass the playlist id as text plus the operation name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			musicTask.execute(new Integer(playListId).toString(), "query_music__list");
		} else {
			musicTask.executeOnExecutor(SysApp.getExecutorNum(), new Integer(playListId).toString(), "query_music__list");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		// Back always goes through the overridden finish, so RESULT_OK is set, and the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			isReturn = true;
		} else
			isReturn = super.onKeyDown(keyCode, event);
		return isReturn;
	}

	@Override
	public void finish() {
		// Every exit through finish reports RESULT_OK to the caller, whether or not anything
		// changed.
		setResult(RESULT_OK);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.muliti_btnExit:
			// Leaving select mode clears every flag and hides the toolbars.
			initCheckStatus(false);
			diskAdapter.notifyDataSetChanged();
			break;
		case R.id.muliti_btnChecked:
			Log.e(T, "select all ---------------------------");
			// Switches between selecting every row and clearing all rows.
			initCheckStatus(!isCheckAll);
			diskAdapter.notifyDataSetChanged();
			break;
		case R.id.muliti_del: {
			ArrayList<FileBean> musicList = null;
			String type = "del_music_from_song_list";
			// When all rows are selected the list stays null and the task gets the all flag
			// instead. Otherwise the checked indices pick the tracks, e.g. flags true,false,true
			// send items 0 and 2.
			if (!isCheckAll) {
				musicList = new ArrayList<FileBean>();
				for (int i = 0; i < checkPostion.length; i++) {
					if (checkPostion[i])
						musicList.add(diskAdapter.getMusicList().get(i));
				}
			}
			// The delete runs on a local task rather than musicTask, so onDestroy does not cancel
			// it.
			SongLiskManageTask recentlyTask = new SongLiskManageTask(this,musicList,isCheckAll,playListId);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				recentlyTask.execute(new Integer(playListId).toString(),type);
			} else {
				recentlyTask.executeOnExecutor(SysApp.getExecutorNum(), new Integer(playListId).toString(),type);
			}		
		}
			break;
		default:
			break;
		}
	}

	/**
	 * isCheckAll is set first because setMenuVisiable reads it for the button label.
	 */
	private void initCheckStatus(boolean isAll) {
		isCheckAll = isAll;
		if (checkPostion != null) {
			if (isAll) {
				// Select all sets the counter to the array length, which keeps the comparison in
				// setCheckState consistent.
				checkCount = checkPostion.length;
				for (int i = 0; i < checkPostion.length; i++) {
					checkPostion[i] = true;
				}
			} else {
				// A new array is all false, so every flag is cleared at once while the length is
				// kept.
				checkPostion = new boolean[checkPostion.length];
				checkCount = 0;
			}
			setMenuVisiable(checkCount);
			diskAdapter.setCheckPostion(checkPostion);
		}
	}

	@Override
	public void addMaskLayer() {
		// Any open dialog is cancelled before a new one is shown, so repeated calls never stack
		// dialogs.
		if (loadProgress != null) {
			loadProgress.cancel();
			loadProgress = null;
		}
		loadProgress = DialogUtil.loadProgress(mContext,null);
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
		// A null bundle reads as result 0, which falls to default and only closes the dialog.
		int result = bundle == null ? 0 : bundle.getInt("result");
		Log.e(T, "result::" + result);
		switch (result) {
		// 5001 is the only result this screen handles, as a loaded track list; any other code is
		// ignored.
		case 5001: {
			Serializable ser = bundle.getSerializable("fileList");
			ArrayList<FileBean> lists = null;
			// A missing list is treated as an empty one.
			if (ser == null) {
				lists = new ArrayList<FileBean>();
			} else {
				lists = (ArrayList<FileBean>) ser;
			}
			// With no tracks the list view is hidden and the pullbg placeholder is shown.
			if (lists.size() <= 0) {

				pullView.setVisibility(View.GONE);
				pullbg.setVisibility(View.VISIBLE);
			} else {
				pullView.setVisibility(View.VISIBLE);
				pullbg.setVisibility(View.GONE);
			}
			int length = lists.size();
			// Selection flags are rebuilt for the new list, so checks made before the reload are
			// dropped.
			checkPostion = new boolean[length];
			diskAdapter.setDataList(lists);
			if (checkPostion == null) {
				checkPostion = new boolean[diskAdapter.getCount()];
			}
			// Grows the flags if the adapter reports more rows than the list held.
			resetCheckPosition(diskAdapter.getCount());
		}
			break;

		default:
			break;
		}
		// The dialog is closed for every result, including codes that are not handled.
		removeMaskLayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the tasks still referenced, with interruption allowed, once the screen is
		// destroyed.
		if (musicCloudTask != null) {
			musicCloudTask.cancel(true);
		}
		if (musicTask != null) {
			musicTask.cancel(true);
		}
	}
}
