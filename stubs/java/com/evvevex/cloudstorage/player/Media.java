package com.evvevex.cloudstorage.player;

import java.io.File;

/**
 * Stand-in for the VLC engine's {@code Media}: one track by its location, a local path or a URL.
 * parse() tells whether it can be opened: a local file that exists and can be read, or a URL.
 * release() frees nothing here (MediaPlayerManager releases the media before wrapping it, and the
 * wrapper keeps its location).
 */
public class Media {

	private final String location;

	public Media(LibVLC libVLC, String location) {
		this.location = location;
	}

	public boolean parse() {
		if (location == null || location.length() == 0) {
			return false;
		}
		if (location.contains("://")) {
			return true;
		}
		File file = new File(location);
		return file.isFile() && file.canRead();
	}

	public void release() {
	}

	public String getLocation() {
		return location;
	}
}
