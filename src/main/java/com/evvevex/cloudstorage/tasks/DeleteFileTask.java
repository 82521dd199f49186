/*
 * Deletes a file or folder on the storage server in an AsyncTask; on success it also deletes the
 * local copy and drops the item from the caller's list. doInBackground checks network status,
 * local root, server URL and token in turn, returning false at the first failure, before posting a
 * signed form request. onPostExecute maps the outcome to 4005 for success, to the status check
 * code, or to 4004. It passes that code with the folder flag to the IShowActivity.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.BaseAdapter;

import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.BufferedReader;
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
 * 文件或文件夹的删除操作
 *  
 */
public class DeleteFileTask extends AsyncTask<FileBean, Integer, Boolean> {

	private IShowActivity uiActivity = null;
	/**
	 * Stays -1 unless the status check reports a problem, so early returns for missing settings
	 * still map to 4004.
	 */
	private int resultCode = -1;
	private BaseAdapter viewAdapter = null;
	private ArrayList<FileBean> list = null;
	/**
	 * Index of the item in list; it must still point at the same entry when onPostExecute removes
	 * it.
	 */
	private int position = -1;
	private boolean isFolder = false;
	/**
	 * Local mirror path: for example, root "/r" plus "/docs/a.txt" gives "/r/docs/a.txt".
	 */
	String locaPath = null;

	public DeleteFileTask(IShowActivity uiActivity, BaseAdapter viewAdapter,
			ArrayList<FileBean> list, int position) {
		this.uiActivity = uiActivity;
		this.viewAdapter = viewAdapter;
		this.list = list;
		this.position = position;
	}

	@Override
	protected Boolean doInBackground(FileBean... params) {
		FileBean cloudFile = params[0];
		// File type 0 is treated as a folder and reported back under "filetype".
		if (cloudFile.getFileType() == 0) {
			isFolder = true;
		} else {
			isFolder = false;
		}
		Log.e("del", "doInBackground");

		String path = cloudFile.getAbsPath();

		Boolean result = false;

		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode != -1) {
			return result;
		}

		if (SysApp.LOCAL_ROOT_FLODER == null
				|| SysApp.LOCAL_ROOT_FLODER.length() <= 0)
			return result;
		else
			locaPath = SysApp.LOCAL_ROOT_FLODER + cloudFile.getAbsPath();

		String sign = "/api.php/1/fileops/delete";

		BufferedReader reader = null;
		HttpClient httpclient = null;
		Log.e("del", "doInBackground111");
		try {
			httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
			HttpPost httpPost = new HttpPost();

			if (SysApp.TerminalURL == null || SysApp.TerminalURL.length() <= 0)
				return result;
			else
				httpPost.setURI(new URI(SysApp.TerminalURL + sign));

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("root", "panbox"));
			nvps.add(new BasicNameValuePair("path", path));
			if (SysApp.app_token == null || SysApp.app_token.length() <= 0)
				return result;
			else
				nvps.add(new BasicNameValuePair("access_token",
						SysApp.app_token));
			// The sign hashes the raw endpoint path with the token and client credentials.
			String md5Sign = StringUtil.md5(sign + "?access_token="
					+ SysApp.app_token
					+ "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
			nvps.add(new BasicNameValuePair("sign", md5Sign));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
					"UTF-8");
			httpPost.setEntity(entity);

			HttpResponse httpResp = httpclient.execute(httpPost);
			int stateCode = httpResp.getStatusLine().getStatusCode();
			// The body is consumed so the connection is released before the client shuts down.
			if (httpResp.getEntity() != null) {
				httpResp.getEntity().consumeContent();
			}
			if (stateCode == 200) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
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
		int iResult = 0;

		if (result == null) {
			iResult = 4004;
		} else {
			if (result) {
				iResult = 4005;
				// The local delete's return value is ignored, so the result code stays 4005 even
				// when no local copy exists.
				File file = new File(locaPath);
				
				file.delete();
				
				// Removes by index, so the list must not have shifted since the task started.
				list.remove(this.position);
			} else {
				if (this.resultCode != -1) {
					iResult = this.resultCode;
				} else {
					iResult = 4004;
				}
			}
		}
		Bundle data = new Bundle();
		data.putInt("result", iResult);
		data.putBoolean("filetype", isFolder);
		Log.e("del", "onPostExecute:" + iResult);
		uiActivity.onPostExecuteTask(data);
	}
}
