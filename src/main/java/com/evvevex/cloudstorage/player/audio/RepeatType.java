/*
 * Playback repeat modes: no repeat, repeat once, or repeat all.
 */
package com.evvevex.cloudstorage.player.audio;

public enum RepeatType {
  None,
  Once,
  All
}
