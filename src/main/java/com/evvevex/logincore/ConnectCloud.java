package com.evvevex.logincore;

import android.content.Context;
import android.text.TextUtils;

import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录核心: signs in at the account server and checks that the user's cloud terminal answers.
 * <p>
 * doLogin asks the account server's login (GET /api/client/login, with the user name and
 * password, or with the saved account cookie as the Cookie header). The server answers
 * {"code":0,"data":{...}} with the account and its terminal ("url", "pin", "cookie", "token",
 * ...; JSON2BeanManager.getAccountBean reads them), or a non-zero code when it refuses. The
 * listener then gets that answer with "code" set to the login result:
 * <ul>
 * <li>-1 signed in, and the terminal at data.url answered hello;</li>
 * <li>-4 the account server or the terminal could not be reached;</li>
 * <li>-5 the server refused the login (wrong name, password or cookie);</li>
 * <li>-6 the answer could not be read;</li>
 * <li>-10 there is no saved cookie to sign in with;</li>
 * <li>another code below -1: the terminal's own state from hello (e.g. -11 firmware too old).</li>
 * </ul>
 * The calls block until the listener has been told, so they are made off the main thread.
 */
public class ConnectCloud {

	private static final String ACCOUNT_SERVER = "http://service.cloudapp.example";
	private static final String LOGIN_API = "/api/client/login";
	private static final String HELLO_API = "/hello";

	private static CommonLog log = LogFactory.createLog("ConnectCloud");

	private loginLitener listener;

	/**
	 * Receives the login answer.
	 */
	public interface loginLitener {
		void callback(JSONObject result);
	}

	/**
	 * The login needs nothing from the context; it is taken so every caller builds it alike.
	 */
	public ConnectCloud(Context context) {
	}

	public void setListener(loginLitener listener) {
		this.listener = listener;
	}

	/**
	 * Two values sign in with a user name and a password; one value signs in with the account
	 * cookie of an earlier login.
	 */
	public void doLogin(String... params) {
		JSONObject result;
		if (params.length == 2) {
			result = login(ACCOUNT_SERVER + LOGIN_API + "?username=" + encode(params[0]) + "&password="
					+ encode(params[1]), null);
		} else if (params.length == 1 && !TextUtils.isEmpty(params[0])) {
			result = login(ACCOUNT_SERVER + LOGIN_API, params[0]);
		} else {
			result = codeOnly(-10);
		}
		if (listener != null) {
			listener.callback(result);
		}
	}

	private JSONObject login(String url, String cookie) {
		String body;
		try {
			body = get(url, cookie, CommConst.LOGIN_TIMEOUT_TIME);
		} catch (IOException e) {
			log.e("login: " + e);
			return codeOnly(-4);
		}
		try {
			JSONObject answer = new JSONObject(body);
			if (answer.optInt("code", -1) != 0) {
				answer.put("code", -5);
				return answer;
			}
			JSONObject data = answer.getJSONObject("data");
			answer.put("code", hello(data.getString("url"), data.optString("pin")));
			return answer;
		} catch (JSONException e) {
			log.e("login answer: " + e);
			return codeOnly(-6);
		}
	}

	/**
	 * Says hello to the cloud terminal at url. Returns -1 when it answers with code 0, its code
	 * when it answers with a state below -1 (-11 firmware too old, -12 storage on USB, ...), and
	 * -4 when it does not answer usably.
	 */
	public int hello(String url, String pin) {
		try {
			String body = get(url + HELLO_API + "?pin=" + encode(pin), null, CommConst.LOGIN_HELLO_TIMEOUT_TIME);
			int code = new JSONObject(body).getInt("code");
			if (code == 0) {
				return -1;
			}
			return code < -1 ? code : -4;
		} catch (IOException e) {
			log.e("hello " + url + ": " + e);
		} catch (JSONException e) {
			log.e("hello answer: " + e);
		}
		return -4;
	}

	/**
	 * The body of a GET answered with 200; anything else is an IOException.
	 */
	private static String get(String url, String cookie, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static JSONObject codeOnly(int code) {
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
		} catch (JSONException e) {
			log.e("codeOnly: " + e);
		}
		return result;
	}
}
