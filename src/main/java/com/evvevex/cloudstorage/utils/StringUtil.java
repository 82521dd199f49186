package com.evvevex.cloudstorage.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.icu.text.Transliterator;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Text helpers: encoding, hashes and request signs, sizes and times for display, spellings for
 * sorting, and the addresses a cloud file is fetched from.
 */
public class StringUtil {
	private static CommonLog log = LogFactory.createLog("StringUtil");

	/** Client credentials every request sign covers. */
	private static final String CLIENT_KEYS = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random random = new SecureRandom();
	private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
	private static final Pattern ILLEGAL_NAME = Pattern.compile("[\\\\/:*?\"<>|]");
	/** The longest file name most file systems take, in bytes. */
	private static final int MAX_NAME_BYTES = 255;
	private static Transliterator hanToLatin;

	/** Receives the address a file is downloaded or played from. */
	public interface IListenerDownLoadUrl {
		void onListenerDownLoadUrl(String url);
	}

	/** Receives the address of a file's thumbnail, with the view it is meant for. */
	public interface IListenerThumbnailUrl {
		void onListenerDownLoadUrl(String url, ImageView view);
	}

	// ---------------------------------------------------------------- encoding

	/**
	 * Percent-encodes text as UTF-8 for a URL while keeping "/" and ":", so a path or a whole URL
	 * stays one: "/my docs/a.txt" gives "/my%20docs/a.txt".
	 */
	public static String getEncodeStr(String str) {
		if (str == null) {
			return null;
		}
		return getFileNameEncodeStr(str).replace("%2F", "/").replace("%3A", ":");
	}

