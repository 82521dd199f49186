/*
 * Renames a cloud file or folder by sending a move request from its current path to a sibling path
 * that carries the new name. The background step only talks to the server. onPostExecute, on the
 * UI thread, then updates the database paths, the FileBean's name and the file in the local root,
 * and reports a code to the UI. The Boolean result has three states: null for a failed status
 * check or a missing URL or token, false for a non-200 status or an exception, and true for a 200
 * response.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * 文件重命名任务
 *
 */
public class RenameFileTask extends AsyncTask<FileBean, Integer, Boolean> {
	private String oldPath;
	private String targetPath;
	
	private int position;
	private String newName;
	private IShowActivity uiActivity;
	private FileBean cloudFile;
	/**
	 * Holds the status-check result; -1 means the check passed. onPostExecute reads it to pass a
	 * specific error code through.
	 */
	private int resultCode = -1;

	/**
	 * newName is a bare name, not a path; it replaces only the last path segment.
	 */
	public RenameFileTask(IShowActivity uiActivity, String newName, int position) {
		super();
		this.uiActivity = uiActivity;
		this.newName = newName;
		this.position = position;
	}
	@Override
	protected Boolean doInBackground(FileBean... params) {
		cloudFile = params[0]; // 待重命名文件
		oldPath = cloudFile.getAbsPath();
		// Keeps the parent directory and swaps the last segment, e.g. "/docs/a.txt" with newName
		// "b.txt" gives "/docs/b.txt".
		targetPath = oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + newName;
		String netAbsPath = "/api.php/1/fileops/move";
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode != -1) {
			return null;
		}
		if (SysApp.TerminalURL != null && SysApp.TerminalURL.length() > 0) {
			String httpRequest = SysApp.TerminalURL + netAbsPath;
			BufferedReader in = null;
			HttpClient client = new DefaultHttpClient();
			try {
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000); // 设置超时
				HttpPost request = new HttpPost();
				request.setURI(new URI(httpRequest));
				
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

				postParameters.add(new BasicNameValuePair("root", "panbox"));
				postParameters.add(new BasicNameValuePair("from_path", this.oldPath));
				postParameters.add(new BasicNameValuePair("to_path", this.targetPath));
				// Without a token the task returns null, which is reported like a failed status
				// check.
				if (SysApp.app_token != null && SysApp.app_token.length() > 0) {
					postParameters.add(new BasicNameValuePair("access_token", SysApp.app_token));
					String url_param = StringUtil.getEncodeStr(netAbsPath) + "?access_token=" + SysApp.app_token + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
					String sign = StringUtil.md5(url_param);
					postParameters.add(new BasicNameValuePair("sign", sign));
				}else {
					return null;
				}

				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
				request.setEntity(formEntity);
			
				HttpResponse response = client.execute(request);
				int resultCode = response.getStatusLine().getStatusCode();
				// On 200 the response body is read through line by line before success is
				// returned.
				if (resultCode == 200) {
					in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuffer strBuffer = new StringBuffer("");
					String line = null;
					while ((line = in.readLine()) != null) {
						strBuffer.append(line);
					}
					return true; // 文件已经重命名成功
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The shutdown and the reader close both run on every path; the reader is non-null
				// only after a 200.
				client.getConnectionManager().shutdown();
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached after a non-200 status or a caught exception.
			return false;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		int iResult = 0;
		// A null result maps to 4007, unless the status check set its own code, which is then
		// passed through.
		if (result == null) {
			iResult = 4007;
			if (resultCode != -1) {
				iResult = resultCode;
			}
		} else if (result) {
			iResult = 4006;
			// A trailing '/' is appended to each path, so the update receives folder-style
			// prefixes such as "/docs/old/" and "/docs/new/" for the current user.
			SysApp.getDbUtil().updateFilePath(oldPath + "/", targetPath + "/", SysApp.getCurrentUser());
			this.cloudFile.setFileName(this.newName);
			File localFile = new File(SysApp.LOCAL_ROOT_FLODER + oldPath);
			File targetFile = new File(SysApp.LOCAL_ROOT_FLODER + "/" + targetPath);
			// Both files must resolve inside the local root. If there is no local copy, renameTo
			// simply returns false and 4006 is still reported.
			if (isInsideLocalRoot(localFile) && isInsideLocalRoot(targetFile)) {
				localFile.renameTo(targetFile);
			}
		} else {
			iResult = 4007;
		}
		Bundle bundle = new Bundle();
		// 传递重命名结果
		bundle.putInt("result", iResult); // 重命名任务结果（Bundle）
		bundle.putString("filename", targetPath);
		
		uiActivity.onPostExecuteTask(bundle);
	}

	/**
	 * Same containment test as in the move task: canonical paths, root-plus-separator prefix, and
	 * false on any IOException.
	 */
	private static boolean isInsideLocalRoot(File file) {
		try {
			String base = new File(String.valueOf(SysApp.LOCAL_ROOT_FLODER) + "/").getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
}
