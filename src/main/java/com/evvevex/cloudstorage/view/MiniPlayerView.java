/*
 * A compact music bar that mirrors the shared MediaPlayerManager. It shows the title, singer,
 * cover, a seek bar and a play/pause button, and the button is swapped for a spinner while a track
 * loads. Button clicks drive the manager directly, and the manager reports back through
 * MediaEventListener, which RefreshView registers each time it runs. Cover art and singer text are
 * applied through mHandler message 1, and a reset of seek bar and status through message 2. The
 * handler is a field initializer, so it already exists when the constructors call initPlayer, and
 * it runs on the looper of the thread that built the view.
 */
package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.music.MusicInfo;
import com.evvevex.cloudstorage.activities.music.MusicMediaPlayer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MediaBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.util.List;

public class MiniPlayerView extends LinearLayout implements View.OnClickListener {
	private CommonLog log = LogFactory.createLog("MiniPlayerView");

	private ImageView musicImg;
	private TextView musicTitle;
	private TextView musicSinger;
	private ImageView prevBtn;
	private ImageView playOrPauseBtn;
	private ImageView nextBtn;
	private SeekBar palySeek;
	private ProgressBar musicLoad;

	private Context context;
	private MediaPlayerManager musicPlayer = null;
	private MediaEventListener listener;
	/**
	 * Last cover bitmap received; it is compared by reference, so the UI update is only posted
	 * when the manager hands over a different object.
	 */
	private Bitmap disCover = null;

	private RelativeLayout myView;
	private SysApp app;

	public MiniPlayerView(Context context) {
		super(context);
		this.context = context;
		initPlayer();
	}

