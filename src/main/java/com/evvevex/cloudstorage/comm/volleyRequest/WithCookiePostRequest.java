/*
 * Sends a POST of form fields that carries the signed-in account's cookie and turns the reply body
 * into a JSONObject. Volley asks for getHeaders and getParams while building the request, then
 * calls parseNetworkResponse on the reply and passes its result to deliverResponse. withCookie is
 * also used by the GET variant in this package, so both requests add the cookie the same way.
 */
package com.evvevex.cloudstorage.comm.volleyRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evvevex.cloudstorage.comm.SysApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST of form fields to the account server that carries the signed-in account's cookie and
 * answers a JSON object.
 */
public class WithCookiePostRequest extends Request<JSONObject> {

	private final Listener<JSONObject> listener;
	private final Map<String, String> params;

	public WithCookiePostRequest(String url, Map<String, String> params, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	/**
	 * The headers plus the account cookie, when there is one.
	 */
	static Map<String, String> withCookie(Map<String, String> headers) {
		// The copy leaves the map passed in unchanged. A null cookie sends the headers without a
		// Cookie entry.
		Map<String, String> result = new HashMap<String, String>(headers);
		String cookie = SysApp.currentAccount.getCookie();
		if (cookie != null) {
			result.put("Cookie", cookie);
		}
		return result;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return withCookie(super.getHeaders());
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley form-encodes these pairs as the body; a null or empty map sends no body.
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, or utf-8 when it names none. A body
			// that is not a JSON object becomes a ParseError, which goes to the error listener
			// instead of listener.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
