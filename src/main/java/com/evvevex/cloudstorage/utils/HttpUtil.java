/*
 * getRequest and postRequest each open a new connection with the same connect and read limits.
 * Both hand it to readBody, which checks the status and collects the whole body as text. Each
 * disconnects in a finally block, on success or failure. postRequest encodes its form first, so
 * the byte length is known before connecting.
 */
package com.evvevex.cloudstorage.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests that return the answer's body as text. A status other than 200 is an
 * IOException; both block, so call them off the main thread.
 */
public class HttpUtil {
	/**
	 * In milliseconds, used as both the connect limit and the read limit: 10 * 1000 is ten
	 * seconds.
	 */
	private static final int TIMEOUT = 10 * 1000;

	public static String getRequest(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POSTs params as an UTF-8 form body.
	 */
	public static String postRequest(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs are joined in the map's iteration order, and an empty map sends an empty body. For
		// example, {a="x y", b=null} gives "a=x+y&b=", because URLEncoder writes a space as "+".
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length is the count of UTF-8 bytes, not characters, so a three-byte character
			// counts as 3. The body is then streamed with that Content-Length.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Checked before the body is read, so no error body is ever returned as a result.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " from " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded once at the end, so a multi-byte character split across two
			// reads stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
