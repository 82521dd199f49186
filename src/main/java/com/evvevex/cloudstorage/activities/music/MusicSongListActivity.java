/*
 * Shows a list of songs either from cloud storage (list flag 0) or from a local music list picked
 * by the LIST_FLAG and LIST_TYPE extras. Tapping a row plays it in the mini player. Once any row
 * is checked, the screen switches to a multi-select toolbar mode. Cloud songs arrive page by page
 * from RequestManager searches that use the adapter's row count as the offset, while local songs
 * come from MusicLocalManageTask, which reports back through onPostExecuteTask. The adapter's
 * checked files drive every toolbar action: delete, share, download, upload on a worker thread
 * that reports through a Handler, and save to a song list.
 */
package com.evvevex.cloudstorage.activities.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.SelectShare2FriendsActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicLocalContentProvider;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.tasks.GetNetVideoTask;
import com.evvevex.cloudstorage.tasks.MusicLocalManageTask;
import com.evvevex.cloudstorage.utils.CommonUtils;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.MiniPlayerView;
import com.evvevex.cloudstorage.view.adapter.MusicListViewAdapter;
import com.mellelia.xlistview.library.XListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's check callback, so every checkbox toggle makes setMenuVisiable
 * re-evaluate both toolbars.
 */
public class MusicSongListActivity extends IShowActivity implements View.OnClickListener,
		MusicListViewAdapter.OnBoxCheckedChanged {
	private XListView pullView;
	private MusicListViewAdapter diskAdapter;
	/**
	 * 0 selects cloud mode; any other value is handed to MusicLocalManageTask and selects local
	 * mode, which offers upload instead of download and share.
	 */
	private int songListFlag = 0;
	private String songListType = null;
	private final String T = "MusicSongListActivity";
	private CommonLog log = LogFactory.createLog(T);
	private MiniPlayerView miniPlayer = null;
	private TextView tvTitle;
	private ImageView ivBack;
	private AlertDialog loadProgress = null;
	private boolean isAutoLoad = false;
	/**
	 * Set to the adapter count after a successful cloud delete, and later passed to
	 * resetCheckPosition when the local task finishes.
	 */
	private int intItemNum = 0;
	private MusicLocalManageTask musicLocalTask = null;
	private GetNetVideoTask musicCloudTask = null;
	private Animation topAnimIn, topAnimOut, bottomAnimIn, bottomAnimOut;
	private LinearLayout muiltiTopLinear = null;
	private LinearLayout mulitiBottomLinear = null;
	private Button selectAll = null;
	private boolean isCheckAll;
	private TextView chooseNum = null;
	private EmptyLayout emptyLayout = null;
	/**
	 * True while nothing is checked, so a row tap plays the song; false turns a row tap into a
	 * checkbox toggle.
	 */
	private boolean isPlayMusic = true;
	private Context mContext;
	private Toast mToast;
	private int checkCount = 0;
	/**
	 * Reallocated to the adapter count after each cloud page; resetCheckPosition only ever grows
	 * it and keeps the existing flags.
	 */
	private boolean[] checkPostion = null;
	/**
	 * Volatile because the upload dialog's cancel callback writes it on the UI thread while the
	 * upload thread reads it.
	 */
	private volatile boolean isStopThread = false;
	/**
	 * Set only after a successful cloud delete, and selects the result code in finish.
	 */
	private boolean isEdited = false;
	/**
	 * Holds only the most recent page of cloud results, and is replaced on every response.
	 */
	private ArrayList<FileBean> cloudFiles = new ArrayList<FileBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_song_list_activity);
		mContext = this;
		// When the extra is missing, the default of 0 puts the screen in cloud mode.
		songListFlag = getIntent().getIntExtra("LIST_FLAG", 0);
		songListType = getIntent().getStringExtra("LIST_TYPE");
		tvTitle = (TextView) findViewById(R.id.tv_title);
		if (songListType != null) {
			tvTitle.setText(songListType);
		} else {
			tvTitle.setText(R.string.music_cloud_title);
		}
		miniPlayer = (MiniPlayerView) findViewById(R.id.mini_player_panel_linear);
		pullView = (XListView) findViewById(R.id.list_view);
		emptyLayout = new EmptyLayout(mContext, pullView);
		muiltiTopLinear = (LinearLayout) findViewById(R.id.muliti_tool_bar_top);
		mulitiBottomLinear = (LinearLayout) findViewById(R.id.muliti_tool_bar_bottom);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(this);
		// Rows load automatically when the list scrolls to its end; pull-to-refresh is disabled,
		// which is why onRefresh does nothing.
		pullView.setAutoLoad(true);
		pullView.setPullRefreshEnable(false);
		pullView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				Log.e(T, "-------------------");
				// initLoadMore fetches a further page only in cloud mode; local lists are loaded
				// whole.
				initLoadMore();
			}
		});

		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int channelPostion, long id) {
				// position 0 is the list header
				if (channelPostion == 0 || channelPostion >= diskAdapter.getCount() + 1)
					return;
				// Converts list positions to data indexes by skipping the header, e.g. position 3
				// becomes data index 2.
				int tmpPosition = channelPostion - 1;
				if (isPlayMusic) {
					if (songListFlag == 0) {
						// The whole list and the index are passed along with the song, so the
						// player has the list the song came from.
						miniPlayer.PlayMusic(diskAdapter.getNowCloudFiles().get(tmpPosition), diskAdapter.getNowCloudFiles(), tmpPosition);
					} else {
						miniPlayer.PlayMusic(diskAdapter.getMusicList().get(tmpPosition), diskAdapter.getMusicList(), tmpPosition);
					}
				} else {
					// Clicking the row's own checkbox runs the same adapter listener path as a
					// direct tap, so the toolbar and count stay in step.
					CheckBox mBox = (CheckBox) view.findViewById(R.id.my_all_check);
					mBox.performClick();
				}
			}
		});
		// Network and task results are delivered after onCreate returns, and by then the toolbar
		// views and animations set up below exist.
		initTask(true);
		initMutilLinear();
		initAnimation();
	}

	/**
	 * Wires the toolbar buttons. Delete and save are always active. Cloud mode shows download and
	 * share, while local mode hides share and shows upload.
	 */
	private void initMutilLinear() {
		Button mBtn = null;
		LinearLayout del = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_del);
		del.setOnClickListener(this);
		LinearLayout share = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_share);
		share.setOnClickListener(this);
		LinearLayout save = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_save);
		save.setOnClickListener(this);
		LinearLayout down = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_down);
		LinearLayout up = (LinearLayout) mulitiBottomLinear.findViewById(R.id.muliti_up);
		chooseNum = (TextView) findViewById(R.id.muliti_textCount);
		if (songListFlag == 0) {
			down.setOnClickListener(this);
			up.setVisibility(View.GONE);
			share.setVisibility(View.VISIBLE);
		} else {
			down.setVisibility(View.GONE);
			up.setVisibility(View.VISIBLE);
			up.setOnClickListener(this);
			share.setVisibility(View.GONE);
		}

		mBtn = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnExit);
		mBtn.setOnClickListener(this);
		selectAll = (Button) muiltiTopLinear.findViewById(R.id.muliti_btnChecked);
		selectAll.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		if (miniPlayer != null)
			miniPlayer.RefreshView();
		super.onResume();
	}

	@Override
	public void resetCheckPosition(int num) {
		// Only grows the array. For example, length 5 with num 8 gives a new array of 8 with the
		// first five flags copied and the rest false. A null array or one already long enough is
		// left as is.
		if (checkPostion != null && checkPostion.length < num) {
			boolean[] tmp = checkPostion;
			checkPostion = new boolean[num];
			for (int i = 0; i < tmp.length; i++) {
				checkPostion[i] = tmp[i];
			}
		}
	}

	@Override
	public void setCheckState(boolean b, int postion) {
		// Both parameters are ignored; the toolbar is rebuilt from the adapter's checked-file
		// count alone.
		setMenuVisiable(diskAdapter.getCheckFiles().size());
	}

	/**
	 * Checks or unchecks every row in the adapter, then refreshes the toolbars. Callers follow up
	 * with notifyDataSetChanged so the checkboxes redraw.
	 */
	private void initCheckStatus(boolean isAll) {
		diskAdapter.setSelectAll(isAll);
		setMenuVisiable(diskAdapter.getCheckFiles().size());
	}

	private void initAnimation() {
		topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_out);
		bottomAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
		bottomAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
	}

	@SuppressWarnings("deprecation")
	private void setMenuVisiable(int checkNums) {
		// Compares the checked count with the row count. For example, 10 of 10 checked sets
		// isCheckAll, so the next press of the button clears everything.
		if (checkNums == diskAdapter.getCount()) {
			isCheckAll = true;
			selectAll.setText(R.string.cancelchooseAll);
		} else {
			isCheckAll = false;
			selectAll.setText(R.string.chooseAll);
		}
		if (checkNums > 0) {
			// Visibility is tested first so the slide animation plays only when a toolbar appears
			// or disappears, not on every toggle.
			if (muiltiTopLinear.getVisibility() != View.VISIBLE) {
				muiltiTopLinear.setVisibility(View.VISIBLE);
				muiltiTopLinear.startAnimation(topAnimIn);
			}
			if (mulitiBottomLinear.getVisibility() != View.VISIBLE) {
				mulitiBottomLinear.setVisibility(View.VISIBLE);
				mulitiBottomLinear.startAnimation(bottomAnimIn);
			}
			chooseNum.setText(String.format(getString(R.string.chooseNum), checkNums));
			// From here on, row taps toggle checkboxes instead of playing music.
			isPlayMusic = false;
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
			isPlayMusic = true;
		}
	}

	/**
	 * Starts over with a fresh adapter and an empty check array, then either requests the first
	 * cloud page or starts the local loader.
	 */
	private void initTask(boolean isShowLoading) {
		if (isShowLoading) {
			addMaskLayer();
		}
		isAutoLoad = false;
		checkPostion = new boolean[0];
		diskAdapter = new MusicListViewAdapter(this);
		diskAdapter.setCheckedListener(this);
		pullView.setAdapter(diskAdapter);
		switch (songListFlag) {
			case 0:
				// Uses the new adapter's count as the offset, which sends getAllCloudMusicFile
				// down its replace-the-data path.
				getAllCloudMusicFile(diskAdapter.getCount());
				break;
			default:
				musicLocalTask = new MusicLocalManageTask(this, songListType);
				// From API 14 on, the local task runs on the executor supplied by SysApp; older
				// versions use plain execute.
				if (Build.VERSION.SDK_INT < 14) {
					musicLocalTask.execute(songListFlag);
				} else {
					musicLocalTask.executeOnExecutor(SysApp.getExecutorNum(), songListFlag);
				}
				break;
		}
	}

	private void initLoadMore() {
		// Without a network, only a toast is shown and no request is made.
		if (!NetUtil.checkNetState(mContext)) {
			ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use,
					2000);
		} else {
			if (songListFlag == 0) {
				getAllCloudMusicFile(diskAdapter.getCount());
			}
		}
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("resultActivity", "music_song_list");
		// Returns -1, the value of Activity.RESULT_OK, after a cloud delete succeeded, and 1000
		// otherwise, with an extra naming this screen.
		setResult(isEdited ? -1 : 1000, intent);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The back key goes through finish so the result is always set.
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.muliti_btnExit:
				// Clearing every check also hides both toolbars and restores tap-to-play.
				initCheckStatus(false);
				diskAdapter.notifyDataSetChanged();
				break;
			case R.id.muliti_btnChecked:
				// Toggles between all and none, based on the isCheckAll flag that setMenuVisiable
				// last set.
				initCheckStatus(!isCheckAll);
				diskAdapter.notifyDataSetChanged();
				break;
			case R.id.muliti_del:
				// Local mode removes the songs from the local provider and the adapter right away,
				// without asking; cloud mode asks for confirmation and then sends a server
				// request.
				if (songListFlag != 0) {
					ArrayList<FileBean> delMusics = getCheckMusicList();
					MusicLocalContentProvider mProvider = new MusicLocalContentProvider(this);
					mProvider.deleteAudioByName(delMusics);
					diskAdapter.getMusicList().removeAll(delMusics);
					diskAdapter.notifyDataSetChanged();
					// One Toast is reused, so repeated deletes update its text instead of queuing
					// new toasts.
					if (mToast == null) {
						mToast = Toast.makeText(getApplicationContext(),
								getString(R.string.delete_file_success), 2000);
					} else {
						mToast.setText(getString(R.string.delete_file_success));
					}
					mToast.show();
					initCheckStatus(false);
				} else {
					DialogUtil.dialogMsgWithTwoButton(mContext,
							mContext.getString(R.string.confirmDel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											delFilesRequest();
											break;
									}
								}
							});
				}
				break;
			case R.id.muliti_share:
				// Collects the file ids of the checked cloud songs and passes them to the share
				// screen under "filesIds".
				List<FileBean> musics = getCheckMusicCloudList();
				int lenght = musics.size();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for (int i = 0; i < lenght; i++) {
					ids.add(musics.get(i).getFileId());
				}
				Intent intent = new Intent(MusicSongListActivity.this, SelectShare2FriendsActivity.class);
				intent.putIntegerArrayListExtra("filesIds", ids);
				intent.putExtra("from", "cloud_music");
				startActivity(intent);
				break;
			case R.id.muliti_down:
				downloadFiles();
				initCheckStatus(false);
				diskAdapter.notifyDataSetChanged();
				break;
			case R.id.muliti_up:
				// Cancelling this dialog sets isStopThread, which startUpFiles checks before each
				// file. Hashing runs off the UI thread, and the queued count is posted to mHander
				// as message 100.
				DialogUtil.dialogDelayShow(mContext, "", 500,
						new DialogUtil.onCancelDialogListener() {
							@Override
							public void cancelDialog() {
								isStopThread = true;
							}
						});
				new Thread() {
					@Override
					public void run() {
						// Cleared at the start of the run so a cancel from an earlier upload does
						// not stop this one.
						isStopThread = false;
						Message message = new Message();
						int count = startUpFiles();
						message.what = 100;
						message.obj = count;
						mHander.sendMessage(message);
					}
				}.start();
				break;
			case R.id.muliti_save:
				if (songListFlag == 0) {
					// Both getters return the same checked list from the adapter; the branch only
					// reflects the mode.
					new SongListManageUtil(this).initSongListView(getCheckMusicCloudList());
				} else {
					new SongListManageUtil(this).initSongListView(getCheckMusicList());
				}
				break;
		}
	}

	/**
	 * Returns the adapter's checked files cast to ArrayList; the cloud variant below does exactly
	 * the same.
	 */
	private ArrayList<FileBean> getCheckMusicList() {
		return (ArrayList<FileBean>) diskAdapter.getCheckFiles();
	}

	private ArrayList<FileBean> getCheckMusicCloudList() {
		return (ArrayList<FileBean>) diskAdapter.getCheckFiles();
	}

	@Override
	public void addMaskLayer() {
		// Any existing progress dialog is cancelled first, so only one is open and referenced at a
		// time.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels whichever background loaders this screen started when it is destroyed.
		if (musicCloudTask != null)
			musicCloudTask.cancel(true);
		if (musicLocalTask != null)
			musicLocalTask.cancel(true);
	}

	private void delFilesRequest() {
		DialogUtil.dialogDelayShow(mContext, mContext.getString(R.string.deleting), 0);
		// Captured as final so the success callback removes exactly the files whose paths were
		// sent.
		final ArrayList<FileBean> delMusicList = getCheckMusicCloudList();
		// Builds the request body {"paths": [...]} from the source paths, which is passed through
		// chinaToUnicode before it is posted.
		JSONArray pathsArr = new JSONArray();
		for (int i = 0; i < delMusicList.size(); i++) {
			pathsArr.put(delMusicList.get(i).getSourcePath());
		}
		JSONObject params = new JSONObject();
		try {
			params.put("paths", pathsArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestManager.delFilesRequest(UnicodeUtil.chinaToUnicode(params.toString()),
				Request.Method.POST,
				mContext,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Marks the list as edited so finish returns -1 to the caller.
						isEdited = true;
						DialogUtil.cancelDialog();
						ToastUtil.TextToast(mContext, mContext.getString(R.string.operSuccess),
								2000);
						diskAdapter.removeCloudMusics(delMusicList);
						initCheckStatus(false);
						diskAdapter.notifyDataSetChanged();
						// Records the new row count for the next resetCheckPosition call.
						intItemNum = diskAdapter.getCount();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail),
								2000);
						DialogUtil.cancelDialog();
					}
				});
	}

	/**
	 * Queries the root path for music, reversed, starting at offset. For example, after a first
	 * page of 20 rows, load-more sends offset 20 and appends what comes back.
	 */
	private void getAllCloudMusicFile(final int offset) {
		Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("path", "/");
		mMap.put("reverse", "true");
		mMap.put("type", "music");
		mMap.put("offset", String.valueOf(offset));
		// Only the first page shows the full loading layout; later pages rely on the list's
		// footer.
		if (offset == 0) {
			emptyLayout.setLoadLayout();
		}
		RequestManager.seachFileOrFolder(mContext, mMap, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject wholeObject) {
				log.v("wholeObject:" + wholeObject);
				// The load-more and refresh indicators are stopped on both success and error.
				pullView.stopLoadMore();
				pullView.stopRefresh();
				DialogUtil.cancelDialog();
				// Only a code of 0 is treated as success; any other code shows the error layout
				// with a retry.
				if (JSON2BeanManager.getCode(wholeObject) == 0) {
					cloudFiles = JSON2BeanManager
							.getMyFileContentsFromJson(wholeObject, -1, null);
					// An offset of 0 replaces the list, and any other offset appends to it.
					if (offset == 0) {
						diskAdapter.setDataList(cloudFiles);
					} else {
						diskAdapter.addList(cloudFiles);
					}
					checkPostion = new boolean[diskAdapter.getCount()];
					int cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);
					// Auto-load stays on while fewer rows are loaded than the server's total. For
					// example, 40 of 55 keeps it on, while 55 of 55 turns it off.
					if (diskAdapter.getCount() < cloudFileCount) {
						pullView.setAutoLoad(true);
					} else {
						pullView.setAutoLoad(false);
					}
					if (diskAdapter.getCount() == 0) {
						emptyLayout.setEmptyLayout(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Retry asks again for the same offset that returned nothing.
								getAllCloudMusicFile(offset);
							}
						});
					}
				} else {
					emptyLayout.setErrorLayout(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getAllCloudMusicFile(offset);
						}
					});
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DialogUtil.cancelDialog();
				pullView.stopLoadMore();
				pullView.stopRefresh();
				emptyLayout.setErrorLayout(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getAllCloudMusicFile(offset);
					}
				});
			}
		});
	}

	/**
	 * Tags each checked bean with the private cloud type and the current user, then queues them
	 * all as ready-to-download. The selection is cleared only if at least one task was added, but
	 * the broadcast with status 1001 and the toast are always sent.
	 */
	private void downloadFiles() {
		List<FileBean> mLists = getCheckMusicCloudList();
		List<FileBean> files = new ArrayList<FileBean>();
		for (FileBean mFile : mLists) {
			mFile.setCloudType(CommConst.CLOUD_TYPE_PRIVATE_CLOUD);
			mFile.setUserName(SysApp.getCurrentUser());
			files.add(mFile);
		}
		int add = TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_DOWN);
		if (add > 0) {
			initCheckStatus(false);
			diskAdapter.notifyDataSetChanged();
		}
		Intent mIntent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		mIntent.putExtra("status", 1001);
		sendBroadcast(mIntent);
		ToastUtil.TextToast(mContext, R.string.filehadadd, 2000);
	}

	/**
	 * Runs on the upload thread. It builds a new FileBean for each checked local song, hashes it,
	 * and queues the set as ready-to-upload audio bound for SysApp's music upload folder. It
	 * returns the number of tasks TaskManager added, or 0 when there is no checked list.
	 */
	private int startUpFiles() {
		FileBean mFile = null;
		Intent mIntent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		ArrayList<FileBean> musics = getCheckMusicList();
		if (musics != null) {
			List<FileBean> files = new ArrayList<FileBean>();
			for (FileBean music : musics) {
				// A cancel stops the loop, but the files built so far are still queued below.
				if (isStopThread) {
					break;
				}
				mFile = new FileBean();
				String path;
				if (music.hasMediaBean()) {
					MediaBean mb = music.getMediaBean();
					String localPath = mb.getLocalPath();
					// The file name is the text after the last separator, e.g.
					// "/sdcard/Music/a.mp3" becomes "a.mp3".
					mFile.setFileName(localPath.substring(localPath.lastIndexOf(File.separator) + 1));
					mFile.setSourcePath(localPath);
					path = mb.getLocalPath();
				} else {
					path = music.getSourcePath();
					mFile.setSourcePath(path);
				}
				// If hashing throws IOException, the item is skipped and not queued.
				try {
					// The SHA hash is lowercased with the default locale.
					String hashCode = StringUtil.getFileSHA(path).toLowerCase(Locale.getDefault());
					mFile.setStrHashcode(hashCode);
				} catch (IOException e1) {
					e1.printStackTrace();
					continue;
				}
				mFile.setUserName(SysApp.getCurrentUser());
				mFile.setTargetpath(SysApp.strMusicUploadPath);
				mFile.setFileStatus(CommConst.FILE_STATUS_READY_UP);
				mFile.setFileType(CommConst.FILE_TYPE_AUDIO);
				mFile.setCloudType(CommConst.CLOUD_TYPE_PRIVATE_CLOUD);
				files.add(mFile);
			}
			int addTaskList = TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_UP);
			// The status 1011 broadcast is sent even when nothing was queued.
			mIntent.putExtra("status", 1011);
			sendBroadcast(mIntent);
			return addTaskList;
		} else {
			return 0;
		}
	}

	// Receives the number of upload tasks added by the upload thread
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					DialogUtil.cancelDialog();
					int count = (Integer) msg.obj;
					// With count 0, the selection is kept and a toast asks the user to choose
					// files.
					if (count > 0) {
						ToastUtil.TextToast(mContext, getString(R.string.addUpTask),
								2000);
						initCheckStatus(false);
						diskAdapter.notifyDataSetChanged();
					} else {
						ToastUtil.TextToast(mContext, getString(R.string.chooseFiletoUp),
								2000);
					}
					break;
			}
		}
	};

	@Override
	public void onPostExecuteTask(Bundle bundle) {
		// A null bundle reads as 0, which matches no case, so only the progress mask is removed.
		// 4009 delivers the local list, and 5001 clears the selection.
		int playType = bundle == null ? 0 : bundle.getInt("result");
		removeMaskLayer();
		switch (playType) {
			case 4009:
				int itemNum = bundle.getInt("itemnum");
				// A local list arrives in one piece, so auto-load and the load-more footer are
				// turned off.
				isAutoLoad = false;
				pullView.stopLoadMore();
				pullView.setAutoLoad(isAutoLoad);
				if (itemNum == 0) {
					emptyLayout.setEmptyLayout(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!CommonUtils.isFastDoubleClick())
								initTask(true);
						}
					});
				} else {
					// Creates an adapter only if none exists; otherwise the one set by initTask
					// receives the data.
					if (diskAdapter == null) {
						diskAdapter = new MusicListViewAdapter(this);
						checkPostion = new boolean[itemNum];
						pullView.setAdapter(diskAdapter);
					}
					diskAdapter.setDataList((ArrayList<FileBean>) bundle
							.getSerializable("musicLocalList"));
				}
				// Grows the check array to the count recorded after the last cloud delete.
				resetCheckPosition(intItemNum);
				break;
			case 5001:
				initCheckStatus(false);
				diskAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onChecked(int postion, boolean b) {
		log.e("onChecked:" + postion + "   " + b);
		setCheckState(b, postion);
	}
}
