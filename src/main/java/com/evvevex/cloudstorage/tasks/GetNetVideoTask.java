/*
 * Loads one page of video search results from the cloud service and reports them to the adapter
 * and, when one is set, the activity. doInBackground always returns a non-null list. It holds
 * either parsed FileBean entries or a single sentinel bean whose type is -1 or the failed status
 * code, while resultCode keeps the status check's result. onPostExecute reads the shape of the
 * list together with resultCode and strPageNum to choose the bundle result, pass the list to the
 * adapter and stop the list's loading indicators. The Handler constructor leaves uiActivity and
 * pullView null, so in that case only the adapter is updated.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.interfaces.IShowAdapter;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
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

public class GetNetVideoTask extends AsyncTask<String, Integer, ArrayList<FileBean>> {

	Handler mHandler = null;

	private IShowActivity uiActivity;

	private int resultCode = -1;
	private XListView pullView;
	private boolean isGetAll = false;
	private String strPageNum = "-1";

	IShowAdapter isa;

	public GetNetVideoTask(IShowAdapter isa, Handler mHandler, SysApp app) {
		this.isa = isa;
		this.mHandler = mHandler;
	}

	public GetNetVideoTask(IShowAdapter isa, IShowActivity activity,
			XListView pullView) {
		this.isa = isa;
		this.uiActivity = activity;
		this.pullView = pullView;
	}

	@Override
	protected ArrayList<FileBean> doInBackground(String... strParam) {
		ArrayList<FileBean> files = new ArrayList<FileBean>();

		// Sentinel bean. Its type is -1 when no usable response arrives, or the status code when
		// the check fails. Parsed entries always get a type from 0 to 6, so a negative type can
		// only come from this bean.
		FileBean fb = new FileBean();
		fb.setFileType(-1);
		HttpResponse response = null;
		if (strParam.length > 0) {
			strPageNum = strParam[0];
		}
		// 检查当前状态信息,检测网络，检测登录
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode != -1) {
			// A failed check returns just the sentinel carrying the code, and onPostExecute reads
			// resultCode to report it.
			fb.setFileType(resultCode);
			files.add(fb);

		} else {
			// The path already ends in "?", so the query is appended directly when the HttpGet is
			// built. The signature is computed over this literal string.
			String absPath = "/searchFileOrFolder?";
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type", "video"));
			params.add(new BasicNameValuePair("access_token",
					SysApp.currentAccount.getToken()));
			params.add(new BasicNameValuePair("reverse", "true"));
			params.add(new BasicNameValuePair("user_id",
					String.valueOf(SysApp.currentAccount.getUserId())));
			String clientSign = StringUtil.getSignStr(absPath);// 获取sign值
			params.add(new BasicNameValuePair("sign", clientSign));// 签名串
			// The offset is the page value when it is positive, else 0, so the default "-1" sends
			// 0. A non-numeric value throws here, outside the try.
			int itemNum = Integer.parseInt(strPageNum);
			if (itemNum > 0) {
				params.add(new BasicNameValuePair("offset",
						String.valueOf(itemNum)));
			} else {
				params.add(new BasicNameValuePair("offset",
						String.valueOf("0")));
			}
			// Fixed page size of 20 entries.
			params.add(new BasicNameValuePair("limit", "20"));
			String param = URLEncodedUtils.format(params, "UTF-8");
			if (SysApp.currentAccount.getCloudTerminalURL() != null
					&& SysApp.currentAccount.getCloudTerminalURL().length() > 0) {
				String baseUrl = SysApp.currentAccount.getCloudTerminalURL()
						+ absPath;
				HttpGet getMethod = new HttpGet(baseUrl + param);
				// the query string carries the access token, so only the base URL is logged
				Log.v("GetNetVideoTask", "url     ===   " + baseUrl);
				// The connection and socket timeouts set below are both 60000 ms.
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
					if (code == 200) {// 正确返回
						String responseString = EntityUtils.toString(
								response.getEntity(), "UTF-8");

						// 获取数据到files中
						JSONObject wholeObject = new JSONObject(responseString);

						JSONArray contents = wholeObject
								.getJSONArray("contents");
						int length = contents.length();
						for (int i = 0; i < length; i++) {
							JSONObject oneObject = contents.getJSONObject(i);
							FileBean cf = new FileBean();
							String filepath = oneObject.getString("path");
							String filename = "";
							int start = filepath.lastIndexOf('/');
							if (start > 1) {
								filename = filepath.substring(start + 1);
							} else {
								filename = filepath.substring(1);
							}
							cf.setFileName(filename);
							cf.setFileSize(oneObject.getLong("bytes"));
							cf.setSourcePath(filepath);

							// file_id is set only when the key is present and not JSON null.
							// Otherwise it is left unset.
							if (!oneObject.isNull("file_id")) {
								cf.setFileId(oneObject.getInt("file_id"));
							}
							// Directories get type 0. Files map by MIME prefix to text 1, audio 2,
							// video 3 and image 4, and other MIME types get 6.
							if (oneObject.getBoolean("is_dir")) {
								cf.setFileType(0);
							} else {
								String mime = oneObject
										.getString("mime_type");
								if (mime.startsWith("text")) {
									cf.setFileType(1);
								} else if (mime.startsWith("audio")) {
									cf.setFileType(2);
								} else if (mime.startsWith("image")) {
									cf.setFileType(4);
								} else if (mime.startsWith("video")) {
									cf.setFileType(3);
								} else {
									cf.setFileType(6);
								}
							}

							// Missing thumbnail keys leave only the thumbnail fields unset, and
							// the entry is still added.
							try {
								boolean thumbExists = oneObject
										.getBoolean("thumb_exists");
								String hashCode = oneObject.getString("hash");
								if (thumbExists) {
									cf.setStrHashcode(hashCode);
									cf.setThumbnailsUrl(filepath);
								}
							} catch (JSONException e2) {
							}

							files.add(cf);
						}
					} else if (code == 404) {
						// A 404 sets the global LOGIN_STATE to -6 but still returns the sentinel
						// with resultCode -1, so onPostExecute reports 4008.
						SysApp.LOGIN_STATE = -6;
						files.add(fb);
					} else {
						// Any other non-200 status, and each exception caught below, yields the
						// single sentinel.
						files.add(fb);
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
					files.add(fb);
				} catch (IOException e2) {
					files.add(fb);
					e2.printStackTrace();
				} catch (JSONException e3) {
					e3.printStackTrace();
					files.add(fb);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			} else {
				files.add(fb);
			}
		}

		return files;
	}

	@Override
	protected void onPostExecute(ArrayList<FileBean> result) {
		// Parses the page again. Zero or less passes false to updateCloudFile, and a positive page
		// passes true.
		int intPageNum = Integer.parseInt(strPageNum);
		Log.i("GetNetVideoTask", "getNetVideo  result     ===   " + result);
		Bundle bundle = new Bundle();

		if (result == null) {
			if (uiActivity != null) {
				bundle.putInt("itemnum", 0);
			}
			isa.updateCloudFile(result, false, 0);
			bundle.putInt("result", 4009);
		} else if (result.size() == 1 && result.get(0).getFileType() == -1
				&& resultCode == -1) {
			// 网络不可用
			if (uiActivity != null) {
				bundle.putInt("itemnum", 0);
			}

			// Sentinel with resultCode -1. This covers a missing URL, a bad status and caught
			// exceptions.
			bundle.putInt("result", 4008);
		} else if (result.size() == 1 && result.get(0).getFileType() < 0
				&& resultCode != -1) {// 走login failed
			// Status-check failure: the code becomes both the bundle result and the global
			// LOGIN_STATE.
			if (uiActivity != null) {
				bundle.putInt("itemnum", 0);
			}

			bundle.putInt("result", resultCode);
			SysApp.LOGIN_STATE = resultCode;
		} else {
			// A real list, including an empty one from a 200 response with no contents, reaches
			// this branch.
			if (intPageNum <= 0) {
				if (uiActivity != null) {
					bundle.putInt("itemnum", 0);
				}
				isa.updateCloudFile(result, false, 0);
			} else {
				isa.updateCloudFile(result, true, 0);
			}
			bundle.putInt("result", 4009);
		}

		if (pullView != null) {
			onLoad();
			// notifyDataSetChanged is called only when a list view was given. With the Handler
			// constructor it is not called here.
			isa.notifyDataSetChanged();
		}

		if (uiActivity != null) {
			int pageNum = Integer.parseInt(strPageNum);
			// itemnum is overwritten with the adapter's count after the update, so the zero values
			// put earlier never reach the activity.
			int itemNum = isa.getCount();

			bundle.putInt("itemnum", itemNum);
			uiActivity.onPostExecuteTask(bundle);
		}

	}

	private void onLoad() {
		pullView.stopRefresh();
		pullView.stopLoadMore();
		pullView.setRefreshTime(uiActivity.getString(R.string.aMomentAgo));
	}

}
