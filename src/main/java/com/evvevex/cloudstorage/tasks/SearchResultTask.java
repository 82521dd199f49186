/*
 * Searches the current cloud folder for a query string in the background and feeds the matches to
 * an adapter. onPreExecute masks the activity first. doInBackground builds a signed GET request,
 * parses the JSON "contents" array into FileBean objects and returns the list. onPostExecute then
 * gives the list to the adapter and notifies the activity with a Bundle. The resultCode field
 * carries the status-check outcome from the background thread to the UI thread.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.interfaces.IShowAdapter;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件搜索任务
 *
 */
public class SearchResultTask extends AsyncTask<String, Integer, ArrayList<FileBean>> {
	private final String TAG = "search";
	private IShowActivity uiActivity;
	private IShowAdapter isa;
	/**
	 * Holds the status-check result; -1 means the check passed and any other value is shown as an
	 * error in onPostExecute.
	 */
	private int resultCode = -1;
	
	public SearchResultTask(IShowAdapter isa, IShowActivity uiActivity) {
		this.isa = isa;
		this.uiActivity = uiActivity;
	}

	@Override
	protected ArrayList<FileBean> doInBackground(String... strParam) {
		// This list is returned even after a non-200 status or a caught exception, so failures
		// yield an empty or partly filled list. Only a failed status check returns null.
		ArrayList<FileBean> files = new ArrayList<FileBean>();
		String queryStr = strParam[0];
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode != -1) {
			return null;
		}
		// An empty current path is replaced with "/" in the shared SysApp state itself, so the
		// search URL always has a path after the root segment.
		if (SysApp.NOW_ABS_FILEPATH.equals("")) {
			SysApp.NOW_ABS_FILEPATH = "/";
		}
		
		String absPath = "/api.php/1/search/panbox" + SysApp.NOW_ABS_FILEPATH;
		// 对请求路径进行URL_encode
		absPath = StringUtil.getEncodeStr(absPath);
		List<BasicNameValuePair> params=new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("query", queryStr));
		params.add(new BasicNameValuePair("access_token", SysApp.app_token));
		params.add(new BasicNameValuePair("include_deleted", "false"));
		// Asks for at most 300 results and leaves deleted entries out.
		params.add(new BasicNameValuePair("limit", "300"));
		String clientSign = StringUtil.getSignStr(absPath, uiActivity);
		params.add(new BasicNameValuePair("sign", clientSign));
		String param = URLEncodedUtils.format(params, "UTF-8");
		String baseUrl = SysApp.TerminalURL + absPath;
		HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
		// 新建HttpClient对象
		HttpClient httpClient = new DefaultHttpClient();
		// 请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		// 读取超时
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		try {
			HttpResponse response = httpClient.execute(getMethod);
			int code = response.getStatusLine().getStatusCode();
			Log.e(TAG, "code:"+code);
			if (code == HttpStatus.SC_OK) {
				String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject wholeObject = new JSONObject(responseString);
				JSONArray contents = wholeObject.getJSONArray("contents");
				Log.e(TAG, "contents:"+contents);
				int length = contents.length();
				Log.e(TAG, "length:"+length);
				for (int i=0; i<length; i++) {
					JSONObject oneObject = contents.getJSONObject(i);
					FileBean cf = new FileBean();
					String filepath = oneObject.getString("path");
					int start = filepath.lastIndexOf('/');
					// The name is the text after the last '/', e.g. "/dir/a.txt" has its last '/'
					// at 4 and gives "a.txt". "/a.txt" has it at 0 and also gives "a.txt", through
					// substring(1).
					String filename = start > 1 ? filepath.substring(start+1) : filepath.substring(1);
					cf.setFileName(filename);
					Log.e(TAG, "filename:"+filename);
					cf.setFileSize(oneObject.getLong("bytes"));
					cf.setAbsPath(filepath);
					Log.e(TAG, "filepath:"+filepath);
					// Type codes are folder 0, text 6, audio 2, image 4, video 3 and any other
					// mime 5. mime_type is read only for non-folders.
					if (oneObject.getBoolean("is_dir")) {
						cf.setFileType(0);
					} else {
					String mime = oneObject.getString("mime_type");
					if (mime.startsWith("text")) {
						cf.setFileType(6);
					} else if (mime.startsWith("audio")) {
						cf.setFileType(2);
					} else if (mime.startsWith("image")) {
						cf.setFileType(4);
					} else if (mime.startsWith("video")) {
						cf.setFileType(3);
					} else {
						cf.setFileType(5);
					}
					}
					boolean thumbExists = oneObject.getBoolean("thumb_exists");
					
					String hashCode = oneObject.getString("hash");
					// The hash and thumbnail URL are set only when a thumbnail exists, and the
					// thumbnail URL is the file path itself.
					if (thumbExists) {
						cf.setStrHashcode(hashCode);
						cf.setThumbnailsUrl(filepath);
					}
					Log.e(TAG, "type:"+cf.getFileType());
					Log.e(TAG, "hashCode:"+hashCode);
					files.add(cf);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return files;
	}
	
	@Override
	protected void onPostExecute(ArrayList<FileBean> result) {
		Bundle bundle = new Bundle();
		// A failed status check puts its code in the Bundle and shows a toast; otherwise the
		// Bundle is sent empty.
		if (result == null && resultCode != -1) {
			bundle.putInt("result", resultCode); // 系统错误码（Bundle）
			AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, resultCode);
		}
		// The adapter is updated even when result is null, and before the activity is notified.
		isa.updateCloudFile(result, false, 0);
		if (uiActivity != null) {
			uiActivity.onPostExecuteTask(bundle);
		}
	}
	@Override
	public void onPreExecute() {
		if(uiActivity!=null){
			// The mask is added before the background work starts.
			uiActivity.addMaskLayer();
		}
	}
}
