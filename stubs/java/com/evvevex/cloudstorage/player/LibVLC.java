package com.evvevex.cloudstorage.player;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for the VLC engine's {@code LibVLC} (a native media engine, not rebuilt here). It hands
 * playback to android.media.MediaPlayer, one track at a time, and answers the calls
 * MediaPlayerManager and PhoneStateReceiver make; the manager polls it (isPlaying, getLength,
 * getTime) rather than listening for events. Times are in ms.
 * <p>
 * A track is loaded by MediaWrapperListPlayer.playIndex and prepared in the background; play()
 * before it is prepared starts it once it is. After stop(), play() loads the same track again.
 * After the track has played to its end, getTime() equals getLength() and isPlaying() is false.
 */
public class LibVLC {

	private static final String TAG = "LibVLC";

	private MediaPlayer player;
	private String location;
	private boolean prepared;
	private boolean completed;
	private boolean startWhenPrepared;
	private long seekWhenPrepared = -1;
	private float rate = 1f;

	public LibVLC() {
	}

	/** Loads a track and starts it once prepared. */
	void load(String location) {
		release();
		this.location = location;
		startWhenPrepared = true;
		if (location == null) {
			return;
		}
		player = new MediaPlayer();
		final MediaPlayer current = player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != player) {
					return;
				}
				prepared = true;
				applyRate();
				if (seekWhenPrepared >= 0) {
					mp.seekTo((int) seekWhenPrepared);
					seekWhenPrepared = -1;
				}
				if (startWhenPrepared) {
					mp.start();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == player) {
					completed = true;
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "cannot play " + LibVLC.this.location + " (" + what + ", " + extra + ")");
				// Left unprepared: the manager's watchdog moves on to the next track.
				if (mp == player) {
					prepared = false;
				}
				return true;
			}
		});
		try {
			current.setDataSource(location);
			current.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot open " + location, e);
		}
	}

	public void play() {
		if (player == null) {
			if (location != null) {
				load(location);
			}
			return;
		}
		startWhenPrepared = true;
		if (prepared) {
			completed = false;
			player.start();
		}
	}

	public void pause() {
		startWhenPrepared = false;
		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	/** Stops the track; the next play() starts it again from the beginning. */
	public void stop() {
		release();
	}

	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	/** Length of the track in ms; 0 while it is not prepared or unknown (a stream). */
	public long getLength() {
		if (!prepared) {
			return 0;
		}
		return Math.max(0, player.getDuration());
	}

	/** Position in the track in ms; 0 while it is not prepared. */
	public long getTime() {
		if (!prepared) {
			return 0;
		}
		return completed ? getLength() : Math.max(0, player.getCurrentPosition());
	}

	/** Moves to the given position in ms (once prepared, if it is not yet). */
	public void setTime(long time) {
		if (prepared) {
			completed = false;
			player.seekTo((int) time);
		} else {
			seekWhenPrepared = time;
		}
	}

	/** Playback speed, 1 being normal. */
	public void setRate(float rate) {
		this.rate = rate;
		if (prepared) {
			applyRate();
		}
	}

	private void applyRate() {
		if (rate != 1f && Build.VERSION.SDK_INT >= 23) {
			player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
		}
	}

	/** MediaPlayer picks its decoders itself, so this choice is not used. */
	public void setHardwareAcceleration(int mode) {
	}

	public void destroy() {
		release();
		location = null;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		completed = false;
		startWhenPrepared = false;
		seekWhenPrepared = -1;
	}
}
