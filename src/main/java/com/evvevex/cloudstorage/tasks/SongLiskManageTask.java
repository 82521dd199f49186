/*
 * Runs one playlist operation for the current account off the UI thread and reports the outcome
 * back to the hosting screen. The constructor that is used fills the fields an operation reads:
 * the playlist beans, the song list, the playlist id and the delete-all flag. The second argument
 * of execute picks the operation, and the first carries a list name or a playlist id.
 * doInBackground does the database or file work, returns 1 or a negative code, and leaves the
 * refreshed lists in the same fields. onPostExecute turns the code into a toast and hands a
 * Bundle, or null on some failures, to the screen's onPostExecuteTask.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicCloudDBHelper;
import com.evvevex.cloudstorage.db.MusicLocalContentProvider;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * 歌曲列表管理<br/>
 * 包括以下功能：
 * 查询歌曲列表
 * 创建播放列表
 * 添加歌曲到播放列表
 * 删除播放列表
 * 删除播放列表中的歌曲
 */
public class SongLiskManageTask extends AsyncTask<String, Integer, Integer> {

	private IShowActivity uiActivity;
	/**
	 * Holds the playlists to delete when passed in; after a query or a successful create it is
	 * replaced by every playlist of the user and sent back under "songList".
	 */
	private ArrayList<MusicPlayListBean> webBeans;
	/**
	 * Songs the operation works on; after a removal from a playlist or a playlist query it holds
	 * that playlist's songs, and after a local delete only the files that were actually removed.
	 */
	private ArrayList<FileBean> fileList; // 在播放列表中，删除的歌曲集合
	/**
	 * Set only after deleteMutlPlayList reports at least one row; returned as "isDelSuccess" in
	 * the 5001 bundle.
	 */
	private boolean isDeleteSuccess = false;// 删除播放列表是否成功
	private boolean isDelAll = false;
	/**
	 * Also decides the bundle shape in onPostExecute: 0 or less sends the playlist list (4009),
	 * above 0 sends the song list (5001).
	 */
	private int playListId = 0;                          //播放列表id
	public static final String QUERY_SONG_LIST = "query_song_list";
	public static final String ADD_MUSIC_TO_SONG_LIST = "add_music_to_song_list";
	public static final String ADD_ONE_SONG_LIST = "add_one";
	public static final String ADD_ONE_SONG_LIST_AND_AND_MUSIC = "add_one_and_add_music";
	public static final String DELETE_SELECT_SONG_LIST = "delete_list";
	public static final String DEL_MUSIC_FROM_SONG_LIST = "del_music_from_song_list";
	public static final String QUERY_MUSIC_FROM_SONG_LIST = "query_music__list";
	public static final String UPDATE_SONG_LIST = "update_song";
	public static final String DEL_MUSIC_FROM_LOCAL= "del_music_from_local";
	/**
	 * Chosen operation, taken from the second argument of execute; when that argument is absent it
	 * stays null and doInBackground runs a playlist query.
	 */
	String songType = null;

	CommonLog log = LogFactory.createLog("SongLiskManageTask");



	/**
	 * 查询歌曲列表<br/>
	 * args：无
	 */
	public SongLiskManageTask(IShowActivity uiActivity) {
		this.uiActivity = uiActivity;

	}

	/**
	 * 删除歌曲列表
	 *
	 * @param uiActivity
	 * @param webBeans   :带删除的列表集合
	 * @param isDeleteAll:是否删除全部列表
	 */
	public SongLiskManageTask(IShowActivity uiActivity,
							  ArrayList<MusicPlayListBean> webBeans, boolean isDeleteAll) {
		this.uiActivity = uiActivity;
		this.webBeans = webBeans;
	}

	/**
	 * 播放列表删除音乐
	 *
	 * @param uiActivity
	 */
	public SongLiskManageTask(IShowActivity uiActivity, int playListId,
							  ArrayList<FileBean> fileList) {

		this(uiActivity);
		this.fileList = fileList;
		this.playListId = playListId;
	}

	/*
	 * 在播放列表中，删除歌曲
	 */
	public SongLiskManageTask(IShowActivity uiActivity, ArrayList<FileBean> fileList,
							  boolean isDelAll, int playListId) {
		// Passes through the two-argument constructor, which itself chains to the one-argument
		// one, then adds the delete-all flag used by DEL_MUSIC_FROM_SONG_LIST.
		this(uiActivity, fileList);
		this.isDelAll = isDelAll;
		this.playListId = playListId;
	}

