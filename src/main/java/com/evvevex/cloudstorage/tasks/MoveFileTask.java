/*
 * Moves a cloud file into another folder on a background thread. It posts the source and
 * destination paths to the server's move endpoint and, when the server answers 200, repeats the
 * move inside the local root folder. It then hands a result code and the new path to the UI
 * callback. doInBackground fills oldPath, newPath and the resultCode field, which onPostExecute
 * reads on the UI thread to choose the code it reports.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.File;
import java.io.IOException;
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
 * 文件移动任务
 *
 */
public class MoveFileTask extends AsyncTask<String, Integer, Integer> {
	private String oldPath;
	private String newPath;
	private IShowActivity uiActivity;
	/**
	 * Holds the status-check result; -1 means the check passed. The HTTP status is kept in a local
	 * variable inside doInBackground, so this field only ever holds the status-check value.
	 */
	private int resultCode = -1;

	public MoveFileTask(IShowActivity uiActivity) {
		super();
		this.uiActivity = uiActivity;
	}
	@Override
	protected Integer doInBackground(String... params) {
		// params[0] is the source path and params[1] is the destination folder.
		oldPath = params[0]; // 原文件路径
		// The destination keeps the source's file name, e.g. moving "/a/b.txt" into "/c" gives
		// "/c/b.txt". A source with no '/' keeps its whole name, because lastIndexOf gives -1 and
		// substring(0) is used.
		newPath = params[1] + "/" + oldPath.substring(oldPath.lastIndexOf('/')+1);
		String netAbsPath = "/api.php/1/fileops/move";
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode != -1) {
			return 4002;
		}
		// Without a server URL no request is sent and the task falls through to 4002.
		if (SysApp.TerminalURL != null && SysApp.TerminalURL.length() > 0) {
			String httpRequest = SysApp.TerminalURL + netAbsPath;
			HttpClient client = new DefaultHttpClient();
			try {
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000); // 设置超时
				HttpPost request = new HttpPost();
				request.setURI(new URI(httpRequest));
				
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

				postParameters.add(new BasicNameValuePair("root", "panbox"));
				postParameters.add(new BasicNameValuePair("from_path", this.oldPath));
				postParameters.add(new BasicNameValuePair("to_path", this.newPath));
				// A token is required before sending: the sign is the MD5 of the encoded endpoint
				// path followed by the token and client query string, and it is sent as a form
				// field together with the token.
				if (SysApp.app_token != null && SysApp.app_token.length() > 0) {
					postParameters.add(new BasicNameValuePair("access_token", SysApp.app_token));
					String url_param = StringUtil.getEncodeStr(netAbsPath) + "?access_token=" + SysApp.app_token + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
					String sign = StringUtil.md5(url_param);
					postParameters.add(new BasicNameValuePair("sign", sign));
				}else {
					return 4002;
				}

				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
				request.setEntity(formEntity);
			
				HttpResponse response = client.execute(request);
				int resultCode = response.getStatusLine().getStatusCode();
				if (resultCode == 200) {
					// 服务器端移动文件成功，客户端同理
					File oldFile = new File(SysApp.LOCAL_ROOT_FLODER + "/" + this.oldPath);
					File newFile = new File(SysApp.LOCAL_ROOT_FLODER + "/" + this.newPath);
					// Both paths are resolved under the local root and must stay inside it. If
					// there is no local copy the local step is skipped, and 4001 is still returned
					// whatever renameTo does.
					if (isInsideLocalRoot(oldFile) && isInsideLocalRoot(newFile) && oldFile.exists()) {
						// 创建目标目录
						String parentPath = newFile.toString();
						// The parent folder is cut after the last '/', e.g. "R/c/b.txt" gives
						// "R/c/", and mkdirs creates it so that renameTo has a directory to land
						// in.
						File parentDir = new File(parentPath.substring(0, parentPath.lastIndexOf('/')+1));
						parentDir.mkdirs();
						oldFile.renameTo(newFile);
					} 
					return 4001; // 文件已经移动成功
				}
				else if(resultCode == 403)
				{
					return 4003;
				}
			} catch (Exception e) {
				// 出错时按服务器错误处理
			} finally {
				// Runs on every exit from the try, including the early return for a missing token,
				// and releases the client's connections.
				client.getConnectionManager().shutdown();
			}
		}
		return 4002;
	}

	/**
	 * Canonicalizes both the root and the file, which resolves ".." and links. The file is
	 * accepted only if it equals the root or starts with the root plus a separator; the separator
	 * stops "/data/root2" from matching "/data/root". Any IOException counts as outside.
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
	protected void onPostExecute(Integer result) {
		Bundle bundle = new Bundle();
		// 传递移动文件结果 
		if (result == 4002 && resultCode != -1) {
			bundle.putInt("result", resultCode); // 系统错误码（Bundle）
		}
		else {
			bundle.putInt("result", result); // 移动文件任务结果（Bundle）
		}
		
		// The UI receives the computed destination path even when the move failed.
		bundle.putString("filename", newPath);
		uiActivity.onPostExecuteTask(bundle);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
}
