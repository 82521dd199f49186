package com.evvevex.cloudstorage.player.libUtil;

/**
 * Stand-in for the VLC engine's {@code MediaBrowser}. MediaPlayerManager only declares a field of
 * this type and never uses it, so it has no members.
 */
public class MediaBrowser {
}