	public MiniPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPlayer();
	}

	/** 初始化PlayBar控件 */
	private void initPlayer() {
		// The panel is inflated without a parent and then added as a child; the panel and the
		// three buttons all use this view as their click listener.
		myView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.mini_player_panel, null);
		myView.setOnClickListener(this);
		// 播放播放进度控件
		palySeek = (SeekBar) myView.findViewById(R.id.playSeekBar);
		// 播放加载控件
		musicLoad = (ProgressBar) myView
				.findViewById(R.id.loading_progress_bar);
		// 专辑图片控件
		musicImg = (ImageView) myView.findViewById(R.id.albumImageView);
		// 播放上一首控件
		prevBtn = (ImageView) myView.findViewById(R.id.preBtn);
		prevBtn.setOnClickListener(this);
		// 暂停控件
		playOrPauseBtn = (ImageView) myView.findViewById(R.id.pausebtn);
		playOrPauseBtn.setOnClickListener(this);
		// 播放下一首控件
		nextBtn = (ImageView) myView.findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);

		// 歌曲名称
		musicTitle = (TextView) myView.findViewById(R.id.currSongTextView);
		// 歌手名称
		musicSinger = (TextView) myView.findViewById(R.id.currSingerTextView);
		addView(myView);
		app = (SysApp) context.getApplicationContext();
		musicPlayer = MediaPlayerManager.getInstance();
		listener = new MediaEventListener();
		// Must run after musicPlayer and listener are set, because RefreshView hands the listener
		// to the manager.
		RefreshView();

	}

	/**
	 * 刷新页面内容
	 */
	public void RefreshView() {

		musicPlayer.setMediaListener(listener);
		// A null or empty name falls back to the demo title string.
		if(TextUtils.isEmpty(musicPlayer.getMusicName())){
			musicTitle.setText(context.getString(R.string.music_current_play_demo_title));
		}else{
			musicTitle.setText(musicPlayer.getMusicName());
		}

	}

	/*
	 * 播放共享列表音乐
	 */
	public void PlayMusic(MediaBean music, List<MediaBean> musicList, int currentIndex) {

		RefreshView();
	}

	/*
	 * 播放资源列表音乐
	 */
	public void PlayMusic(FileBean fileBean, List<FileBean> fileList, int currentIndex) {

		// Starts the manager's track at currentIndex, then re-registers the listener and refreshes
		// the title.
		musicPlayer.play(currentIndex);
		RefreshView();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.mini_player_panel:
			Intent intent = new Intent(context, MusicMediaPlayer.class);
			intent.putExtra("isFromMini", true);
			context.startActivity(intent);
			break;
		case R.id.pausebtn:

			// A true result means playback is now running, so the pause icon is shown; both
			// branches hide the spinner.
			if (musicPlayer.playOrPauseMusic()) {
				playOrPauseBtn.setVisibility(View.VISIBLE);
				musicLoad.setVisibility(View.GONE);
				playOrPauseBtn.setBackgroundResource(R.drawable.pausebtn_xml);
			} else {
				playOrPauseBtn.setVisibility(View.VISIBLE);
				musicLoad.setVisibility(View.GONE);
				playOrPauseBtn.setBackgroundResource(R.drawable.playbtn_xml);
			}

			break;
		case R.id.preBtn:

			// After a skip the spinner replaces the button until a status callback through
			// setPlayStatus shows the button again.
			musicPlayer.playPrevioce();
			RefreshView();
			musicLoad.setVisibility(View.VISIBLE);
			playOrPauseBtn.setVisibility(View.GONE);

			break;
		case R.id.nextBtn:

			musicPlayer.playNext();
			RefreshView();
			musicLoad.setVisibility(View.VISIBLE);
			playOrPauseBtn.setVisibility(View.GONE);

			break;
		default:
			break;
		}

	}

	/**
	 * Status 2 shows the spinner, 3 shows the pause icon, and every other value shows the play
	 * icon.
	 */
	private void setPlayStatus(int playerStatus) {
		switch (playerStatus) {

		case 2:
			// 准备中
			playOrPauseBtn.setVisibility(View.GONE);
			musicLoad.setVisibility(View.VISIBLE);
			break;
		case 3:
			// 播放中
			playOrPauseBtn.setVisibility(View.VISIBLE);
			musicLoad.setVisibility(View.GONE);
			playOrPauseBtn.setBackgroundResource(R.drawable.pausebtn_xml);
			break;
		default:
			playOrPauseBtn.setVisibility(View.VISIBLE);
			musicLoad.setVisibility(View.GONE);
			playOrPauseBtn.setBackgroundResource(R.drawable.playbtn_xml);
			break;

		}

	}

	class MediaEventListener implements MediaPlayerManager.IMediaEventListener {

		@Override
		public void getMediaInfo(MusicInfo musicInfo) {
			// Posting the message instead of setting the image here lets the cover and singer
			// update run on mHandler's thread.
			if (disCover != musicInfo.getMusicBmp()) {
				disCover = musicInfo.getMusicBmp();
				mHandler.sendEmptyMessage(1);
			}

		}

		@Override
		public void getMediaTime(long total) {
			// Sets the seek range to the track length the manager reports; onProgress then
			// positions the bar within it.
			palySeek.setMax((int) total);
		}

		@Override
		public void onError(int errorCode) {

			// Codes -1, -2 and -3 each show a toast, and any other code is ignored.
			if (errorCode == -1) {
				ToastUtil.TextToast(context,
						R.string.music_do_not_play_next, 1500);
			} else if (errorCode == -2) {
				ToastUtil.TextToast(context,
						R.string.music_do_not_play, 1500);
			} else if (errorCode == -3) {
				ToastUtil.TextToast(context, R.string.fileNotExist, 1500);
			}

		}

		@Override
		public void onProgress(int status, long progress) {
			setPlayStatus(status);
			palySeek.setProgress((int) progress);

		}

		@Override
		public void getMediaName(String mediaName) {

			// A new name first resets singer and cover to their defaults. Message 1 then restores
			// the cached cover, if there is one, and the manager's singer. Message 2, sent only
			// for a non-empty name, zeroes the seek bar and re-reads the play status.
			if(TextUtils.isEmpty(mediaName)){
				musicTitle.setText(context.getString(R.string.music_current_play_demo_title));
			}else{
				musicTitle.setText(mediaName);
				mHandler.sendEmptyMessage(2);
			}
			
			musicSinger.setText(R.string.unknowArtist);
			musicImg.setImageResource(R.drawable.mini_default_album);
			mHandler.sendEmptyMessage(1);

		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (disCover != null) {
					musicImg.setImageBitmap(disCover);
				} else {
					musicImg.setImageResource(R.drawable.mini_default_album);
				}
				musicSinger.setText(musicPlayer.getSinger());
				break;
				
			case 2:
				palySeek.setProgress(0);
				setPlayStatus(musicPlayer.getCurrentStatus());
				break;
			default:
				break;

			}
		}
	};

}