	public SongLiskManageTask(IShowActivity uiActivity, ArrayList<FileBean> fileList) {
		this(uiActivity);
		this.fileList = fileList;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Every database read and write below is scoped to this account id.
		int userId = SysApp.currentAccount.getUserId();
		if (params.length > 1) {
			songType = params[1];
		}

		// Each explicit return below calls cleanUp on this helper first, so a new early-exit
		// branch must do the same.
		MusicCloudDBHelper accountHelper = new MusicCloudDBHelper(uiActivity, null);
		if (songType == null || songType.equals(QUERY_SONG_LIST)) {
			// =====取出播放列表=========
			webBeans = accountHelper.getAllPlayList(userId);
		} else if (songType.equals(ADD_ONE_SONG_LIST) || songType
				.equals(ADD_ONE_SONG_LIST_AND_AND_MUSIC)) {
			String listName = params[0];
			webBeans = accountHelper.getAllPlayList(userId);
			// Names are compared with equals, so an exact, case-sensitive match with an existing
			// playlist stops creation with -100 before anything is inserted.
			for (MusicPlayListBean bean : webBeans) {
				if (bean.getPlayListName().equals(listName)) {
					accountHelper.cleanUp();
					return -100;// 播放列表名
				}
			}
			webBeans = null;
			long index = accountHelper.insertPlayListInfo(listName,
					userId);
			// For create-and-add, the new row is looked up again by name to get its id, and the
			// insert index is not checked; a missing row leaves playListId at its constructor
			// value, and an id of 0 or less ends with -103.
			if (songType.equals(ADD_ONE_SONG_LIST_AND_AND_MUSIC)) {

				MusicPlayListBean listBean = accountHelper
						.getPlayListInfoByName(listName, userId);
				if (listBean != null) {
					playListId = listBean.getPlayListId();
				}

				if (playListId <= 0) {
					accountHelper.cleanUp();
					return -103;// 数据库播放列表创建失败
				}

				long saveResult = accountHelper.savedMusicToSongList(fileList, playListId);
				if (saveResult < 0) {
					accountHelper.cleanUp();
					return -103;// 数据库更新失败
				}
			} else {
				// Plain creation fails with -99 when insertPlayListInfo returns 0 or a negative
				// value.
				if (index <= 0) {
					accountHelper.cleanUp();
					return -99;
				}
			}

			// 成功后，重新呼道所有播放列表信息
			webBeans = accountHelper.getAllPlayList(userId);
		} else if (songType.equals(UPDATE_SONG_LIST)) {
			//TODO  更新播放列表
		} else if (songType.equals(DELETE_SELECT_SONG_LIST)) {
			// Deletion needs the playlists passed to the three-argument constructor; without them
			// the code is -102, which onPostExecute reports with the generic network message plus
			// the number.
			if (webBeans == null) {
				accountHelper.cleanUp();
				return -102;
			}

			//本地删除
			long index = accountHelper.deleteMutlPlayList(webBeans, userId);
			if (index <= 0) {
				accountHelper.cleanUp();
				return -101;
			}
			isDeleteSuccess = true;
		}
		else if (songType.equals(ADD_MUSIC_TO_SONG_LIST)) {
			// 添加歌曲到播放列表
			long index = accountHelper.savedMusicToSongList(fileList, playListId);
			if (index < 0) {
				accountHelper.cleanUp();
				return -103;// 数据库更新失败
			}
		} else if (songType.equals(DEL_MUSIC_FROM_SONG_LIST)) {

			// A result of 0 counts as failure here (-104), while the add branch above fails only
			// below 0.
			long index = accountHelper.deleteAllMusicInfo(fileList, isDelAll, playListId);
			if (index <= 0) {
				accountHelper.cleanUp();
				return -104;// 从数据库中删除这些播放列表歌曲
			}

			fileList = accountHelper.getAllMusicByPlayListId(playListId);// 重新查询播放列表歌曲

		}
		else if (songType.equals(QUERY_MUSIC_FROM_SONG_LIST)) {

			String pId = params[0];
			// Integer.valueOf throws NumberFormatException for a non-numeric id, and a value of 0
			// or less keeps the id given to the constructor; for example "12" queries playlist 12,
			// while "0" with a constructor id of 5 queries playlist 5.
			int ip = Integer.valueOf(pId);
			if (ip>0) {
				playListId = ip;
			}
			fileList  = accountHelper.getAllMusicByPlayListId(playListId);
		}
		else if(songType.equals( DEL_MUSIC_FROM_LOCAL)){

			//本地删除
			ArrayList<FileBean> delList = new ArrayList<FileBean>();
			// Only beans whose file exists and is removed from storage go into delList, and
			// missing files are skipped silently; if none is removed, the code is -105 and the
			// media provider is left untouched.
			for(FileBean bean:fileList){

				File delFile = new File(bean.getMediaBean().getLocalPath());
				if (delFile.exists()) {
					boolean isDel = delFile.delete();
					if (isDel) {
						delList.add(bean);
					}
				}
			}

			if (delList.size()<=0) {
				accountHelper.cleanUp();
				return -105;
			}
			fileList = delList;

			// Provider entries are removed only for the files deleted above, keeping the media
			// store in step with storage.
			MusicLocalContentProvider localProvider = new MusicLocalContentProvider(uiActivity);
			localProvider.deleteAudioByName(delList);
		}
		else {
			// 其他类型：取出播放列表
			webBeans = accountHelper.getAllPlayList(userId);
		}

		accountHelper.cleanUp();

		return 1;
	}


