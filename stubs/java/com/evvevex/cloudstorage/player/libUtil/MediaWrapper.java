package com.evvevex.cloudstorage.player.libUtil;

import com.evvevex.cloudstorage.player.Media;

/**
 * Stand-in for the VLC engine's {@code MediaWrapper}: an entry of MediaWrapperListPlayer's list,
 * holding the location of the media it wraps.
 */
public class MediaWrapper {

	private final String location;

	public MediaWrapper(Media media) {
		location = media.getLocation();
	}

	public String getLocation() {
		return location;
	}
}
