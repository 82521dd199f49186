package com.evvevex.cloudstorage.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.player.lib.IVideoPlayer;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

/**
 * Plays a cloud video or audio file. The FileBean comes in the "cloud" extra of the bundle; its play
 * URL is asked from StringUtil.getPlayUrl, which answers "error" when it cannot be had. Playback
 * runs in a VideoView (android.media.MediaPlayer), sized through IVideoPlayer.setSurfaceSize when
 * the video size is known, and pauses on PhoneStateReceiver's incoming-call broadcast.
 */
public class OnLinePlayerActivity extends BaseActivity implements IVideoPlayer {

	private CommonLog log = LogFactory.createLog("OnLinePlayerActivity");
	private FileBean cloudFile;
	private VideoView videoView;
	private FrameLayout videoFrame;
	private ProgressBar progress;
	private TextView title;
	private ImageView btnBack;
	private boolean closed = false;

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (videoView.isPlaying()) {
				videoView.pause();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_player_activity);

		videoFrame = (FrameLayout) findViewById(R.id.video_frame);
		videoView = (VideoView) findViewById(R.id.video_view);
		progress = (ProgressBar) findViewById(R.id.progress);
		title = (TextView) findViewById(R.id.title);
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Bundle bundle = getIntent().getExtras();
		cloudFile = bundle == null ? null : (FileBean) bundle.getSerializable("cloud");
		if (cloudFile == null) {
			finish();
			return;
		}
		title.setText(cloudFile.getFileName());

		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progress.setVisibility(View.GONE);
				mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						setSurfaceSize(width, height, 1, 1, 0, 1);
					}
				});
				videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				log.e("play error what:" + what + " extra:" + extra);
				progress.setVisibility(View.GONE);
				ToastUtil.TextToast(OnLinePlayerActivity.this, getString(R.string.play_fail), 2000);
				// Handled here, so VideoView shows no dialog of its own.
				return true;
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});

		registerReceiver(callReceiver, new IntentFilter(PlayerCommConst.INCOMING_CALL_INTENT));

		StringUtil.getPlayUrl(cloudFile, new StringUtil.IListenerDownLoadUrl() {
			@Override
			public void onListenerDownLoadUrl(final String downloadUrl) {
				// The answer may come on another thread; the view is touched on the main one.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						play(downloadUrl);
					}
				});
			}
		});
	}

	private void play(String url) {
		if (closed) {
			return;
		}
		log.v("play url:" + url);
		if (TextUtils.isEmpty(url) || url.equals("error")) {
			progress.setVisibility(View.GONE);
			ToastUtil.TextToast(this, getString(R.string.play_fail), 2000);
			return;
		}
		// A downloaded copy comes back as a local path, a cloud file as an http URL; both play.
		videoView.setVideoPath(url);
	}

	/**
	 * Fits the video into the screen area keeping its shape: sar_num / sar_den is the pixel aspect
	 * ratio, and center (non-zero) centres the picture.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int sar_num, int sar_den, int windows_mode, int center) {
		if (width <= 0 || height <= 0) {
			return;
		}
		double videoWidth = width;
		if (sar_num > 0 && sar_den > 0) {
			videoWidth = width * (double) sar_num / sar_den;
		}
		int frameW = videoFrame.getWidth();
		int frameH = videoFrame.getHeight();
		if (frameW <= 0 || frameH <= 0) {
			return;
		}
		double scale = Math.min(frameW / videoWidth, frameH / (double) height);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				(int) (videoWidth * scale), (int) (height * scale));
		lp.gravity = center != 0 ? Gravity.CENTER : Gravity.TOP | Gravity.LEFT;
		videoView.setLayoutParams(lp);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	@Override
	public void onDestroy() {
		closed = true;
		if (cloudFile != null) {
			unregisterReceiver(callReceiver);
			videoView.stopPlayback();
		}
		super.onDestroy();
	}
}
