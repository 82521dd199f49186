/*
 * Each check takes the text after a path's last dot, lower-cased, and looks it up in one of three
 * fixed sets. No extension is in two sets, so at most one check is true for a path. A null path,
 * or one without an extension, is none of the three.
 */
package com.evvevex.cloudstorage.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells audio, video and image files apart by the extension of their name, in any case.
 */
public class MediaFileUtil {

	private static final Set<String> AUDIO = new HashSet<String>(Arrays.asList("mp3", "m4a", "wav",
			"amr", "awb", "wma", "ogg", "oga", "aac", "mka", "mid", "midi", "xmf", "flac", "ape", "3ga"));
	private static final Set<String> VIDEO = new HashSet<String>(Arrays.asList("mp4", "m4v", "3gp",
			"3gpp", "3g2", "3gpp2", "avi", "mkv", "webm", "ts", "flv", "wmv", "asf", "asx", "mov", "mpg",
			"mpeg", "mpe", "rm", "rmvb", "vob", "dat", "dv"));
	private static final Set<String> IMAGE = new HashSet<String>(Arrays.asList("jpg", "jpeg", "jpe",
			"gif", "png", "bmp", "wbmp", "webp", "ico"));

	private static String extension(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// A path with no dot (dot = -1), or a dot only in a folder name ("a.b/c": dot 1, slash 3),
		// gives "", which no set holds.
		if (dot <= slash) {
			return "";
		}
		// The US locale makes "AVI" become "avi" even under a Turkish default locale.
		return path.substring(dot + 1).toLowerCase(Locale.US);
	}

	public static boolean isAudioFileType(String path) {
		return AUDIO.contains(extension(path));
	}

	public static boolean isVideoFileType(String path) {
		return VIDEO.contains(extension(path));
	}

	public static boolean isImageFileType(String path) {
		return IMAGE.contains(extension(path));
	}
}
