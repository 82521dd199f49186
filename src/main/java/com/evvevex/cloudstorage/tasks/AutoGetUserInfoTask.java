/*
 * Fetches the account's storage totals from the server with a signed GET and stores total, used
 * and free space as strings in SysApp static fields. It runs synchronously on the calling thread
 * and returns a flag instead of throwing.
 */
package com.evvevex.cloudstorage.tasks;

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

/**
 * 帐号空间的刷新获取操作
 *  
 */
public class AutoGetUserInfoTask {

	public static boolean getUserInfo() {
		boolean result = false;
		LinkedList<BasicNameValuePair> nvps = new LinkedList<BasicNameValuePair>();
		// When the status check fails, no request is made and false is returned.
		if (AppCheckUtil.isCurrentStatusNormal(SysApp.getAppContext())) {
			nvps.add(new BasicNameValuePair("access_token",
					SysApp.app_token));
			String sign = "/api.php/1/account/info/";
			// Here the endpoint path goes into the hash as is, trailing slash included.
			String md5MidInfo = sign + "?access_token=" + SysApp.app_token
					+ "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
			String md5Sign = StringUtil.md5(md5MidInfo);
			nvps.add(new BasicNameValuePair("sign", md5Sign));
			// The query holds access_token then sign, URL-encoded as UTF-8.
			String url = URLEncodedUtils.format(nvps, "UTF-8");
			String apiUrl = SysApp.TerminalURL + sign;
			String userAction = apiUrl + "?" + url;
			HttpGet getMethod = new HttpGet(userAction);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse httpResp = httpClient.execute(getMethod);
				int stateCode = httpResp.getStatusLine().getStatusCode();
				if (stateCode == 200) {
					String respStr = EntityUtils.toString(httpResp.getEntity(),
							"UTF-8");
					JSONObject jObj = new JSONObject(respStr);
					// getString throws if a key is missing, so a reply lacking free_space still
					// leaves total and used space updated before false is returned.
					SysApp.TerminalTotalSpace = jObj.getString("total_space");
					SysApp.TerminalUsedSpace = jObj.getString("used_space");
					SysApp.TerminalFreeSpace = jObj.getString("free_space");
				}
			} catch (ClientProtocolException e) {
				return false;
			} catch (IOException e) {
				return false;
			} catch (JSONException e) {
				return false;
			}
			result = true;
		}
		return result;
	}

}
