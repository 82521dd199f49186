/*
 * Fetches one page of an album listing from the cloud service on a background thread and hands it
 * to the UI. doInBackground runs the status check in AppCheckUtil, builds a signed GET for the
 * current image folder with an offset and a limit of 20, and parses the JSON contents into
 * FileBean entries. It also stores the reply's count in fileSize. The outcome is left in
 * resultCode, which onPostExecute reads on the UI thread together with strPageNum to fill a
 * Bundle, update the adapter and notify the hosting activity, which must implement IShowActivity.
 */
package com.evvevex.cloudstorage.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.interfaces.IShowAdapter;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.mellelia.xlistview.library.XListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNetImageTask extends AsyncTask<String, Integer, ArrayList<FileBean>> {
	private final String T="GetNetImageTask";
	private Activity uiActivity;
	/**
	 * Page offset as text. Any value of zero or less, including the default "-1", is sent as
	 * offset 0 and marked as the first page.
	 */
	private String strPageNum = "-1";
	/**
	 * Stays -1 while the checks pass. A failed status check replaces it, and 4009 is stored only
	 * after a 200 response is fully parsed. onPostExecute branches on this value, not on the list.
	 */
	private int resultCode = -1;
	private XListView pullView;
	private String type = "folder";
	private int fileSize=-1;
	private IShowAdapter isa;
	public GetNetImageTask(IShowAdapter isa, Activity activity, XListView pullView) {
		this.isa = isa;
		this.uiActivity = activity;
		this.pullView = pullView;
		
	}


	@Override
	protected ArrayList<FileBean> doInBackground(String... strParam) {
		
		LogFactory.createLog().d("doInBackground");
		ArrayList<FileBean> files = new ArrayList<FileBean>();
		HttpResponse response = null;
		// [0] is the page offset and [1] the list type. With none, "-1" stays in place, and
		// "folder" stays unless a type is given.
		if (strParam.length > 0) {			
			strPageNum = strParam[0];
			type = strParam.length > 1 ? strParam[1] : type;
		LogFactory.createLog().i("strPageNum:" + strPageNum);
		}
		// Any value other than -1 ends the task here with a null list, and onPostExecute passes
		// that value on as both the bundle result and LOGIN_STATE.
		resultCode = AppCheckUtil.currentStatusCheck();
		// 检查当前状态信息,检测网络，检测登录
		if (resultCode != -1) {
			return null;
		} else {
			String absPath = "/api.php/1/search/panbox/"+SysApp.NOW_ABS_IMG_FOLDER_PATH;
			
			// The encoded path is used both for the signature and for the URL, so the two agree.
			absPath = StringUtil.getEncodeStr(absPath);
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type","album"));
			params.add(new BasicNameValuePair("list",type));
			params.add(new BasicNameValuePair("recurse","false"));
			if (SysApp.currentAccount.getToken() != null
					&& SysApp.currentAccount.getToken().length() > 0) {
				params.add(new BasicNameValuePair("access_token", SysApp.currentAccount
						.getToken()));
				params.add(new BasicNameValuePair("include_deleted", "false"));
				String clientSign = StringUtil.getSignStr(absPath);// 获取sign值
				params.add(new BasicNameValuePair("sign", clientSign));// 签名串
				// A non-numeric page string throws NumberFormatException here, before any request
				// and outside the try below.
				int itemNum = Integer.parseInt(strPageNum);
				if (itemNum > 0) {
					params.add(new BasicNameValuePair("offset", String.valueOf(itemNum)));
				} else {
					params.add(new BasicNameValuePair("offset", "0"));
				}
				params.add(new BasicNameValuePair("limit", "20"));
				String param = URLEncodedUtils.format(params, "UTF-8");
				if (SysApp.currentAccount.getCloudTerminalURL() != null
						&& SysApp.currentAccount.getCloudTerminalURL().length() > 0) {
					String baseUrl = SysApp.currentAccount.getCloudTerminalURL()
							+ absPath;
					HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
					// Both timeouts set below are 1 * 60 * 1000 = 60000 ms, one minute.
					HttpClient httpClient = new DefaultHttpClient();
					// 连接超时
					httpClient.getParams().setParameter(
							"http.connection.timeout", 1 * 60 * 1000);
					// 请求超时
					httpClient.getParams().setParameter(
							"http.socket.timeout", 1 * 60 * 1000);

					try {
						response = httpClient.execute(getMethod);
						int code = response.getStatusLine().getStatusCode();
						LogFactory.createLog(T).i("code::"+code );
						if (code == 200) {// 正确返回
							String responseString = EntityUtils.toString(
									response.getEntity(), "UTF-8");
							// 获取数据到files中
							JSONObject wholeObject = new JSONObject(responseString);
							// count is read separately from the entries and goes to the bundle's
							// "count". If this key or contents is missing, a JSONException is
							// thrown and the whole page yields null.
							fileSize = wholeObject.getInt("count");
							LogFactory.createLog(T).d("imgSize::"+fileSize );
							JSONArray contents = wholeObject.getJSONArray("contents");
							int length = contents.length();
							for (int i = 0; i < length; i++) {
								JSONObject oneObject = contents.getJSONObject(i);
								FileBean cf = new FileBean();
								String filepath = oneObject.getString("path");
								String filename = "";
								// The name is the text after the last slash. For "/pics/a.jpg",
								// start is 5, giving "a.jpg". For "/a.jpg", start is 0, so only
								// the leading slash is cut.
								int start = filepath.lastIndexOf('/');
								if (start > 1) {
									filename = filepath.substring(start + 1);
								} else {
									filename = filepath.substring(1);
								}
								cf.setFileName(filename);
								cf.setFileSize(oneObject.getLong("bytes"));
								cf.setSourcePath(filepath);
								// Directories get type 0. Files are typed by MIME prefix: text 1,
								// audio 2, video 3, image 4, and anything else 1.
								if (oneObject.getBoolean("is_dir")) {
									cf.setFileType(0);
								} else {
									String mime = oneObject.getString("mime_type");
									if (mime.startsWith("text")) {
										cf.setFileType(1);
									} else if (mime.startsWith("audio")) {
										cf.setFileType(2);
									} else if (mime.startsWith("image")) {
										cf.setFileType(4);
									} else if (mime.startsWith("video")) {
										cf.setFileType(3);
									} else {
										cf.setFileType(1);
									}
								}
								
								// A missing thumb_exists or hash key skips only the thumbnail
								// fields, and the entry is still added. The hash is read first, so
								// without it no thumbnail is set even when thumb_exists is true.
								try {
									boolean thumbExists = oneObject.getBoolean("thumb_exists");
									String hashCode = oneObject.getString("hash");
									if (thumbExists){
										cf.setStrHashcode(hashCode);
										cf.setThumbnailsUrl(filepath);
									}
								} catch (JSONException e2) {
								}
								files.add(cf);
							}
							// Only this path returns a list. Every other outcome after a passed
							// status check yields null.
							resultCode = 4009;
							return files;
						}
					}
				catch (ParseException e1) {
					e1.printStackTrace();
					LogFactory.createLog(T).e("e1::"+e1);
				} catch (IOException e2) {
					e2.printStackTrace();
					LogFactory.createLog(T).e("e2::"+e2);
				} catch (JSONException e3) {
					LogFactory.createLog(T).e("e3::"+e3);
					e3.printStackTrace();
				} finally {
					// Runs on success and after each caught exception, shutting down the client's
					// connections.
					httpClient.getConnectionManager().shutdown();
				}
					// Reached after a non-200 status or a caught exception. resultCode is still
					// -1, so onPostExecute reports 4008.
					files = null;
				}else{

					// No terminal URL means no request is made. resultCode stays -1, which leads
					// to 4008.
					files = null;
				}
			}else{
				// No access token means no request is made, and the result likewise becomes 4008.
				files = null;
			}
				
		}
		return files;
	}

	@Override
	protected void onPostExecute(ArrayList<FileBean> result) {
		LogFactory.createLog(T).d("resultCode:"+resultCode);
		// Same parse as in doInBackground. A page of zero or less marks the bundle as the first
		// page.
		int intPageNum = Integer.parseInt(strPageNum);
		Bundle bundle = new Bundle();
		if (resultCode == 4009) {
			LogFactory.createLog(T).i("intPageNum:"+intPageNum );
			if (intPageNum <= 0) {
				bundle.putBoolean("first", true);
			}else{
				bundle.putBoolean("first", false);
			}
			bundle.putInt("count",fileSize);
			bundle.putSerializable("files", result);
			bundle.putInt("result", 4009);
		} else if (resultCode ==-1) {
			bundle.putInt("result", 4008);
		} else {
			// A status-check failure is copied to the global LOGIN_STATE before the activity is
			// told.
			SysApp.LOGIN_STATE = resultCode;
			bundle.putInt("result", resultCode);
		}
		if (pullView != null) {
			onLoad();
		}
		if (resultCode == 4009) {
			// The adapter is updated only for 4009. The second argument is true for pages after
			// the first.
			isa.updateCloudFile(result, intPageNum > 0, 0);
		}
		((IShowActivity) uiActivity).onPostExecuteTask(bundle);
	}

	/**
	 * 加载完成以后进行更新
	 */
	private void onLoad() {
		// Stops both the pull-to-refresh and load-more indicators, whichever one started this
		// task, and labels the refresh time from a string resource.
		pullView.stopRefresh();
		pullView.stopLoadMore();
		pullView.setRefreshTime(uiActivity.getString(R.string.aMomentAgo));
	}

}
