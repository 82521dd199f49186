package com.evvevex.cloudstorage.comm.volleyRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * A GET to the account server that carries the signed-in account's cookie and answers a JSON
 * object.
 */
public class WithCookieGetRequest extends JsonObjectRequest {

	public WithCookieGetRequest(String url, Listener<JSONObject> listener, ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return WithCookiePostRequest.withCookie(super.getHeaders());
	}
}
