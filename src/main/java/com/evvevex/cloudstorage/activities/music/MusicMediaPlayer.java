/*
 * Shows the full-screen music player and forwards every button press to the shared
 * MediaPlayerManager singleton. While the activity is resumed, the inner MediaEventListener
 * receives the manager's duration, progress, error and track-info callbacks. Work done on a
 * background blur thread reaches the views through mHandler, which runs on the main thread. The
 * embedded MusicPlayView runs its own frame thread, which polls the manager's status to decide
 * whether to spin a disc showing the album cover. It picks up that cover from the shared disCover
 * field, and the play mode is stored in shared preferences under a single key.
 */
package com.evvevex.cloudstorage.activities.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.utils.BitmapUtil;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

public class MusicMediaPlayer extends BaseActivity implements View.OnClickListener {
	private ImageView ivBack;
	private MediaPlayerManager meidaPlayer;
	private TextView titleView;
	private ImageView musicPlayList;
	private TextView musicSinger = null;
	private TextView musicAlbum = null;
	/**
	 * Holds one of three mode codes: 1000, 1001 or 1002. onCreate first loads the stored value,
	 * then lets the intent extra override it, using that stored value as the default.
	 */
	private int PLAY_MUSIC_MODE = 0;
	private ImageView btnMode = null;
	private ImageView btnStop = null;
	private ImageView btnBeforeMusci = null;
	private ImageView btnNextMusic = null;
	private boolean isCloudType = false;
	private String fileName = "";
	private ProgressBar musicLoad;
	private CommonLog log = LogFactory.createLog("MusicMediaPlayer");
	private ImageView mIvMusivBg;
	/**
	 * Holds the album cover set by getMediaInfo on the main thread and read each frame by
	 * MusicPlayView's drawing thread.
	 */
	private Bitmap disCover = null;
	private Drawable filterDrawable = null;
	private LinearLayout mContainer;
	public MusicPlayView mPlayView;
	private MediaEventListener listener;
	private TextView mTextTime;
	private TextView mAllTime;
	private SeekBar timeBar;
	private ImageView startButton;
	/**
	 * When true, onDestroy leaves the manager's playback running instead of resetting it.
	 */
	private boolean isFromMiniPlayer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		meidaPlayer = MediaPlayerManager.getInstance();
		setContentView(R.layout.music_audio_media_player);
		// Must run before the intent is read, so a missing "PLAY_MUSIC_MODE" extra falls back to
		// the stored mode rather than 0.
		getPlayModes();
		init();
		listener = new MediaEventListener();
		PLAY_MUSIC_MODE = getIntent().getIntExtra("PLAY_MUSIC_MODE", PLAY_MUSIC_MODE);
		isCloudType = getIntent().getBooleanExtra("isCloudType", false);
		fileName = getIntent().getStringExtra("musicname");
		isFromMiniPlayer = getIntent().getBooleanExtra("isFromMini", false);
		// Must come after init(), because it sets the background of btnMode, which init assigns.
		// It also writes the mode back, so an intent override becomes the new stored mode.
		savePlayModes();

	}

	/**
	 * init
	 */
	private void init() {
		mIvMusivBg = (ImageView) findViewById(R.id.iv_player_bg);
		musicSinger = (TextView) findViewById(R.id.tv_music_play_name);
		musicAlbum = (TextView) findViewById(R.id.tv_music_play_artist);
		musicPlayList = (ImageView) findViewById(R.id.music_play_list);
		titleView = (TextView) findViewById(R.id.title_text);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		musicLoad = (ProgressBar) findViewById(R.id.loading_progress_bar);
		mContainer = (LinearLayout) findViewById(R.id.cloud_music_container);
		// Passing true makes the view load and draw the needle bitmap on top of the disc.
		mPlayView = new MusicPlayView(this, true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mContainer.addView(mPlayView, params);
		startButton = (ImageView) findViewById(R.id.f_musicplayer_playpause);
		mTextTime = (TextView) findViewById(R.id.music_audio_player_time);
		mAllTime = (TextView) findViewById(R.id.music_audio_all_time);
		// 点击拖动播放进度
		timeBar = (SeekBar) findViewById(R.id.seekbar);
		timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					// The seek bar's max is set to the track duration in getMediaTime, so its
					// progress is a position in milliseconds and can be passed straight to seek.
					meidaPlayer.seek(seekBar.getProgress());
					mTextTime.setText(StringUtil.millisToString(seekBar.getProgress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
		btnStop = (ImageView) findViewById(R.id.stop_button);
		btnMode = (ImageView) findViewById(R.id.f_musicplayer_btnMode);
		btnBeforeMusci = (ImageView) findViewById(R.id.f_musicplayer_btnPrevious);
		btnNextMusic = (ImageView) findViewById(R.id.f_musicplayer_btnNext);
		ivBack.setOnClickListener(this);
		musicPlayList.setOnClickListener(this);
		btnMode.setOnClickListener(this);
		btnBeforeMusci.setOnClickListener(this);
		btnNextMusic.setOnClickListener(this);
		startButton.setOnClickListener(this);
		btnStop.setOnClickListener(this);
	}

	/**
	 * Syncs the play button and spinner with the manager's current status on resume, since
	 * progress events sent while paused went to no listener. Any status other than 3 or 2 leaves
	 * the views unchanged.
	 */
	private void initMusicInfo() {
		// 3: 播放中, 2: 加载中
		if (meidaPlayer.getCurrentStatus() == 3) {
			startButton.setVisibility(View.VISIBLE);
			musicLoad.setVisibility(View.GONE);
			startButton.setBackgroundResource(R.drawable.pausebtn_xml);
		} else if (meidaPlayer.getCurrentStatus() == 2) {
			startButton.setVisibility(View.GONE);
			musicLoad.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取保存的播放模式
	 */
	private void getPlayModes() {
		// The stored value is converted to a string and then to an Integer, so the preference
		// value must print as a decimal integer. If the key is absent, the default 1000 is used.
		PLAY_MUSIC_MODE = Integer.valueOf(SysApp.getSp().get("PLAY_MUSIC_MODIFY", 1000).toString());
	}

	/**
	 * 保存播放模式
	 */
	private void savePlayModes() {
		// 1000: 列表循环, 1001: 单曲循环, 1002: 随机播放
		if (PLAY_MUSIC_MODE == 1000) {
			// A mode outside the three codes leaves the button image unchanged but is still
			// persisted below.
			btnMode.setBackgroundResource(R.drawable.repeat_all_button_xml);
		} else if (PLAY_MUSIC_MODE == 1001) {
			btnMode.setBackgroundResource(R.drawable.repeat_one_botton_xml);
		} else if (PLAY_MUSIC_MODE == 1002) {
			btnMode.setBackgroundResource(R.drawable.shuffle_botton_xml);
		}
		SysApp.getSp().putKv("PLAY_MUSIC_MODIFY", PLAY_MUSIC_MODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached only while the activity is in the foreground and is cleared
		// again in onPause.
		meidaPlayer.setMediaListener(listener);
		initMusicInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		meidaPlayer.setMediaListener(null);
	}

	/**
	 * Runs the manager's callbacks. The view changes here are direct, while the cover and text
	 * refreshes go through mHandler messages 1, 2 and 3.
	 */
	class MediaEventListener implements MediaPlayerManager.IMediaEventListener {

		@Override
		public void getMediaTime(long time) {
			// The duration is cast to int, so the seek bar range matches the millisecond values
			// that onProgress and seek use.
			timeBar.setMax((int) time);
			mAllTime.setText(StringUtil.millisToString(time));
			if (!TextUtils.isEmpty(meidaPlayer.getMusicName())) {
				titleView.setText(meidaPlayer.getMusicName());
			}
		}

		@Override
		public void getMediaName(String name) {
			if (!TextUtils.isEmpty(name)) {
				titleView.setText(name);
				// Message 3 makes the handler redraw the play button from the manager's current
				// status.
				mHandler.sendEmptyMessage(3);
			}
		}

		@Override
		public void onProgress(int status, long progress) {
			// The same mapping as setPlayStatus: 3 shows the pause image, 2 shows the spinner, and
			// any other status shows the play image.
			switch (status) {
				case 3:
					startButton.setVisibility(View.VISIBLE);
					musicLoad.setVisibility(View.GONE);
					startButton.setBackgroundResource(R.drawable.pausebtn_xml);
					break;
				case 2:
					startButton.setVisibility(View.GONE);
					musicLoad.setVisibility(View.VISIBLE);
					break;
				default:
					startButton.setVisibility(View.VISIBLE);
					musicLoad.setVisibility(View.GONE);
					startButton.setBackgroundResource(R.drawable.playbtn_xml);
					break;
			}
			timeBar.setProgress((int) progress);
			mTextTime.setText(StringUtil.millisToString(progress));
		}

		@Override
		public void onError(int code) {
			// Only codes -1, -2 and -3 produce a toast. Any other code is ignored silently.
			if (code == -1) {
				ToastUtil.TextToast(MusicMediaPlayer.this, R.string.music_do_not_play_next, 1500);
			} else if (code == -2) {
				ToastUtil.TextToast(MusicMediaPlayer.this, R.string.music_do_not_play, 1500);
			} else if (code == -3) {
				ToastUtil.TextToast(MusicMediaPlayer.this, R.string.fileNotExist, 1500);
			}
		}

		@Override
		public void getMediaInfo(MusicInfo media) {
			mHandler.sendEmptyMessage(2);
			disCover = media.getMusicBmp();
			// Starts the disc spinning at once. The frame thread will also call play() or pause()
			// on its own, following the manager's status.
			mPlayView.play();
			if (disCover != null) {
				// The blurred background is cached in the manager. It is computed once on a worker
				// thread and reused afterwards, for example when the screen is reopened.
				if (meidaPlayer.getFilterDrawable() == null) {
					new Thread() {
						@Override
						public void run() {
							filterDrawable = BitmapUtil.boxBlurFilter(disCover);
							meidaPlayer.setFilterDrawable(filterDrawable);
							// The worker thread must not touch views, so it posts message 1 and
							// lets the main-thread handler apply filterDrawable.
							mHandler.sendEmptyMessage(1);
						}

					}.start();
				} else {
					filterDrawable = meidaPlayer.getFilterDrawable();
					mHandler.sendEmptyMessage(1);
				}
			} else {
				// Clearing the field makes message 1 fall back to the default background image.
				filterDrawable = null;
				mHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity. Message 1 applies the background, 2 refreshes the title, album and singer text,
	 * and 3 refreshes the play button.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					if (filterDrawable != null) {
						mIvMusivBg.setBackground(filterDrawable);
					} else {
						mIvMusivBg.setBackgroundResource(R.drawable.music_bg);
					}
					break;
				case 2:
					if (!TextUtils.isEmpty(meidaPlayer.getMusicName())) {
						titleView.setText(meidaPlayer.getMusicName());
					}

					if (!TextUtils.isEmpty(meidaPlayer.getAlbum())) {
						musicAlbum.setText(meidaPlayer.getAlbum());
					}

					if (!TextUtils.isEmpty(meidaPlayer.getSinger())) {
						musicSinger.setText(meidaPlayer.getSinger());
					}
					break;
				case 3:
					setPlayStatus(meidaPlayer.getCurrentStatus());
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// When the screen was opened from the mini player, playback is meant to continue, so the
		// manager is reset only otherwise.
		if (!isFromMiniPlayer) {
			MediaPlayerManager.getInstance().reset();
		}
		Log.d("MusicCloudActivty", "onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Ends the disc's frame loop before the back key finishes the activity.
			mPlayView.stop();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.music_play_list:
				// 跳转播放列表
				Intent playListIntent = new Intent(MusicMediaPlayer.this, MusicPlayListActivity.class);
				startActivity(playListIntent);
				break;
			case R.id.f_musicplayer_btnMode:
				// The mode cycles 1000 → 1001 → 1002 → 1000. Each step picks the toast text that
				// describes the new mode. If the current code is unknown, the mode stays the same
				// and the random-mode text is shown.
				int strId = R.string.music_cloud_mode_random_msg;
				if (PLAY_MUSIC_MODE == 1000) {
					PLAY_MUSIC_MODE = 1001;
					strId = R.string.music_cloud_mode_single_circle_msg;
				} else if (PLAY_MUSIC_MODE == 1001) {
					PLAY_MUSIC_MODE = 1002;
					strId = R.string.music_cloud_mode_random_msg;
				} else if (PLAY_MUSIC_MODE == 1002) {
					PLAY_MUSIC_MODE = 1000;
					strId = R.string.music_cloud_mode_all_circle_msg;
				}
				ToastUtil.TextToast(MusicMediaPlayer.this, getString(strId), 1500);
				savePlayModes();
				break;
			case R.id.f_musicplayer_btnPrevious:
				meidaPlayer.playPrevioce();
				// Shows the spinner straight away. A later progress callback swaps it back to the
				// button once the new track reports its status.
				musicLoad.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.GONE);
				break;
			case R.id.f_musicplayer_btnNext:
				meidaPlayer.playNext();
				musicLoad.setVisibility(View.VISIBLE);
				startButton.setVisibility(View.GONE);
				break;
			case R.id.f_musicplayer_playpause:
				musicLoad.setVisibility(View.GONE);
				startButton.setVisibility(View.VISIBLE);
				// The returned boolean picks the image: false shows the play image and true shows
				// the pause image.
				if (!meidaPlayer.playOrPauseMusic()) {
					startButton.setBackgroundResource(R.drawable.playbtn_xml);
				} else {
					startButton.setBackgroundResource(R.drawable.pausebtn_xml);
				}
				break;
			case R.id.stop_button:
				meidaPlayer.stopFromUser();
				musicLoad.setVisibility(View.GONE);
				startButton.setVisibility(View.VISIBLE);
				startButton.setBackgroundResource(R.drawable.playbtn_xml);
				break;
            default:
                break;
        }
	}

	/**
	 * 设置播放状态
	 */
	private void setPlayStatus(int status) {
		// Used by message 3. Its mapping must stay in line with onProgress and initMusicInfo.
		switch (status) {
			case 3:
				startButton.setVisibility(View.VISIBLE);
				musicLoad.setVisibility(View.GONE);
				startButton.setBackgroundResource(R.drawable.pausebtn_xml);
				break;
			case 2:
				startButton.setVisibility(View.GONE);
				musicLoad.setVisibility(View.VISIBLE);
				break;
			default:
				startButton.setVisibility(View.VISIBLE);
				musicLoad.setVisibility(View.GONE);
				startButton.setBackgroundResource(R.drawable.playbtn_xml);
		}
	}

	/**
	 * Draws a spinning disc over the album cover on a transparent surface kept above the window. A
	 * worker thread started in surfaceChanged redraws every interval ms until stop() clears mRun.
	 */
	public class MusicPlayView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
		private Bitmap musicBmp;
		private Bitmap needleBmp;// 指针图片
		private Bitmap discBmp;// 唱片图片
		private Bitmap bgBmp;
		private Bitmap curMusic;
		private Bitmap mLcBmp;
		private Matrix mDiscMatrix, mLcMatrix;// 计算唱片旋转的结果
		private int cycleTime = 8000;// 一张唱片转一周的时间
		private int interval = 10;// 每帧刷新间隔
		/**
		 * The integer division gives 8000 / 10 = 800 frames per turn, so each frame rotates by 360
		 * / 800 = 0.45 degrees.
		 */
		private float everyRotate = 360.f / (cycleTime / interval);
		private boolean mRun = false;
		private boolean mIsPlay = false;
		/*** 当前一周内已旋转的帧数 */
		private int mRotates;
		private int mWidth, mHeight;
		private float MatrixBmp = 1.0f;
		private Thread mFrameThread;
		/**
		 * Opened by play() and closed at the end of surfaceChanged.
		 */
		private ConditionVariable mVariable = new ConditionVariable();
		/*** 唱片旋转中心点 */
		int cx = 0;
		int cy = 0;

		public MusicPlayView(Context context, boolean isNeedle) {
			super(context);
			initBmp(isNeedle);
			setZOrderOnTop(true);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			getHolder().addCallback(this);
		}

		/**
		 * 函数说明：初始化静态图片
		 */
		private void initBmp(boolean isNeedle) {
			if (isNeedle) {
				// 固定指针
				needleBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icn_play_needle);
			}
			discBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icn_play_disc);
			bgBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bg);
		}

		/**
		 * 函数说明：回收资源
		 */
		private void releaseBmp() {
			// Each bitmap is recycled and then nulled, so a second call skips it.
			if (musicBmp != null) {
				musicBmp.recycle();
				musicBmp = null;
			}
			if (bgBmp != null) {
				bgBmp.recycle();
				bgBmp = null;
			}
			if (needleBmp != null) {
				needleBmp.recycle();
				needleBmp = null;
			}
			if (discBmp != null) {
				discBmp.recycle();
				discBmp = null;
			}
			if (mLcBmp != null) {
				mLcBmp.recycle();
				mLcBmp = null;
			}
		}

		/**
		 * 函数说明：绘制bitmap
		 * 
		 * @param cx 中心点x坐标
		 * @param cy 中心点y坐标
		 */
		private void drawBmp(Canvas canvas, Bitmap bitmap, int cx, int cy, Paint paint) {
			// Draws the bitmap centred on (cx, cy) by subtracting half its size. For example, a
			// 100×60 bitmap at (200, 300) is drawn from (150, 270).
			canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2, cy - bitmap.getHeight() / 2, null);
		}

		/**
		 * Clears the surface with CLEAR mode so that the earlier frame's pixels do not show
		 * through the translucent format.
		 */
		private void doDraw(Canvas canvas) {
			// 设置透明色
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// 抗锯齿
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			cx = mWidth / 2;
			cy = cy == 0 ? mHeight / 2 : cy;

			// The matrices are built on the first frame, because mWidth and mHeight are known only
			// after surfaceChanged.
			if (mDiscMatrix == null) {
				mDiscMatrix = new Matrix();
				mDiscMatrix.setTranslate(mWidth / 2 - discBmp.getWidth() / 2f, mHeight / 2 - discBmp.getHeight() / 2f);
			}
			if (mLcMatrix == null) {
				mLcMatrix = new Matrix();
				mLcMatrix.setTranslate(mWidth / 2 - bgBmp.getHeight() / 2f, mHeight / 2 - bgBmp.getHeight() / 2f);
			}
			if (mIsPlay) {
				// After 800 frames the turn is complete (800 × 0.45 = 360). The matrices are then
				// rebuilt from a plain translation, so rounding error from repeated postRotate
				// calls does not build up.
				if (mRotates * everyRotate >= 360) {
					mRotates = 0;
					mDiscMatrix.reset();
					mLcMatrix.reset();
					mDiscMatrix.setTranslate(mWidth / 2 - discBmp.getWidth() / 2f, mHeight / 2 - discBmp.getHeight() / 2f);
					mLcMatrix.setTranslate(mWidth / 2 - bgBmp.getWidth() / 2f, mHeight / 2 - bgBmp.getHeight() / 2f);
				}
				mDiscMatrix.postRotate(everyRotate, cx, cy);
				mLcMatrix.postRotate(everyRotate, cx, cy);
				mRotates++;
			}
			// Uses the scaled cover when there is one, and otherwise the default background. Both
			// share mLcMatrix, so they rotate together with the disc.
			if (musicBmp == null) {
				if (bgBmp != null) {
					canvas.drawBitmap(bgBmp, mLcMatrix, null);
				}
			} else {
				canvas.drawBitmap(musicBmp, mLcMatrix, null);
			}
			if (discBmp != null) {
				canvas.drawBitmap(discBmp, mDiscMatrix, null);
			}
			if (needleBmp != null) {
				int left, top;
				// Places the needle so that its centre lies on the disc's left edge. Its top sits
				// one third of the needle's height above the disc's top edge.
				left = mWidth / 2 - discBmp.getWidth() / 2 - needleBmp.getWidth() / 2;
				top = cy - discBmp.getHeight() / 2 - needleBmp.getHeight() / 3;
				// Clamped to at least 2 px, so the needle is not pushed off the top on short
				// surfaces.
				top = top < 2 ? 2 : top;// 防止卷进去
				canvas.drawBitmap(needleBmp, left, top, null);
			}
		}

		/**
		 * 函数说明：开始播放
		 */
		public void play() {
			mIsPlay = true;
			mVariable.open();
		}

		/**
		 * 函数说明：下一个
		 */
		public void next() {
			// Stops the spin and restarts the frame count for the next turn.
			mIsPlay = false;
			mRotates = 0;
		}

		/**
		 * 函数说明：暂停
		 */
		public void pause() {
			mIsPlay = false;
		}

		/**
		 * 函数说明：设置新专辑图片
		 * 
		 * @param musicBmp
		 */
		public void setMusicBmp(Bitmap musicBmp) {
			if (musicBmp != null) {
				// The cover fills the disc minus a margin of 120/396 of the disc's width. For a
				// 396 px disc this gives 120 px, so the thumbnail is 276×276.
				int mEdge = (int) (discBmp.getWidth() * 120f / 396);
				int width = musicBmp.getHeight() > musicBmp.getWidth() ? musicBmp.getWidth() : musicBmp.getHeight();
				// Scales the cover so that its shorter side equals the disc height. For example, a
				// 600×500 cover with a 396 px disc gives 396 / 500 = 0.792, so the cover becomes
				// 475×396 before the centre crop.
				float matrix = discBmp.getHeight() * 1f / width;
				this.musicBmp = ThumbnailUtils.extractThumbnail(MatrixSmall(musicBmp, matrix), discBmp.getWidth() - mEdge, discBmp.getHeight() - mEdge);
			} else if (this.musicBmp != null) {
				this.musicBmp.recycle();
				this.musicBmp = null;
			}
			mRotates = 0;
		}

		/**
		 * 函数说明：停止转动并结束绘制线程
		 */
		private void stop() {
			// Only acts when a thread exists. Clearing mRun lets the loop exit after its current
			// pass, and nulling mFrameThread lets the next surfaceChanged start a new thread.
			if (mFrameThread != null) {
				mRun = false;
				mIsPlay = false;
				mFrameThread = null;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mWidth = width;
			mHeight = height;
			// 根据屏幕进行自适应
			width = mWidth - DensityUtil.dip2px(MusicMediaPlayer.this, 100.0f);
			int mEdge = DensityUtil.dip2px(MusicMediaPlayer.this, 50.0f);
			if (width > mHeight - mEdge) {
				width = mHeight - mEdge;
			}
			MatrixBmp = width * 1f / discBmp.getHeight();
			if (needleBmp != null) {
				needleBmp = MatrixSmall(needleBmp, MatrixBmp);
			}
			discBmp = MatrixSmall(discBmp, MatrixBmp);
			bgBmp = MatrixSmall(bgBmp, MatrixBmp);
			// Only one frame thread is started, even if the surface changes more than once.
			if (mFrameThread == null) {
				mFrameThread = new Thread(this);
				mFrameThread.start();
			}
			mVariable.close();
		}

		/**
		 * 函数说明：按比例缩放
		 * 
		 * @param bitmap
		 * @param MatrixBmp 缩放比例
		 */
		private Bitmap MatrixSmall(Bitmap bitmap, float MatrixBmp) {
			Bitmap resizeBmp = bitmap;
			// A scale of exactly 1 returns the same bitmap. Any other scale creates a new bitmap
			// with filtering turned on.
			if (MatrixBmp != 1.0f) {
				Matrix matrix = new Matrix();
				matrix.postScale(MatrixBmp, MatrixBmp); // 长和宽放大缩小的比例
				resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			return resizeBmp;
		}

		@Override
		public void run() {
			mRun = true;
			while (mRun) {
				// The manager's status is the source of truth. Status 3 keeps the disc spinning,
				// and any other status pauses it if it is currently spinning.
				int status = meidaPlayer.getCurrentStatus();
				// 同步播放状态
				if ((status == 3)) {
					play();
				} else if (mIsPlay) {
					pause();
				}
				Canvas canvas = getHolder().lockCanvas();
				// lockCanvas returns null when the surface is not ready, and that pass then draws
				// nothing.
				if (canvas != null) {
					// Compares the bitmap references. When the cover changes, the previous cover
					// is recycled and the new one is scaled into musicBmp. When there is no cover,
					// musicBmp is cleared on every pass.
					if (curMusic != disCover) {
						if (curMusic != null) {
							curMusic.recycle();
							curMusic = null;
						}
						curMusic = disCover;
						setMusicBmp(disCover);
					} else if (disCover == null) {
						setMusicBmp(null);
					}
					canvas.drawColor(Color.TRANSPARENT);
					doDraw(canvas);
					getHolder().unlockCanvasAndPost(canvas);
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Ends the frame loop because the surface can no longer be drawn on.
			stop();
		}

	}
}
