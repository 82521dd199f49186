/*
 * Lists the device's music in one of four tab views and lets the user play songs, open grouped
 * lists, or select songs for delete, upload and save. Each tab click runs MusicLocalManageTask
 * with a load type, and the task's Bundle comes back through onPostExecuteTask, which replaces
 * localList and rebuilds the check flags. The flags, checkCount and isCheckAll are updated by
 * setCheckState and initCheckStatus, and both end in setMenuVisiable, which shows or hides the
 * toolbars and flips isPlayMake. Uploads run on a worker thread that posts its count to mHander.
 * LocalAdapter loads album art in the background, and each row's LoadingDrawable points at its
 * load task so stale loads can be cancelled.
 */
package com.evvevex.cloudstorage.activities.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.imgloader.ImageLoader;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.managers.ImageShowManager;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.tasks.MusicLocalManageTask;
import com.evvevex.cloudstorage.tasks.SongLiskManageTask;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.MusicUtils;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.MiniPlayerView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity and its inner adapter share localList, checkPostion and currentType, so every row
 * index in the adapter is also an index into the check flags.
 */
public class MusicLocalActivity extends IShowActivity implements View.OnClickListener      
 {
	private CommonLog log = LogFactory.createLog("MusicLocalActivity");
	private Context mContext;
	private ListView musicList = null;
	private LocalAdapter localAdapter = null;
	/**
	 * Replaced on each load result; LocalAdapter reads it directly for count and rows.
	 */
	private List<FileBean> localList;
	private TextView chooseNum = null;
	private ImageView backBtn = null;
	private ImageLoader imageLoader = null;
	private MiniPlayerView miniPlayer = null;
	private LinearLayout localMusiBar;
	private MusicLocalManageTask localTask = null;
	// tool-bar button
	private LinearLayout muiltiTopLinear = null;
	private LinearLayout mulitiBottomLinear = null;
	private Button selectAll = null;
	/**
	 * True while nothing is checked; on the all-songs tab it decides whether a row click plays the
	 * song or toggles its checkbox.
	 */
	private boolean isPlayMake = true;
	private int checkCount = 0;
	/**
	 * One flag per row of localList, reallocated when a new list arrives or after a delete.
	 */
	private boolean[] checkPostion = null;
	private boolean isCheckAll = false;
	private AlertDialog loadProgress = null;
	/**
	 * The focused tab view; row binding and item clicks switch on its id, so it must be set before
	 * any row is drawn.
	 */
	private View currentType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.music_local_activity);
		mContext = this;
		musicList = (ListView) findViewById(R.id.music_local_listview);
		backBtn = (ImageView) findViewById(R.id.music_main_to_back);
		muiltiTopLinear = (LinearLayout) findViewById(R.id.muliti_tool_bar_top);
		mulitiBottomLinear = (LinearLayout) findViewById(R.id.muliti_tool_bar_bottom);
		chooseNum = (TextView) findViewById(R.id.muliti_textCount);
		backBtn.setOnClickListener(this);
		miniPlayer = (MiniPlayerView) findViewById(R.id.mini_player_panel_linear);
		localMusiBar = (LinearLayout) findViewById(R.id.localMusiBar);
		initMutilLinear();
		imageLoader = new ImageLoader(this);
		// Sets currentType through setMusicTabFoucs, which must happen before the first load
		// result triggers getView.
		initLocalMusicTab();
		// Loads the data for the initially focused all-songs tab.
		initInfo(2000);
		initAnimation();
	}

	/***************************************************************************
	 * initMutilLinear
	 **************************************************************************/
	private void initMutilLinear() {
		// Each toolbar action is routed to this activity's onClick by view id.
		LinearLayout del = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_del);
		del.setOnClickListener(this);
		LinearLayout share = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_share);
		share.setOnClickListener(this);
		LinearLayout save = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_save);
		save.setOnClickListener(this);
		LinearLayout up = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_up);
		up.setOnClickListener(this);
		Button cancel = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnExit);
		cancel.setOnClickListener(this);
		selectAll = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnChecked);
		selectAll.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the mini player and the rows so they match state that may have changed while
		// another screen was in front.
		if (miniPlayer != null) {
			miniPlayer.RefreshView();
		}

		if (localAdapter != null) {
			localAdapter.notifyDataSetChanged();
		}
	}

	/***************************************************************************
	 * initInfo: 加载本地音乐数据
	 **************************************************************************/
	public void initInfo(int loadType) {
		// Shows the progress dialog that onPostExecuteTask dismisses when the result arrives.
		addMaskLayer();
		localTask = new MusicLocalManageTask(this);
		// Below API 14 the task uses plain execute; otherwise it runs on the executor from
		// SysApp.getExecutorNum() instead of the default serial one.
		if (Build.VERSION.SDK_INT < 14) {
			localTask.execute(loadType);
		} else {
			localTask.executeOnExecutor(SysApp.getExecutorNum(), loadType);
		}
	}

	/***************************************************************************
	 * 初始化本地音乐箱Title
	 **************************************************************************/
	public void initLocalMusicTab() {
		RelativeLayout allMusic = (RelativeLayout) localMusiBar.findViewById(R.id.common_tab_music_all);
		allMusic.setOnClickListener(this);
		RelativeLayout singerMusic = (RelativeLayout) localMusiBar.findViewById(R.id.common_tab_music_singer);
		singerMusic.setOnClickListener(this);
		RelativeLayout albumMusic = (RelativeLayout) localMusiBar.findViewById(R.id.common_tab_music_album);
		albumMusic.setOnClickListener(this);
		RelativeLayout dirMusic = (RelativeLayout) localMusiBar.findViewById(R.id.common_tab_music_dir);
		dirMusic.setOnClickListener(this);
		// The all-songs tab starts focused, with currentType still null, so only the highlight
		// step runs.
		setMusicTabFoucs(allMusic, R.id.tab_music_all_name, R.id.tab_music_all_indicator);
	}

	/***************************************************************************
	 * setMusicTabFoucs
	 **************************************************************************/
	private void setMusicTabFoucs(View pview, int textId, int imageId) {
		// Each tab uses its own child ids for label and indicator, so the previous tab's pair is
		// looked up by its id before being reset to white text and a hidden indicator.
		if (null != currentType) {
			TextView textStr = null;
			ImageView image = null;
			switch (currentType.getId()) {
			case R.id.common_tab_music_all:
				textStr = (TextView) currentType.findViewById(R.id.tab_music_all_name);
				image = (ImageView) currentType.findViewById(R.id.tab_music_all_indicator);
				break;
			case R.id.common_tab_music_singer:
				textStr = (TextView) currentType.findViewById(R.id.tab_music_singer_name);
				image = (ImageView) currentType.findViewById(R.id.tab_music_singer_indicator);
				break;
			case R.id.common_tab_music_album:
				textStr = (TextView) currentType.findViewById(R.id.tab_music_album_name);
				image = (ImageView) currentType.findViewById(R.id.tab_music_album_indicator);
				break;
			case R.id.common_tab_music_dir:
				textStr = (TextView) currentType.findViewById(R.id.tab_music_dir_name);
				image = (ImageView) currentType.findViewById(R.id.tab_music_dir_indicator);
				break;
			}
			textStr.setTextColor(Color.WHITE);
			image.setVisibility(View.GONE);
		}
		// Highlights the new tab and records it, so later clicks can compare ids and skip
		// reloading the tab already shown.
		TextView focusText = (TextView) pview.findViewById(textId);
		ImageView focusImage = (ImageView) pview.findViewById(imageId);
		focusText.setTextColor(0xff1cbf61);
		focusImage.setVisibility(View.VISIBLE);
		currentType = pview;
	}

	/***************************************************************************
	 * addMaskLayer
	 **************************************************************************/
	@Override
	public void addMaskLayer() {
		// Cancels any earlier dialog first, so quick repeated loads leave only one dialog open.
		if (loadProgress != null) {
			loadProgress.cancel();
			loadProgress = null;
		}
		loadProgress = DialogUtil.loadProgress(mContext, null);

	}

	/***************************************************************************
	 * initLocalList
	 **************************************************************************/
	private void initLocalList() {
		// The adapter and click listener are created once; later loads only notify, since getCount
		// reads the current localList.
		if (localAdapter == null) {
			localAdapter = new LocalAdapter(this);
			musicList.setAdapter(localAdapter);
			musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(MusicLocalActivity.this, MusicSongListActivity.class);
					// On the all-songs tab a click either plays or toggles the checkbox; on the
					// other tabs it opens MusicSongListActivity with a per-tab LIST_FLAG and a
					// LIST_TYPE taken from the row (the music name for singer and album rows, the
					// local path for directory rows).
					switch (currentType.getId()) {
					case R.id.common_tab_music_all:
						if (isPlayMake) {
							// Hands the player the whole list and the position, not just the one
							// song.
							miniPlayer.PlayMusic(localList.get(position), localList, position);
						} else {
							CheckBox mBox = (CheckBox) view.findViewById(R.id.my_all_check);
							// performClick runs the checkbox's own listener, so the count goes
							// through setCheckState exactly as a direct tap would.
							mBox.performClick();
						}
						// Returns here so the all-songs tab never starts the song-list activity.
						return;
					case R.id.common_tab_music_singer:
						intent.putExtra("LIST_FLAG", 2006);
						intent.putExtra("LIST_TYPE", localList.get(position).getMediaBean().getMusicName());
						break;
					case R.id.common_tab_music_album:
						intent.putExtra("LIST_FLAG", 2004);
						intent.putExtra("LIST_TYPE", localList.get(position).getMediaBean().getMusicName());
						break;
					case R.id.common_tab_music_dir:
						intent.putExtra("LIST_FLAG", 2002);
						intent.putExtra("LIST_TYPE", localList.get(position).getMediaBean().getLocalPath());
						break;
					}
					startActivity(intent);
				}
			});
		} else {
			localAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Receives the upload count from the worker thread on the main thread; what 100 carries the
	 * number of tasks added in obj.
	 */
	Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				DialogUtil.cancelDialog();
				int size = (Integer) msg.obj;
				// A positive count clears the selection and redraws; zero tells the user to choose
				// files instead.
				if (size > 0) {
					ToastUtil.TextToast(mContext, getString(R.string.addUpTask), 2000);
					initCheckStatus(false);
					localAdapter.notifyDataSetChanged();
				} else {
					ToastUtil.TextToast(mContext, getString(R.string.chooseFiletoUp), 2000);
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Volatile because the dialog's cancel callback writes it on the UI thread while the upload
	 * loop in startUpFiles reads it on the worker thread.
	 */
	private volatile boolean isStopThread = false;

	/***************************************************************************
	 * onPostExecuteTask
	 **************************************************************************/
	@SuppressWarnings("unchecked")
	@Override
	public void onPostExecuteTask(Bundle bundle) {
		if (loadProgress != null) {
			loadProgress.cancel();
			loadProgress = null;
		}
		// With no bundle the result stays 0 and falls to the default branch, which then does
		// nothing.
		int result = 0;
		if (bundle != null) {
			result = bundle.getInt("result");
		}
		Log.e("MusicLocalActivity", "result::" + result);
		switch (result) {
		case 5001:
			initCheckStatus(false);
			localAdapter.notifyDataSetChanged();
			break;
		// The bundle carries the deleted files under fileList; removeAll matches them by
		// FileBean.equals. With 10 rows and 3 deleted, checkPostion becomes a new all-false array
		// of length 7.
		case 5005:
			DialogUtil.cancelDialog();
			ArrayList<FileBean> deleteList = (ArrayList<FileBean>) (bundle.getSerializable("fileList"));
			localList.removeAll(deleteList);
			checkPostion = new boolean[localList.size()];
			localAdapter.notifyDataSetChanged();
			// Runs after the reallocation, so checkCount becomes 0 and the toolbars hide.
			initCheckStatus(false);
			break;
		default:
			// The new list arrives under musicLocalList. initCheckStatus runs before checkPostion
			// is resized, so it clears the old array and the next line replaces it with one sized
			// to the new list.
			if (bundle != null) {
				localList = (List<FileBean>) bundle.get("musicLocalList");
				initCheckStatus(false);
				// A non-empty list also becomes the player manager's media list; an empty list
				// only refreshes an existing adapter.
				if (localList != null && localList.size() > 0) {
					checkPostion = new boolean[localList.size()];
					initLocalList();
					MediaPlayerManager.getInstance().setMediaList(localList);
				} else if (localList != null && localAdapter != null) {
					localAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	/***************************************************************************
	 * onClick
	 **************************************************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_tab_music_all:
			// Clicking the tab already focused does nothing, avoiding a reload.
			if (currentType.getId() != v.getId()) {
				setMusicTabFoucs(v, R.id.tab_music_all_name, R.id.tab_music_all_indicator);
				initInfo(2000);
				isPlayMake = true;
			}
		case R.id.common_tab_music_singer:
			if (currentType.getId() != v.getId()) {
				setMusicTabFoucs(v, R.id.tab_music_singer_name, R.id.tab_music_singer_indicator);
				initInfo(2005);
				isPlayMake = true;
			}
			break;
		case R.id.common_tab_music_album:
			if (currentType.getId() != v.getId()) {
				setMusicTabFoucs(v, R.id.tab_music_album_name, R.id.tab_music_album_indicator);
				initInfo(2003);
				isPlayMake = true;
			}
			break;
		case R.id.common_tab_music_dir:
			if (currentType.getId() != v.getId()) {
				setMusicTabFoucs(v, R.id.tab_music_dir_name, R.id.tab_music_dir_indicator);
				initInfo(2001);
				isPlayMake = true;
			}
			break;
		// Clears all flags, and with them the toolbars, without changing the list.
		case R.id.muliti_btnExit:
			initCheckStatus(false);
			localAdapter.notifyDataSetChanged();
			break;
		case R.id.muliti_btnChecked:
			// Toggles between checking every row and none, based on whether all are currently
			// checked.
			initCheckStatus(isCheckAll ? false : true);
			localAdapter.notifyDataSetChanged();
			break;
		case R.id.muliti_del:
			// After confirmation, shows the mask and hands the checked songs to SongLiskManageTask
			// with the del_music_from_local action.
			DialogUtil.Confirm(mContext, R.string.del, R.string.music_manage_local_delete_msg, R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addMaskLayer();
							ArrayList<FileBean> musicList = getCheckMusicList();
							SongLiskManageTask task = new SongLiskManageTask(MusicLocalActivity.this, musicList);
							if (Build.VERSION.SDK_INT < 14) {
								task.execute("", "del_music_from_local");
							} else {
								task.executeOnExecutor(SysApp.getExecutorNum(), "", "del_music_from_local");
							}

						}
					}, R.string.cancel, null);
			break;
		case R.id.muliti_up:
			// Shows a dialog after a 500 ms delay; cancelling it sets isStopThread so the upload
			// loop stops early.
			DialogUtil.dialogDelayShow(mContext, "", 500L, new DialogUtil.onCancelDialogListener() {

				@Override
				public void cancelDialog() {
					((MusicLocalActivity) mContext).isStopThread = true;
				}

			});
			// Hashing files can be slow, so the work runs off the UI thread and reports back only
			// through mHander.
			new Thread() {
				@Override
				public void run() {
					((MusicLocalActivity) mContext).isStopThread = false;
					Message msg = new Message();
					int size = startUpFiles();
					msg.what = 100;
					msg.obj = size;
					mHander.sendMessage(msg);
				}
			}.start();

			break;
		case R.id.muliti_save:
			// Passes the checked songs to SongListManageUtil, which builds the song-list view.
			new SongListManageUtil(this).initSongListView(getCheckMusicList());
			break;
		case R.id.music_main_to_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * getCheckMusicList.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<FileBean> getCheckMusicList() {
		// When all rows are checked this returns localList itself, not a copy; otherwise it
		// collects the flagged rows in list order, so flags [true, false, true] give rows 0 and 2.
		ArrayList<FileBean> musicLists = null;
		if (!isCheckAll) {
			musicLists = new ArrayList<FileBean>();
			for (int i = 0; i < checkPostion.length; i++) {
				if (checkPostion[i]) {
					musicLists.add(localList.get(i));
				}
			}
		} else {
			musicLists = (ArrayList<FileBean>) localList;
		}
		return musicLists;
	}

	/*******************************************************************************
	 * initCheckStatus
	 * 
	 * @param boolean isAll
	 *            : 当前是否选中所有标识
	 *******************************************************************************/
	private void initCheckStatus(boolean isAll) {
		// With isAll true every flag is set and the count equals the array length; with false a
		// fresh all-false array of the same length replaces the old one. Before the first load
		// checkPostion is null and only isCheckAll is recorded.
		isCheckAll = isAll;
		if (this.checkPostion != null) {
			if (isAll) {
				this.checkCount = checkPostion.length;
				for (int i = 0; i < checkPostion.length; i++) {
					checkPostion[i] = true;
				}
			} else {
				checkPostion = new boolean[checkPostion.length];
				this.checkCount = 0;
			}
			setMenuVisiable(checkCount);
		}
	}

	@Override
	public void resetCheckPosition(int count) {
		// Grows the flag array to count and keeps the existing flags, but never shrinks it. A
		// length of 5 and a count of 8 give 8 flags: the first 5 copied, the last 3 false.
		if (checkPostion.length < count) {
			boolean[] checks = checkPostion;
			checkPostion = new boolean[count];
			for (int i = 0; i < checks.length; i++) {
				checkPostion[i] = checks[i];
			}
		}
	}

	/*******************************************************************************
	 * setCheckState
	 * 
	 * @param boolean isChecked ： 是否选中
	 * @param int position ： 选中项的位置
	 *******************************************************************************/
	@Override
	public void setCheckState(boolean isChecked, int position) {
		// Callers pass the opposite of the stored flag, as the row checkbox does, so the count
		// moves by exactly one. With 4 rows and 3 checked, checking the fourth makes the count 4,
		// equal to the length, so isCheckAll becomes true.
		if (isChecked)
			this.checkCount++;
		else
			checkCount--;
		checkPostion[position] = isChecked;
		if (checkCount == checkPostion.length)
			isCheckAll = true;
		else
			isCheckAll = false;
		setMenuVisiable(checkCount);
	}

	private Animation topAnimIn = null;
	private Animation topAnimOut = null;
	private Animation bottomAnimIn = null;
	private Animation bottomAnimOut = null;

	/*******************************************************************************
	 * initAnimation
	 *******************************************************************************/
	private void initAnimation() {
		// The four slide animations are loaded once and reused each time the toolbars change
		// state.
		topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_out);
		bottomAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
		bottomAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
	}

	/*******************************************************************************
	 * 显示或者隐藏工具栏
	 * 
	 * @param int count
	 *******************************************************************************/
	private void setMenuVisiable(int count) {
		// The select-all button's label follows isCheckAll, so it offers to cancel when every row
		// is checked.
		if (isCheckAll) {
			selectAll.setText(R.string.cancelchooseAll);
		} else {
			selectAll.setText(R.string.chooseAll);
		}
		// The visibility checks play each slide animation only on a real change, so updating the
		// count while the bars are shown does not replay it.
		if (count > 0) {
			if (muiltiTopLinear.getVisibility() != View.VISIBLE) {
				muiltiTopLinear.setVisibility(View.VISIBLE);
				muiltiTopLinear.startAnimation(topAnimIn);
			}
			if (mulitiBottomLinear.getVisibility() != View.VISIBLE) {
				mulitiBottomLinear.setVisibility(View.VISIBLE);
				mulitiBottomLinear.startAnimation(bottomAnimIn);
			}
			// Shows the checked count, and clearing isPlayMake makes row clicks toggle checkboxes
			// instead of playing.
			chooseNum.setText(String.format(getString(R.string.chooseNum), count));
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
			isPlayMake = true;
		}
	}

	/***************************************************************************
	 * finish
	 **************************************************************************/
	@Override
	public void finish() {
		// Every close through finish returns RESULT_OK with resultActivity set to local to the
		// caller.
		Intent intent = new Intent();
		intent.putExtra("resultActivity", "local");
		setResult(RESULT_OK, intent);
		super.finish();
	}

	/**
	 * startUpFiles: 将选中的音乐加入上传任务
	 * 
	 */
	private int startUpFiles() {
		// Runs on the worker thread and builds a fresh upload FileBean for each checked song, then
		// queues them together through TaskManager.addTaskList.
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		String path  ;
		ArrayList<FileBean> musics = getCheckMusicList();
		if (musics != null) {
			List<FileBean> files = new ArrayList<FileBean>();
			for(FileBean music : musics){
				// Stopping early still queues the files already built in earlier iterations.
				if(isStopThread){
					break;
				}
				FileBean file = new FileBean();
				if(music.hasMediaBean()){
					path = music.getMediaBean().getLocalPath();
					file.setSourcePath(path);
					// The file name is the part after the last separator, so dir/song.mp3 gives
					// song.mp3; songs without a media bean keep only the source path.
					file.setFileName(path.substring(path.lastIndexOf(File.separator)+1));
				} else {
					path = music.getSourcePath();
					file.setSourcePath(path);
				}
				
				file.setFileStatus(CommConst.FILE_STATUS_READY_UP);
				file.setFileType(CommConst.FILE_TYPE_AUDIO);
				file.setCloudType(CommConst.CLOUD_TYPE_PRIVATE_CLOUD);
				file.setUserName(SysApp.getCurrentUser());
				file.setTargetpath(SysApp.strMusicUploadPath);
				try {
					// On IOException the file is skipped and not added.
					String hashCode = StringUtil.getFileSHA(path).toLowerCase(Locale.getDefault());
					file.setStrHashcode(hashCode);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				files.add(file);
			} 
			// The broadcast with status 1011 is sent after queuing, and the count returned is what
			// TaskManager reports as added.
			int addTaskList = TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_UP);
			intent.putExtra("status", 1011);
			this.sendBroadcast(intent);
			return addTaskList;
		}
		return 0;
	}

	/***************************************************************************
	 * onDestroy
	 **************************************************************************/
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing the adapter tears down the shared ImageShowManager, which also makes any
		// still-running art loads return null.
		if (localAdapter != null)
			localAdapter.dispose();
		if (imageLoader != null) {
			imageLoader.clearCache();
		}
	}

	/***************************************************************************
	 * LocalAdapter:适配器
	 **************************************************************************/
	private class LocalAdapter extends BaseAdapter {
		/**
		 * Caches each row's child views in its tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView icon;
			TextView title;
			TextView singer;
			CheckBox more;
		}

		private Context context;
		/**
		 * The default album art, decoded once and used as the placeholder inside every
		 * LoadingDrawable.
		 */
		private Bitmap iconBitmap;

		private ImageShowManager imageManager;

		public LocalAdapter(Context context) {
			this.context = context;
			iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mini_default_album);
			// Thumbnails are 50 dp, converted to pixels for the image manager's target size.
			int px = DensityUtil.dip2px(context, 50.0f);
			imageManager = ImageShowManager.from(context, px, px);
		}

		@Override
		public int getCount() {
			// Reads the activity's current list, so a notify after localList is replaced shows the
			// new data.
			return localList.size();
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.my_all_listview_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.my_all_item_folder);
				// The default icon is set only at inflate time; recycled rows get a fresh
				// placeholder from LoadingDrawable when a new load starts.
				holder.icon.setImageResource(R.drawable.mini_default_album);
				holder.title = (TextView) convertView.findViewById(R.id.my_all_item_title);
				holder.singer = (TextView) convertView.findViewById(R.id.my_all_item_info);
				holder.more = (CheckBox) convertView.findViewById(R.id.my_all_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final FileBean file = localList.get(position);
			final MediaBean bean = file.getMediaBean();
			holder.title.setText(bean.getMusicName());
			// The all-songs tab shows the artist and a checkbox bound to checkPostion; the singer
			// and album tabs show a file count; the directory tab adds the path after the count.
			switch (currentType.getId()) {
			case R.id.common_tab_music_all:
				holder.more.setVisibility(View.VISIBLE);
				if (checkPostion != null) {
					holder.more.setChecked(checkPostion[position]);
				}

				final int index = position;
				// The listener is replaced on every bind because recycled views move between
				// positions; it captures this row's index.
				holder.more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles by passing the opposite of the stored flag, which keeps
						// checkCount in step.
						setCheckState(!checkPostion[index], index);

					}
				});
				holder.singer.setText(bean.getSingerName());
				break;
			case R.id.common_tab_music_singer:
			case R.id.common_tab_music_album:
				holder.singer.setText(bean.getFileCount() + getString(R.string.music_count));
				holder.more.setVisibility(View.GONE);
				break;
			case R.id.common_tab_music_dir:
				holder.singer.setText(bean.getFileCount() + getString(R.string.music_count) + " , " + bean.getLocalPath());
				holder.more.setVisibility(View.GONE);
				break;
			}
			final String path = bean.getLocalPath();
			// A load starts only when the icon is not already loading this same path; the
			// LoadingDrawable shows the placeholder and links the view to its task.
			if (cancelPotentialLoad(path, holder.icon)) {
				AsyncLoadImageTask task = new AsyncLoadImageTask(holder.icon, bean);
				LoadingDrawable drawable = new LoadingDrawable(task);
				holder.icon.setImageDrawable(drawable);
				task.execute();
			}
			return convertView;
		}

		/**
		 * Returns false when the view's task is already loading url. Otherwise it cancels a task
		 * for a different path and returns true; a recycled row that was loading path A and is now
		 * bound to B cancels A.
		 */
		private boolean cancelPotentialLoad(String url, ImageView imageview) {
			AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
			if (loadImageTask != null) {
				String bitmapUrl = loadImageTask.localPath;
				if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
					loadImageTask.cancel(true);
				} else {
					return false;
				}
			}
			return true;
		}

		/**
		 * dispose imageManager
		 */
		public void dispose() {
			// Nulling the field makes in-flight doInBackground calls return early on their
			// imageManager null check.
			ImageShowManager.destroyOldManager();
			imageManager = null;
		}

		/**
		 * Finds a view's pending task through its LoadingDrawable; returns null once a real bitmap
		 * is shown or the task reference is gone.
		 */
		private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
			if (imageview != null) {
				Drawable drawable = imageview.getDrawable();
				if (drawable instanceof LoadingDrawable) {
					LoadingDrawable loadedDrawable = (LoadingDrawable) drawable;
					return loadedDrawable.getLoadImageTask();
				}
			}
			return null;
		}

		class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap> {
			/**
			 * Weak, so a pending load does not keep a discarded row view alive.
			 */
			private final WeakReference<ImageView> imageViewReference;
			private MediaBean bean = null;
			private String localPath = null;

			public AsyncLoadImageTask(ImageView imageview, MediaBean bean) {
				this.imageViewReference = new WeakReference<ImageView>(imageview);
				this.bean = bean;
				this.localPath = bean.getLocalPath();
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				// Looks in the memory cache, then the disk cache (copying hits into memory), then
				// the album artwork from MusicUtils.getArtwork by song and album id, which is
				// stored in both caches keyed by local path.
				Bitmap bitmap = null;
				if (imageManager == null)
					return null;
				Log.e("AsyncLoadImageTask", "songId ---------- "+bean.getSongId() +"  "+bean.getFileName());
				try {
					// 首先从内存中获取
					bitmap = imageManager.getBitmapFromMemory(localPath);
					// 内存中没有则从磁盘中获取
					if (bitmap == null) {
						bitmap = imageManager.getBitmapFormDisk(localPath);
						// 磁盘中也没有则读取歌曲专辑封面
						if (bitmap != null) {
							// 将磁盘中获取的bitmap 缓存到内存中
							if (imageManager != null)
								imageManager.putBitmapToMemery(localPath, bitmap);
						} else {
							Log.d("AsyncLoadImageTask","getBitmap  success  ===  "+bitmap);
							bitmap = MusicUtils.getArtwork(mContext, bean.getSongId(), bean.getAlbumId(), false);
							
							if (bitmap != null && localPath != null) {
								if (imageManager != null) {
									imageManager.putBitmapToMemery(localPath, bitmap);
									imageManager.putBitmapToDisk(localPath, bitmap);
								}
							}
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					bitmap = null;
				}
				return bitmap;
				
			}

			@Override
			protected void onPostExecute(Bitmap resultBitmap) {
				if (resultBitmap != null) {
					if (isCancelled()) {
						resultBitmap = null;
					}
					if (imageViewReference != null) {
						ImageView imageview = imageViewReference.get();
						AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
						// The bitmap is applied only if this task is still the one attached to the
						// view; a row rebound to another song has a new LoadingDrawable, so a
						// stale result is dropped.
						if (this == loadImageTask) {
							imageview.setImageDrawable(null);
							imageview.setImageBitmap(resultBitmap);
						}
					}
				}
			}
		}

		/**
		 * Shows the placeholder bitmap while holding a weak link to its load task, which is how
		 * cancelPotentialLoad and onPostExecute tell which load owns a view.
		 */
		public class LoadingDrawable extends BitmapDrawable {
			private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

			public LoadingDrawable(AsyncLoadImageTask loadImageTask) {
				super(iconBitmap);
				loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(loadImageTask);
			}

			public AsyncLoadImageTask getLoadImageTask() {
				return loadImageTaskReference.get();
			}
		}

	}
}
