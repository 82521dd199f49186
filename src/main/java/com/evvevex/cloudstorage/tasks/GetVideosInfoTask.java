/*
 * Gathers two video counts for the choose screen on a background thread: the videos in external
 * media storage, plus one micro thumbnail, and the video count the server reports.
 * publishProgress(1) and publishProgress(2) mark the start of each phase, and onProgressUpdate
 * turns them into status text. The server phase runs only when AppCheckUtil.currentStatusCheck
 * returns -1 and both a token and a server URL are set. onPostExecute passes the counts to the
 * activity, with 0 for the server count on failure, and shows an error toast then.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.VideoChooseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.IOException;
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

public class GetVideosInfoTask extends AsyncTask<String, Integer, Boolean> {
	private VideoChooseActivity uiActivity;
	/**
	 * Stays null until a getThumbnail call returns a bitmap; each later row retries while it is
	 * still null.
	 */
	private Bitmap thumbBitmap = null;
	private Boolean isAgain = false;
	private int localVideoNum;
	private int netVideoNum;
	private int resultCode = -1;

	public GetVideosInfoTask(VideoChooseActivity activity) {
		this.uiActivity = activity;
	}

	@Override
	protected Boolean doInBackground(String... strParam) {
		publishProgress(1);

		localVideoNum = 0;
		Cursor cursor = uiActivity.managedQuery(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		ContentResolver contentResolver = uiActivity.getContentResolver();
		if (cursor != null) {
			// Moving to getCount() puts the cursor just past the last row, so moveToPrevious
			// visits every row from last to first, and the thumbnail comes from the last row that
			// yields one. An empty cursor leaves the count at 0.
			cursor.moveToPosition(cursor.getCount());
			while ((cursor.moveToPrevious())) {
				localVideoNum++;
				int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
				if (thumbBitmap == null) {
					thumbBitmap = Thumbnails.getThumbnail(contentResolver, id,
							Images.Thumbnails.MICRO_KIND, options);
				}
			}
		} else {
			localVideoNum = 0;
		}

		publishProgress(2);

		/** 网络状态相关查询 */
		String absPath = "/api.php/1/count/video/";
		netVideoNum = 0;
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode == -1) {
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("file_limit", "10000"));
			params.add(new BasicNameValuePair("list", "true"));
			params.add(new BasicNameValuePair("include_deleted", "false"));
			params.add(new BasicNameValuePair("access_token", SysApp.app_token));
			String fileAbsPath = "/api.php/1/count/video/";
			if (SysApp.app_token == null || SysApp.app_token.length() <= 0)
				return false;
			// The sign covers the encoded path, while the request URL below uses fileAbsPath as
			// is.
			absPath = StringUtil.getEncodeStr(absPath);
			String strSign = absPath + "?" + "access_token="
					+ SysApp.app_token
					+ "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
			String clientSign = StringUtil.md5(strSign);
			params.add(new BasicNameValuePair("sign", clientSign));

			String param = URLEncodedUtils.format(params, "UTF-8");

			if (SysApp.TerminalURL == null || SysApp.TerminalURL.length() <= 0) {
				return false;
			}

			String baseUrl = SysApp.TerminalURL + fileAbsPath;
			HttpGet getMethod = new HttpGet(baseUrl + "?" + param);

			HttpClient httpClient = new DefaultHttpClient();
			// Connect and read timeouts are both 60000 ms.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			HttpResponse response;
			try {
				response = httpClient.execute(getMethod);
				int code = response.getStatusLine().getStatusCode();
				switch (code) {
				case 200: // 成功
					String responseString = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					// The body is a JSON array whose first object carries the count; an empty
					// array or a missing key throws JSONException and ends as false.
					JSONArray jsoa = new JSONArray(responseString);
					JSONObject object = jsoa.getJSONObject(0);
					netVideoNum = 0;
					netVideoNum = object.getInt("count");
					return true;
				case 400: // 请求错误
					return false;
				case 401: // 重新登陆
					return false;
				case 403: // 拒绝
					return false;
				// 404 is the only status that also changes shared state, setting
				// SysApp.LOGIN_STATE to -6.
				case 404: // 网络地址出错
					SysApp.LOGIN_STATE = -6;
					return false;
				case 500:
					return false;
				case 501:
					return false;
				default:
					return false;
				}
			} catch (JSONException e) {
				return false;
			} catch (ClientProtocolException e) {
				return false;
			} catch (IOException e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			// Reached only after an IOException, whose catch does not return, so network errors
			// also end as false.
			return false;
		} else {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Values 1 and 2 come from the two publishProgress calls and select the local or the cloud
		// status text; any other value is ignored.
		int vlaue = values[0];
		switch (vlaue) {
		case 1:
			if (uiActivity != null)
				uiActivity.updateStateString(uiActivity
						.getString(R.string.getLocalVideoInfo));
			break;
		case 2:
			if (uiActivity != null)
				uiActivity.updateStateString(uiActivity
						.getString(R.string.getCloudVideoInfo));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		Log.d("dqq", "netVideoNum    ====   " + netVideoNum);
		Log.d("dqq", "localVideoNum    ====   " + localVideoNum);
		if (isSuccess) {
			uiActivity.removeMasker(localVideoNum, netVideoNum, thumbBitmap);
		} else {
			uiActivity.removeMasker(localVideoNum, 0, thumbBitmap);
			if (uiActivity != null) {
				// A resultCode other than -1 means the status check stopped the request, so the
				// toast is chosen from that code; otherwise the request failed or was skipped for
				// a missing token or URL, and a generic cloud error shows for 3000 ms.
				if (resultCode != -1) { // 此时才有判断网络的必要
					if (uiActivity != null)
						AppCheckUtil.toastErrMsgByConnectResultCode(
								uiActivity, resultCode);
				} else {
					ToastUtil.TextToast(uiActivity,
							uiActivity.getString(R.string.cloudconnecterr),
							3000);
				}
			}
		}
	}
}