	/**
	 * Percent-encodes every reserved character of a file name as UTF-8, a space as %20.
	 */
	public static String getFileNameEncodeStr(String str) {
		if (str == null) {
			return null;
		}
		try {
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	// ---------------------------------------------------------------- hashes and signs

	/** Lower-case hex MD5 of the UTF-8 bytes of str ("" for null). */
	public static String md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest((str == null ? "" : str).getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex SHA-1 of the contents of the file at path. */
	public static String getFileSHA(String path) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * The sign of a request to the cloud terminal: the MD5 of the API path followed by the access
	 * token and the client credentials, "path?access_token=T&client_id=..&client_secret=..".
	 */
	public static String getSignStr(String path) {
		return md5(path + "?access_token=" + SysApp.currentAccount.getToken() + "&" + CLIENT_KEYS);
	}

	public static String getSignStr(String path, Context ctx) {
		return getSignStr(path);
	}

	/**
	 * The sign of an upload request. Its input already carries a query ("/uploadFile?<path>"), so
	 * the token and credentials are joined with "&"; without a query they start one with "?".
	 */
	public static String getUploadSignStr(String path, Context ctx) {
		String join = path.indexOf('?') >= 0 ? "&" : "?";
		return md5(path + join + "access_token=" + SysApp.currentAccount.getToken() + "&" + CLIENT_KEYS);
	}

	// ---------------------------------------------------------------- display

	/**
	 * A byte count in the largest unit that keeps it at 1 or more, with two decimals:
	 * 512 gives "512B", 1536 gives "1.50KB", 5 * 1024 * 1024 gives "5.00MB". Zero and negative
	 * counts give "0B".
	 */
	public static String getSuitByteUnit(long size) {
		if (size <= 0) {
			return "0B";
		}
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		DecimalFormat format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		return format.format(value) + units[unit];
	}

	/**
	 * The footer of a listing: "3 files, 2 folders"; a zero count is left out unless both are
	 * zero ("0 files").
	 */
	public static String displayFileFolderCount(int fileCount, int folderCount) {
		Context ctx = SysApp.getAppContext();
		if (fileCount > 0 && folderCount > 0) {
			return ctx.getString(R.string.count_files_folders, fileCount, folderCount);
		}
		if (folderCount > 0) {
			return ctx.getString(R.string.count_folders, folderCount);
		}
		return ctx.getString(R.string.count_files, fileCount);
	}

	/**
	 * A play position as "mm:ss", or "h:mm:ss" from one hour on: 83000 gives "01:23".
	 */
	public static String millisToString(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	/**
	 * Checks a new folder name: -2 when it is longer than MAX_NAME_BYTES in UTF-8, -1 when it holds
	 * a character a file name cannot ( \ / : * ? " < > | ) or is "." or "..", 0 when it may be used.
	 */
	public static int isSuitFolderName(String name) {
		try {
			if (name.getBytes("UTF-8").length > MAX_NAME_BYTES) {
				return -2;
			}
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
		if (ILLEGAL_NAME.matcher(name).find() || ".".equals(name) || "..".equals(name)) {
			return -1;
		}
		return 0;
	}

	// ---------------------------------------------------------------- random text

	/** length random letters and digits. */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	// ---------------------------------------------------------------- Chinese text

	public static boolean isContainChinese(String str) {
		return str != null && CHINESE.matcher(str).find();
	}

	private static synchronized String hanToLatin(String str) {
		if (hanToLatin == null) {
			hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return hanToLatin.transliterate(str);
	}

	/**
	 * The pinyin of each Chinese character, joined without spaces; other characters are kept:
	 * "张三abc" gives "zhangsanabc".
	 */
	public static String cn2Spell(String chinese) {
		if (chinese == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			if (CHINESE.matcher(String.valueOf(c)).matches()) {
				sb.append(hanToLatin(String.valueOf(c)).trim());
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The first pinyin letter of each Chinese character; other characters are kept: "张三abc"
	 * gives "zsabc".
	 */
	public static String cn2FirstSpell(String chinese) {
		if (chinese == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			if (CHINESE.matcher(String.valueOf(c)).matches()) {
				String spell = hanToLatin(String.valueOf(c)).trim();
				if (spell.length() > 0) {
					sb.append(spell.charAt(0));
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- local files

	/**
	 * The file path behind a content or file Uri, or null when it cannot be told.
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String[] split = docId.split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					return null;
				}
				return queryDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
			if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return queryDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return queryDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String queryDataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (RuntimeException e) {
			log.e("getPath " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The file type code of a local file: 0 folder, 2 audio, 3 video, 4 image, 6 anything else.
	 */
	public static int getFileTypeByPath(Context context, String path) {
		if (path == null) {
			return 6;
		}
		if (new File(path).isDirectory()) {
			return 0;
		}
		if (MediaFileUtil.isAudioFileType(path)) {
			return 2;
		}
		if (MediaFileUtil.isVideoFileType(path)) {
			return 3;
		}
		if (MediaFileUtil.isImageFileType(path)) {
			return 4;
		}
		return 6;
	}

	// ---------------------------------------------------------------- where a file is fetched

	/**
	 * Hands listener the address file is downloaded from, by where the file lives (its cloud
	 * type): 2005 a file on this device (its path as it is); 2001 and 2006 the user's own cloud,
	 * by path; 2002 the public cloud, by path; 2003 a share kept on the user's own cloud and 2004
	 * a share on a friend's cloud, by share key and file id. For 2004 the friend's cloud is first
	 * looked up on the account server, so the address arrives later, on the main thread; the
	 * other types call back at once.
	 */
	public static void getDownloadUrl(final FileBean file, final IListenerDownLoadUrl listener) {
		String path = file.getSourcePath();
		switch (file.getCloudType()) {
		case 2005:
			listener.onListenerDownLoadUrl(path);
			break;
		case 2002:
			listener.onListenerDownLoadUrl(SysApp.currentAccount.getCloudTerminalURL()
					+ "/downloadPublicFile?path=" + getEncodeStr(path));
			break;
		case 2003:
			listener.onListenerDownLoadUrl(sharedFileUrl(SysApp.currentAccount.getCloudTerminalURL(), file));
			break;
		case 2004:
			getShareHost(file.getId(), new IListenerDownLoadUrl() {
				@Override
				public void onListenerDownLoadUrl(String host) {
					listener.onListenerDownLoadUrl(sharedFileUrl(host, file));
				}
			});
			break;
		default:
			listener.onListenerDownLoadUrl(privateFileUrl(path));
			break;
		}
	}

	/**
	 * The address a file is played or shown from; the same as its download address.
	 */
	public static void getPlayUrl(FileBean file, IListenerDownLoadUrl listener) {
		getDownloadUrl(file, listener);
	}

	/**
	 * Hands listener the address of the thumbnail of file, with view. Files of the user's own
	 * cloud (2001, 2006) have thumbnails made by the terminal; a file on this device is shown from
	 * its own path; public and shared files are shown from their download address.
	 */
	public static void getThumbnailUrl(FileBean file, final ImageView view, final IListenerThumbnailUrl listener) {
		switch (file.getCloudType()) {
		case 2001:
		case 2006:
			String path = file.getThumbnailsUrl() != null && file.getThumbnailsUrl().length() > 0
					? file.getThumbnailsUrl() : file.getSourcePath();
			listener.onListenerDownLoadUrl(thumbnailUrl(path), view);
			break;
		case 2005:
			listener.onListenerDownLoadUrl("file://" + file.getSourcePath(), view);
			break;
		default:
			getDownloadUrl(file, new IListenerDownLoadUrl() {
				@Override
				public void onListenerDownLoadUrl(String url) {
					listener.onListenerDownLoadUrl(url, view);
				}
			});
			break;
		}
	}

	private static String privateFileUrl(String path) {
		return SysApp.currentAccount.getCloudTerminalURL() + "/downloadFile?access_token="
				+ SysApp.currentAccount.getToken() + "&sign=" + getSignStr("/downloadFile")
				+ "&user_id=" + SysApp.currentAccount.getUserId() + "&path=" + getEncodeStr(path);
	}

	/** The terminal's thumbnail of path, the address RequestManager.getThumbImgUrl also builds. */
	private static String thumbnailUrl(String path) {
		String sign = md5("getThumbnail?access_token=" + SysApp.currentAccount.getToken() + "&" + CLIENT_KEYS);
		return SysApp.currentAccount.getCloudTerminalURL() + "/getThumbnail?path=" + getEncodeStr(path)
				+ "&size=normal&access_token=" + SysApp.currentAccount.getToken() + "&sign=" + sign
				+ "&user_id=" + SysApp.currentAccount.getUserId();
	}

	private static String sharedFileUrl(String host, FileBean file) {
		return host + "/downloadSharedFile?key=" + file.getKey() + "&file_id=" + file.getFileId();
	}

	/**
	 * Asks the account server (RequestManager's get_share_host request, as the share screens do)
	 * which cloud holds share shareId and hands the address to listener on the main thread: the
	 * owner's cloud through its proxy address, or the user's own terminal when the share is on the
	 * same cloud. Nothing is handed on when the lookup fails.
	 */
	private static void getShareHost(final int shareId, final IListenerDownLoadUrl listener) {
		RequestManager.getShareFriendCloudHost(1, shareId, SysApp.getAppContext(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject answer) {
						if (answer.has("url")) {
							listener.onListenerDownLoadUrl(answer.optString("url"));
						} else {
							log.e("get_share_host " + shareId + ": " + answer);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log.e("get_share_host " + shareId + ": " + error);
					}
				});
	}
}
