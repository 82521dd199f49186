package com.evvevex.cloudstorage.comm.volleyRequest;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A request to the cloud terminal whose body is a ready-made string (a JSON document, or form
 * fields) and whose answer is a JSON object.
 */
public class JsonStringRequest extends JsonObjectRequest {

	public JsonStringRequest(int method, String url, String requestBody, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);
	}
}
