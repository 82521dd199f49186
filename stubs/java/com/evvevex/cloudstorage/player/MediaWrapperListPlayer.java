package com.evvevex.cloudstorage.player;

import com.evvevex.cloudstorage.player.libUtil.MediaWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VLC engine's {@code MediaWrapperListPlayer}: a list of tracks played on one
 * LibVLC. playIndex loads the track at that index on it and starts it once prepared.
 */
public class MediaWrapperListPlayer {

	private static MediaWrapperListPlayer instance;

	private final LibVLC libVLC;
	private final List<MediaWrapper> mediaList = new ArrayList<MediaWrapper>();

	private MediaWrapperListPlayer(LibVLC libVLC) {
		this.libVLC = libVLC;
	}

	public static synchronized MediaWrapperListPlayer getInstance(LibVLC libVLC) {
		if (instance == null || instance.libVLC != libVLC) {
			instance = new MediaWrapperListPlayer(libVLC);
		}
		return instance;
	}

	public List<MediaWrapper> getMediaList() {
		return mediaList;
	}

	public void playIndex(int index) {
		libVLC.load(mediaList.get(index).getLocation());
	}
}
