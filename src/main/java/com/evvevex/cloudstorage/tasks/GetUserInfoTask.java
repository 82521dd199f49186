/*
 * Fetches the account's storage figures from the server on a background thread and stores total,
 * used and free space as strings in SysApp static fields. The request is sent only when
 * AppCheckUtil.currentStatusCheck returns -1. onPostExecute asks the main activity to refresh its
 * capacity display whatever the outcome, so that display shows whatever SysApp holds at that
 * point.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;

import com.evvevex.cloudstorage.activities.AppMainMenuActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoTask extends AsyncTask<String, Integer, Boolean> {
	private AppMainMenuActivity<?> appMainActivity;

	private int resultCode = -1;

	public GetUserInfoTask(AppMainMenuActivity<?> appMainActivity) {
		this.appMainActivity = appMainActivity;
	}

	@Override
	protected Boolean doInBackground(String... strParams) {
		LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		resultCode = AppCheckUtil.currentStatusCheck();
		if (resultCode == -1) {
			params.add(new BasicNameValuePair("access_token", SysApp.app_token));
			String absPath = "/api.php/1/account/info/";
			// The sign is the MD5 of the request path plus a query of access token, client id and
			// client secret; only the token and this sign go out as query parameters.
			String strSign = absPath + "?" + "access_token="
					+ SysApp.app_token
					+ "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
			String clientSign = StringUtil.md5(strSign);
			params.add(new BasicNameValuePair("sign", clientSign));

			String param = URLEncodedUtils.format(params, "UTF-8");
			String baseUrl = SysApp.TerminalURL + absPath;
			HttpGet getMethod = new HttpGet(baseUrl + "?" + param);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response;
			try {
				response = httpClient.execute(getMethod);
				// Any other status, transport error or malformed body returns false and leaves
				// earlier SysApp values in place; a missing key throws JSONException after the
				// fields before it may already have been written.
				if (response.getStatusLine().getStatusCode() == 200) { // 成功
					String responseString = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					JSONObject joo = new JSONObject(responseString);
					SysApp.TerminalTotalSpace = joo.getString("total_space");
					SysApp.TerminalUsedSpace = joo.getString("used_space");
					SysApp.TerminalFreeSpace = joo.getString("free_space");
					return true;
				} else {
					return false;
				}
			} catch (ClientProtocolException e) {
				return false;
			} catch (IOException e) {
				return false;
			} catch (JSONException e) {
				return false;
			} finally {
				// Runs on every exit from the try, releasing the client's connections after each
				// request.
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			return false;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		appMainActivity.updateCapicityInfo();
	}
}
