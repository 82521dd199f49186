/*
 * Shared player constants: broadcast action strings, including those PhoneStateReceiver sends
 * around calls, and keys naming saved video playback state.
 */
package com.evvevex.cloudstorage.player;

public class PlayerCommConst {
  public static final int INTENT_SPECIFIC = 10;
  public static final int INTENT_GENERIC = 20;

  /* Intents */
  public final static String ACTION_SHOW_PLAYER = "org.videolan.vlc.gui.ShowPlayer";

  // Incoming call intent
  public static final String INCOMING_CALL_INTENT = "org.videolan.vlc.IncomingCallIntent";
  /**
   * Sent when the phone returns to idle; its counterpart is sent on ringing or off-hook.
   */
  public static final String CALL_ENDED_INTENT = "org.videolan.vlc.CallEndedIntent";
  public static final String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";


  public final static String VIDEO_PAUSED = "VideoPaused";
  public final static String VIDEO_RESUME_TIME = "VideoResumeTime";
  public final static String VIDEO_LAST = "VideoLastPlayed";
  public final static String VIDEO_SPEED = "VideoSpeed";
  public final static String VIDEO_SUBTITLE_FILES = "VideoSubtitleFiles";
}
