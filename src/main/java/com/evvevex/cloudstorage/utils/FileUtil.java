package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Local files: downloads, copies, and the intent that opens a file in another app.
 */
public class FileUtil {
	private static CommonLog log = LogFactory.createLog("FileUtil");

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Whether a download was started and not finished: its progress file (the ".cof" file
	 * beside the download) exists.
	 */
	public static boolean hadFileDowned(String configPath) {
		return exists(configPath);
	}

	/**
	 * Whether the cloud file at cloudPath has been downloaded whole: the file under the local
	 * root folder (SysApp.LOCAL_ROOT_FLODER + cloudPath) exists with the cloud file's size. A
	 * download in progress writes to another name, so a partial file does not count.
	 */
	public static boolean isFileDowneOver(String cloudPath, long size, Context ctx) {
		if (cloudPath == null) {
			return false;
		}
		File local = new File(SysApp.LOCAL_ROOT_FLODER + cloudPath);
		return local.isFile() && local.length() == size;
	}

	/** Makes the folder name under parent, with any missing parents; true when it exists after. */
	public static boolean createNewFolder(String parent, String name) {
		File folder = new File(parent, name);
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * Copies src over dst, making dst's folder if needed; false when the copy failed.
	 */
	public static boolean copyFile(File src, File dst) {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			log.e("copyFile " + src + " -> " + dst + ": " + e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * A view intent for file with the MIME type its extension names (audio, video and image
	 * types by family when the system table does not know the extension, else any type), for
	 * another app to open it.
	 */
	public static Intent getSuitIntent(File file) {
		String path = file.getAbsolutePath();
		String extension = "";
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/')) {
			extension = path.substring(dot + 1).toLowerCase(Locale.US);
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type == null) {
			if (MediaFileUtil.isAudioFileType(path)) {
				type = "audio/*";
			} else if (MediaFileUtil.isVideoFileType(path)) {
				type = "video/*";
			} else if (MediaFileUtil.isImageFileType(path)) {
				type = "image/*";
			} else {
				type = "*/*";
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}
}
