/*
 * Creates a folder on the storage server from a background AsyncTask and reports the outcome to an
 * IShowActivity. onPreExecute masks the UI. doInBackground runs the status check and, only if it
 * returns -1, posts a signed form request. onPostExecute then turns the outcome into a result code
 * in a Bundle. The folder name and status code are kept in fields so the UI-thread callback can
 * read what the background step set.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.BufferedReader;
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

/**
 * 新建文件夹操作
 *  
 */
public class AddFolderTask extends AsyncTask<String, Integer, Boolean> {
	
	private IShowActivity uiActivity = null;
	private String folderName = null;
	/**
	 * Status check code; -1 lets the request go ahead, and any other nonzero value is passed to
	 * the UI on failure.
	 */
	private int resultCode = 0;

	public AddFolderTask(IShowActivity uiActivity) {
		this.uiActivity = uiActivity;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Expects two arguments: params[0] is the new folder name and params[1] is the current
		// folder path.
		this.folderName = params[0];
		String nowPath = params[1];
		String tempPath = "";
		// An empty current path means the root, so "docs" becomes "/docs"; under "/a" it becomes
		// "/a/docs".
		if (nowPath.equals("")) {
			tempPath = "/";
		} else {
			tempPath = nowPath + "/";
		}
		Boolean result = false;
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode == -1) {// 检测服务器和网络是否正常
			tempPath += folderName;
			String sign = "/api.php/1/fileops/create_folder";
			String url = SysApp.TerminalURL + sign;
			BufferedReader reader = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				httpclient.getParams().setParameter(
						"http.connection.timeout", 60000);// 连接超时
															// 60秒
				httpclient.getParams().setParameter(
						"http.socket.timeout", 60000);// 请求超时
														// 60秒
				HttpPost httpPost = new HttpPost();
				httpPost.setURI(new URI(url));
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("root", "panbox"));
				nvps.add(new BasicNameValuePair("path", tempPath));
				nvps.add(new BasicNameValuePair("access_token",
						SysApp.app_token));
				// The sign is the MD5 of the encoded endpoint path, the token and the client id
				// and secret, so the secret itself is not sent.
				String md5Sign = StringUtil.md5(StringUtil.getEncodeStr(sign)
						+ "?access_token=" + SysApp.app_token
						+ "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
				nvps.add(new BasicNameValuePair("sign", md5Sign));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
						"UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResp = httpclient.execute(httpPost);
				int stateCode = httpResp.getStatusLine().getStatusCode();
				// Only HTTP 200 counts as success; other statuses and any exception leave result
				// false.
				if (stateCode == 200) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Bundle data = new Bundle();
		if (result == null) {
			data.putInt("result", 4012);
		} else if (result) {
			data.putString("folderName", this.folderName);
			// 4011 signals success and comes with the new folder name and an item count of "0" for
			// the UI.
			data.putInt("result", 4011);
			data.putString("itemnum", "0");
		} else {
			// A failing code from the status check goes to the UI as is. Only 0 and -1 map to 4012.
			if (this.resultCode != 0 && this.resultCode != -1) {
				data.putInt("result", this.resultCode);
			} else {
				data.putInt("result", 4012);
			}
		}

		uiActivity.onPostExecuteTask(data);
	}

	@Override
	protected void onPreExecute() {
		if (uiActivity != null) {
			uiActivity.addMaskLayer();
		}
	}

}
