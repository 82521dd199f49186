/*
 * Runs the music home screen, which has a fixed three-row list of local, cloud and next-play song
 * counts, a grid of playlists, and a popup menu of playlist actions. initInfo starts
 * GetAllMusicInfoTask with this activity. It restarts whenever a launched screen returns. updateUI
 * applies counts or a playlist by result code, and onPostExecuteTask drops the loading mask and
 * passes any returned "songList" to it. The isloading flag is raised by initInfo and addMaskLayer
 * and cleared by removeMasker. It blocks overlapping upload and download requests. A media-scanner
 * receiver, registered in onCreate and removed in onDestroy, recounts local music when a scan
 * finishes.
 */
package com.evvevex.cloudstorage.activities.music;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicLocalContentProvider;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.tasks.GetAllMusicInfoTask;
import com.evvevex.cloudstorage.tasks.SongLiskManageTask;
import com.evvevex.cloudstorage.tasks.SongListUpLoadTask;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.MiniPlayerView;
import com.evvevex.cloudstorage.view.MyNoScrollGridView;
import com.evvevex.cloudstorage.view.MyNoScrollListView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicMainActivity extends IShowActivity implements View.OnClickListener{
	private final String TAG = MusicMainActivity.class.getSimpleName();
	private Context mContext;
	/**
	 * Fixed three-row list whose rows are built in initListView and opened by position.
	 */
	private MyNoScrollListView listItem = null;
	/**
	 * Grid of playlists, backed by playList through SongAdapter.
	 */
	private MyNoScrollGridView songList = null;
	private final String ITEM_ICON = "icons";
    private final String ITEM_TITLE = "title";
    private final String ITEM_COUNT = "countInfo";
    /**
     * Rows in fixed order: local (0), cloud (1), next play (2). updateUI and ScanSdReceiver write
     * the count text by these indices, so reordering the rows breaks them.
     */
    private List<HashMap<String,Object>> mainlists = null;
    private SimpleAdapter mainAdapter = null;
	private PopupWindow songMenu;   // 下拉框
	/**
	 * True while an info task or progress mask is active. The upload and download menu items check
	 * it to avoid starting a second job.
	 */
	private boolean isloading = false;
	/**
	 * Becomes true after the first updateUI call, so the mount broadcast there is sent only once
	 * per activity instance.
	 */
	private boolean isFirst = false;
	private GetAllMusicInfoTask musicInfoTask = null;
	private AlertDialog loadProgress = null;
	private ImageView songMenuBtn;	
	private ImageView topTitle = null;
	private TextView songCount = null;
	/**
	 * Input field of the create-playlist dialog, taken from the builder after the dialog is shown
	 * and read when the confirm button is pressed.
	 */
	private EditText songText = null;
	private MiniPlayerView miniPlayer = null;
	private final int SONG_LIST_MANAGE_REQUEST = 1001;		// 专辑列表管理跳转
	private final int MUSIC_LOCAL_LIST_REQUEST = 1002;	    // 本地音乐列表跳转
	private final int MUSIC_NET_CLOUD_LIST_REQUEST = 1003;	// 专辑列表跳转
	private final int MUSIC_PLAY_LIST_REQUEST = 1004;	    // 专辑歌曲列表跳转
	/**
	 * Set from the loader in updateUI or ScanSdReceiver. Tapping the local row opens the local
	 * list only when this is above zero.
	 */
	private int localMusicCount = 0;
	private int cloudMusicCount = 0;
	private int recentlyMusicCount = 0;
	/**
	 * Playlists currently in the grid. Grid click positions index into it, so it must match the
	 * adapter's list.
	 */
	private ArrayList<MusicPlayListBean> playList =	null;
    private SongAdapter songListAdapter = null;
    private ScanSdReceiver scanSdReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_main_activity);
		mContext = this;
		topTitle = (ImageView)findViewById(R.id.icon_top);
		topTitle.setOnClickListener(this);
        listItem = (MyNoScrollListView)findViewById(R.id.music_main_list_item);
        songList = (MyNoScrollGridView)findViewById(R.id.music_main_song_listview);
        songCount = (TextView)findViewById(R.id.music_main_song_count);
        songMenuBtn = (ImageView)findViewById(R.id.music_main_song_menu_btn);
        miniPlayer = (MiniPlayerView)findViewById(R.id.mini_player_panel_linear);
        initListView();
        songMenuBtn.setOnClickListener(this);
        songMenu = makePopupWindow(this);
		// Loads counts and playlists without downloading but including cloud music, which is the
		// same combination a successful cloud-list result uses.
		initInfo(false, true);
		registerScanMusic();
	}
	
	/**
	 * Listens for media scanner start and finish so the local count refreshes after a scan.
	 */
	private void registerScanMusic() {
        IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);  
        intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);                        
        // Scanner broadcasts carry a file URI. An IntentFilter with no data scheme will not match
        // intents that have data, so without this line the receiver would never fire.
        intentfilter.addDataScheme("file");	  
        scanSdReceiver = new ScanSdReceiver();
       registerReceiver(scanSdReceiver, intentfilter);  
	}
	
	/**
	 * Marks loading and starts a fresh GetAllMusicInfoTask, replacing the reference kept for
	 * cancelling. Before Ice Cream Sandwich, execute() is used. Later versions run on the app's
	 * shared executor so the task does not wait behind other AsyncTasks.
	 */
	private void initInfo(boolean isNeedDown, boolean isNeedCloudMusic) {
		isloading = true;
	    musicInfoTask = new GetAllMusicInfoTask(this,isNeedDown, isNeedCloudMusic);
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	         musicInfoTask.execute();
	     } else {
	         musicInfoTask.executeOnExecutor(SysApp.getExecutorNum());
	     }
	}
	
	@Override
	protected void onResume() {
		if (miniPlayer != null) {
			miniPlayer.RefreshView();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			this.sendBroadcast(mediaScanIntent);
			} else {
			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
			}
		super.onResume();
	}
	
	/**
	 * Builds the three rows with zero counts, binds them through SimpleAdapter keys to the item
	 * views, and wires row and grid clicks.
	 */
	private void initListView() {
		mainlists = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(ITEM_ICON, R.drawable.music_main_local_item_icon_selector);
		map.put(ITEM_TITLE, getString(R.string.music_local_title));
		// Count text is the number followed by the music_count string, for example 0 followed by
		// that suffix. updateUI rewrites it in the same form.
		map.put(ITEM_COUNT, 0+getString(R.string.music_count));
		mainlists.add(map);
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put(ITEM_ICON, R.drawable.music_main_cloud_item_icon_selector);
		map1.put(ITEM_TITLE, getString(R.string.music_cloud_title));
		map1.put(ITEM_COUNT, 0+getString(R.string.music_count));
		mainlists.add(map1);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put(ITEM_ICON, R.drawable.music_main_before_item_icon_selector);
		map2.put(ITEM_TITLE,  getString(R.string.music_next_play_title));
		map2.put(ITEM_COUNT, 0+getString(R.string.music_count));
		mainlists.add(map2);
		mainAdapter = new SimpleAdapter(this, mainlists,
				R.layout.music_main_listview_item,
				new String[] {ITEM_ICON, ITEM_TITLE,ITEM_COUNT },
				new int[] { R.id.music_main_item_icon, R.id.music_main_item_title,R.id.music_main_item_count });
		listItem.setAdapter(mainAdapter);	
		listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					if (localMusicCount > 0) {
						Intent intent = new Intent(MusicMainActivity.this, MusicLocalActivity.class);
						startActivityForResult(intent, MUSIC_LOCAL_LIST_REQUEST);
					} else {
						ToastUtil.TextToast(getApplicationContext(), R.string.music_no_local_music_msg, 2000);
					}
				}
				if (position == 1) {
					Intent intent = new Intent(MusicMainActivity.this, MusicSongListActivity.class);
					startActivityForResult(intent, MUSIC_NET_CLOUD_LIST_REQUEST);
				}
				if (position == 2) {
					Intent intent = new Intent(MusicMainActivity.this, MusicRecentlyActivity.class);
					// The recent row reuses the local request code, so onActivityResult treats its
					// return like the local list's return.
					startActivityForResult(intent, MUSIC_LOCAL_LIST_REQUEST);
				}
			}	
		});
		// 歌曲列表点击事件
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position maps straight into playList. The grid's adapter wraps the same list, so
				// sizes agree.
				MusicPlayListBean bean = playList.get(position);
				Intent intent = new Intent(MusicMainActivity.this, SongListMusicActivity.class);		
				intent.putExtra("playListId", bean.getPlayListId());
				intent.putExtra("playListName", bean.getPlayListName());
				startActivityForResult(intent, MUSIC_PLAY_LIST_REQUEST);
			}
		});
	}
	
	/**
	 * Applies one kind of task result, chosen by result. 1 sets the local count (from musicLoader,
	 * or 0 when it is null) and the next-play count. 4 sets the cloud count. 2 replaces the
	 * playlist grid. Other values change nothing but still reach the one-time broadcast below.
	 */
	public void updateUI(MusicLocalContentProvider musicLoader, ArrayList<MusicPlayListBean> playList, int nextPlayCount, int count, int result) {
		if (result == 1) {
			localMusicCount = 0;
			if (musicLoader != null) {
				localMusicCount = musicLoader.getMusicCount();
			}
			// Only rows 0 and 2 change here. The cloud row keeps its last value until a result of
			// 4 arrives.
			mainlists.get(0).put(ITEM_COUNT, localMusicCount + getString(R.string.music_count));
			recentlyMusicCount = nextPlayCount;
			mainlists.get(2).put(ITEM_COUNT, nextPlayCount + getString(R.string.music_count));
			mainAdapter.notifyDataSetChanged();
		} else if (result == 4) {
			cloudMusicCount = count;
			mainlists.get(1).put(ITEM_COUNT, count + getString(R.string.music_count));
			mainAdapter.notifyDataSetChanged();
		} else if (result == 2) {
			// A null list becomes empty, so the header shows "(0)" and the adapter never sees
			// null.
			this.playList = playList;
			if (this.playList == null) {
				this.playList = new ArrayList<MusicPlayListBean>();
			}
			songCount.setText("("+this.playList.size() + ")");
			// A new adapter is built for each result of 2 rather than notifying the old one,
			// because the list reference itself changes.
			songListAdapter = new SongAdapter(this.playList, this);
			songList.setAdapter(songListAdapter);
		}
		if (!isFirst) {
			// The broadcast is wrapped because the system may refuse it. The catch keeps a refused
			// send from stopping the UI update, and isFirst is still set afterward.
			try {
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			isFirst = true;
		}
	}
	
	/**
	 * Builds the playlist popup once, at fixed sizes from dimension resources. Every menu entry
	 * routes to this activity's onClick. Focusable and outside-touchable let a tap elsewhere close
	 * it.
	 */
	private PopupWindow makePopupWindow(Context cx) {
		Resources res = cx.getResources();
		PopupWindow window = new PopupWindow(cx);
		View contentView = LayoutInflater.from(cx).inflate(R.layout.music_main_song_menu,
				null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
		window.setWidth(res
				.getDimensionPixelSize(R.dimen.page_window_width));
		window.setHeight(res
				.getDimensionPixelSize(R.dimen.page_window_height));
		window.setContentView(contentView);
		window.setOutsideTouchable(true);
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		TextView createSong = (TextView) contentView.findViewById(R.id.music_main_song_menu_create);
		createSong.setOnClickListener(this);
		TextView manageSong = (TextView) contentView.findViewById(R.id.music_main_song_menu_manage);
		manageSong.setOnClickListener(this);
		TextView sycToeSong = (TextView) contentView.findViewById(R.id.music_main_song_menu_sycan_to_web);
		sycToeSong.setOnClickListener(this);
		TextView sycFromSong = (TextView) contentView.findViewById(R.id.music_main_song_menu_sycan_from_web);
		sycFromSong.setOnClickListener(this);
		return window;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (songMenu != null) {
            if (songMenu.isShowing()) {
                songMenu.dismiss();
            }
        }
        return super.onTouchEvent(event);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// musicInfoTask is set by initInfo in onCreate, so it exists here. Cancelling with
		// interrupt stops a running load after the screen is gone.
		musicInfoTask.cancel(true);
		if (scanSdReceiver != null) {
			this.unregisterReceiver(scanSdReceiver);
		}
	}

	@Override
	public void addMaskLayer() {
		if (loadProgress!=null) {
			loadProgress.cancel();
			loadProgress = null;
		}
		loadProgress = DialogUtil.loadProgress(this, null);
		isloading = true;
		
	}
	
	/**
	 * Closes the held dialog and anything DialogUtil tracks, and clears isloading so menu sync
	 * actions are allowed again.
	 */
	public void removeMasker() {
		if (loadProgress!=null) {
			loadProgress.cancel();
			loadProgress = null;
		}
		isloading = false;
		DialogUtil.cancelDialog();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPostExecuteTask(Bundle bundle) {
		// The mask is always removed first, even when the bundle carries no playlist.
		removeMasker();
		if (bundle != null) {
			Serializable values = bundle.getSerializable("songList");
			if (values != null) {
				ArrayList<MusicPlayListBean> playList = (ArrayList<MusicPlayListBean>)values;
				// Only the playlist branch (result 2) is applied, so the other count arguments are
				// unused.
				updateUI(null, playList, 0, 0, 2);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every click except the menu button closes the popup first, including clicks on the
		// popup's own entries.
		if (v.getId() != R.id.music_main_song_menu_btn) {
			songMenu.dismiss();
		}
		switch (v.getId()) {
			case R.id.icon_top:
				finish();
				break;
			case R.id.music_main_song_menu_btn: //歌单管理按钮
				// Ignores the button while the menu is already open, so it is not shown twice.
				if (songMenu == null || songMenu.isShowing()) {
					return;
				}
				// Drops the menu below the button when it is taller than the button's bottom edge.
				// Otherwise it is raised by its own height plus the button's. For example, a 300
				// px menu and an 80 px button give a y offset of -380, so the menu's bottom meets
				// the button's top.
				if (songMenu.getHeight() > songMenuBtn.getBottom()) {
					songMenu.showAsDropDown(songMenuBtn);
				} else
				{
					songMenu.showAsDropDown(songMenuBtn, 0, 0 - songMenu.getHeight() - songMenuBtn.getHeight());
				}
				break;
			case R.id.music_main_song_menu_create:
				CustomDialog.Builder manageBuilder = new CustomDialog.Builder(MusicMainActivity.this);
				manageBuilder.setTitle(R.string.music_song_menu_create);
				manageBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty name shows a toast and returns before dismissing, leaving the
						// dialog up for another try.
						String str = songText.getText().toString();
						if (songText == null || str == null || str.equals("")) {
							ToastUtil.TextToast(getBaseContext(), R.string.music_song_create_input_error_null, 2000);
							return;
						}
						dialog.dismiss();
						addMaskLayer();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							// Creates the playlist in the background with the name and the
							// "add_one" argument, under a progress mask.
							new SongLiskManageTask(MusicMainActivity.this).execute(str, "add_one");
					     } else {
					    	 new SongLiskManageTask(MusicMainActivity.this).executeOnExecutor(SysApp.getExecutorNum(), str, "add_one");
					     }
					}
					
				});
				
				manageBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				});
				manageBuilder.create().show();
				// The input view is read from the builder after create and show, when the dialog's
				// views exist.
				songText = manageBuilder.getMessage();
				break;
			case R.id.music_main_song_menu_manage:
				Intent intent = new Intent(MusicMainActivity.this, SongListManageActivity.class);
				startActivityForResult(intent,SONG_LIST_MANAGE_REQUEST);
				break;
			case R.id.music_main_song_menu_sycan_to_web:
				// Upload runs only when nothing else is loading. Otherwise a toast reports that
				// work is in progress.
				if (!isloading) {
					addMaskLayer();
					SongListUpLoadTask upLoadTask = new SongListUpLoadTask(MusicMainActivity.this);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						upLoadTask.execute();
				     } else {
				    	 upLoadTask.executeOnExecutor(SysApp.getExecutorNum());
				     }
				} else {
					ToastUtil.TextToast(getBaseContext(), R.string.uping, 2000);
				}
				break;
			case R.id.music_main_song_menu_sycan_from_web:
				if (!isloading) {
					// Downloads the playlists but skips cloud music, and initInfo itself raises
					// isloading.
					initInfo(true, false);
				} else {
					ToastUtil.TextToast(getBaseContext(), R.string.downing, 2000);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every return refreshes the screen. Only a cloud-list return with RESULT_OK reloads cloud
		// music too. Every other case, including unknown request codes, reloads without it.
		if (requestCode == SONG_LIST_MANAGE_REQUEST) {
			initInfo(false, false);
		} else if (requestCode == MUSIC_NET_CLOUD_LIST_REQUEST) {
            if (resultCode == RESULT_OK) {
            	initInfo(false, true);
            } else {
            	initInfo(false, false);
            }
		} else if (requestCode == MUSIC_LOCAL_LIST_REQUEST) {
			initInfo(false, false);
		} else if (requestCode == MUSIC_PLAY_LIST_REQUEST) {
			initInfo(false, false);
		} else {
			initInfo(false, false);
		}
	}
	
    /**
     * Grid adapter for playlists. Each cell shows the name and the song count, and its icon is
     * sized square from the screen width.
     */
    private class SongAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<MusicPlayListBean> playList;
        private int imageWidth;

        public SongAdapter(ArrayList<MusicPlayListBean> playList, Context context) {
        	imageWidth = 0;
            this.playList = playList;
            this.context = context;
            // Three columns fill the screen width less 40 dp. If 40 dp is 120 px, a 1080 px screen
            // gives (1080 - 120) / 3 = 320 px per side.
            imageWidth = (SysApp.SCREEN_WIDTH - DensityUtil.dip2px(getApplicationContext(), 40))/3;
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
            ViewHolder holder;
            // Inflates and sizes a cell only when no recycled view is given. Recycled views keep
            // their holder in the tag, which skips repeated lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.music_main_songlist_item, null);
                holder.img = (ImageView)convertView.findViewById(R.id.music_main_item_icon);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                holder.img.setLayoutParams(params);
                holder.title = (TextView)convertView.findViewById(R.id.music_main_item_title);
                holder.count = (TextView)convertView.findViewById(R.id.music_main_item_count);
    			convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MusicPlayListBean bean = this.playList.get(position);
            holder.title.setText(bean.getPlayListName());
            // Count text follows the same number-plus-suffix form as the main rows.
            holder.count.setText(bean.getMusicCount() + getString(R.string.music_count));
            return convertView;
        }
        class ViewHolder {
        	TextView title;
            TextView count;
            ImageView img;
        }
    }
	
	/**
	 * Starts SongLiskManageTask with the single argument "-1", choosing between execute() and the
	 * shared executor by version like the other task launches.
	 */
	private void startGetLocalMusic() {
		SongLiskManageTask songTask = new SongLiskManageTask(MusicMainActivity.this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			songTask.execute("-1");
	     } else {
	    	 songTask.executeOnExecutor(SysApp.getExecutorNum(), "-1");
	     }
	}
	
	@Override
	public void onBackPressed() {
		// Cancels the info task when leaving during a load, so it does not keep running after the
		// screen closes.
		if (isloading && musicInfoTask != null) {
			musicInfoTask.cancel(true);
		}
		super.onBackPressed();
	}
	
	public class ScanSdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {		
				// A finished scan triggers a synchronous reload of the local list to get a new
				// count, and only row 0 is updated. Its text here starts with the local string
				// before the number, unlike the text updateUI writes.
				MusicLocalContentProvider musicLoader = new MusicLocalContentProvider(MusicMainActivity.this);
				musicLoader.initLocalMusicList(null, null, null);
				localMusicCount = musicLoader.getMusicCount();
				mainlists.get(0).put(ITEM_COUNT, getString(R.string.local) + localMusicCount + getString(R.string.music_count));
				mainAdapter.notifyDataSetChanged();
			}
		}		
	}
}
