package com.evvevex.cloudstorage.managers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the account server for a newer version of the app, downloads its package and hands it
 * to the installer. Results reach the screen through {@link UpdateCallback}, always on the main
 * thread.
 *
 * check_version answers {"code":0, "version_code":n, "version_name":"x.y", "url":"...apk",
 * "description":"release notes as HTML"}; an update exists when the server's version is newer
 * than the installed one and it names a package to download.
 */
public class UpdateManager {

	static final String CHECK_VERSION_URL = "http://service.cloudapp.example/api/client/check_version";
	private static final String APK_NAME = "update.apk";

	private static CommonLog log = LogFactory.createLog("UpdateManager");
	private static RequestQueue requestQueue;

	private final Context mContext;
	private final UpdateCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private String apkUrl;
	private File apkFile;
	private volatile boolean isCanceled = false;

	public UpdateManager(Context context, UpdateCallback callback) {
		this.mContext = context;
		this.callback = callback;
	}

	/** Asks check_version; the answer comes as checkUpdateCompleted, or netError. */
	public void checkUpdate() {
		final int localCode = getVersionCode();
		final String localName = getVersionName();
		String url = CHECK_VERSION_URL + "?platform=android&version_code=" + localCode;
		log.d("checkUpdate url:" + url);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						log.d("check_version:" + response);
						if (response.optInt("code", -1) != 0) {
							callback.netError();
							return;
						}
						int remoteCode = response.optInt("version_code", 0);
						String remoteName = response.optString("version_name", "");
						apkUrl = response.optString("url", "");
						String notes = response.optString("description", "");
						boolean hasUpdate = apkUrl.length() > 0
								&& isNewVersion(remoteCode, remoteName, localCode, localName);
						callback.checkUpdateCompleted(hasUpdate, remoteName, notes);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log.e("check_version error:" + error);
						callback.netError();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1f));
		request.setShouldCache(false);
		getQueue(mContext).add(request);
	}

	/**
	 * Downloads the package that the last check named, reporting whole percents as they change,
	 * then downloadCompleted, or downloadCanceled after cancelDownload.
	 */
	public void downloadPackage() {
		isCanceled = false;
		final String url = apkUrl;
		apkFile = new File(getDownloadDir(), APK_NAME);
		final File target = apkFile;
		new Thread("UpdateDownload") {
			@Override
			public void run() {
				if (url == null || url.length() == 0) {
					postCompleted(false, "no package to download");
					return;
				}
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(30 * 1000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						postCompleted(false, "HTTP " + conn.getResponseCode());
						return;
					}
					long total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(target);
					long done = 0;
					int lastPercent = -1;
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							if (isCanceled) {
								break;
							}
							out.write(buf, 0, n);
							done += n;
							if (total > 0) {
								int percent = (int) (done * 100 / total);
								if (percent != lastPercent) {
									lastPercent = percent;
									postProgress(percent);
								}
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (isCanceled) {
						target.delete();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.downloadCanceled();
							}
						});
					} else if (total > 0 && done != total) {
						target.delete();
						postCompleted(false, "incomplete download");
					} else {
						postCompleted(true, null);
					}
				} catch (IOException e) {
					log.e("downloadPackage:" + e);
					target.delete();
					postCompleted(false, e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/** Stops a running download; downloadCanceled follows. */
	public void cancelDownload() {
		isCanceled = true;
	}

	/** Hands the downloaded package to the system installer. */
	public void update() {
		if (apkFile == null || !apkFile.exists()) {
			log.e("update: no downloaded package");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			log.e("update: no installer " + e);
		}
	}

	/**
	 * Whether the server's version is newer than the installed one. Version codes decide when
	 * the server gives one (above 0); otherwise the dotted names are compared part by part as
	 * numbers, so 1.10 is newer than 1.9 and 1.0 equals 1.0.0.
	 */
	static boolean isNewVersion(int remoteCode, String remoteName, int localCode, String localName) {
		if (remoteCode > 0) {
			return remoteCode > localCode;
		}
		return compareVersionNames(remoteName, localName) > 0;
	}

	static int compareVersionNames(String a, String b) {
		String[] pa = a == null ? new String[0] : a.trim().split("\\.");
		String[] pb = b == null ? new String[0] : b.trim().split("\\.");
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			int va = i < pa.length ? leadingNumber(pa[i]) : 0;
			int vb = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	/** The number a version part starts with: "3" for "3", "2" for "2beta", 0 for none. */
	private static int leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
	}

	private void postProgress(final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.downloadProgressChanged(percent);
			}
		});
	}

	private void postCompleted(final boolean success, final CharSequence errorMsg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.downloadCompleted(success, errorMsg);
			}
		});
	}

	private File getDownloadDir() {
		File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = mContext.getFilesDir();
		}
		dir.mkdirs();
		return dir;
	}

	private int getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	private String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static synchronized RequestQueue getQueue(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	/**
	 * What the update screens hear. Older screens take the check result with two arguments
	 * (whether there is an update, and the new version's name); newer ones also take the release
	 * notes. The manager calls the three-argument form, which passes on to the two-argument one
	 * unless a screen takes the notes itself.
	 */
	public interface UpdateCallback {

		default void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
		}

		default void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo, String updateString) {
			checkUpdateCompleted(hasUpdate, updateInfo);
		}

		void downloadProgressChanged(int progress);

		void downloadCanceled();

		void downloadCompleted(Boolean sucess, CharSequence errorMsg);

		void netError();
	}
}
