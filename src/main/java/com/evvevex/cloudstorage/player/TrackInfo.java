/*
 * Plain data holder for one media track: a TYPE_ code, codec and language, length, video size and
 * frame rate, audio sample rate and channels, and tag metadata such as title, artist, album and
 * artwork URL.
 */
package com.evvevex.cloudstorage.player;

public class TrackInfo {
    public static final int TYPE_META = 3;
    /**
     * Audio Trackinfo
     */
    public static final int TYPE_AUDIO = 0;
    /**
     * Video Trackinfo
     */
    public static final int TYPE_VIDEO = 1;
    /**
     * Subtitles Trackinfo
     */
    public static final int TYPE_TEXT = 2;

    /**
     * Unknown  Trackinfo
     */
    public static final int TYPE_UNKNOWN = -1;

    public int Id;
    public int Type;
    public String Codec;
    public String Language;
    public long Length;
    public float Framerate;
    public int Samplerate, Channels;
    public int Width, Height;
    public String Title;
    public String Artist;
    public String Genre;
    public String Album;
    public String ArtworkURL;
}
