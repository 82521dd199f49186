/*
 * Fetches, in the background, the folders directly inside a cloud path and returns them as
 * FileBean entries, or null on failure. It checks app status and the token, sends a signed
 * metadata request for the path, and from the JSON "contents" keeps only directories, skipping the
 * folder being moved and names starting with ".". onPostExecute gives the list (or null) to the
 * adapter, sends message 1 to the handler if one was given, and passes the activity a Bundle whose
 * "result" is 4009 on success, 4008 on failure without a specific code, or else the error code.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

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
import org.apache.http.client.ClientProtocolException;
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
 * A null result means failure; resultCode then tells why.
 */
public class GetFolderListTask extends AsyncTask<String, Integer, ArrayList<FileBean>> {
	IShowAdapter isa;
	IShowActivity uiActivity;
	Handler mHandler = null;

	/**
	 * Written in doInBackground and read in onPostExecute; it stays -1 on success and on failures
	 * without a specific code.
	 */
	private int resultCode = -1;

	/**
	 * Only the adapter and handler are kept, so completion is signalled by handler message 1 and
	 * no Bundle is delivered.
	 */
	public GetFolderListTask(IShowAdapter isa, Handler handler, SysApp sysapp) {
		this.isa = isa;
		mHandler = handler;
	}

	public GetFolderListTask(IShowAdapter isa, IShowActivity activity) {
		this.isa = isa;
		this.uiActivity = activity;
	}

	@Override
	protected ArrayList<FileBean> doInBackground(String... strParam) {
	    ArrayList<FileBean> files = new ArrayList<FileBean>();
		String path = strParam[0];
		// -1 means the status is usable; any other value is kept as the failure code.
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode != -1) { // 检测当前状态
		    files = null;
		} else {
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			if ((SysApp.currentAccount.getToken() == null) || (SysApp.currentAccount.getToken().length() <= 0)) {
			    files = null;
			} else {
				// Asks for up to 10000 entries with their children listed, excluding deleted ones.
				params.add(new BasicNameValuePair("file_limit", "10000"));
				params.add(new BasicNameValuePair("list", "true"));
				params.add(new BasicNameValuePair("include_deleted", "false"));
				params.add(new BasicNameValuePair("access_token",SysApp.currentAccount.getToken()));
				
				String absPath = "/api.php/1/metadata/panbox/" + path;
				// The path is URL-encoded before signing, so the sign covers the encoded form that
				// also goes into the URL.
				absPath = StringUtil.getEncodeStr(absPath);// URL Encode
				String clientSign = StringUtil.getSignStr(absPath);// Sign签名
				params.add(new BasicNameValuePair("sign", clientSign));
				
				String param = URLEncodedUtils.format(params, "UTF-8");
				if ((SysApp.currentAccount.getCloudTerminalURL() == null) || (SysApp.currentAccount.getCloudTerminalURL().length() <= 0)) {
					files = null;
				} else {
					String baseUrl = SysApp.currentAccount.getCloudTerminalURL() + absPath;
					HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
					
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					try {
						HttpResponse response = httpClient.execute(getMethod);
						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == 200) {
						    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
							JSONObject wholeObject = new JSONObject(responseString);
							
							JSONArray contents = wholeObject.getJSONArray("contents");
							int length = contents.length();
							for (int i = 0; i < length; i++) {
								JSONObject oneObject = contents.getJSONObject(i);
								FileBean cf = new FileBean();
								String filepath = oneObject.getString("path");
								boolean isDir = oneObject.getBoolean("is_dir");
								// 不显示当前正在移动的文件夹
								if (isDir && SysApp.nowChooseMovePath.equals(filepath)) {
									continue;
								}
								// 获取源路径最后一个 “/” 出现的位置索引
								int start = filepath.lastIndexOf('/');
								String filename;
								if (start > 1) { // 截取最后一个 “/” 后面的内容就是文件名
									filename = filepath.substring(start + 1);// 截取文件名
								} else {
									filename = filepath.substring(1); // 去掉 “/”
								}
								if (isDir && filename.startsWith(".")) {
									continue;
								}
								cf.setFileName(filename);
								cf.setFileSize(oneObject.getLong("bytes")); // 获取源文件大小
								cf.setSourcePath(filepath); // 获取源文件路径
								cf.setCloudType(2001); // 文件来源云
								// Non-directory entries are read but never added to the list.
								if(isDir){ // 目前只加载文件夹即可
								    cf.setFileType(0);
								    files.add(cf);
								}
							}
						} else if(statusCode == 401){
							resultCode = -5;	// HTTP 状态码 - 401
		                    files = null;
						} else if (statusCode == 404) {
							resultCode = -6;	// HTTP 状态码 - 404
		                    files = null;
						} else {
							// Other status codes leave resultCode at -1, which onPostExecute
							// reports as 4008.
							files = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						resultCode = -4;
						files = null;
					} catch (ClientProtocolException e) {
						resultCode = -4;
						files = null;
					} catch (IOException e) {
						// Network failures are also reported as -4 here.
						resultCode = -4;
						files = null;
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}
		return files;
	}

	@Override
	protected void onPostExecute(ArrayList<FileBean> result) {
		Bundle bundle = new Bundle();
		// E.g. a 401 gives 4008 only if resultCode were -1; here it gives -5, while an unexpected
		// status gives 4008.
		if (result == null) {
			if (resultCode != -1) {
				bundle.putInt("result", resultCode);
			} else {
				bundle.putInt("result", 4008);
			}
		} else {
			bundle.putInt("result", 4009);
		}
		// The adapter is updated even when the result is null.
		isa.updateCloudFile(result, false, 0);
		if (mHandler != null) {
			mHandler.sendEmptyMessage(1);
		}
		if (uiActivity != null) {
			uiActivity.onPostExecuteTask(bundle);
		}
	}

}
