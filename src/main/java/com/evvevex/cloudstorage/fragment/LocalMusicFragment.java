/*
 * Builds both pages from one media-store read: onActivityCreated fills allMusicBeans, filters it
 * against upload records into unBackUpMusicBeans, and copies each list into its own adapter, while
 * showCurrentList puts the adapter for the current mode on the list. The host activity and a
 * worker thread drive everything else through the handler, which reads the shared isSelected and
 * isStopThread flags. An upload copies the ticked beans and hashes and queues them on a worker
 * thread. The worker then posts ADD_UP_N_TASK, whose handling resets the bars and refilters the
 * not-yet-uploaded page.
 */
package com.evvevex.cloudstorage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.SelectUpMusicActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.LocalAlbumsModeEnum;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One page of the music upload picker: the device's music, either all of it or only what has not
 * been uploaded yet (the global LocalAlbumsModeEnum decides, as the host's tabs set it). Rows are
 * ticked with a tap, and the host's buttons (forwarded to this page's handler as their view ids)
 * select all, cancel, or queue the ticked songs for upload to the music upload folder.
 */
public class LocalMusicFragment extends Fragment {
	private CommonLog log = LogFactory.createLog("LocalMusicFragment");

	/** File type of music in upload tasks and records. */
	private static final int FILE_TYPE_MUSIC = 2;
	/** Kept apart from 1 and from the R.id values that also arrive in msg.what. */
	private static final int ADD_UP_N_TASK = 100;

