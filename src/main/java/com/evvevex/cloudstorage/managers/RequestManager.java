/*
 * Builds HTTP requests for a cloud-storage client and pushes them onto one shared Volley queue,
 * returning results through caller-supplied JSON or string listeners. Most methods target the
 * current account's cloud terminal at SysApp.currentAccount.getCloudTerminalURL(), and many of
 * those add an access token, a user id and an MD5 sign over the endpoint path, token and fixed
 * client credentials. The rest go to a separate account-service host through WithCookieGetRequest
 * and WithCookiePostRequest. getInstance must run before any static request method, because it
 * creates the queue. getShareFriendCloudHost probes a device address on a worker thread, and
 * checkCloudConnectStatus maps SysApp.LOGIN_STATE onto a connect callback.
 */
package com.evvevex.cloudstorage.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evvevex.cloudstorage.bean.CloudHostBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.comm.volleyRequest.JsonStringRequest;
import com.evvevex.cloudstorage.comm.volleyRequest.WithCookieGetRequest;
import com.evvevex.cloudstorage.comm.volleyRequest.WithCookiePostRequest;
import com.evvevex.cloudstorage.core.ILoginListener;
import com.evvevex.cloudstorage.core.LoginCallback;
import com.evvevex.cloudstorage.tasks.LoginRequest;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    /**
     * Shared logger for every static method; most builders log the finished URL at verbose, debug
     * or info level before queueing.
     */
    private static CommonLog log = LogFactory.createLog("RequestManager");
    /**
     * Holds the Context from the most recent getInstance call. It is only read when the queue is
     * first built, so later calls overwrite it without affecting the queue, which keeps the first
     * context.
     */
    private static Context mContext;
    /**
     * Created lazily in getInstance and shared by every request method. It stays null until
     * getInstance has run once, so calling any builder first ends in a NullPointerException at
     * requestQueue.add.
     */
    private static RequestQueue requestQueue;
    /**
     * Eagerly built singleton with no instance state; everything it works with is static, so the
     * returned object only serves as a handle.
     */
    private static final RequestManager instance = new RequestManager();

    /**
     * Gate read inside getShareFriendCloudHost's response handler. Each new lookup resets it to
     * true and cancelSendHello clears it. It is checked when the lookup response arrives, so a
     * cancel made while the worker thread is already probing does not stop that thread's result
     * from being posted. Error codes other than 0 and 1 are delivered whatever its value.
     */
    private static boolean isSendHello = true;
    /**
     * Keeps the LoginRequest started most recently by checkCloudConnectStatus; each call in a
     * re-login state replaces it with a fresh one.
     */
    private static LoginRequest logintask;
    private RequestManager() {

    }

    /**
     * Synchronized so two threads cannot both see a null queue and build two queues.
     * Volley.newRequestQueue both creates and starts the queue, so requests added afterwards begin
     * dispatching at once.
     */
    public static synchronized RequestManager getInstance(Context context) {
        mContext = context;
        if (null == requestQueue) {
            requestQueue = Volley.newRequestQueue(mContext);
        }
        return instance;
    }

    /**
     * Lists one page of a private folder. The sign is an MD5 of
     * "/getInformationList?access_token=<token>" followed by the client credentials. Those
     * credentials only enter the hashed text and never appear in the URL. Page size is fixed at
     * 100, and offset is copied verbatim from params, so a missing "offset" key appends the text
     * "null".
     */
    public static void getPrivateCloudFile(Map<String, String> params,
                                           Context context,
                                           Listener<JSONObject> listener,
                                           ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        String strSign = "/getInformationList?access_token="
                + SysApp.currentAccount.getToken()
                + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        // Same recipe as getSign("/getInformationList?"), written out inline; the sign changes
        // whenever the account token changes.
        String clientSign = StringUtil.md5(strSign);
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/getInformationList?");
        // Only the path is passed through StringUtil.getEncodeStr; "folder" and "offset" go into
        // the query unencoded.
        sb.append("path=").append(StringUtil.getEncodeStr(params.get("path")));
        sb.append("&access_token=").append(SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(SysApp.currentAccount.getUserId());
        sb.append("&limit=").append(100);
        sb.append("&offset=").append(params.get("offset"));
        if (params.containsKey("folder")) {
            sb.append("&folder=").append(params.get("folder"));
        }

        log.v("uri:" + sb.toString());

        // GET with a null JSON body; trim drops any whitespace around the terminal URL, and Volley
        // parses the response into a JSONObject for the listener.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        // Gives each attempt 30 seconds, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging by context lets cancelRequest(context) drop this request when the calling screen
        // goes away.
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Searches files or folders. Unlike the listing call, the signed text depends on the path: it
     * is getEncodeStr("/searchFileOrFolder" + path) followed by "?access_token=<token>" and the
     * client credentials. For example, path "/docs" signs the encoded form of
     * "/searchFileOrFolder/docs". Optional query, type, list and reverse keys are appended only
     * when present.
     */
    public static void seachFileOrFolder(Context context,
                                         Map<String, String> params,
                                         Listener<JSONObject> listener,
                                         ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        String absPath = StringUtil.getEncodeStr("/searchFileOrFolder"
                + params.get("path"));
        String strSign = absPath + "?access_token="
                + SysApp.currentAccount.getToken()
                + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        String clientSign = StringUtil.md5(strSign);
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/searchFileOrFolder?");
        sb.append("access_token=").append(SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(SysApp.currentAccount.getUserId());
        sb.append("&path=").append(StringUtil.getEncodeStr(params.get("path")));
        // A caller-supplied limit wins; without one the page size falls back to 50.
        if (params.containsKey("limit")) {
            sb.append("&limit=").append(params.get("limit"));
        } else {
            sb.append("&limit=").append(50);
        }

        sb.append("&offset=").append(params.get("offset"));
        if (params.containsKey("query")) {
            // The search text is encoded, while "type" and "list" are appended raw.
            sb.append("&query=").append(
                    StringUtil.getEncodeStr(params.get("query")));
        }

        if (params.containsKey("type")) {
            sb.append("&type=").append(params.get("type"));
        }

        if (params.containsKey("list")) {
            sb.append("&list=").append(params.get("list"));
        }

        if (params.containsKey("reverse")) {
            // Boolean.valueOf turns only a case-insensitive "true" into true; any other text, such
            // as "yes" or "1", is sent as false.
            sb.append("&reverse=").append(Boolean.valueOf(params.get("reverse")));
        }

        log.v("search url:" + sb.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        jsonObjectRequest.setTag(context);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Creates a folder, choosing the endpoint from the encoded path. A leading "/" selects the
     * private endpoint with token, sign and user id; anything else goes to the public endpoint
     * with a single "folder" parameter. No tag is set, so cancelRequest with a context does not
     * remove this request.
     */
    public static void createFolderRequst(String path,
                                          Listener<JSONObject> listener, ErrorListener errListener) {
        String encodeStr = StringUtil.getEncodeStr(path);

        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        if (encodeStr.startsWith("/")) {
            sb.append("/createFolder?");
            sb.append("access_token=").append(
                    SysApp.currentAccount.getToken());
            sb.append("&sign=").append(getSign("/createFolder?"));
            sb.append("&user_id=").append(
                    SysApp.currentAccount.getUserId());
            sb.append("&path=").append(encodeStr);

        } else {
            sb.append("/createPublicFolder?");
            sb.append("folder=").append(encodeStr);
        }

        log.v("create folder url:" + sb.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errListener);
        // Folder creation gets a 60 second attempt timeout, twice the listing calls.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches public volumes in pages of 20 starting at the caller's offset; the URL carries no
     * token or sign.
     */
    public static void getPublicVolumes(Map<String, String> params,
                                        Context context,
                                        Listener<JSONObject> listener,
                                        ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/getVolumes?");
        sb.append("limit=").append(20);
        sb.append("&offset=").append(params.get("offset"));
        log.v("getPublicVolumesRequest:" + sb.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Asks the terminal for an album offset. The path is appended without encoding and no user id
     * is sent. Since no retry policy is set, Volley's default timeout and retries apply.
     */
    public static void getFilePosition(String path, Context context,
                                       Listener<JSONObject> listener, ErrorListener errListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/getAlbumOffset?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(getSign("/createFolder?"));
        sb.append("&path=").append(path);

        log.v("getFilePosition:" + sb.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errListener);
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Lists one page of a public folder with no token. "folder" defaults to the text "false" when
     * the key is absent or maps to null. The parameter mContext shadows the static field, so the
     * tag is the caller's context, not the one from getInstance.
     */
    public static void getPublicCloudFileList(Map<String, String> params,
                                              Context mContext, Listener<JSONObject> listener,
                                              ErrorListener errListener) {
        StringBuilder sb = new StringBuilder();
        String absPath = StringUtil.getEncodeStr(params.get("path"));
        String isfolder = "false";
        if (params.get("folder") != null)
            isfolder = params.get("folder");

        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/getPublicInformationList?");
        sb.append("path=").append(absPath);
        sb.append("&folder=").append(isfolder);
        sb.append("&limit=").append(100);
        sb.append("&offset=").append(params.get("offset"));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(mContext);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns a thumbnail URL string instead of queueing a request, so the caller decides how to
     * fetch it. The builder first holds the text to sign, is cleared, and is then reused for the
     * URL; size is fixed at "normal".
     */
    public static String getThumbImgUrl(String path) {
        String encodeStr = StringUtil.getEncodeStr(path);
        StringBuilder sb = new StringBuilder();
        sb.append("getThumbnail?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);
        // The sign has already been captured in clientSign, so clearing the buffer here loses
        // nothing the URL still needs.
        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/getThumbnail?");
        sb.append("path=").append(encodeStr);
        sb.append("&size=normal");
        sb.append("&access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());

        return sb.toString();
    }

    /**
     * Moves or swaps entries, with the endpoint chosen by the integer under "method" in params.
     * 1001 is a signed private batch move, 1002 an unsigned public move, and 1003 a signed public
     * swap. The remaining fields of params form the POST body.
     */
    public static void moveFilesRequest(JSONObject params, Context context,
                                        Listener<JSONObject> listener, ErrorListener errorListener) {

        StringBuilder sb = new StringBuilder();
        try {
            sb.append(SysApp.currentAccount.getCloudTerminalURL());
            if (params.getInt("method") == 1001) {
                sb.append("/moveFileOrFolderInBatch?");
                sb.append("access_token=").append(
                        SysApp.currentAccount.getToken());
                sb.append("&sign=").append(
                        getSign("/moveFileOrFolderInBatch?"));
                sb.append("&user_id=").append(
                        SysApp.currentAccount.getUserId());
            } else if (params.getInt("method") == 1002) {
                sb.append("/movePublicFileOrFolder");
            } else if (params.getInt("method") == 1003) {
                sb.append("/swapPublicFile?");
                sb.append("access_token=").append(
                        SysApp.currentAccount.getToken());
                sb.append("&sign=").append(
                        getSign("/swapPublicFile?"));
                sb.append("&user_id=").append(
                        SysApp.currentAccount.getUserId());
                // Writes is_copy=false into the caller's own JSONObject, so the object passed in
                // is changed by this call.
                params.put("is_copy", false);
            }
        } catch (JSONException e) {
            log.e("JSONException:" + e);
        }
        // Strips the routing code so it is not posted to the server; this also mutates the
        // caller's object, so re-sending the same object later finds no "method" key.
        params.remove("method");

        log.d("params:" + params);
        log.i("move url:" + sb.toString());

        // Serialises params, runs the text through UnicodeUtil.chinaToUnicode and posts it as a
        // raw string body; the listener still receives a parsed JSONObject.
        JsonStringRequest jsonObjectRequest = new JsonStringRequest(
                Method.POST, sb.toString(),
                UnicodeUtil.chinaToUnicode(params.toString()), listener,
                errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Renames a private entry via the move endpoint. Token, sign and user id go in the query, and
     * the old and new paths go in a form-style POST body built by hand.
     */
    public static void renamePrivateRequest(Map<String, String> map,
                                            Context context, Listener<JSONObject> listener,
                                            ErrorListener errorListener) {

        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/moveFileOrFolder?");
        sb.append("access_token=").append(SysApp.currentAccount.getToken());
        sb.append("&sign=").append(getSign("/createFolder?"));
        sb.append("&user_id=").append(SysApp.currentAccount.getUserId());

        // Both paths are encoded before joining. For example, from "/a.txt" and to "/b.txt" the
        // body is "from_path=" plus the encoded "/a.txt" plus "&to_path=" plus the encoded
        // "/b.txt".
        String content = "from_path=" + StringUtil.getEncodeStr(map.get("from"))
                + "&to_path=" + StringUtil.getEncodeStr(map.get("to"));

        log.v("renamePrivate url:" + sb.toString());
        log.v("renamePrivate content:" + content);

        JsonStringRequest jsonObjectRequest = new JsonStringRequest(
                Method.POST, sb.toString(), content, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Renames a public entry with a plain GET; the encoded old and new names travel as "from" and
     * "to" query parameters, without token or sign.
     */
    public static void renamePublicRequest(Map<String, String> map,
                                           Context context, Listener<JSONObject> listener,
                                           ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/renamePublicFileOrFolder?");
        sb.append("from=").append(StringUtil.getEncodeStr(map.get("from")));
        sb.append("&to=").append(StringUtil.getEncodeStr(map.get("to")));

        log.d("renamePublic url:" + sb.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString(), (JSONObject) null, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);

    }

    // 删除文件
    public static void delFilesRequest(String params, int method,
                                       Context context, Listener<JSONObject> listener,
                                       ErrorListener errorListener) {
        // method 1 selects the signed private batch delete, and any other value selects the
        // unsigned public delete. The params string is posted unchanged as the body.
        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        if (method == 1) {
            sb.append("/deleteFileOrFolderInBatch?");
            sb.append("access_token=").append(
                    SysApp.currentAccount.getToken());
            sb.append("&sign=").append(
                    getSign("/deleteFileOrFolderInBatch"));
            sb.append("&user_id=").append(
                    SysApp.currentAccount.getUserId());

        } else {
            sb.append("/deletePublicFileOrFolder");
        }
        log.v("del url:" + sb.toString());

        JsonStringRequest jsonRequest = new JsonStringRequest(Method.POST,
                sb.toString(), params, listener, errorListener);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setTag(context);
        requestQueue.add(jsonRequest);
    }

    /**
     * Polls the status of a long-running operation. A "method" value of "public" chooses the
     * unsigned public endpoint; a missing key or any other value chooses the private endpoint with
     * token, sign and user id.
     */
    public static void getOperStatusRequst(Map<String, String> map,
                                           Context context, Listener<JSONObject> listener,
                                           ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        if (map.containsKey("method") && map.get("method").equals("public")) {
            sb.append("/getPublicOperationStatus?");
        } else {
            sb.append("/getPrivateOperationStatus?");
            sb.append("access_token=").append(
                    SysApp.currentAccount.getToken());
            sb.append("&sign=").append(
                    getSign("/getPrivateOperationStatus?"));
            sb.append("&user_id=").append(
                    SysApp.currentAccount.getUserId());
            // The trailing "&" lets both branches continue with the same "path=" text. The public
            // branch ends in "?", so its URL reads
            // ".../getPublicOperationStatus?path=<encoded>&offset=0&limit=100" when no offset is
            // given.
            sb.append("&");
        }
        sb.append("path=").append(StringUtil.getEncodeStr(map.get("path")));

        sb.append("&offset=");
        if (map.containsKey("offset")) {
            sb.append(map.get("offset"));
        } else {
            // Without an "offset" key the first page is requested.
            sb.append(String.valueOf(0));
        }

        sb.append("&limit=").append(100);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.GET,
                sb.toString(), (JSONObject) null, listener, errorListener);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setTag(context);
        requestQueue.add(jsonRequest);
    }

    /**
     * Gets the friend list from the account service. Like the other account-service calls it uses
     * a 10 second attempt timeout and is tagged by context.
     */
    public static void getMyFriendsInfoRequest(Context context,
                                               Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_friends_list");
        log.e("getMyFriendsInfoRequest");
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Renames a friend group; id and name are appended without encoding, so a name containing "&"
     * or spaces reaches the server as typed.
     */
    public static void modifyGroupRequest(Map<String, String> map,
                                          Context context, Listener<JSONObject> listener,
                                          ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/modify_group?");
        sb.append("id=").append(map.get("id"));
        sb.append("&name=").append(map.get("name"));

        log.i("url:" + sb.toString());
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Deletes a friend group by numeric id.
     */
    public static void deleteGroupRequest(int id, Context context,
                                          Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/delete_group?");
        sb.append("id=").append(String.valueOf(id));

        log.i("url:" + sb.toString());
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Adds a friend group; the name goes into the query unencoded.
     */
    public static void addGroupRequest(String name, Context context,
                                       Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/add_group?");
        sb.append("name=").append(name);

        log.i("url:" + sb.toString());
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Adds a friend to a group. The second argument becomes "id" and the first becomes "group_id",
     * so swapping them at the call site sends the wrong values.
     */
    public static void addFriendRequest(int groupId, int friend_id,
                                        Context context, Listener<JSONObject> listener,
                                        ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/add_friend?");
        sb.append("id=").append(friend_id);
        sb.append("&group_id=").append(groupId);

        log.i("url:" + sb.toString());
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }



    /**
     * Searches users by type and keyword; only the keyword is URL-encoded.
     */
    public static void searchFriendRequest(Map<String, String> map,
                                           Context context, Listener<JSONObject> listener,
                                           ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();

        String keyword = map.get("keyword");
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch is not expected to
            // run; if it did, the keyword would be sent unencoded.
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/search_for_users?");
        sb.append("type=").append(map.get("type"));
        sb.append("&keyword=").append(keyword);

        log.i("url:" + sb.toString());
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Lists users on the same device; the URL ends in "?" with no parameters.
     */
    public static void searchLocalFriendRequest(Context context,
                                                Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_device_users?");

        log.i("url:" + sb.toString());
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Blocks or unblocks shares from the given friends. The ids are sent as JSON array text inside
     * a form field of a POST.
     */
    public static void blockFriendsSharesRequest(int[] ids, boolean isBlock,
                                                 Context context, Listener<JSONObject> listener,
                                                 ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/block_friends");
        log.i("url:" + sb.toString());
        StringBuilder idsJson = new StringBuilder();
        idsJson.append("[");
        // Writes a comma after each id except the last, where the closing bracket goes instead.
        // For ids {3, 7}: 3 then ",", then 7 then "]", giving "[3,7]".
        for (int i = 0; i < ids.length; i++) {
            idsJson.append(ids[i]);
            if (i != ids.length - 1) {
                idsJson.append(",");
            } else {
                idsJson.append("]");
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("ids", idsJson.toString());
        // The flag is posted as the text "true" or "false".
        map.put("blocked", String.valueOf(isBlock));
        WithCookiePostRequest blockSharesRequest = new WithCookiePostRequest(
                sb.toString(), map, listener, errorListener);
        blockSharesRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        blockSharesRequest.setTag(context);
        requestQueue.add(blockSharesRequest);
    }

    /**
     * Turns blocking of strangers' shares on or off through a GET whose only parameter is the
     * boolean as text.
     */
    public static void blockStrangersShare(Context context, boolean isBlock,
                                           Listener<JSONObject> listener, ErrorListener errorListener) {

        String s = String.valueOf(isBlock);

        String url = "http://service.cloudapp.example/api/client/block_strangers?"
                + "blocked=" + s;
        WithCookieGetRequest blockSharesRequest = new WithCookieGetRequest(
                url, listener, errorListener);
        blockSharesRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        blockSharesRequest.setTag(context);
        requestQueue.add(blockSharesRequest);
    }

    /**
     * Deletes friends. The ids array is formatted the same way as in blockFriendsSharesRequest and
     * posted as the single form field "ids".
     */
    public static void deleteFriendRequest(int[] ids, Context context,
                                           Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/delete_friends");

        log.i("url:" + sb.toString());
        StringBuilder idsJson = new StringBuilder();
        idsJson.append("[");
        for (int i = 0; i < ids.length; i++) {
            idsJson.append(ids[i]);
            if (i != ids.length - 1) {
                idsJson.append(",");
            } else {
                idsJson.append("]");
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("ids", idsJson.toString());
        WithCookiePostRequest friendsRequest = new WithCookiePostRequest(
                sb.toString(), map, listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Moves friends into a group by posting the id array text and the target group id as form
     * fields.
     */
    public static void groupFriendsRequest(int[] ids, int group_id,
                                           Context context, Listener<JSONObject> listener,
                                           ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/group_friends");

        log.i("url:" + sb.toString());
        StringBuilder idsJson = new StringBuilder();
        idsJson.append("[");
        for (int i = 0; i < ids.length; i++) {
            idsJson.append(ids[i]);
            if (i != ids.length - 1) {
                idsJson.append(",");
            } else {
                idsJson.append("]");
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("ids", idsJson.toString());
        map.put("group_id", String.valueOf(group_id));
        log.d("ids:" + idsJson.toString());
        WithCookiePostRequest groupFriendsRequest = new WithCookiePostRequest(
                sb.toString(), map, listener, errorListener);
        groupFriendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        groupFriendsRequest.setTag(context);
        requestQueue.add(groupFriendsRequest);

    }

    /**
     * Fetches one page of friends' shares; from_time is the paging cursor and the page size is
     * fixed at 20.
     */
    public static void getFriendsShares(Context context, long from_time,
                                        Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_friends_shares");
        sb.append("?from_time=").append(from_time);
        sb.append("&limit=20");

        log.d("url:" + sb.toString());
        WithCookieGetRequest getFriendsShares = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        getFriendsShares.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getFriendsShares.setTag(context);
        // With caching off, Volley neither serves this feed from its cache nor stores it, so each
        // call reaches the server.
        getFriendsShares.setShouldCache(false);
        requestQueue.add(getFriendsShares);
    }

    /**
     * Same paging as getFriendsShares but for strangers' shares, also with caching turned off.
     */
    public static void getStrangersShares(Context context, long from_time,
                                          Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_strangers_shares");
        sb.append("?from_time=").append(from_time);
        sb.append("&limit=20");

        log.d("url:" + sb.toString());
        WithCookieGetRequest strangersRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        strangersRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        strangersRequest.setTag(context);
        strangersRequest.setShouldCache(false);
        requestQueue.add(strangersRequest);

    }

    /**
     * Fetches shared links with the same from_time cursor and page size of 20; caching is left at
     * Volley's default here.
     */
    public static void getLinksShares(Context context, long from_time,
                                      Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_links");
        sb.append("?from_time=").append(from_time);
        sb.append("&limit=20");

        log.d("url:" + sb.toString());
        WithCookieGetRequest getLinksShares = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        getLinksShares.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getLinksShares.setTag(context);
        requestQueue.add(getLinksShares);
    }

    /**
     * Deletes one shared link by id through a GET.
     */
    public static void delLinkRequest(Context context, int link_id,
                                      Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/delete_link");
        sb.append("?link_id=").append(link_id);

        log.d("url:" + sb.toString());
        WithCookieGetRequest deleteLinkRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        deleteLinkRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        deleteLinkRequest.setTag(context);
        requestQueue.add(deleteLinkRequest);
    }

    /**
     * Lists the contents of a shared folder on another device. The base URL comes from the map's
     * "ip" entry, not the account, and key, file_id and offset are appended raw. The page size is
     * 100.
     */
    public static void getShareDirInfoListRequest(Context context,
                                                  Map<String, String> map, Listener<JSONObject> listener,
                                                  ErrorListener errListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(map.get("ip"));
        sb.append("/getShareInformationList?");
        sb.append("key=").append(map.get("key"));
        sb.append("&file_id=").append(map.get("file_id"));
        sb.append("&offset=").append(map.get("offset"));
        sb.append("&limit=").append(100);

        log.i("getShareDirInfoListRequest url:" + sb.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.GET, sb.toString(), (JSONObject) null, listener, errListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * @param id        好友的id
     */
    public static void getOneFriendShares(int id, long from_time,
                                          Context context, Listener<JSONObject> listener,
                                          ErrorListener errorListener) {
        // Fetches one friend's shares; the friend id is appended after the cursor and the fixed
        // page size of 20.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_friend_shares");
        sb.append("?from_time=").append(from_time);
        sb.append("&limit=20");
        sb.append("&id=").append(id);

        log.d("url:" + sb.toString());
        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Posts an untyped map as form fields to record a share. No retry policy is set, so Volley's
     * default applies instead of the 10 seconds used by its neighbours.
     */
    public static void addShare2ServerRequest(Map map, Context context,
                                              Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/add_share");

        WithCookiePostRequest friendsRequest = new WithCookiePostRequest(
                sb.toString(), map, listener, errorListener);
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Posts an untyped map to create a share link, again with Volley's default retry policy.
     */
    public static void createLink2ServerRequest(Map map, Context context,
                                                Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/create_link");

        WithCookiePostRequest friendsRequest = new WithCookiePostRequest(
                sb.toString(), map, listener, errorListener);
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * Creates share entries on the cloud terminal. The sign is an MD5 of
     * "/createShareFiles?access_token=<token>" plus the client credentials. params is posted as
     * the JSON body, and is_outerchain is appended as "true" or "false".
     */
    public static void addShare2CloudRequest(JSONObject params,
                                             Context context, boolean is_outerchain,
                                             Listener<JSONObject> listener, ErrorListener errListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("/createShareFiles?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);
        // Clearing after hashing lets the same builder hold the final URL; the hash is already in
        // clientSign.
        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/createShareFiles?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());
        sb.append("&is_outerchain=").append(is_outerchain);

        log.i("url:" + sb.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Method.POST, sb.toString(), params, listener, errListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Deletes share entries on the cloud terminal, following the same sign-then-reuse steps as
     * addShare2CloudRequest, with params as the JSON POST body.
     */
    public static void delShare2CloudRequest(JSONObject params, Context context, Listener<JSONObject> listener, ErrorListener errListener) {

        StringBuilder sb = new StringBuilder();
        sb.append("/deleteShareFiles?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);
        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/deleteShareFiles?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(SysApp.currentAccount.getUserId());
        log.i("url:" + sb.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sb.toString(), params, listener, errListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Removes a share record from the account service by id; the full URL is built inline instead
     * of with a StringBuilder.
     */
    public static void delShare2ServerRequest(int id, Context context, Listener<JSONObject> listener, ErrorListener errorListener) {

        WithCookieGetRequest friendsRequest = new WithCookieGetRequest(
                "http://service.cloudapp.example/api/client/delete_share?" + "id=" + id,
                listener, errorListener);
        friendsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        friendsRequest.setTag(context);
        requestQueue.add(friendsRequest);
    }

    /**
     * 判断登录密码是否相同
     */
    public static void checkLoginPwdRequest(Context context, String pwd,
                                            Listener<JSONObject> listener, ErrorListener errorListener) {
        // The username comes from the current account, and both it and the password are encoded
        // into a GET on the login endpoint. It is a plain JsonObjectRequest with no retry policy.
        String userAccount = SysApp.currentAccount.getUserAccount();

        JsonObjectRequest checkLoginPwdRequest = new JsonObjectRequest(
                Method.GET, "http://service.cloudapp.example/api/client/login?"
                + "username=" + StringUtil.getEncodeStr(userAccount) + "&password=" + StringUtil.getEncodeStr(pwd), (JSONObject) null,
                listener, errorListener);

        checkLoginPwdRequest.setTag(context);
        requestQueue.add(checkLoginPwdRequest);
    }

    /**
     * Starts an offline download of a remote URL into a cloud path. The source URL is
     * Base64-encoded, stripped of whitespace and then URL-encoded before it goes into the query.
     * Credentials for the source are added only when supplied.
     */
    public static void httpDownRequest(Map<String, String> map,
                                       Context context, Listener<JSONObject> listener,
                                       ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        String url = map.get("url");

        byte[] bytes = url.getBytes();
        // Base64.DEFAULT wraps long output and ends with a newline, so removing tabs, newlines and
        // carriage returns yields a single-line token. getBytes uses the platform default charset.
        url = Base64.encodeToString(bytes, Base64.DEFAULT).replaceAll("[\\t\\n\\r]", "");

        sb.append("/downloadFileOffline?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);
        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/downloadFileOffline");
        sb.append("?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());
        sb.append("&path=").append(
                StringUtil.getEncodeStr(map.get("downpath")));
        sb.append("&url=").append(StringUtil.getEncodeStr(url));
        // Both keys must be present; a user name without a password, or the reverse, sends
        // neither.
        if (map.containsKey("user_name") && map.containsKey("pwd")) {
            sb.append("&user_name=").append(StringUtil.getEncodeStr(map.get("user_name")));
            sb.append("&password=").append(StringUtil.getEncodeStr(map.get("pwd")));
        }
        // the password is masked in the log
        log.i("url:" + sb.toString().replaceAll("password=[^&]*", "password=***"));

        JsonObjectRequest httpDownRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        httpDownRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        httpDownRequest.setTag(context);
        requestQueue.add(httpDownRequest);
    }

    /**
     * Queues several offline downloads at once. The sign covers
     * "/downloadFileOfflineInBatch?access_token=<token>" plus the client credentials, and params
     * is posted as Unicode-escaped JSON text.
     */
    public static void downShareFilesInBatch(JSONObject params, Context context, Listener<JSONObject> listener, ErrorListener errListener) {
        StringBuilder sb = new StringBuilder();

        sb.append("/downloadFileOfflineInBatch?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);
        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/downloadFileOfflineInBatch?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());
        log.v("downShareFilesInBatch url:" + sb.toString());

        log.v("downShareFilesInBatch params:" + params.toString());
        JsonStringRequest jsonObjectRequest = new JsonStringRequest(
                Method.POST, sb.toString(), UnicodeUtil.chinaToUnicode(params.toString()), listener, errListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Downloads a shared file into the user's terminal with only a user id in the query.
     * String.valueOf turns a missing "path" into the text "null" before encoding. The "shares"
     * entry must be a JSONObject or the cast throws ClassCastException, and without it an empty
     * "{}" body is posted.
     */
    public static void downloadShareFileInOneCloud(Map map, Context context,
                                                   Listener<JSONObject> listener, ErrorListener errListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/downloadPanboxSharedFile?");
        sb.append("user_id=").append(
                SysApp.currentAccount.getUserId());
        sb.append("&path=").append(StringUtil.getEncodeStr(String.valueOf(map.get("path"))));
        JSONObject json = new JSONObject();
        if (map.containsKey("shares")) {
            json = (JSONObject) map.get("shares");
        }

        log.i("downloadShareFileInOneCloud:" + sb.toString());

        JsonStringRequest jsonObjectRequest = new JsonStringRequest(
                Method.POST, sb.toString(), json.toString(), listener,
                errListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(context);
        requestQueue.add(jsonObjectRequest);
    }

    @Deprecated
    public static void shareDown2CloudRequest(Map<String, String> map, Context context,
                                              Listener<JSONObject> listener, ErrorListener errorListener) {
        // Like httpDownRequest, but the base URL comes from the map's "ip" entry and the source
        // URL is appended as given, with no Base64 or URL encoding.
        StringBuilder sb = new StringBuilder();
        sb.append("/downloadFileOffline?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);
        sb.delete(0, sb.length());
        sb.append(map.get("ip"));
        sb.append("/downloadFileOffline");
        sb.append("?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());
        sb.append("&url=").append(map.get("url"));
        sb.append("&path=").append(
                StringUtil.getEncodeStr(map.get("downpath")));
        log.i("share offline down url:" + sb.toString());

        JsonObjectRequest httpDownRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        httpDownRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        httpDownRequest.setTag(context);
        requestQueue.add(httpDownRequest);
    }

    public static void getOfflinetaskStatueRequest(Map<String, String> map,
                                                   Context context, Listener<JSONObject> listener,
                                                   ErrorListener errorListener) {
        // Lists offline download tasks. The sign covers
        // "/getOfflineDownloadings?access_token=<token>" plus the client credentials, and offset
        // and limit are copied raw from the map.
        StringBuilder sb = new StringBuilder();

        sb.append("/getOfflineDownloadings?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);

        // The sign is captured before the buffer is cleared and refilled with the real URL.
        sb.delete(0, sb.length());

        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/getOfflineDownloadings");
        sb.append("?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());
        sb.append("&offset=").append(map.get("offset"));
        sb.append("&limit=").append(map.get("limit"));

        log.i("url:" + sb.toString());
        JsonObjectRequest getOfflinetaskStatueRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        getOfflinetaskStatueRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getOfflinetaskStatueRequest.setTag(context);
        requestQueue.add(getOfflinetaskStatueRequest);

    }

    public static void controlOfflinetaskStatueRequest(Map<String, String> map,
                                                       Context context, Listener<JSONObject> listener,
                                                       ErrorListener errorListener) {
        // Sends a command to offline download tasks. "command" is always appended, even as "null"
        // when missing, while "task_id" is added only when present, so a command without one goes
        // out with no task id.
        StringBuilder sb = new StringBuilder();

        sb.append("/controlOfflineDownloadings?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);

        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/controlOfflineDownloadings");
        sb.append("?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());
        if (map.containsKey("task_id")) {
            sb.append("&task_id=").append(map.get("task_id"));
        }
        sb.append("&command=").append(map.get("command"));

        log.i("url:" + sb.toString());
        JsonObjectRequest controlOfflinetaskStatueRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        controlOfflinetaskStatueRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        controlOfflinetaskStatueRequest.setTag(context);
        requestQueue.add(controlOfflinetaskStatueRequest);

    }

    public static void clearOfflinetaskRecoredRequest(Context context,
                                                      Listener<JSONObject> listener, ErrorListener errorListener) {
        // Clears finished offline download records using the same signed-query steps, with no
        // extra parameters.
        StringBuilder sb = new StringBuilder();
        sb.append("/clearOfflineDownloadings?");
        sb.append("access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
        String strSign = sb.toString();
        String clientSign = StringUtil.md5(strSign);
        sb.delete(0, sb.length());
        sb.append(SysApp.currentAccount.getCloudTerminalURL());
        sb.append("/clearOfflineDownloadings");
        sb.append("?access_token=").append(
                SysApp.currentAccount.getToken());
        sb.append("&sign=").append(clientSign);
        sb.append("&user_id=").append(
                SysApp.currentAccount.getUserId());

        log.i("url:" + sb.toString());
        JsonObjectRequest clearOfflinetaskRecoredRequest = new JsonObjectRequest(
                Method.GET, sb.toString().trim(), (JSONObject) null, listener, errorListener);
        clearOfflinetaskRecoredRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        clearOfflinetaskRecoredRequest.setTag(context);
        requestQueue.add(clearOfflinetaskRecoredRequest);
    }

    /**
     * Reads the signed-in user's profile from the account service.
     */
    public static void getAccountInfo(Context context,
                                      Listener<JSONObject> listener, ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_user_details");

        WithCookieGetRequest getAccountInfoRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        getAccountInfoRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getAccountInfoRequest.setTag(context);
        requestQueue.add(getAccountInfoRequest);

    }

    public static void setAccountInfo(Map<String, String> map, Context context,
                                      Listener<JSONObject> listener, ErrorListener errorListener) {
        // Sets either the nickname or the signature, never both. When both keys are present the
        // nickname wins, and the chosen value is encoded.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        if (map.containsKey("nickname")) {
            sb.append("/api/client/set_user_nickname?");
            sb.append("nickname=").append(StringUtil.getEncodeStr(map.get("nickname")));
        } else if (map.containsKey("signature")) {
            sb.append("/api/client/set_user_signature?");
            sb.append("signature=").append(StringUtil.getEncodeStr(map.get("signature")));
        }
        log.v("url:" + sb.toString());
        WithCookieGetRequest setAccountInfoRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        setAccountInfoRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setAccountInfoRequest.setTag(context);
        requestQueue.add(setAccountInfoRequest);

    }

    /**
     * Posts the map as form fields to set the profile picture; the URL ends in "?" with no query
     * of its own.
     */
    public static void setFigureRequest(Map<String, String> map,
                                        Context context, Listener<JSONObject> listener,
                                        ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/set_user_head?");

        WithCookiePostRequest setFigureRequest = new WithCookiePostRequest(
                sb.toString(), map, listener, errorListener);
        setFigureRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setFigureRequest.setTag(context);
        requestQueue.add(setFigureRequest);
    }

    public static void modyfyAccountPwd(Map<String, String> map,
                                        Context context, Listener<JSONObject> listener,
                                        ErrorListener errorListener) {
        // Both passwords are encoded into the query of a GET.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/chg_user_pwd?");
        sb.append("oldpwd=").append(StringUtil.getEncodeStr(map.get("oldpwd")));
        sb.append("&newpwd=").append(StringUtil.getEncodeStr(map.get("newpwd")));
        // both passwords are masked in the log
        log.v("url:" + sb.toString().replaceAll("pwd=[^&]*", "pwd=***"));

        WithCookieGetRequest changePwdRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        changePwdRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        changePwdRequest.setTag(context);
        requestQueue.add(changePwdRequest);
    }

    /**
     * Shared signing helper. It hashes the given prefix, then "access_token=<token>", then the
     * client credentials. Callers pass the endpoint path ending in "?", so
     * getSign("/createFolder?") hashes
     * "/createFolder?access_token=<token>&client_id=…&client_secret=…". The token is read on every
     * call, so signs follow the current account.
     */
    private static String getSign(String str) {
        String offlinePublicKey = str + "access_token="
                + SysApp.currentAccount.getToken()
                + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        return StringUtil.md5(offlinePublicKey);
    }


    /**
     * Fetches notification flags. No tag is set, so it can only be cancelled by a tag it does not
     * have and runs to completion.
     */
    public static void getNotificationFlagsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_notification_flags");
        WithCookieGetRequest getNotificationFlagsRequest = new WithCookieGetRequest(sb.toString(), listener, errorListener);
        getNotificationFlagsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(getNotificationFlagsRequest);
    }


    /**
     * GETs an arbitrary URL and hands back the body as a string; it is untagged and uses Volley's
     * default retry policy.
     */
    public static void checkUrlRequest(String url, Listener<String> listener, ErrorListener errorListener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        requestQueue.add(stringRequest);
    }

    /**
     * 获取云通pin和ip等信息
     */
    public static void getShareFriendCloudHost(final int from, final int shareId,
                                               Context context,
                                               final Listener<JSONObject> listener,
                                               final ErrorListener errorListener) {
        // Asks the account service which host serves a given share, then turns the answer into one
        // JSON result for the listener. Code 0 leads to probing the device, code 1 reuses the
        // current terminal URL, and any other code is passed on as-is.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_share_host?");
        sb.append("id=").append(shareId);

        log.v("getCloudHost url:" + sb.toString());

        // Resetting the gate means a cancelSendHello from an earlier lookup does not suppress this
        // one.
        isSendHello = true;
        WithCookieGetRequest getHoseRequest = new WithCookieGetRequest(sb.toString(),
                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject resultObject) {
                        JSONObject errJson = new JSONObject();
                        log.v("getCloudHost.resultObject:" + resultObject);
                        try {

                            // The server's code decides the branch: 0 means host details follow, 1
                            // means the user's own terminal serves the share, and anything else is
                            // an error code.
                            int code = JSON2BeanManager.getCode(resultObject);
                            if (code == 0) {

                                if (isSendHello) {
                                    // Parsed on Volley's delivery thread before the worker starts,
                                    // so the worker only reads the finished bean.
                                    final CloudHostBean mCloudHostBean = JSON2BeanManager.getCloudHostBean(resultObject);
                                    // The LAN, WAN and IP hellos block: they run on a thread of
                                    // their own, and the address is handed back on the main thread.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            String cloudDevUrl;
                                            // from == 1 takes the proxy address directly and skips
                                            // the probes; any other value runs tryConnectCloud,
                                            // which can block for several seconds.
                                            if (from == 1) {
                                                cloudDevUrl = mCloudHostBean.getProxy();
                                            } else {
                                                cloudDevUrl = tryConnectCloud(mCloudHostBean);
                                            }
                                            // The result always has code 0 here; the url may be
                                            // the proxy when no direct address answered.
                                            final JSONObject cloudDevUrlJson = new JSONObject();
                                            try {
                                                cloudDevUrlJson.put("code", 0);
                                                cloudDevUrlJson.put("url", cloudDevUrl);
                                            } catch (JSONException e) {
                                                log.e("getCloudHost.json err");
                                            }
                                            // Posting through a main-looper Handler makes this
                                            // listener run on the UI thread, like Volley's own
                                            // callbacks, even though the address was found on a
                                            // worker thread.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onResponse(cloudDevUrlJson);
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            } else if (code == 1) {
                                if (isSendHello) {
                                    // Code 1 answers at once on the delivery thread with the
                                    // account's own terminal URL, with no probing.
                                    JSONObject cloudDevUrlJson = new JSONObject();
                                    cloudDevUrlJson.put("code", 1);
                                    cloudDevUrlJson.put("url", SysApp.currentAccount.getCloudTerminalURL());
                                    listener.onResponse(cloudDevUrlJson);
                                }
                            } else {
                                // Other codes still go to the success listener, carrying only the
                                // code, so callers must check "code" before reading "url".
                                log.e("getCloudHost.err:" + resultObject);
                                errJson.put("code", resultObject.getInt("code"));
                                listener.onResponse(errJson);
                            }
                        } catch (JSONException e) {
                            // A JSONException while reading the code, parsing the bean or building
                            // the error object reaches errorListener as an empty VolleyError.
                            log.e("getCloudHost.json err");
                            errorListener.onErrorResponse(new VolleyError());
                        }
                    }

                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures of the lookup pass straight through to the caller's
                // error listener.
                errorListener.onErrorResponse(error);
            }
        });

        // The lookup itself gets a 10 second attempt timeout; the probes that may follow have
        // their own 2 second limits.
        getHoseRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getHoseRequest.setTag(context);
        requestQueue.add(getHoseRequest);

    }

    public static void createCommentRequest(Map<String, String> map, Context context,
                                            Listener<JSONObject> listener, ErrorListener errorListener) {
        // Posts a comment on a share through a GET. from_user is the current account's user id,
        // to_user is copied raw and the comment text is encoded. No retry policy is set.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/create_share_comment?");
        sb.append("share_id=").append(map.get("share_id"));
        sb.append("&from_user=").append(SysApp.currentAccount.getUserId());
        sb.append("&to_user=").append(map.get("to_user"));
        sb.append("&comment=").append(StringUtil.getEncodeStr(map.get("comment")));
        log.v("createCommentRequest url:" + sb.toString());

        WithCookieGetRequest createCommentRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        createCommentRequest.setTag(context);
        requestQueue.add(createCommentRequest);
    }

    public static void delCommentRequest(int commentId, Context context,
                                         Listener<JSONObject> listener, ErrorListener errorListener) {
        // Deletes one comment by id.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/destory_share_comment?");
        sb.append("id=").append(commentId);
        log.v("delCommentRequest url:" + sb.toString());

        WithCookieGetRequest delCommentRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        delCommentRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        delCommentRequest.setTag(context);
        requestQueue.add(delCommentRequest);
    }

    public static void getCommentRequest(int shareId, long from_time, Context context,
                                         Listener<JSONObject> listener, ErrorListener errorListener) {
        // Fetches comments on a share in pages of 10, using from_time as the cursor.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_share_comments?");
        sb.append("id=").append(shareId);
        sb.append("&from_time=").append(from_time);
        sb.append("&limit=10");
        log.v("get_share_comments url:" + sb.toString());

        WithCookieGetRequest getCommentRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        getCommentRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getCommentRequest.setTag(context);
        requestQueue.add(getCommentRequest);
    }

    public static void likeRequest(int shareId, boolean isCancle, Context context,
                                   Listener<JSONObject> listener, ErrorListener errorListener) {
        // isCancle chooses between removing and adding a like on the share. The current user id is
        // appended, and no retry policy is set.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        if (isCancle) {
            sb.append("/api/client/cancel_share_like?");
        } else {
            sb.append("/api/client/set_share_like?");
        }
        sb.append("share_id=").append(shareId);
        sb.append("&from_usre=").append(SysApp.currentAccount.getUserId());
        log.v("likeRequest url:" + sb.toString());

        WithCookieGetRequest likeRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        likeRequest.setTag(context);
        requestQueue.add(likeRequest);
    }

    public static void getLikeRequest(int shareId, long from_time, Context context,
                                      Listener<JSONObject> listener, ErrorListener errorListener) {
        // Fetches likes on a share in pages of 10 with from_time as the cursor.
        StringBuilder sb = new StringBuilder();
        sb.append("http://service.cloudapp.example");
        sb.append("/api/client/get_share_likes?");
        sb.append("id=").append(shareId);
        sb.append("&from_time=").append(from_time);
        sb.append("&limit=10");
        log.v("get_share_comments url:" + sb.toString());

        WithCookieGetRequest getLikeRequest = new WithCookieGetRequest(
                sb.toString(), listener, errorListener);
        getLikeRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getLikeRequest.setTag(context);
        requestQueue.add(getLikeRequest);
    }


    /**
     * Picks the first reachable address for a device, trying LAN IP, then WAN IP, then plain IP on
     * the same port. If all three fail it falls back to the proxy address. Each probe may spend up
     * to its 2 second connect and 2 second read limits, so three failures can take around 12
     * seconds; it must run off the main thread.
     */
    private static String tryConnectCloud(CloudHostBean cloudHost) {
        String cloudDevUrl = "";

        if (sendHello("http://" + cloudHost.getLanIp() + ":" + cloudHost.getPort(), cloudHost.getPin(), 2000)) {
            cloudDevUrl = "http://" + cloudHost.getLanIp() + ":" + cloudHost.getPort();
        } else if (sendHello("http://" + cloudHost.getWanIp() + ":" + cloudHost.getPort(), cloudHost.getPin(), 2000)) {
            cloudDevUrl = "http://" + cloudHost.getWanIp() + ":" + cloudHost.getPort();
        } else if (sendHello("http://" + cloudHost.getIp() + ":" + cloudHost.getPort(), cloudHost.getPin(), 2000)) {
            cloudDevUrl = "http://" + cloudHost.getIp() + ":" + cloudHost.getPort();
        } else {
            // 需要代理
            cloudDevUrl = cloudHost.getProxy();

        }
        return cloudDevUrl;
    }

    /**
     * Probes one address with a blocking GET to "/hello.php?pin=<pin>" using a fresh Apache
     * HttpClient. It returns true only for HTTP 200 with a JSON body whose code is 0. Any other
     * status, a non-JSON body or any exception, including timeouts, yields false.
     */
    private static boolean sendHello(String url, String pin, int timeout) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet getMethod = new HttpGet(url + "/hello.php?pin=" + pin);
        log.v("send url:" + url + "/hello.php?pin=" + pin);
        // 设置连接过程时间
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        // 设置读取时间
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);

        try {
            // execute blocks the calling thread; on Android, network I/O on the main thread is
            // refused, which is why the caller runs this on a worker.
            HttpResponse response = httpClient.execute(getMethod);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The body is read as UTF-8 and must be a JSON object, or the JSONException falls
                // to the outer catch and the probe counts as failed.
                JSONObject wholeObject = new JSONObject(EntityUtils.toString(response.getEntity(),
                        HTTP.UTF_8));
                try {
                    int code = JSON2BeanManager.getCode(wholeObject);
                    if (code == 0) {
                        return true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Checks the current terminal asynchronously through Volley at "<terminal>/hello", unlike the
     * private overload, which blocks on "/hello.php" with a pin. The body goes to the listener as
     * a plain string.
     */
    public static void sendHello(Context context, Listener<String> listener, ErrorListener errorListener) {
        String url = SysApp.currentAccount.getCloudTerminalURL() + "/hello";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        stringRequest.setTag(context);
        requestQueue.add(stringRequest);

        log.i("send hello:" + url);
    }

    /**
     * Cancels every queued or in-flight request whose tag equals the argument, so passing an
     * activity context stops all requests it started. Volley rejects a null tag with
     * IllegalArgumentException, which is swallowed here, so nothing is cancelled or logged.
     */
    public static void cancelRequest(Object tag) {
        try {
            requestQueue.cancelAll(tag);
            log.i("cancelRequest :  " + tag);
        } catch (IllegalArgumentException e) {

        }
    }

    public static void cancelSendHello() {
        // Only affects a getShareFriendCloudHost response that has not yet been handled; the next
        // call to that method sets the flag back to true.
        isSendHello = false;
    }

    /**
     * Maps SysApp.LOGIN_STATE onto the callback. -1 counts as connected. -10, -7 and -4 start a
     * fresh LoginRequest and wait for its result. -2 waits for a result without starting a login.
     * Any other state is reported through connectError.
     */
    public static void checkCloudConnectStatus(final Object objectTag,
                                               final ICheckConnectCallback callback) {
        log.v("checkCloudConnectStatus:" + SysApp.LOGIN_STATE);
        switch (SysApp.LOGIN_STATE) {
            case -10:
            case -7:
            case -4:
                logintask = new LoginRequest();
                // The login is started before the listener is registered under objectTag; the
                // listener then receives the outcome through LoginCallback.
                logintask.doLogin();
                LoginCallback.registerLoginListener(objectTag,
                        new ILoginListener() {

                            @Override
                            public void onLoginLisrener(int loginResult) {
                                log.v("checkCloudConnectStatus loginResult:" + loginResult);
                                // A login result of -1 means connected; any other value is passed
                                // to connectError as the error level.
                                switch (loginResult) {
                                    case -1:
                                        callback.connectNormal();
                                        break;
                                    default:
                                        callback.connectError(loginResult);
                                        break;
                                }
                            }

                        });
                break;
            case -2:
                // No new login starts in this state; the listener only waits for a result
                // delivered through LoginCallback.
                LoginCallback.registerLoginListener(objectTag, new ILoginListener() {

                    @Override
                    public void onLoginLisrener(int loginResult) {
                        log.v("checkCloudConnectStatus loginResult:" + loginResult);
                        switch (loginResult) {
                            case -1:
                                callback.connectNormal();
                                break;

                            default:
                                callback.connectError(loginResult);
                                break;
                        }
                    }
                });
                break;
            case -1:
                callback.connectNormal();
                break;
            default:
                // The raw state value becomes the error level, so the callback can tell states
                // apart.
                callback.connectError(SysApp.LOGIN_STATE);
                break;
        }
    }

    /**
     * Unregisters the listener for objectTag only when the state is already -1; in every other
     * state, or with a null tag, the registration stays.
     */
    public static void cancelCheckCloudConnectStatus(Object objectTag) {
        if (SysApp.LOGIN_STATE == -1) {
            if (objectTag != null) {
                LoginCallback.unregisterLoginListener(objectTag);
            }

        }
    }


    /**
     * Result of checkCloudConnectStatus. connectNormal signals state or login result -1, and
     * connectError carries the other LOGIN_STATE or login result value.
     */
    public interface ICheckConnectCallback {
        public void connectNormal();

        public void connectError(int errorLevel);
    }
}