	@Override
	protected void onPostExecute(Integer result) {
		Bundle bundle = null;
		// A cancelled task only shows the cancel toast and still calls onPostExecuteTask with a
		// null bundle.
		if (isCancelled()) {
			String text = uiActivity.getString(R.string.cancelOper);
			ToastUtil.TextToast(uiActivity, text, 3000);
		} else if (result < 0 && result > -99) {
			AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, result);
		} else if (result == 1) {
			if (songType != null) {
				if (songType.equals(ADD_ONE_SONG_LIST)) {

					ToastUtil.TextToast(uiActivity.getBaseContext(), uiActivity
							.getString(R.string.music_song_list_add_success),
							3000);
				} else if (songType.equals(UPDATE_SONG_LIST)) {
					// 更新播放列表不提示
				} else if (songType.equals(DELETE_SELECT_SONG_LIST)) {
					ToastUtil.TextToast(uiActivity.getBaseContext(), uiActivity
							.getString(R.string.music_song_list_del_success),
							3000);

					// After deleting playlists, the screen is closed with RESULT_CANCELED.
					uiActivity.setResult(uiActivity.RESULT_CANCELED);
					uiActivity.finish();
				} else if (songType.equals(ADD_MUSIC_TO_SONG_LIST) || songType.equals(ADD_ONE_SONG_LIST_AND_AND_MUSIC)) {
					ToastUtil.TextToast(uiActivity.getBaseContext(), uiActivity
							.getString(R.string.music_song_save_success),
							3000);
				} else if (songType.equals(DEL_MUSIC_FROM_SONG_LIST)) {

					ToastUtil.TextToast(uiActivity.getBaseContext(), uiActivity
							.getString(R.string.music_manage_music_delete_success),
							3000);

				}
			}

			bundle = new Bundle();
			// Example: a successful ADD_ONE_SONG_LIST with the default id of 0 sends result 4009
			// with the refreshed playlists, while DEL_MUSIC_FROM_SONG_LIST on playlist 3 sends
			// 5001 with that playlist's remaining songs.
			if (songType != null && songType.equals(DEL_MUSIC_FROM_LOCAL))
			{
				ToastUtil.TextToast(uiActivity.getBaseContext(), uiActivity
						.getString(R.string.music_manage_music_delete_success),
						3000);
				bundle.putInt("result", 5005);
				bundle.putSerializable("fileList", fileList);

			}else if (playListId <= 0 )
			{

				bundle.putInt("result", 4009);
				bundle.putSerializable("songList", webBeans);
			} else {
				bundle.putInt("result", 5001);
				bundle.putSerializable("fileList", fileList);
				bundle.putBoolean("isDelSuccess", isDeleteSuccess);
			}
		} else if (result == -99) {
			// 列表更新到数据库失败

			ToastUtil.TextToast(uiActivity.getBaseContext(),
					uiActivity.getString(R.string.music_song_list_update_failed),
					3000);

		} else if (result == -100) {
			ToastUtil.TextToast(uiActivity.getBaseContext(),
					uiActivity.getString(R.string.music_song_list_already_exist),
					3000);
		} else if (result == -101) {
			// 本地删除播放列表失败
			ToastUtil.TextToast(uiActivity.getBaseContext(),
					uiActivity.getString(R.string.net_bad), 3000);
		} else if (result == -103) {

			// Only -103 and -104 send a bundle on failure (5002 and 5004); the other failures pass
			// null to onPostExecuteTask.
			bundle = new Bundle();
			bundle.putInt("result", 5002);

			ToastUtil.TextToast(uiActivity.getBaseContext(),
					uiActivity.getString(R.string.music_song_list_update_failed),
					3000);
		} else if (result == -104) {

			bundle = new Bundle();
			bundle.putInt("result", 5004);

			ToastUtil.TextToast(uiActivity.getBaseContext(), uiActivity
							.getString(R.string.music_manage_music_delete_failed),
					3000);
		}
		else if (result == -105) {
			ToastUtil.TextToast(uiActivity.getBaseContext(), uiActivity
							.getString(R.string.music_manage_music_delete_failed),
					3000);
		}
		else {
			// Reached for -102 and any other code not handled above, so the number is shown next
			// to the message.
			ToastUtil
					.TextToast(uiActivity.getBaseContext(), uiActivity
							.getString(R.string.net_bad) + "  -102",
							3000);
		}

		if (uiActivity != null) {
			uiActivity.onPostExecuteTask(bundle);
		}
	}
}