	/**
	 * Set by either constructor or by onAttach; used to load the animations, inflate rows, send
	 * the transfer broadcast and register the handler with the host.
	 */
	private Activity activity;
	private ListView mListView;
	private MusicAdapter allMusicAdapter;
	private MusicAdapter unBackupAdapter;
	/**
	 * unBackUpMusicBeans holds the same FileBean objects as this list, so a tick made on one page
	 * also marks that song's row on the other.
	 */
	private List<FileBean> allMusicBeans = new ArrayList<FileBean>();
	private List<FileBean> unBackUpMusicBeans = new ArrayList<FileBean>();
	/**
	 * These bars and labels are looked up in the host activity's layout, not the fragment's own
	 * view.
	 */
	private LinearLayout mLl_oper_bar_bottom;
	private LinearLayout mLl_opeate_bar_top;
	private TextView mTv_up_folder_name;
	private TextView mSelect_num;
	private TextView mSelect_all;
	private Animation topAnimIn, topAnimOut, bottomAnimIn, bottomAnimOut;
	/** The value the next press of select_all applies. */
	private boolean isSelected = true;
	/**
	 * Volatile because the dialog's cancel writes it on the main thread while the worker thread
	 * reads it between songs.
	 */
	private volatile boolean isStopThread = false;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A worker result can arrive after the fragment is detached, when getActivity() and
			// the bound views are no longer usable.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case 1:
				setUpPath(String.valueOf(msg.obj));
				break;
			case R.id.ablum_back:
				// With the bars open, back only drops the selection; a second back closes the
				// host.
				if (mLl_oper_bar_bottom.getVisibility() == View.VISIBLE) {
					setOperBarVisible(false);
					currentAdapter().isSelectAll(false);
					isSelected = true;
					mSelect_all.setText(R.string.chooseAll);
					mSelect_num.setText(String.valueOf(0));
				} else {
					getActivity().finish();
				}
				break;
			case R.id.start_up:
				if (currentAdapter().getSelectMusics().size() > 0) {
					// Cancelling the dialog sets isStopThread, so the worker stops before its next
					// song but still queues the songs already hashed.
					DialogUtil.dialogDelayShow(getActivity(), "", 500L, new DialogUtil.onCancelDialogListener() {
						@Override
						public void cancelDialog() {
							isStopThread = true;
							DialogUtil.cancelDialog();
						}
					});
					// Snapshot taken on the main thread, so the worker never reads the adapter's
					// list while ticks change.
					final List<FileBean> selected = new ArrayList<FileBean>(currentAdapter().getSelectMusics());
					new Thread() {
						@Override
						public void run() {
							// Clears a stop left over from an earlier cancelled upload.
							isStopThread = false;
							Message done = new Message();
							done.what = ADD_UP_N_TASK;
							// The count in obj is not read by the ADD_UP_N_TASK case.
							done.obj = startUpFiles(selected);
							handler.sendMessage(done);
						}
					}.start();
				} else {
					ToastUtil.TextToast(getActivity(), getString(R.string.chooseFiletoUp), 2000);
				}
				break;
			case ADD_UP_N_TASK:
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(getActivity(), getString(R.string.addUpTask), 2000);
				setOperBarVisible(false);
				currentAdapter().isSelectAll(false);
				isSelected = true;
				mSelect_all.setText(R.string.chooseAll);
				mSelect_num.setText(String.valueOf(0));
				// The songs just queued now count as uploaded on the not-yet-uploaded page.
				getRecordsAndUnBackUp();
				// The adapter keeps its own copy, so the refiltered list must be pushed again for
				// the queued songs to disappear.
				unBackupAdapter.setData(unBackUpMusicBeans);
				break;
			case R.id.cloud_cancel:
				currentAdapter().isSelectAll(false);
				setOperBarVisible(false);
				isSelected = true;
				mSelect_all.setText(R.string.chooseAll);
				mSelect_num.setText(String.valueOf(0));
				break;
			case R.id.select_all:
				// isSelected holds the value to apply: the first press ticks all and flips it to
				// false, so the label offers cancel-all and the second press unticks all.
				currentAdapter().isSelectAll(isSelected);
				isSelected = !isSelected;
				mSelect_all.setText(isSelected ? R.string.chooseAll : R.string.cancelchooseAll);
				mSelect_num.setText(String.valueOf(currentAdapter().getSelectMusics().size()));
				break;
			}
		}
	};

	public LocalMusicFragment() {
	}

	@SuppressLint("ValidFragment")
	public LocalMusicFragment(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The pager can call this before onActivityCreated, so the list-dependent steps wait for
		// mListView.
		if (isVisibleToUser) {
			// The host forwards its clicks, back presses and chosen path to the page on screen.
			if (activity instanceof SelectUpMusicActivity) {
				((SelectUpMusicActivity) activity).getHandler(handler);
			}
			if (isAdded() && mListView != null) {
				showCurrentList();
			}
		} else if (isAdded() && mListView != null) {
			// Leaving the page drops its selection and closes the bars.
			isSelected = true;
			setOperBarVisible(false);
			mSelect_num.setText(String.valueOf(0));
			// Both adapters are cleared because their beans are shared, and a tick left on the
			// hidden page would otherwise survive.
			allMusicAdapter.isSelectAll(false);
			unBackupAdapter.isSelectAll(false);
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_music_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAnim();
		bindViews();
		// Order matters: getRecordsAndUnBackUp filters allMusicBeans, so it must follow
		// loadAllMusic, and setUpPath writes a label that bindViews has to find first.
		loadAllMusic();
		getRecordsAndUnBackUp();
		// The path equals the current value here, so only the label is set and nothing is stored.
		setUpPath(SysApp.strMusicUploadPath);
		allMusicAdapter.setData(allMusicBeans);
		unBackupAdapter.setData(unBackUpMusicBeans);
		showCurrentList();
	}

	private MusicAdapter currentAdapter() {
		// The mode is a global read on every call, so after the host switches tabs every later
		// message acts on the other adapter.
		return LocalAlbumsModeEnum.isAllAblumsMode() ? allMusicAdapter : unBackupAdapter;
	}

	private void showCurrentList() {
		// setAdapter is skipped when unchanged, since resetting the adapter would return the list
		// to its top.
		if (mListView.getAdapter() != currentAdapter()) {
			mListView.setAdapter(currentAdapter());
		}
	}

	private void initAnim() {
		topAnimIn = AnimationUtils.loadAnimation(activity, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(activity, R.anim.cloud_menu_top_out);
		bottomAnimIn = AnimationUtils.loadAnimation(activity, R.anim.cloud_menu_bottom_in);
		bottomAnimOut = AnimationUtils.loadAnimation(activity, R.anim.cloud_menu_bottom_out);
	}

	private void bindViews() {
		mListView = (ListView) getView().findViewById(R.id.lv_local_music);
		mLl_oper_bar_bottom = (LinearLayout) getActivity().findViewById(R.id.ll_oper_bar_bottom);
		mLl_opeate_bar_top = (LinearLayout) getActivity().findViewById(R.id.ll_opeate_bar_top);
		mTv_up_folder_name = (TextView) getActivity().findViewById(R.id.tv_up_folder_name);
		mSelect_num = (TextView) getActivity().findViewById(R.id.select_num);
		mSelect_all = (TextView) getActivity().findViewById(R.id.select_all);
		allMusicAdapter = new MusicAdapter();
		unBackupAdapter = new MusicAdapter();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles one row; the bars open at the first tick and close when the count drops
				// back to zero.
				FileBean bean = currentAdapter().getItem(position);
				bean.setSelected(!bean.isSelected());
				currentAdapter().notifyDataSetChanged();
				int num = currentAdapter().getSelectMusics().size();
				mSelect_num.setText(String.valueOf(num));
				setOperBarVisible(num > 0);
			}
		});
	}

	/** Only the bottom bar's state is checked, so repeated calls don't replay the animations. */
	private void setOperBarVisible(boolean isVisible) {
		if (isVisible) {
			if (mLl_oper_bar_bottom.getVisibility() != View.VISIBLE) {
				mLl_oper_bar_bottom.setVisibility(View.VISIBLE);
				mLl_opeate_bar_top.setVisibility(View.VISIBLE);
				mLl_oper_bar_bottom.startAnimation(bottomAnimIn);
				mLl_opeate_bar_top.startAnimation(topAnimIn);
			}
		} else if (mLl_oper_bar_bottom.getVisibility() == View.VISIBLE) {
			// INVISIBLE keeps the bars' layout space, so the list does not jump when they hide.
			mLl_oper_bar_bottom.setVisibility(View.INVISIBLE);
			mLl_opeate_bar_top.setVisibility(View.INVISIBLE);
			mLl_oper_bar_bottom.startAnimation(bottomAnimOut);
			mLl_opeate_bar_top.startAnimation(topAnimOut);
		}
	}

	/** The device's music from the media store, newest first. */
	private void loadAllMusic() {
		allMusicBeans.clear();
		String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME };
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);
		if (cursor == null) {
			return;
		}
		try {
			// Walking from the last row back to the first reverses that default order.
			if (cursor.moveToLast()) {
				do {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					// Rows without a file path are skipped.
					if (path != null) {
						FileBean fb = new FileBean();
						fb.setSourcePath(path);
						String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
						// Without a display name the name falls back to the last path segment,
						// e.g. /sdcard/Music/a.mp3 gives a.mp3.
						fb.setFileName(name != null ? name : path.substring(path.lastIndexOf('/') + 1));
						fb.setFileType(FILE_TYPE_MUSIC);
						allMusicBeans.add(fb);
					}
				} while (cursor.moveToPrevious());
			}
		} finally {
			// Closed in finally, so a getColumnIndexOrThrow failure does not leak the cursor.
			cursor.close();
		}
	}

	/** Music whose path has an upload record (status 1005) counts as uploaded. */
	private void getRecordsAndUnBackUp() {
		Set<String> uploaded = new HashSet<String>();
		ArrayList<FileBean> records = SysApp.getDbUtil().queryFileByStatus(1005);
		if (records != null) {
			for (FileBean fb : records) {
				if (fb.getFileType() == FILE_TYPE_MUSIC) {
					// Only music records count, matched by the exact source path string.
					uploaded.add(fb.getSourcePath());
				}
			}
		}
		unBackUpMusicBeans.clear();
		for (FileBean fb : allMusicBeans) {
			if (!uploaded.contains(fb.getSourcePath())) {
				unBackUpMusicBeans.add(fb);
			}
		}
	}

	/**
	 * Queues the songs for upload to the music upload folder and tells the transfer service.
	 *
	 * @return how many were queued; a cancel stops before the next song
	 */
	private int startUpFiles(List<FileBean> selected) {
		List<FileBean> files = new ArrayList<FileBean>();
		for (FileBean music : selected) {
			// Checked once before each song, so a cancel during one song's hash still lets that
			// song be added.
			if (isStopThread) {
				break;
			}
			String path = music.getSourcePath();
			try {
				FileBean file = new FileBean();
				file.setSourcePath(path);
				// The upload name comes from the path, not from the media store's display name.
				file.setFileName(path.substring(path.lastIndexOf('/') + 1));
				file.setTargetpath(SysApp.strMusicUploadPath);
				file.setFileType(FILE_TYPE_MUSIC);
				file.setFileStatus(1000);
				file.setUserName(SysApp.getCurrentUser());
				// Hashing reads the whole file; an IOException logs and drops only that song.
				file.setStrHashcode(StringUtil.getFileSHA(path).toLowerCase(Locale.getDefault()));
				files.add(file);
			} catch (IOException e) {
				log.e("startUpFiles " + path + ": " + e);
			}
		}
		// All songs are added in one call after the loop, then the broadcast with status 1011
		// tells the transfer receiver.
		TaskManager.addTaskList(files, true, 1000);
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent.putExtra("status", 1011);
		activity.sendBroadcast(intent);
		return files.size();
	}

	/** Shows the upload folder ("/" as my cloud) and keeps a new choice for this user. */
	private void setUpPath(String str) {
		// "/" shows the my-cloud label, "" the public-cloud label, anything else its last segment,
		// e.g. /Music/Pop shows Pop.
		if (str.equals("/")) {
			mTv_up_folder_name.setText(getString(R.string.myCloud));
		} else if (str.equals("")) {
			mTv_up_folder_name.setText(getString(R.string.publiccloud));
		} else {
			mTv_up_folder_name.setText(str.substring(str.lastIndexOf('/') + 1));
		}
		// Stored per user under upMusiclCloudPath only when the path actually changes.
		if (!str.equals(SysApp.strMusicUploadPath)) {
			SysApp.strMusicUploadPath = str;
			SysApp.getSp().putKv2Region(SysApp.getCurrentUser(), "upMusiclCloudPath", str);
		}
	}

	/** The songs of one page, each with its tick. */
	private class MusicAdapter extends BaseAdapter {
		/**
		 * A copy owned by the adapter; the page's list is only read inside setData.
		 */
		private List<FileBean> musics = new ArrayList<FileBean>();

		void setData(List<FileBean> list) {
			musics.clear();
			musics.addAll(list);
			notifyDataSetChanged();
		}

		List<FileBean> getSelectMusics() {
			List<FileBean> selected = new ArrayList<FileBean>();
			for (FileBean fb : musics) {
				if (fb.isSelected()) {
					selected.add(fb);
				}
			}
			return selected;
		}

		/**
		 * Sets every bean in this adapter, which also changes rows on the other page that share
		 * them.
		 */
		void isSelectAll(boolean select) {
			for (FileBean fb : musics) {
				fb.setSelected(select);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return musics.size();
		}

		@Override
		public FileBean getItem(int position) {
			return musics.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable across setData.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused; their child views are looked up again on each bind.
				convertView = LayoutInflater.from(activity).inflate(R.layout.local_music_item, parent, false);
			}
			FileBean fb = getItem(position);
			TextView name = (TextView) convertView.findViewById(R.id.local_music_name);
			TextView path = (TextView) convertView.findViewById(R.id.local_music_path);
			ImageView check = (ImageView) convertView.findViewById(R.id.local_music_check);
			name.setText(fb.getFileName());
			path.setText(fb.getSourcePath());
			// The selected state lets the check image's drawable show ticked or unticked.
			check.setSelected(fb.isSelected());
			return convertView;
		}
	}
}
