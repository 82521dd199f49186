/*
 * Keeps a local note database in step with a cloud note service over HTTP. Each remote method puts
 * access_token, sign and user_id from SysApp.currentAccount plus its own fields into a query
 * string. It sends that by GET through getRequest, or by POST with a JSON body, reads the JSON
 * code and, on 0 (usually with a positive main version too), writes results through
 * NoteNativeDBHelper. synchronizeNotes and synchronizeNotesByReplaceDisk match cloud and local
 * groups by uuid into work lists, then reconcile each group's notes. Attachment uploads pass
 * through uploadNoteAllFile, uploadNoteContentFile, uploadFile and uploadFileByHash, sharing the
 * static newImgName and mCloudNoteContentsBean.
 */
package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evvevex.cloudstorage.bean.CloudMainVersionBean;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.tasks.http.CustomMultipartEntity;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and builds its own HttpClient for each request,
 * so nothing is pooled between calls.
 */
public class NoteCheckForServerUtil {
	private static CommonLog log = LogFactory.createLog("NoteCheckForServerUtil");
	private static final String TAG = "NoteCheckForServerUtil";
	
	/**
	 * Returned where a loop or step sees task.isCancelled() before starting more work; the sync
	 * methods hand it straight back up, so callers can tell a cancel apart from a server code or
	 * -1.
	 */
	public static final int TASK_CANCEL_INDEX = -10000;
	/**
	 * Bare file name (the text after the last '/') of the path the server returns for an uploaded
	 * or hash-matched file, later written into the note's content JSON by renameImg. It is
	 * replaced only when the server returns a non-empty path, otherwise it keeps the previous
	 * value.
	 */
	private static String newImgName;
	/**
	 * The note whose attachments are being uploaded; uploadNoteAllFile points it at that note so
	 * renameImg, which receives only an index, knows which content JSON to edit and the upload
	 * loop can save the edited note.
	 */
	private static CloudNoteContentsBean mCloudNoteContentsBean = new CloudNoteContentsBean();
	/**
	 * Sends a GET with 60-second connect and read timeouts and returns the body only for HTTP 200;
	 * any other status or any exception yields null, which every caller here treats as failure.
	 * The body is read before the status test, so an error body is read and then dropped. An
	 * IllegalStateException additionally sets SysApp.LOGIN_STATE to -10 before null is returned.
	 */
	public static String getRequest(String url) {
		String result = "";
		// 发送请求
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				60000);
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			result = EntityUtils.toString(httpResponse.getEntity());
			log.v("response Code ------ " + code);
			if (code == 200) {
				return result;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		    SysApp.LOGIN_STATE = -10;
        } catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/** 比较 当前分组 V  与服务器分组V  并且分别按情况进行处理
	 * @param context
	 * @param groupBean 本地分组信息
	 * @return
	 */
	public static int groupCompareInfoForServer(Context context, CloudNoteGroupBean groupBean, boolean changeParentV, boolean isDel){
		// Returns -1 when the request fails, the reply is not JSON or the main version is not
		// positive; the server code when it is not 0; otherwise 0 or 1. Outside the isDel branch,
		// 1 means the cloud group had a later server update time and was written to the local row:
		// local time 100 against cloud 120 gives 1, while 120 against 120 or 130 against 120 give
		// 0 and leave the DB untouched.
		String apiName = "/getNoteGroupVersion";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("group_uuid",  groupBean.getUuid()));

        // The pairs are URL-encoded as UTF-8 and appended after '?'; the sign value is computed by
        // StringUtil.getSignStr from the API name only, the same pattern every GET call in this
        // class follows.
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
		int compareResult = -1;
		String responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
		log.v("response--------" + responseMessage+ "   ---- native --group_Version:"+groupBean.getServerUpdateTime());
		if (responseMessage!= null) {
			try {
				JSONObject wholeObject = new JSONObject(responseMessage);
				int j = NoteJsonUtil.getCode(wholeObject);
				if (j == 0) {
					CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
					if (mainBean.getMainVersion() > 0) {
						CloudNoteGroupBean cloudBean = new CloudNoteGroupBean();
						NoteJsonUtil.getGroupVersionInfoFromJson(wholeObject, cloudBean);
						// In the isDel branch, name and version are changed only on the bean, with
						// no DB write. The cloud's name is taken only when the cloud changed the
						// group since (1); otherwise the local name (a rename) is kept for the
						// request that follows.
						if (isDel) {
							if (groupBean.getGroupName().equals(cloudBean.getGroupName())) {
								compareResult = 0;
							} else {
								if(groupBean.getServerUpdateTime() == cloudBean.getServerUpdateTime()
										&& groupBean.getGroupVersion() == cloudBean.getGroupVersion()) {
									compareResult = 0;
								} else {
									compareResult = 1;
									groupBean.setGroupName(cloudBean.getGroupName());
								}
							}
							// Runs in both isDel cases, so the caller's bean always leaves with
							// the cloud's group version, even when 0 is returned and the local
							// name is kept.
							groupBean.setGroupVersion(cloudBean.getGroupVersion());
						} else {
							// 云盘信息版本大--以云盘信息为基准
							if(groupBean.getServerUpdateTime() < cloudBean.getServerUpdateTime()){
								// groupBean is refilled from the same reply JSON rather than
								// copied from cloudBean, and its state is set to 0 before the row
								// is saved; the main version is written only when changeParentV is
								// set, and synchronizeNotes passes false.
								NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
								groupBean.setState(0);
								NoteJsonUtil.getGroupVersionInfoFromJson(wholeObject, groupBean);
								dbHelper.updateNoteGroup(groupBean);
								if (changeParentV) {
									dbHelper.updateMainVersionAndTime(mainBean.getMainVersion(), mainBean.getUpdateTime());
								}
								compareResult = 1;
							}  else {
								compareResult = 0;
							}
						}
					}
				} else {
					compareResult = j;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return compareResult;
	}

	/** 比较 当前笔记 V  与服务器笔记V  并且分别按情况进行处理
	 * @param context
	 * @param note 本地笔记信息
	 * @return
	 */
	//返回值
	// 0 需要下载
	// -1 其他
	// 1 不用下载
	public static int checkOneNoteForServer(Context context, CloudNoteContentsBean note){
		// Besides the cases in the header, -1 is also returned when the main version is not
		// positive, and when the cloud copy is newer but either clearNoteContentAboutCloudInfo or
		// addOneNoteContents fails; both must succeed for 0. A non-zero server code is returned as
		// is.
		int needLocal = -1;
		String apiName = "/getNoteVersion";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("note_uuid",  note.getUuid()));

        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
		String responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
		log.v("response--------" + responseMessage+ "   ---- native --note_Version:"+note.getServerUpdateTime());
		if (responseMessage!= null) {
			try {
				JSONObject wholeObject = new JSONObject(responseMessage);
				int j = NoteJsonUtil.getCode(wholeObject);
				if (j == 0) {
					CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
					if (mainBean.getMainVersion() > 0) {
						// Strictly greater: with local 150 and cloud 150 the note counts as
						// current and 1 is returned.
						if (NoteJsonUtil.getNoteServerUpdateTime(wholeObject) > note.getServerUpdateTime()) { // 云盘笔记更新时间大于本地笔记更新时间
							NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
							if(NoteJsonUtil.clearNoteContentAboutCloudInfo(note)){
								if(dbHelper.addOneNoteContents(note)>0){
									needLocal = 0;
								}
							}
						}  else {
							needLocal = 1;
						}
					}
				} else {
					needLocal = j;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return needLocal;
	}
	/** 一键同步中  将笔记信息 添加至服务器
	 * @param context
	 * @param note 本地笔记信息
	 * @return
	 */
	//返回值
	// 0 成功
	// -1 其他
	// 其他见json返回code值
	public static int addOneNoteForServer(Context context, CloudNoteContentsBean note, boolean reSetInfo, AsyncTask task){
		// Attachments go up first; a non-zero code, including TASK_CANCEL_INDEX or -1 for a
		// missing local file, returns before /createNote is called. On success uploadNoteAllFile
		// has already stored the collected file ids on the note through setFileIds.
		int upLoadFileCode = uploadNoteAllFile(context, note, reSetInfo, task);  // 上传附件
		if(upLoadFileCode != 0){  //返回0  or  文件不用上传
			return upLoadFileCode;
		}
		String code = "-1";
		String apiName = "/createNote";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("note_uuid",  note.getUuid()));
		paramsBasic.add(new BasicNameValuePair("group_uuid",  note.getGroupUUID()));
		paramsBasic.add(new BasicNameValuePair("server_update_time", String.valueOf(note.getServerUpdateTime())));
		//处理版本
		if (reSetInfo) {
			// Within this class a true reSetInfo comes only from compareNoteByReplaceDisk, which
			// may have raised snycVersion by one beforehand; synchronizeNotes and
			// compareCloudAndNativeNote pass false and send neither value.
			paramsBasic.add(new BasicNameValuePair("version", String.valueOf(note.getSnycVersion())));
			paramsBasic.add(new BasicNameValuePair("server_create_time", String.valueOf(note.getServerCreateTime())));
		}
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
		int j = -1;
		// Identity and version fields travel in the URL query, while the note itself goes in the
		// POST body as JSON.
		HttpPost postMethod = new HttpPost(cloudTerminal+ "?"+paramsJson);
        try {
        	String submitJson = NoteJsonUtil.getAddNoteJson(note);
			log.v("submitJson ----"+ submitJson);
			// A null JSON from getAddNoteJson skips the request entirely and the method returns
			// -1.
			if(submitJson!=null){
				submitJson = UnicodeUtil.chinaToUnicode(submitJson);
				log.d(submitJson);
				StringEntity se = new StringEntity(submitJson, HTTP.UTF_8); 
	            postMethod.setEntity(se);
	            HttpClient httpClient = new DefaultHttpClient();
	            httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
	            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
	            HttpResponse httpResponse = httpClient.execute(postMethod);
	            int state = httpResponse.getStatusLine().getStatusCode();
	            String responseJson = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8); 
	            log.v("state:---------:"+state+"     ---- response"+responseJson);
	            if (state == 200) {
	            	log.v("   ---- native --note_Version:"+note.getServerUpdateTime());
	            	try {
						JSONObject wholeObject = new JSONObject(responseJson);
						j = NoteJsonUtil.getCode(wholeObject);
						if(j == 0){
							CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
							// Code 0 with a non-positive main version leaves code at "-1"; only a
							// positive one copies the server reply into the note and saves it with
							// updateOneNoteByAdd.
							if (mainBean.getMainVersion() > 0) {
								NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
								NoteJsonUtil.getAddNoteResultFromJson(wholeObject, note);
								dbHelper.updateOneNoteByAdd(note);
								code = "0";
							}
						}
						else{
							code = j + "";
						}
				   } catch (JSONException e) {
						e.printStackTrace();
				   }
                } 
			}
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		// code is kept as a string so a server code j round-trips through j + ""; any path that
		// sets nothing else returns -1, including network errors, non-200 replies and unparseable
		// JSON.
		return Integer.valueOf(code).intValue();
	}

	/** 一键同步中  将笔记信息 修改至服务器
	 * @param context
	 * @param note 本地笔记信息
	 * @return
	 */
	//返回值
	// 0 成功
	// -1 其他
	// 其他见json返回code值
	public static int modifyOneNoteForServer(Context context, CloudNoteContentsBean note, boolean reSetInfo, AsyncTask task){
		// Same attachment step as addOneNoteForServer; any non-zero code stops before /modifyNote
		// is called.
		int upLoadFileCode = uploadNoteAllFile(context, note,  reSetInfo, task);  // 上传附件
		if(upLoadFileCode != 0){  //返回0  or  文件不用上传
			return upLoadFileCode;
		}
		String code = "-1";
		// Unlike /createNote, no group_uuid or server_create_time is sent; reSetInfo adds only the
		// version.
		String apiName = "/modifyNote";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("note_uuid",  note.getUuid()));
		paramsBasic.add(new BasicNameValuePair("server_update_time", String.valueOf(note.getServerUpdateTime())));
		if (reSetInfo) {
			paramsBasic.add(new BasicNameValuePair("version", String.valueOf(note.getSnycVersion())));
		}
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
		HttpPost postMethod = new HttpPost(cloudTerminal+ "?"+paramsJson);
		int j = -1;
        try {
        	log.v("bean.getContentArrayStr() ----"+ note.getContentArrayStr());
        	String submitJson = NoteJsonUtil.getUpdateNoteJson(note);
			log.v("submitJson ----"+ submitJson);
			if(submitJson!=null){
				submitJson = UnicodeUtil.chinaToUnicode(submitJson);
				StringEntity se = new StringEntity(submitJson, HTTP.UTF_8); 
	            postMethod.setEntity(se);
	            // 发送请求
	            HttpClient httpClient = new DefaultHttpClient();
	            httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
	            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
	            HttpResponse httpResponse = httpClient.execute(postMethod);
	            int state = httpResponse.getStatusLine().getStatusCode();
	            String responseJson = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8); 
	            log.v("code:---------:"+state+"----<>------response--------"+responseJson);
	            if (state == 200) {
	            	log.v("   ---- native --group_Version:"+note.getServerUpdateTime());
	            	try {
						JSONObject wholeObject = new JSONObject(responseJson);
						j = NoteJsonUtil.getCode(wholeObject);
						if(j == 0){  //将云盘修改时间存本地
							CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
							// On success the reply is parsed with the same helper as creation, the
							// note is marked state 0 and stored with updateNote rather than
							// updateOneNoteByAdd.
							if (mainBean.getMainVersion() > 0) {
								NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
								NoteJsonUtil.getAddNoteResultFromJson(wholeObject, note);
								note.setState(0);
								dbHelper.updateNote(note);
								code = "0";
							}
						}
						else{
							code = j + "";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                } 
			}
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return Integer.valueOf(code).intValue();
	}

	/**删除某笔记 （本地和服务器）
	 * @param context
	 * @param note
	 * @return 0 成功   -1 其他   其他见json返回code值
	 */
	public static int deleteOneNote(Context context, CloudNoteContentsBean note, boolean changeParentV, boolean isDel){
		// The local row is removed only after the server answers code 0; a failed request (-1) or
		// a server code leaves it in place. Unlike the add and modify calls, the main version in
		// the reply is not checked before the local delete. isDel adds the note's snycVersion to
		// the request.
		int code = -1;
		String apiName = "/deleteNote";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("note_uuid",  note.getUuid()));
		paramsBasic.add(new BasicNameValuePair("server_update_time", String.valueOf(note.getServerUpdateTime())));
		if (isDel) {
			paramsBasic.add(new BasicNameValuePair("version", String.valueOf(note.getSnycVersion())));
		}
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
        log.v("response--------" + responseMessage);
        try {
        	if (responseMessage!= null) {
				JSONObject wholeObject = new JSONObject(responseMessage);
				int j = NoteJsonUtil.getCode(wholeObject);
				if (j== 0) {
					NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
					dbHelper.deleteOneNote(note);
					// With changeParentV the group version and time and the main version are taken
					// from the reply; synchronizeNotes and compareCloudAndNativeNote pass false.
					if (changeParentV) {
						CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
						dbHelper.updateGroupVersionAndTime(note.getGroupUUID(), NoteJsonUtil.getGroupVersion(wholeObject), NoteJsonUtil.getGroupUpdateTime(wholeObject));
						dbHelper.updateMainVersionAndTime(mainBean.getMainVersion(), mainBean.getUpdateTime());
					}
					//删除本地缓存
					if(NoteJsonUtil.getNoteContentTypeList(note)){
						for(NoteContentType typeBean : note.getContentList()){
							if (typeBean.getContentType() != 1){
								// Entries with a server file id are stored relative to
								// LOCAL_ROOT_FLODER: root /sdcard/app and content /.notes/a.jpg
								// give /sdcard/app/.notes/a.jpg. The file is deleted only if its
								// canonical path stays under the root, so content such as /../x is
								// left on disk.
								String path = SysApp.LOCAL_ROOT_FLODER + typeBean.getContent();
								if(typeBean.getFileId() > 0){ 
									File file = new File(path);
									boolean inside = false;
									try {
										inside = isInsideFolder(SysApp.LOCAL_ROOT_FLODER, path);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									if(inside && file.exists()){
										file.delete();
									}
								}
								else{
									// Entries without a file id hold a full local path and are
									// deleted only when their parent folder is canonically the
									// LOCAL_NOTE_CACHE folder itself, not a subfolder of it.
									path = typeBean.getContent();
									File file = new File(path);
									boolean flag = false;
									try {
										flag = testCanonicalFile(file.getParentFile().getAbsolutePath(), SysApp.LOCAL_NOTE_CACHE);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									if (flag && file.exists()) {
										file.delete();
									}
								}
							}
						}
					}
					// 0 is returned even when a file could not be deleted; file cleanup never
					// changes the result.
					code = 0;
				} else {
					code = j;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return code;
	}
	
	/**分页获取该分组的笔记
	 * @param
	 * @param groupBean 当前分组
	 * @return List<CloudNoteContentsBean>
	 */
	public static List<CloudNoteContentsBean> getNotesByGroup(Context context, CloudNoteGroupBean groupBean, int offset, int count){
		// Fetches one page of a group's notes starting at offset with at most count entries.
		// Returns null on a failed request, bad JSON, a non-zero code or a non-positive main
		// version; otherwise whatever NoteJsonUtil.getNoteListFromJson builds for this group's
		// uuid.
		List<CloudNoteContentsBean> noteLists = null;
		String apiName = "/getNotes";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		paramsBasic.add(new BasicNameValuePair("limit", String.valueOf(count)));
		paramsBasic.add(new BasicNameValuePair("group_uuid",groupBean.getUuid()));
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
        log.v("response--------" + responseMessage);
        try {
			if (responseMessage!= null) {
				JSONObject wholeObject = new JSONObject(responseMessage);
				int j = NoteJsonUtil.getCode(wholeObject);
				if (j== 0) {
					CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
					if (mainBean.getMainVersion() > 0) {
						noteLists = NoteJsonUtil.getNoteListFromJson(wholeObject, groupBean.getUuid());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return noteLists;
	}

	/**
	 * Appends every cloud note of a group to list by requesting pages of 20 and recursing with the
	 * offset advanced by the page size while a page comes back full. For 45 notes it asks at
	 * offsets 0, 20 and 40, gets 20, 20 and 5, and returns 0 with 45 entries; with exactly 40 a
	 * third request is made. The two list.size() branches run the same steps. A null page gives
	 * -1, or TASK_CANCEL_INDEX if the task was cancelled, and pages already appended stay in list.
	 */
	public static int getAllNotesByGroup(Context context, CloudNoteGroupBean bean, List<CloudNoteContentsBean> list, int offset, AsyncTask task){
		int code = 0;
		int num = 20;
		if (list.size() <= 0) {
			List<CloudNoteContentsBean> mlist = NoteCheckForServerUtil.getNotesByGroup(context, bean, offset, num);
			if (mlist != null && !task.isCancelled()) {
				list.addAll(mlist);
				if (mlist.size() >= num) {
					code = getAllNotesByGroup(context, bean, list, offset + mlist.size(), task);
				}
			} else {
				if (task.isCancelled()){
					code = TASK_CANCEL_INDEX;
				} else {
					code = -1;
				}
			}
		} else {
			List<CloudNoteContentsBean> mlist = NoteCheckForServerUtil.getNotesByGroup(context, bean, offset, num);
			if (mlist != null && !task.isCancelled()) {
				list.addAll(mlist);
				if (mlist.size() >= num) {
					code = getAllNotesByGroup(context, bean, list, offset + mlist.size(), task);
				}
			} else {
				if (task.isCancelled()){
					code = TASK_CANCEL_INDEX;
				} else {
					code = -1;
				}
			}
		}
		return code;
	}

	/** 将当前笔记转移到别的分组
	 * @param
	 * @param bean 待转移笔记
	 * @return int 0 成功  ；-1 其他原因 ； 其他见json返回code值
	 */
	public static int moveNoteToOtherGroup(Context context, CloudNoteContentsBean bean, CloudNoteGroupBean groupBean){
		// bean must carry both its current group uuid and the target from getToGroupUUID. After
		// code 0 and a positive main version the note is moved locally, then the source and target
		// groups each get the version and time the reply lists for them and the main version is
		// stored; a non-positive main version leaves code -1 with no local change.
		int code = -1;
		String apiName = "/moveNote";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("note_uuid",  bean.getUuid()));
		paramsBasic.add(new BasicNameValuePair("from_group_uuid",  bean.getGroupUUID()));
		paramsBasic.add(new BasicNameValuePair("to_group_uuid",  bean.getToGroupUUID()));
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----" + cloudTerminal);
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal + "?" + paramsJson);
        log.v("response--------" + responseMessage);
        if (responseMessage!= null) {
			try {
				JSONObject wholeObject = new JSONObject(responseMessage);
				int j = NoteJsonUtil.getCode(wholeObject);
				if (j == 0) {
					NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
					CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
					if (mainBean.getMainVersion() > 0) {
						dbHelper.moveOneNoteToOtherGroup(bean);
						// 更新parentV info  
						dbHelper.updateGroupVersionAndTime(bean.getGroupUUID(), NoteJsonUtil.getFromGroupVersion(wholeObject), NoteJsonUtil.getFromGroupUpdateTime(wholeObject));
						dbHelper.updateGroupVersionAndTime(bean.getToGroupUUID(), NoteJsonUtil.getToGroupVersion(wholeObject), NoteJsonUtil.getToGroupUpdateTime(wholeObject));
						dbHelper.updateMainVersionAndTime(mainBean.getMainVersion(), mainBean.getUpdateTime());
						code = 0;
					}
				} else {
					code = j;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return code;
	}
	/**
	 * 上传笔记文件
	 */
	private static int uploadNoteAllFile(Context context, CloudNoteContentsBean bean,  boolean reSetInfo, AsyncTask task) {	
		List<NoteContentType> typeList;
		if(bean.getContentList() == null){
			NoteJsonUtil.getNoteContentTypeList(bean);
		}  
		mCloudNoteContentsBean = bean;
		typeList = bean.getContentList();
		int code = 0;
		if(typeList.size() > 0){
			NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
			List<Integer> fileIdLists = new ArrayList<Integer>();
			int fileIndex = 1;
			for(NoteContentType typeBean : typeList){
				if (task.isCancelled()) {
					code = TASK_CANCEL_INDEX;
					break;
				}
				// Type 1 entries are skipped and do not advance fileIndex, so fileIndex counts
				// only attachment entries: with types 1, 2, 1, 3 the second and fourth entries get
				// indexes 1 and 2.
				if (typeBean.getContentType() != 1){
					log.e("upload path:" + typeBean.getContent());
					// A positive file id, or content starting with /.note (which also matches
					// /.notes/...), marks the attachment as already on the server; it is not sent,
					// but its id still goes into fileIdLists.
					if(typeBean.getFileId() <= 0 && !typeBean.getContent().startsWith("/.note")){
						code = uploadNoteContentFile(context, typeBean, reSetInfo, task);
						if(code!=0){
							log.e("upload err:" + code);
							break;
						}
						NoteJsonUtil.getNoteContentTypeJson(mCloudNoteContentsBean);
						renameImg(fileIndex);
						dbHelper.updateNote(mCloudNoteContentsBean);
					}
					// fileIndex also advances for attachments that were not sent, keeping it
					// aligned with the img_N keys that renameImg edits.
					fileIndex ++;
					fileIdLists.add(typeBean.getFileId());
				}
			}
			// On the first failure or cancel the loop breaks and the note keeps its previous file
			// ids; the caller then returns that code without creating or modifying the note.
			if(code == 0){
				bean.setFileIds(NoteJsonUtil.getFileIdsJson(fileIdLists));
			}
		}
		return code;
	}
	
	/**
	 * Replaces the value under img_<fileIndex> in the note's content-array JSON with newImgName, a
	 * bare file name with no folders. Indexes above 3 return at once, and nothing happens when
	 * newImgName is empty. For fileIndex 2 and newImgName b.jpg, {"img_2":"/x/a.jpg"} becomes
	 * {"img_2":"b.jpg"}. A missing key makes getString throw a JSONException, which is caught and
	 * leaves the JSON unchanged; oldName is only logged.
	 */
	private static void renameImg(int fileIndex) {
		log.i("rename:" + newImgName);
		if(fileIndex > 3){
			return;
		}
		if (!TextUtils.isEmpty(newImgName)) {
			try {
				JSONObject jsonObj = new JSONObject(mCloudNoteContentsBean.getContentArrayStr());
				String oldNameWithPath = jsonObj.getString("img_" + fileIndex);
				String oldName = oldNameWithPath.substring(oldNameWithPath.lastIndexOf("/") + 1);
				log.i("oldname:" + oldName);
				jsonObj.put("img_" + fileIndex, newImgName);
				mCloudNoteContentsBean.setContentArrayStr(jsonObj.toString());
			}  catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 上传笔记内容文件
	 */
	public static int uploadNoteContentFile(Context context, NoteContentType bean, boolean reSetInfo,AsyncTask task) {
		// Chooses the server path and uploads one attachment through uploadFile. With reSetInfo
		// the server path equals the local path; otherwise it is .notes/. plus the current time in
		// seconds, an underscore and the file name, so /sdcard/tmp/pic.png at 1234567890123 ms
		// becomes .notes/.1234567890_pic.png. A missing file returns 0 when reSetInfo is set,
		// leaving the attachment without a file id, and -1 otherwise.
		String path = bean.getContent();
		String cloudRelaPath = ".notes/";
		File file = new File(path);
		if(reSetInfo){
			cloudRelaPath = path;  //云盘路径与本地文件路径相同
		}
		else{
			cloudRelaPath += ("."+(System.currentTimeMillis() / 1000) + "_" + path.substring(path.lastIndexOf("/") + 1));
		}
		int code = 0;
		if (!file.exists()) {
			if (reSetInfo) {
				// 文件不存在时跳过
			} else {
				log.e("file not exist! file path:" + path);
				code = -1;
			}
		} else {
			code = uploadFile(context, cloudRelaPath, path, bean, task);
		}	
		return code;
	}


	/**
	 * True when both paths resolve to the same canonical file, so /a/b/../c matches /a/c; a
	 * subfolder never matches its parent. The flag is also printed to standard output.
	 */
	protected static boolean testCanonicalFile(String path, String path1) throws IOException {
		File f1 = new File(path);
		File f2 = new File(path1);
		boolean flag = f1.getCanonicalFile().equals(f2.getCanonicalFile());
		System.out.println(flag);
		return flag;
	}

	/**
	 * True when path resolves canonically to base itself or to something under it. The separator
	 * is appended before the prefix test, so base /data/root accepts /data/root/x and
	 * /data/root/a/../x but rejects /data/rootx/y.
	 */
	private static boolean isInsideFolder(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * 上传文件  文件上传有两步  1.询问用户/云盘一键同步当前hash值是否在服务器存在 -- uploadFileByHash
	 * 							   2.调其uploadFile接口上传文件
	 * @param context
	 * @param remotepath  服务器端相对路径，也是文件在云盘文件系统中的绝对路径，同名文件将被覆盖
	 * @param localpath   本地文件存储路径，需要先在本地sd卡中存储
	 * @param typeBean  该文件云盘回应bean信息
	 * @return
	 */
	private static int uploadFile (Context context, String remotepath, String localpath,NoteContentType typeBean, AsyncTask task) {
		// The file's hash and length are taken first and the length stored on typeBean.
		// uploadFileByHash returning 0 means nothing is sent; 2027 is the only reply that leads to
		// the real upload, and any other non-zero code is returned unchanged.
		int code = -1; // -1 其他  0 成功    ErrorMess 错误信息
		//一键同步文件hash    查询文件hash值在服务器端是否存在
		try {
			String fileHash = StringUtil.getFileSHA(localpath);
			File  fileNative = new  File(localpath);
			long totalSize = fileNative.length();
			typeBean.setTotalSize(totalSize);
			code = uploadFileByHash(context, fileHash, remotepath, typeBean, task);
			if(code != 0){ 
				if (code == 2027) {
					code = -1;
					//真实上传   
					StringBuffer sb = new StringBuffer();
					// The upload signature is computed over the string /uploadFile? plus the
					// encoded remote path; the same buffer is then cleared and reused to build the
					// full request URL with offset 0, the total size and over_write=true.
					sb.append("/uploadFile?");
					sb.append(StringUtil.getEncodeStr(remotepath));
					String url = sb.toString();
					sb.delete(0, sb.length());
					sb.append(SysApp.currentAccount.getCloudTerminalURL());
					sb.append("/uploadFile?");
					sb.append("access_token=").append(SysApp.currentAccount.getToken());
					sb.append("&sign=").append(StringUtil.getUploadSignStr(url, context));
					sb.append("&path=/").append(StringUtil.getEncodeStr(remotepath));
					sb.append("&hash=").append(fileHash);
					sb.append("&offset=").append(0);
					sb.append("&size=").append(totalSize);
					sb.append("&user_id=").append(SysApp.currentAccount.getUserId());
					sb.append("&over_write=true");
					String request = sb.toString();
					log.v("request path::" + remotepath);
					final HttpClient httpClient = new DefaultHttpClient();
					HttpContext httpContext = new BasicHttpContext();
					HttpPost httpPost = new HttpPost(request);
					try {
						// The listener is called as the multipart body is written; when the task
						// is cancelled mid-transfer it shuts down the client's connection manager,
						// and any exception from the aborted request is caught below with code
						// still -1.
						CustomMultipartEntity.ProgressListener listener = new CustomMultipartEntity.ProgressListener() {
								@Override
								public void  transferred( long  num) {
									if(task.isCancelled()){
									    httpClient.getConnectionManager().shutdown(); 
									}
								}
						};
						// A cancel seen before the body is built returns TASK_CANCEL_INDEX without
						// sending anything.
						if (task.isCancelled()) {
							code = TASK_CANCEL_INDEX;
						} else {
							CustomMultipartEntity multipartContent = new CustomMultipartEntity(listener);
							File localFile = new File(localpath);
							multipartContent.addPart("data", new FileBody(localFile));  
							httpPost.setEntity(multipartContent);
							HttpResponse response = httpClient.execute(httpPost, httpContext);  
							String serverResponse = EntityUtils.toString(response.getEntity());
							int statusCode = response.getStatusLine().getStatusCode();
							log.v("code:"+statusCode);
							if (statusCode == 200) {
								log.v("serverResponse:" + serverResponse);
						    	// A 200 reply with a non-zero JSON code returns that code; a
						    	// non-200 status keeps -1.
						    	code = NoteJsonUtil.getCode(new JSONObject(serverResponse));
						    	if(code == 0) { // 保存待同步文件路径 数据判断处理
							    	// getFileTypeInfo fills typeBean from the reply, and
							    	// typeBean.getContent() is then read as a path relative to
							    	// LOCAL_ROOT_FLODER; a result of 0 or less turns the success
							    	// into -1.
							    	if (NoteJsonUtil.getFileTypeInfo(serverResponse, typeBean) > 0) {
							    		Log.v(TAG, "file_id = " + typeBean.getFileId() + "   size = " + totalSize+"   path = "+ typeBean.getContent());
							    		String newImgpath = NoteJsonUtil.getValue(serverResponse, "path");
							    		if(!TextUtils.isEmpty(newImgpath)){
						    				newImgName = newImgpath.substring(newImgpath.lastIndexOf("/")+1);
							    		}
							    		// The local copy step runs only when the server path
							    		// differs from the local one, which is never the case for
							    		// reSetInfo uploads because uploadNoteContentFile then
							    		// uses the local path, and only when root plus the new
							    		// content stays inside the root. The file is copied under
							    		// the root, creating .notes/ first if absent, and the
							    		// source is deleted when its content type is 4 or it sits
							    		// directly in LOCAL_NOTE_CACHE.
							    		if (!remotepath.equals(localpath)
							    				&& isInsideFolder(SysApp.LOCAL_ROOT_FLODER, SysApp.LOCAL_ROOT_FLODER + typeBean.getContent())) {
								    		File f = new File(SysApp.LOCAL_ROOT_FLODER+"/"+".notes/");
								    		if(!f.exists())
								    			FileUtil.createNewFolder(SysApp.LOCAL_ROOT_FLODER, ".notes/");
								    		FileUtil.copyFile(fileNative, new  File(SysApp.LOCAL_ROOT_FLODER + typeBean.getContent()));
								    		boolean flag = testCanonicalFile(fileNative.getParentFile().getAbsolutePath(), SysApp.LOCAL_NOTE_CACHE);
								    		log.v("parent path -----  -- " + flag);
								    		if (typeBean.getContentType() == 4 || flag) { //删除本地录音或缓存文件
								    			if (fileNative.exists())
								    				fileNative.delete();
								    		}
							    		}
							    	} else {
							    		log.e("code:" + code);
							    		code = -1;
							    	}
						    	}
							}
						}
					} catch (Exception e) {
						// Exceptions are only logged; code keeps whatever value it held when the
						// exception was thrown.
						log.e("Exception:" + e);
					} 
				} else {
					log.i("uploadFileByHash: not exist. code:" + code);
				}
			}
			else {
				//一键同步方式 文件已经存在  不需要真实上传到云盘
				log.i("uploadFileByHash: file exist");
			}
		} catch (IOException e1) {
			log.e("e1:" + e1);
		}
		return code;
	}
	
	/***
	 * 检查是否已存在同hash值的文件
	 * @param context
	 * @param hashCode
	 * @param path
	 * @param typeBean
	 * @return
	 */
	private static int uploadFileByHash(Context context, String hashCode, String path, NoteContentType typeBean, AsyncTask task) {
		StringBuffer sb = new StringBuffer();
		sb.append("/uploadFileByHash?");
		sb.append(StringUtil.getEncodeStr(path));
		sb.delete(0, sb.length());
		// Asks whether a file with this hash exists, sending the same path, hash and over_write
		// fields as the real upload but signing the bare path. Returns the server's non-zero code
		// (uploadFile acts only on 2027); 0 when the code is 0 and the reply describes the file,
		// filling typeBean and newImgName as a real upload does; and -1 for a non-200 status, an
		// exception, or code 0 without file details.
		sb.append(SysApp.currentAccount.getCloudTerminalURL());
		sb.append("/uploadFileByHash?");
		sb.append("access_token=");
		sb.append(SysApp.currentAccount.getToken());
		sb.append("&sign=");
		sb.append(StringUtil.getUploadSignStr(path, context));
		sb.append("&path=/");
		sb.append(StringUtil.getEncodeStr(path));
		sb.append("&hash=");
		sb.append(hashCode);
		sb.append("&user_id=");
		sb.append(SysApp.currentAccount.getUserId());
		sb.append("&over_write=true");
		String request = sb.toString();
		log.v("request path::" + path);
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(request);
		try {
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String serverResponse = EntityUtils.toString(response.getEntity());
			int code = response.getStatusLine().getStatusCode();
			log.v("code:" + code);
			if (code == 200) {
				JSONObject wholeObject = new JSONObject(serverResponse);
				// The code here is read with JSON2BeanManager.getCode, while every other reply in
				// this class goes through NoteJsonUtil.getCode.
				int resultCode = JSON2BeanManager.getCode(wholeObject);
				if (resultCode != 0) {
					return resultCode;
				}
				//存在相应文件，直接获取文件ID
				if (NoteJsonUtil.getFileTypeInfo(serverResponse, typeBean) > 0) {
					String newImgpath = NoteJsonUtil.getValue(serverResponse, "path"); //获取云盘返回的文件路径
					if(!TextUtils.isEmpty(newImgpath)){
						newImgName = newImgpath.substring(newImgpath.lastIndexOf("/")+1);
					}
					return resultCode;
				}
			}
			log.v("uploadFileByHash serverResponse:" + serverResponse);
		} catch (Exception e) {
			log.e("Exception:" + e);
		}
		return -1;
	}
	/**
	 * Reads the cloud's main version record. On a failed request, bad JSON or a non-zero code it
	 * returns the empty CloudMainVersionBean created at the start, so callers test
	 * getMainVersion() <= 0 to detect failure.
	 */
	public static CloudMainVersionBean getNotesVersion(Context context){
		CloudMainVersionBean mCloudMainVersionBean = new CloudMainVersionBean();
		String apiName = "/getNotesVersion";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
        log.v("response--------" + responseMessage);
        try {
			if (responseMessage!= null) {
				JSONObject wholeObject = new JSONObject(responseMessage);
				if (NoteJsonUtil.getCode(wholeObject)== 0) {
					mCloudMainVersionBean = NoteJsonUtil.getMainVersionInfo(wholeObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return mCloudMainVersionBean;
	}

	// -1 其他错误
	// 其他见json 返回code值
	public static int addCloudGroup(Context context, CloudNoteGroupBean groupBean, boolean changeParentV, boolean reSetInfo) {
		// Creates the group on the server. Returns -1 for no response, bad JSON or a non-positive
		// main version, the server code when non-zero, and 0 otherwise. With reSetInfo the request
		// carries version 1 and the local server_create_time, and nothing is written locally;
		// without it the reply is applied to groupBean, which is stored for the current user when
		// NoteJsonUtil reports a result to apply.
		String apiName = "/createNoteGroup";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("group_name", groupBean.getGroupName()));
		paramsBasic.add(new BasicNameValuePair("group_uuid", groupBean.getUuid()));
		paramsBasic.add(new BasicNameValuePair("server_update_time", String.valueOf(groupBean.getServerUpdateTime())));
		paramsBasic.add(new BasicNameValuePair("client_create_time",  String.valueOf(groupBean.getClientCreateTime())));
		paramsBasic.add(new BasicNameValuePair("client_update_time",  String.valueOf(groupBean.getClientUpdateTime())));
		//处理版本
		if (reSetInfo) {
			paramsBasic.add(new BasicNameValuePair("version", String.valueOf(1)));
			paramsBasic.add(new BasicNameValuePair("server_create_time", String.valueOf(groupBean.getServerCreateTime())));
		}
		int code = 0;
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
        log.v("response--------" + responseMessage);
        if (responseMessage!= null) {
        	try {
	        	JSONObject wholeObject = new JSONObject(responseMessage);
				code = NoteJsonUtil.getCode(wholeObject);
				NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
				if (code == 0) {
					CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
					if (mainBean.getMainVersion() > 0){
						if (!reSetInfo) {   //一键同步时添加 本地增加至云盘，可以不处理vMain v
							boolean fileCloudId = NoteJsonUtil.getAddGroupResultFromJson(wholeObject, groupBean);
							if(fileCloudId){
								if (changeParentV) {
									groupBean.setState(0);
									CloudMainVersionBean localMainVersion = dbHelper.queryNotesVersion();
									// Example: local main version 7 and cloud 8 stores 8 with its
									// time; cloud 9 leaves the local value at 7.
									if (localMainVersion.getMainVersion()+1 == mainBean.getMainVersion()) {
                                        // 只更新云盘服务器连续版本
										dbHelper.updateMainVersionAndTime(mainBean.getMainVersion(), mainBean.getUpdateTime());
									}
								}
								groupBean.setUserId(dbHelper.getCurrentUserId());
								dbHelper.updateNoteGroup(groupBean);
								code = 0;
							}
						}
					} else {
						code = -1;
					}  
				}
        	}catch (JSONException e) {	
				e.printStackTrace();
				code = -1;
			}
        }else{
			code =  -1;
		}
		return code;
	}
	
	/** 修改改分组
	 * @param groupBean
	 */
	public static int modifyCloudGroup(Context context, CloudNoteGroupBean groupBean, boolean changeParentV,boolean reSetInfo){
		// Renames the group on the server using the name in groupBean. On code 0 with a positive
		// main version the reply is applied to groupBean and the row saved; with changeParentV the
		// state is also set to 0 and the main version stored. A missing response, bad JSON or
		// non-positive main version give -1; a server code is returned as is. synchronizeNotes
		// calls it with both flags false.
		String apiName = "/modifyNoteGroupName";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("group_name", groupBean.getGroupName()));
		paramsBasic.add(new BasicNameValuePair("group_uuid", groupBean.getUuid()));
		paramsBasic.add(new BasicNameValuePair("server_update_time", String.valueOf(groupBean.getServerUpdateTime())));
		paramsBasic.add(new BasicNameValuePair("client_update_time",  String.valueOf(groupBean.getClientUpdateTime())));
		//处理版本
		if (reSetInfo) {
			paramsBasic.add(new BasicNameValuePair("version", String.valueOf(groupBean.getGroupVersion())));
		}
		int code = 0;
	    String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
	    String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
	    String responseMessage = "";
	    responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
	    log.v("response--------" + responseMessage);
	    if (responseMessage!= null) {
	    	try {
	        	JSONObject wholeObject = new JSONObject(responseMessage);
				code = NoteJsonUtil.getCode(wholeObject);
				if (code == 0) {
					CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
					if (mainBean.getMainVersion() > 0) {
						NoteJsonUtil.getModifyGroupResultFromJson(wholeObject, groupBean);
						NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
						if (changeParentV) {
							groupBean.setState(0);
							dbHelper.updateMainVersionAndTime(mainBean.getMainVersion(), mainBean.getUpdateTime());
						}
						dbHelper.updateNoteGroup(groupBean);
					} else {
						code = -1;
					}
				}	
	    	}catch (JSONException e) {
				e.printStackTrace();
				code = -1;
			}
	    }else{
	    	code =  -1;
	    }
	    return code;
	}
	
	/** 删除某分组
	 * @param context
	 * @param groupBean
	 */
	public static int deleteCloudGroup(Context context, CloudNoteGroupBean groupBean, boolean changeParentV,boolean reSetInfo){
		// Deletes the group on the server, then locally through deleteOneGroup after setting its
		// type to "delete"; the local step needs code 0 and a positive main version. reSetInfo
		// adds the group version to the request. A missing response, bad JSON or non-positive main
		// version give -1.
		int code = 0;
		String apiName = "/deleteNoteGroup";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("group_uuid", groupBean.getUuid()));
		paramsBasic.add(new BasicNameValuePair("server_update_time",  String.valueOf(groupBean.getServerUpdateTime())));
		//处理版本
		if (reSetInfo) {
			paramsBasic.add(new BasicNameValuePair("version", String.valueOf(groupBean.getGroupVersion())));
		}
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
        log.v("response-------  " + responseMessage);
        if (responseMessage!= null) {
			try {
				JSONObject wholeObject = new JSONObject(responseMessage);
				code = NoteJsonUtil.getCode(wholeObject);
				if(code == 0){
					CloudMainVersionBean mainBean = NoteJsonUtil.getMainVersionAndUpdateTime(wholeObject);
					if (mainBean.getMainVersion() > 0){
						NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
						groupBean.setType("delete");
						dbHelper.deleteOneGroup(groupBean);
						if (changeParentV) {
							dbHelper.updateMainVersionAndTime(mainBean.getMainVersion(), mainBean.getUpdateTime());
						}
					} else {
						code = -1;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				code = -1;
			}
        } else {
        	code =  -1;
        }
		return code;
	}
	
	/** 获取所有分组信息
	 * @return List<CloudNoteGroupBean>
	 */
	public static List<CloudNoteGroupBean> getNoteGroupsInfo(Context context){
		// Returns every cloud group as parsed by NoteJsonUtil, or null on a failed request, bad
		// JSON or a non-zero code; unlike most calls here, the main version is not consulted.
		List<CloudNoteGroupBean> cloudGroupList = null;
		String apiName = "/getNoteGroups";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal+ "?"+paramsJson);
        log.v("response--------" + responseMessage);
        try {
			if (responseMessage!= null) {
				JSONObject wholeObject = new JSONObject(responseMessage);
				if(NoteJsonUtil.getCode(wholeObject) == 0){
					cloudGroupList = NoteJsonUtil.getGroupListFromJson(wholeObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cloudGroupList;
	}

	public static int updateNoteGroupVersion(Context context, CloudNoteGroupBean groupBean){
		// POSTs a JSON body built from groupBean and returns the server code; nothing local
		// changes. -1 covers a null body, network errors, a non-200 status and an unparseable
		// reply.
		int code = -1;
		String apiName = "/updateNoteGroupVersion";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----"+ cloudTerminal);
        HttpPost postMethod = new HttpPost(cloudTerminal+ "?"+paramsJson);
        try {
        	String submitJson = NoteJsonUtil.getUpdateGroupVersionJson(groupBean);
			log.v("submitJson ----"+ submitJson);
			if(submitJson!=null){
				submitJson = UnicodeUtil.chinaToUnicode(submitJson);
				Log.d(TAG, submitJson);
				StringEntity se = new StringEntity(submitJson, HTTP.UTF_8); 
	            postMethod.setEntity(se);
	            HttpClient httpClient = new DefaultHttpClient();
	            httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
	            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
	            HttpResponse httpResponse = httpClient.execute(postMethod);
	            int state = httpResponse.getStatusLine().getStatusCode();
	            String responseJson = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8); 
	            log.v("code:---------:"+state+"     ---- response"+responseJson);
	            if (state == 200) {
	            	try {
						JSONObject wholeObject = new JSONObject(responseJson);
						code = NoteJsonUtil.getCode(wholeObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                } 
			}
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return code;
	}
	
	/**同步成功  更新vMain 等信息
	 * @param
	 * @return
	 */
	public static int  updateNotesVersion(Context context,CloudMainVersionBean cloudMainBean){
		// Pushes the given main version and update time to the server. On code 0 the reply must
		// carry a positive create time, which is copied into cloudMainBean before it is stored
		// locally with updateMainVersionInfo; otherwise -1. A missing response or bad JSON also
		// give -1.
		int code = -1;
		String apiName = "/updateNotesVersion";
		List<BasicNameValuePair> paramsBasic = new LinkedList<BasicNameValuePair>();
		paramsBasic.add(new BasicNameValuePair("access_token", SysApp.currentAccount.getToken()));
		String clientSign = StringUtil.getSignStr(apiName);
		paramsBasic.add(new BasicNameValuePair("sign", clientSign));
		paramsBasic.add(new BasicNameValuePair("user_id", String.valueOf(SysApp.currentAccount.getUserId())));
		paramsBasic.add(new BasicNameValuePair("version", String.valueOf(cloudMainBean.getMainVersion())));
		paramsBasic.add(new BasicNameValuePair("update_time", String.valueOf(cloudMainBean.getUpdateTime())));
        String paramsJson = URLEncodedUtils.format(paramsBasic, HTTP.UTF_8);
        String cloudTerminal = SysApp.currentAccount.getCloudTerminalURL() + apiName;
        log.v("url ----" + cloudTerminal);
        String responseMessage = "";
        responseMessage = getRequest(cloudTerminal + "?" + paramsJson);
        log.v("response--------" + responseMessage);
        if (responseMessage!= null) {
        	try {
        		JSONObject wholeObject = new JSONObject(responseMessage);
				code = NoteJsonUtil.getCode(wholeObject);
				if (code == 0) {
					long createTime = NoteJsonUtil.getMainNoteCreateTime(wholeObject);
					if (createTime > 0) {
						NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
						cloudMainBean.setCreateTime(createTime);
						dbHelper.updateMainVersionInfo(cloudMainBean);
					} else {
						code = -1;
					}
				}
        	}catch (JSONException e) {
				e.printStackTrace();
				code = -1;
			}
        }
		return code;
	}
	
	/** 文件夹 笔记一键同步 处理过程类
	 * @param
	 * @return int  return -10000 取消
	 */
	public static int synchronizeNotes(Context context, AsyncTask task){
		// Full two-way sync run in stages: match cloud and local groups by uuid into four lists,
		// delete groups on the server, reconcile the notes of groups both sides share, create
		// local-only groups on the server with their notes, download the notes of groups new or
		// newer in the cloud, then refresh the local group rows and record the cloud main version.
		// Any non-zero step code is returned at once, leaving earlier stages applied. Both group
		// lists must be non-empty, else -1.
		int asyncCode = 0;
		log.e("synchronizeNotes ");
		List<CloudNoteGroupBean> cloudGroupList = getNoteGroupsInfo(context);
		if (task.isCancelled()) {
			return TASK_CANCEL_INDEX;
		}
		if (cloudGroupList != null && cloudGroupList.size() > 0) {
			List<CloudNoteGroupBean> addCloudList = new ArrayList<CloudNoteGroupBean>();
			List<CloudNoteGroupBean> addNativeList = new ArrayList<CloudNoteGroupBean>();
			List<CloudNoteGroupBean> deleteCloudList = new ArrayList<CloudNoteGroupBean>();
			List<CloudNoteGroupBean> allCloudList = new ArrayList<CloudNoteGroupBean>();
			NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
			List<CloudNoteGroupBean> groupList = dbHelper.queryAllGroupList();
			if (groupList != null && groupList.size() > 0) {
				for (CloudNoteGroupBean mCloudGroupBean : cloudGroupList) {
					// Cloud groups whose server update time is 0 or less are skipped here and join
					// no list.
					if (mCloudGroupBean.getServerUpdateTime() > 0) {
						int listCount = groupList.size();
						log.v("本地分类 --- listCount " + groupList.size());
						if (listCount > 0) {
							for (int i=0; i< listCount; i++) {
								if (task.isCancelled()) {
									return TASK_CANCEL_INDEX;
								}
								CloudNoteGroupBean noteGroupBean = groupList.get(i);
								log.v("本地分类 ---name: " + noteGroupBean.getGroupName() + "local isDefault:" + noteGroupBean.isDefault() + "cloud isDefault:" + mCloudGroupBean.isDefault());
								if (mCloudGroupBean.getUuid().equals(noteGroupBean.getUuid())) {
									log.v("对比分组信息 --- cloud ID " + mCloudGroupBean.getUuid() + "--  na ID :" + noteGroupBean.getUuid());
									// Local data newer than the cloud for the same group aborts
									// the whole sync with -1 before any note work; groups handled
									// earlier in this loop may already have been written locally.
									if (mCloudGroupBean.getServerUpdateTime() < noteGroupBean.getServerUpdateTime()) { //异常   云盘数据不对
										log.v("云盘笔记更新时间小于本地云盘更新时间------------同步异常");
										return -1;
									} else if (mCloudGroupBean.getServerUpdateTime() == noteGroupBean.getServerUpdateTime()) {
										log.v(mCloudGroupBean.getServerUpdateTime() + " " + (mCloudGroupBean.getGroupVersion() > noteGroupBean.getGroupVersion()));
										// Same update time and a higher cloud group version: the
										// cloud name is stored and the group joins addNativeList,
										// whose notes are later downloaded without comparison.
										if (mCloudGroupBean.getGroupVersion() > noteGroupBean.getGroupVersion()) {
											noteGroupBean.setGroupName(mCloudGroupBean.getGroupName());
											dbHelper.updateNoteGroup(noteGroupBean);
											addNativeList.add(mCloudGroupBean);
										} else if (noteGroupBean.getState() == 1) {
											log.v("对比分组信息 --- cloud " + mCloudGroupBean.getGroupName() + "--  na -" + noteGroupBean.getId() + "   "+noteGroupBean.getUuid());
											// Local state 1: a differing name on a non-default
											// group is pushed to the server right away, and the
											// group joins allCloudList for note reconciliation
											// whatever the rename result.
											if (!noteGroupBean.isDefault()) {
												if (!noteGroupBean.getGroupName().equals(mCloudGroupBean.getGroupName())) {
													noteGroupBean.setState(1);
													int code = modifyCloudGroup(context, noteGroupBean, false, false);
													if (code != 0) {
														return code;
													}
												}
											}
											allCloudList.add(noteGroupBean);
										}  else if (noteGroupBean.getState() == -1) {  //本地删除
											// A locally deleted group is queued for server
											// deletion unless the cloud marks it default.
											if (!mCloudGroupBean.isDefault()) {
												deleteCloudList.add(mCloudGroupBean);
											}
										} else if (mCloudGroupBean.isDefault() && noteGroupBean.isDefault()) {
											// When both sides are default and no other case
											// applied, the group is reconciled only if
											// queryNoAccountDefaultNoteCount finds notes; it is
											// then marked state 1 and given the current user id.
											if (dbHelper.queryNoAccountDefaultNoteCount() > 0) {
												noteGroupBean.setState(1);
												noteGroupBean.setUserId(dbHelper.getCurrentUserId());
												dbHelper.updateNoteGroup(noteGroupBean);
												allCloudList.add(noteGroupBean);
											}
										}
									} else {
										// Cloud newer: a locally deleted group is replaced by the
										// cloud row under the old row's user id and its notes
										// downloaded; otherwise the cloud name is taken and the
										// notes are reconciled.
										if (noteGroupBean.getState() == -1) {
											dbHelper.deleteOneGroup(noteGroupBean);
											dbHelper.addUnAsyncNoteGroup(mCloudGroupBean, noteGroupBean.getUserId());
											addNativeList.add(mCloudGroupBean);
										} else {
											log.v("synchronizeNotes --- 云盘大于本地(需要比较后再进行) --  start");
											noteGroupBean.setGroupName(mCloudGroupBean.getGroupName());
											dbHelper.updateNoteGroup(noteGroupBean);
											allCloudList.add(noteGroupBean);
										}
								    }
								    // The matched local row is dropped and the scan stops, so
								    // afterwards groupList holds only local groups that no cloud
								    // group with a positive time matched.
								    groupList.remove(i);
								    break;
								}
								// Reached only when the last local entry was checked without a
								// match: the cloud group is added locally with state 1 for the
								// current account and its notes are downloaded later.
								if (i+1 == listCount) { //本地不存在
									mCloudGroupBean.setState(1);
									dbHelper.addUnAsyncNoteGroup(mCloudGroupBean, SysApp.currentAccount.getUserId());
									addNativeList.add(mCloudGroupBean);
								}
							}
						} else {
							mCloudGroupBean.setState(1);
							dbHelper.addUnAsyncNoteGroup(mCloudGroupBean, SysApp.currentAccount.getUserId());
							addNativeList.add(mCloudGroupBean);
						}
					}
				}
				log.v("synchronizeNotes --- groupList(native) --  start -------- "+ groupList.size());
				// Leftover local groups: a default one is reconciled; one with a server time and
				// state 1, or with no server time and not deleted, is created on the server; the
				// rest are deleted locally, so a row with a server time and state 0 is dropped.
				if (groupList.size() > 0) {
					for (CloudNoteGroupBean bean:groupList) {
						if(bean.isDefault()){
							bean.setState(1);
							dbHelper.updateNoteGroup(bean);
							allCloudList.add(bean);
						} else if (bean.getServerUpdateTime() > 0 && bean.getState() == 1) {
							bean.setState(1);
							dbHelper.updateNoteGroup(bean);
							addCloudList.add(bean);
						} else if (bean.getServerUpdateTime() <= 0 && bean.getState() != -1) {
							addCloudList.add(bean);
						} else {// 本地存在  云盘不存在
							bean.setType("delete");
							dbHelper.deleteOneGroup(bean);
						}
					}
				}
				log.v("synchronizeNotes --- deleteCloudList --  start");
				for (CloudNoteGroupBean bean:deleteCloudList) {
					if (task.isCancelled()) {
						return TASK_CANCEL_INDEX;
					}
					// changeParentV is true here, so each server delete also stores the returned
					// main version locally.
					asyncCode = deleteCloudGroup(context, bean, true, false);
					if (asyncCode != 0) {
						return asyncCode;
					} 
				}
				//---edit ---  CloudList
				log.v("synchronizeNotes - all -- edit ---  CloudList --  start");
				if (allCloudList.size() > 0) {
					for (CloudNoteGroupBean bean:allCloudList){
						if (task.isCancelled()) {
							return TASK_CANCEL_INDEX;
						}
						// Each shared group gets fresh lists: all cloud pages plus the local notes
						// for its uuid, and for the default group also the notes found by querying
						// with an empty group bean.
						List<CloudNoteContentsBean> allCloudNoteList = new ArrayList<CloudNoteContentsBean>();
						List<CloudNoteContentsBean> allNativeNoteList = new ArrayList<CloudNoteContentsBean>();
						asyncCode = getAllNotesByGroup(context, bean, allCloudNoteList , 0, task);
						if (asyncCode != 0) {
							return asyncCode;
						}
						List<CloudNoteContentsBean> natNoteList = dbHelper.queryNoteContentsList(bean, -1, true, bean.getUuid());
						if (natNoteList != null) {
							allNativeNoteList.addAll(natNoteList);
						}
						if (bean.isDefault()) {
							CloudNoteGroupBean noGroup = new CloudNoteGroupBean();
							natNoteList = dbHelper.queryNoteContentsList(noGroup, -1, true, bean.getUuid());
							if (natNoteList != null) {
								allNativeNoteList.addAll(natNoteList);
							}
						}
						asyncCode = compareCloudAndNativeNote(allCloudNoteList, allNativeNoteList, context, dbHelper, task);
						if (asyncCode != 0) {
							return asyncCode;
						}
					}
				}
				log.v("synchronizeNotes --- addCloudList --  start");
				for (CloudNoteGroupBean bean:addCloudList) {
					// Created with both flags false; afterwards each local note is pushed: delete
					// or modify if it already has a server time, add otherwise.
					asyncCode = addCloudGroup(context, bean, false, false);  
					if (asyncCode != 0) {
						return asyncCode;
					}
					log.v("add_group "+ bean.getUuid() + " "+bean.getGroupName()+"  "+bean.getId());
					List<CloudNoteContentsBean> noteListCloud = dbHelper.queryNoteContentsList(bean, -1, true, bean.getUuid());
					if (bean.isDefault()) {
						CloudNoteGroupBean noGroup = new CloudNoteGroupBean();
						List<CloudNoteContentsBean> natNoteList = dbHelper.queryNoteContentsList(noGroup, -1, true, bean.getUuid());
						if (noteListCloud != null) {
							noteListCloud.addAll(natNoteList);
						} else {
							noteListCloud = natNoteList;
						}
					}
					if (noteListCloud != null) {
						for (CloudNoteContentsBean noteBean : noteListCloud) {  //存本地  同步到服务
							if (task.isCancelled()) {
								return TASK_CANCEL_INDEX;
							}
							log.v("add_note "+ noteBean.getGroupName()+" "+noteBean.getTitle());
							if (noteBean.getServerUpdateTime() > 0) {
								if (noteBean.getState() == -1) {
									asyncCode = deleteOneNote(context, noteBean, false, false);
								} else {
									asyncCode = modifyOneNoteForServer(context, noteBean, false, task);
								}
							} else {
								asyncCode = addOneNoteForServer(context, noteBean, false, task);
							}
							if (asyncCode != 0) {
								return asyncCode;
						    }
						}
						// After the notes are pushed the group is compared again with
						// changeParentV false; 1, meaning the local row was refreshed from the
						// cloud, is accepted like 0.
						asyncCode = groupCompareInfoForServer(context, bean, false, false);
						if (asyncCode != 0 && asyncCode != 1) {
							return asyncCode;
					    } 
					} else {
						// A group whose note query returned null only gets its own version and
						// time written back locally.
						dbHelper.updateGroupVersionAndTime(bean.getUuid(), bean.getGroupVersion(), bean.getServerUpdateTime());
					}
				}
				log.v("synchronizeNotes --- addNativeList --  start");
				for (CloudNoteGroupBean bean:addNativeList) {
					log.v("add_group "+ bean.getUuid()+" "+bean.getGroupName()+"  "+bean.getId());
					List<CloudNoteContentsBean> cloudNoteList = new ArrayList<CloudNoteContentsBean>();
					// Notes of groups new or newer in the cloud are stored as state 0 for the
					// current user without comparison against local notes; a failed or cancelled
					// page fetch returns its code.
					asyncCode = getAllNotesByGroup(context, bean, cloudNoteList, 0, task);
					if (asyncCode == 0) {
						for (CloudNoteContentsBean noteBean : cloudNoteList) {
							log.v("add_note "+ noteBean.getGroupName()+" "+noteBean.getTitle());
							noteBean.setUserId(dbHelper.getCurrentUserId());
							noteBean.setState(0);
							dbHelper.addCloudNoteContents(noteBean);
						}
					} else {
						return asyncCode;
					}
				}	
			
				//获取笔记信息－－－云盘id
				cloudGroupList = getNoteGroupsInfo(context);
				// A second group fetch copies each local row's id and user id into the matching
				// cloud bean and saves it with state 0, so local rows end with the server's latest
				// group data; a null list here gives -1.
				if (cloudGroupList != null) {		
					groupList = dbHelper.queryAllGroupList();
					for (CloudNoteGroupBean mCloudGroupBean : cloudGroupList) {
						for (int i=0; i< groupList.size(); i++) {
							CloudNoteGroupBean noteGroupBean = groupList.get(i);
							if (mCloudGroupBean.getUuid().equals(noteGroupBean.getUuid())) {
								mCloudGroupBean.setId(noteGroupBean.getId());
								mCloudGroupBean.setState(0);
								mCloudGroupBean.setUserId(noteGroupBean.getUserId());
								dbHelper.updateNoteGroup(mCloudGroupBean);
								groupList.remove(i);
								break;
							}
						}
					}	
					CloudMainVersionBean cloudMainBean = getNotesVersion(context); //只做最后同步最后step，判断同步是否成功
					if (cloudMainBean  == null || cloudMainBean.getMainVersion() <= 0) {
						return -1;
					}  
					// Only after a positive main version is read is the sync marked done: the main
					// info is stored, updateNotesAndGroupState(0, null) runs, and 0 is returned.
					dbHelper.updateMainVersionInfoAndSynced(cloudMainBean);
					dbHelper.updateNotesAndGroupState(0, null);
					return 0;
				} else {
					asyncCode = -1;		
				}
			} else {
				asyncCode = -1;
			}
		} else {
			asyncCode = -1;
		}	
		return asyncCode;
	}
	/**
	 * Reconciles one group's notes from the full cloud and local lists and consumes natNoteList:
	 * matched entries are removed, so the final loop sees only local notes with no cloud
	 * counterpart. Returns 0, TASK_CANCEL_INDEX, -1 for a local store failure, or the first
	 * non-zero server code.
	 */
	public static int compareCloudAndNativeNote(List<CloudNoteContentsBean> cloudNoteList, List<CloudNoteContentsBean> natNoteList, Context context, NoteNativeDBHelper dbHelper, AsyncTask task){
		log.v("compareCloudAndNativeNote -- add_note "+(natNoteList != null ? natNoteList.size() : null) +" "+cloudNoteList.size() );
		int asyncCode = 0;
		if (natNoteList != null && natNoteList.size() > 0) {
			if (cloudNoteList.size() == 0) { //本地多，云盘少
				for(CloudNoteContentsBean bean : natNoteList) {
					// Cloud list empty: a local note that once reached the server and is in state
					// 0 or -1 is removed locally; any other state is stored again without its
					// cloud data and sent as a new note; a note never sent is added.
					if (bean.getServerUpdateTime() > 0) {
						if (bean.getState() == 0 || bean.getState() == -1) {
							dbHelper.deleteOneNote(bean);
						}  else  {
							if (!NoteJsonUtil.clearNoteContentAboutCloudInfo(bean)) {
								return -1;
							}
							int dbCode = dbHelper.addOneNoteContents(bean);
							if(dbCode <= 0){
								return -1;
							}
							asyncCode = addOneNoteForServer(context, bean, false, task);
							if (asyncCode != 0) {
								return asyncCode;
							}	 
						}
					} else {
						asyncCode = addOneNoteForServer(context, bean, false, task);
						if (asyncCode != 0) {
							return asyncCode;
						}
					}
					
				}
			} else {
				for (CloudNoteContentsBean cByUuid : cloudNoteList) {
					log.v("compareCloudAndNativeNote -- cloud " + cByUuid.getUuid());
					// Once every local note has been matched, remaining cloud notes are inserted
					// only if no row already has their cloud id.
					if (natNoteList.size() == 0) {
						CloudNoteContentsBean storedNote = dbHelper.queryOneNoteByCloudId(cByUuid.getUuid());
						if (storedNote == null) {
							cByUuid.setUserId(dbHelper.getCurrentUserId());
							dbHelper.addCloudNoteContents(cByUuid);
						}
						continue;
					}
					for(int i=0; i< natNoteList.size(); i++) {
						if (task.isCancelled()) {
							return TASK_CANCEL_INDEX;
						}
						CloudNoteContentsBean mByUuid = natNoteList.get(i);
						log.v("compareCloudAndNativeNote -- native " + mByUuid.getUuid());
						if (mByUuid.getUuid().equals(cByUuid.getUuid())) {
							log.v("localNote.getUuid: "+mByUuid.getUuid() + " state ---- "+mByUuid.getState() );
							natNoteList.remove(i);
							// Local counts as current when its server time is not older and either
							// the times differ or its snycVersion is not lower: local (200, v3)
							// against cloud (200, v5) is older, while local (210, v1) against
							// cloud (200, v5) is current. A current note in state 1 is modified on
							// the server, -1 is deleted there, and 0 is left alone.
							if (mByUuid.getServerUpdateTime() >= cByUuid.getServerUpdateTime()
									&& (mByUuid.getSnycVersion() >= cByUuid.getSnycVersion()
									|| mByUuid.getServerUpdateTime() != cByUuid.getServerUpdateTime())) {  //本地数据不旧于云盘
								asyncCode = 0;
								if (mByUuid.getState() == 1) {
									asyncCode = modifyOneNoteForServer(context, mByUuid, false, task);
								} else if (mByUuid.getState() == -1) {
									asyncCode = deleteOneNote(context, mByUuid, false, false);
								}
								if (asyncCode != 0) {
									return asyncCode;
								}
								break;
							}
							//云盘数据较新
							cByUuid.setUserId(mByUuid.getUserId());
							// Cloud newer but local changed: the local edits are stored again
							// without cloud data, the cloud copy is written over the original row
							// id with state 0, and the local copy is sent as a new note. If that
							// send fails the cloud row is deleted again; any failure in this path
							// returns -1.
							if (mByUuid.getState() != 0 && mByUuid.getState() != -1) {
								cByUuid.setId(mByUuid.getId());
								if(NoteJsonUtil.clearNoteContentAboutCloudInfo(mByUuid) && dbHelper.addOneNoteContents(mByUuid)>0) {
									cByUuid.setState(0);
									if (dbHelper.updateNote(cByUuid) > 0) {
										int addCode = addOneNoteForServer(context, mByUuid, false, task);
										if(addCode == 0) {
											mByUuid.setState(0);
											dbHelper.updateOneNoteByAdd(cByUuid);
											continue;
										}
										dbHelper.deleteOneNote(cByUuid);
									}
								}
								return -1;
							}
							// Cloud newer and local in state 0 or -1: the cloud copy overwrites
							// the local row with state 0.
							cByUuid.setState(0);
							cByUuid.setId(mByUuid.getId());
							dbHelper.updateNote(cByUuid);
							break;
						} else if ((i+1) == natNoteList.size()) {
							// Tested against the current size, which has already shrunk for
							// earlier matches; reaching the last entry without a match inserts the
							// cloud note unless its cloud id is already stored.
							CloudNoteContentsBean storedNote = dbHelper.queryOneNoteByCloudId(cByUuid.getUuid());
							if (storedNote == null) {
								cByUuid.setUserId(dbHelper.getCurrentUserId());
								dbHelper.addCloudNoteContents(cByUuid);
							}
						}
					}
				}
				// Unmatched local notes: never sent means add; state 1 with a server time means
				// store again without cloud data and add as new; anything else with a server time
				// is deleted locally.
				for(CloudNoteContentsBean bean : natNoteList) {
					NoteJsonUtil.getNoteContentTypeList(bean);
					if(bean.getServerUpdateTime() <= 0) {
						asyncCode = addOneNoteForServer(context, bean, false, task);
						if (asyncCode != 0) {
							return asyncCode;
						}
					} else if (bean.getState() == 1) {
						if (!NoteJsonUtil.clearNoteContentAboutCloudInfo(bean)) {
							return -1;
						}
						int dbCode = dbHelper.addOneNoteContents(bean);
						if(dbCode <= 0){
							return -1;
						}
						asyncCode = addOneNoteForServer(context, bean, false, task);
						if (asyncCode != 0) {
							return asyncCode;
						}	 
					} else {
						dbHelper.deleteOneNote(bean);
					}
				}
			}
		} else { //本地为空
			for (CloudNoteContentsBean bean: cloudNoteList) {
				log.v("compareCloudAndNativeNote -- add_note "+bean.getUuid() + " " +bean.getGroupUUID());
				// Local list empty or null: each cloud note not already stored under its cloud id
				// is added for the current user.
				CloudNoteContentsBean cByUuid = dbHelper.queryOneNoteByCloudId(bean.getUuid());
				if (cByUuid == null) {
					bean.setUserId(dbHelper.getCurrentUserId());
					dbHelper.addCloudNoteContents(bean);
				}
			}
		}
		return 0;
	}

	/** 下载笔记文件（存在配置文件时断点续传）
	 * @return 1 成功  -10000 取消  -1 失败
	 */
	public static int downloadNoteFile(Context context, NoteContentType typeBean, AsyncTask task) {
		// Downloads typeBean's file by file id to LOCAL_ROOT_FLODER plus its content path, keeping
		// a progress file at that path plus .cof with the bytes written so far. If
		// FileUtil.hadFileDowned finds the progress file, the download resumes from the stored
		// offset with a range request; otherwise it starts over. Returns 1 when the stream ends,
		// TASK_CANCEL_INDEX when a resumed download is cancelled, and -1 on any error.
		InputStream is = null;
		FileOutputStream fos = null;
		RandomAccessFile arf = null;
		int code = -1;

		String configFilePath = SysApp.LOCAL_ROOT_FLODER + typeBean.getContent() + ".cof"; //配置文件
		try {
			// Both the target and the progress file must resolve inside the root folder, so
			// content such as /../x makes the method return -1 before any request is sent.
			if (!isInsideFolder(SysApp.LOCAL_ROOT_FLODER, SysApp.LOCAL_ROOT_FLODER + "/" + typeBean.getContent())
					|| !isInsideFolder(SysApp.LOCAL_ROOT_FLODER, configFilePath)) {
				log.e("download path out of root folder:" + typeBean.getContent());
				return code;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return code;
		}
		String apiName = "/downloadFile";
		long startPosition = 0; //开始读取文件位置 默认为0
		String serHttpPath = SysApp.currentAccount.getCloudTerminalURL()+apiName;
		String clientSign = StringUtil.getSignStr(apiName);
		String cloudTerminal = serHttpPath + "?access_token="+SysApp.currentAccount.getToken()+"&sign="+clientSign+"&user_id="+SysApp.currentAccount.getUserId()+"&file_id="+typeBean.getFileId();
		log.v("url ----"+ serHttpPath);
		if (FileUtil.hadFileDowned(configFilePath)) {  // 已经开始下载但未完成
			RandomAccessFile raf = null;
			try {
				File configFile = new File(configFilePath);
				FileInputStream fis = new FileInputStream(configFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				try {
					// An empty or non-numeric first line is swallowed and leaves startPosition at
					// 0, so the whole file is requested and written from the start.
					startPosition = Long.parseLong(br.readLine());
				} catch (NumberFormatException e) {
				}
				fis.close();
				br.close();
				arf = new RandomAccessFile(configFile, "rw");

				String filePath = SysApp.LOCAL_ROOT_FLODER + "/" + typeBean.getContent();  //下载到本地  正在下载的文件路径
				File bfile = new File(filePath);
				if (!bfile.getParentFile().exists()) {
					bfile.getParentFile().mkdirs();
				}
				raf = new RandomAccessFile(bfile, "rw");
				// The target is opened without truncation and positioned at the stored offset; for
				// 3072 the header becomes bytes=3072- and the server's bytes land after the
				// existing 3072.
				raf.seek(startPosition);  // 文件流定位到正确位置
				URL url = new URL(cloudTerminal);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(60 * 1000);
				String property = "bytes=" + startPosition + "-";
				conn.setRequestProperty("RANGE", property);
				conn.setRequestProperty("User-Agent","NetFox");
				is = conn.getInputStream();						
				byte[] buffer = new byte[1024];
				int len = 0;
				boolean cancelled = false;
				while ((len = is.read(buffer)) > 0) {
					if (task.isCancelled()) {
						cancelled = true;
						break;
					}
					raf.write(buffer, 0, len);
					startPosition = startPosition + len;
					// After each chunk the running total is written at the start of the progress
					// file. The total only grows, so each number is at least as long as the one
					// before and covers it fully; after three 1024-byte chunks from 0 it reads
					// 3072.
					arf.seek(0);
					arf.write((startPosition + "").getBytes());
				}
				// On cancel the progress file is kept so the next call resumes; on success it is
				// deleted. URL and I/O errors are swallowed, also keep it, and return -1.
				if (cancelled) {
					code = TASK_CANCEL_INDEX;
				} else {
					conn.disconnect();
					configFile.delete();
					code = 1;
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (raf != null) {
						raf.close();
					}
					if (arf != null) {
						arf.close();
					}
				} catch (IOException e) {
					// A failure while closing turns even a completed download into -1.
					code = -1;
				}
			}
		} else { // 新下载
			// A fresh download deletes any old progress file and writes a new one as it goes; this
			// loop does not check for cancellation, so it runs to the end of the stream.
			try {
				URL url = new URL(cloudTerminal);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				is = conn.getInputStream();
				String filePath = SysApp.LOCAL_ROOT_FLODER + typeBean.getContent();
				File bfile = new File(filePath);
				if (!bfile.getParentFile().exists()) {
					bfile.getParentFile().mkdirs();
				}
				bfile.createNewFile();
				fos = new FileOutputStream(bfile);
				//配置文件：记录已下载的大小 (the file's own .cof, where a later call looks to resume)
				File configFile = new File(configFilePath);
				if (configFile.exists()) {
					configFile.delete();
				}
				configFile.createNewFile();
				arf = new RandomAccessFile(configFile, "rw");

				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
					startPosition = startPosition + len;
					arf.seek(0);
					arf.write((startPosition + "").getBytes());
				}
				fos.flush();
				conn.disconnect();
				configFile.delete();
				code = 1;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The three closes share one try, so any of them failing, including on a stream
				// that was never opened, yields -1.
				try {
					is.close();
					fos.close();
					arf.close();
				} catch (Exception e) {
					code = -1;
				}
			}
		}

		return code;
	}

	/**
	 * Sync driven by a given cloud main version. Cloud groups with a positive create time are
	 * matched by uuid into minCloudList when the local copy is newer and maxCloudList when the
	 * cloud copy is newer; leftover local groups are created on the server or deleted locally;
	 * notes are reconciled per list with compareNoteByReplaceDisk; then the main version is
	 * settled. If the local main record afterwards has state 1, synchronizeNotes runs and its
	 * result is returned. Cloud groups with no local match are not added here.
	 */
	public static int synchronizeNotesByReplaceDisk(Context context, CloudMainVersionBean cloudMainBean, AsyncTask task){
		int asyncCode = 0;
		List<CloudNoteGroupBean> cloudGroupList = getNoteGroupsInfo(context);
		if (task.isCancelled()) {
			return TASK_CANCEL_INDEX;
		}
		if (cloudGroupList != null && cloudGroupList.size() > 0) {
			List<CloudNoteGroupBean> minCloudList = new ArrayList<CloudNoteGroupBean>();
			List<CloudNoteGroupBean> maxCloudList = new ArrayList<CloudNoteGroupBean>();
			NoteNativeDBHelper dbHelper = new NoteNativeDBHelper(context);
			List<CloudNoteGroupBean> groupList = dbHelper.queryAllGroupList();
			if (groupList.size() > 0) {
				for (CloudNoteGroupBean mCloudGroupBean : cloudGroupList) {
					if (mCloudGroupBean.getServerCreateTime() > 0) {
						log.v(mCloudGroupBean.getGroupName());
						int listCount = groupList.size();
						if (listCount > 0) {
							for (int i=0; i< listCount; i++) {
								if (task.isCancelled()) {
									return TASK_CANCEL_INDEX;
								}
								CloudNoteGroupBean noteGroupBean = groupList.get(i);
								log.v(noteGroupBean.getGroupName());
								if (mCloudGroupBean.getUuid().equals(noteGroupBean.getUuid())) {
									// The cloud bean takes over the local id, user id and state so
									// it can replace the local row in the maxCloudList pass.
									mCloudGroupBean.setId(noteGroupBean.getId());
									mCloudGroupBean.setUserId(noteGroupBean.getUserId());
									mCloudGroupBean.setState(noteGroupBean.getState());
									// Local newer joins minCloudList as the local bean; equal
									// times with a higher cloud version join maxCloudList as the
									// cloud bean; cloud newer with the local row not deleted joins
									// maxCloudList as the local bean carrying the cloud name and
									// version. Cloud newer but locally deleted joins no list.
									if (mCloudGroupBean.getServerUpdateTime() < noteGroupBean.getServerUpdateTime()) {
										minCloudList.add(noteGroupBean);
									} else if (mCloudGroupBean.getServerUpdateTime() == noteGroupBean.getServerUpdateTime()) {
										if (mCloudGroupBean.getGroupVersion() > noteGroupBean.getGroupVersion()) {
										     maxCloudList.add(mCloudGroupBean);
									    }
									} else if (noteGroupBean.getState() != -1) {
										log.v("synchronizeNotesByReplaceDisk --- 云盘大于本地(需要比较后再进行) --  start");
										noteGroupBean.setGroupName(mCloudGroupBean.getGroupName());
									    noteGroupBean.setGroupVersion(mCloudGroupBean.getGroupVersion());
									    maxCloudList.add(noteGroupBean);
								    }
								    groupList.remove(i);
								    break;
								}
							}
						}
					}
				}
				log.v("synchronizeNotesByReplaceDisk --- groupList(native) --  start -------- "+ groupList.size());
				if (groupList. size() > 0) {
					for (CloudNoteGroupBean bean:groupList) {
						if(!bean.isDefault()){
							if(bean.getState() == -1){
								bean.setType("delete");
								dbHelper.deleteOneGroup(bean);
							} else {  // 本地信息不动  添加至服务器
								// The server time is set to 0 only for the create request and
								// restored afterwards, so the group then goes through minCloudList
								// with its original local time. Leftover default groups are not
								// touched.
								long lastQueryTime = bean.getServerUpdateTime();
								bean.setServerUpdateTime(0);
								asyncCode = addCloudGroup(context, bean, false, true);
								if (asyncCode == 0) {
									bean.setServerUpdateTime(lastQueryTime);
									minCloudList.add(bean);
								} else {
									return asyncCode;
								}
							}
					    }
					}
				}
				log.v("synchronizeNotesByReplaceDisk - minCloudList --  start");
				for (CloudNoteGroupBean bean : minCloudList) { //本地信息较新  同步到云盘
					if (task.isCancelled()) {
						return TASK_CANCEL_INDEX;
					}
					List<CloudNoteContentsBean> cloudList = new ArrayList<CloudNoteContentsBean>();
					List<CloudNoteContentsBean> nativeList = new ArrayList<CloudNoteContentsBean>();
					asyncCode = getAllNotesByGroup(context, bean, cloudList , 0, task);
					if (asyncCode != 0) {
						return asyncCode;
					}
					List<CloudNoteContentsBean> headerList = dbHelper.queryNoteContentsList(bean, -1, true, bean.getUuid());
					if (headerList != null) {
						nativeList.addAll(headerList);
					} 
					asyncCode = compareNoteByReplaceDisk(cloudList, nativeList, context, dbHelper, task);
					if (asyncCode != 0) {
						return asyncCode;
					}
					// After its notes are reconciled, each locally newer group sends its version
					// data to the server; a non-zero code stops the sync.
					asyncCode = updateNoteGroupVersion(context, bean);
					if(asyncCode!=0){
						return asyncCode;
					}
				}
				
				log.v("synchronizeNotesByReplaceDisk - maxCloudList --  start");
				for (CloudNoteGroupBean bean : maxCloudList) { //云盘信息较新  更新本地
					if (task.isCancelled()) {
						return TASK_CANCEL_INDEX;
					}
					List<CloudNoteContentsBean> cloudList = new ArrayList<CloudNoteContentsBean>();
					List<CloudNoteContentsBean> nativeList = new ArrayList<CloudNoteContentsBean>();
					asyncCode = getAllNotesByGroup(context, bean, cloudList, 0, task);
					if (asyncCode == 0) {
						List<CloudNoteContentsBean> headerList = dbHelper.queryNoteContentsList(bean, -1, true, bean.getUuid());
						if (headerList != null) {
							nativeList.addAll(headerList);
						}
						asyncCode = compareNoteByReplaceDisk(cloudList, nativeList, context, dbHelper, task);
					}  else {
						return asyncCode;
					}
					if (asyncCode == 0) {
						// The cloud-newer group is saved locally only after its notes reconcile
						// with code 0.
						dbHelper.updateNoteGroup(bean);
					}  else {
						return asyncCode;
					}
				}
				boolean removeAsyncFlag = false;
				CloudMainVersionBean oldCloudMainBean = dbHelper.queryNotesVersion();
				// When the cloud time is not older and its version is at least as high, the cloud
				// record is stored locally and nothing is sent; otherwise the local record is sent
				// with updateNotesVersion after taking the later time and the higher version.
				// Examples: local (v5, t100), cloud (v7, t120) stores the cloud; local (v9, t100),
				// cloud (v7, t120) sends (v9, t120); local (v5, t150), cloud (v7, t120) sends (v7,
				// t150).
				if (cloudMainBean.getUpdateTime() > oldCloudMainBean.getUpdateTime()) { //以云盘信息为准
					if (cloudMainBean.getMainVersion() >= oldCloudMainBean.getMainVersion()) {
						dbHelper.updateMainVersionInfo(cloudMainBean);
						removeAsyncFlag = true;
					} else {
						oldCloudMainBean.setUpdateTime(cloudMainBean.getUpdateTime());
					}
				} else if (cloudMainBean.getUpdateTime() < oldCloudMainBean.getUpdateTime()) {
					if (oldCloudMainBean.getMainVersion() < cloudMainBean.getMainVersion()) {
						oldCloudMainBean.setMainVersion(cloudMainBean.getMainVersion());
					}
				} else {
					if (cloudMainBean.getMainVersion() >= oldCloudMainBean.getMainVersion()) {
						dbHelper.updateMainVersionInfo(cloudMainBean);
						removeAsyncFlag = true;
					}
				}
				if (removeAsyncFlag) {
					asyncCode = 0;
				} else {
					asyncCode = updateNotesVersion(context, oldCloudMainBean);  //更新服务器
				}
				if (asyncCode == 0) {
					// The cloud is read again only to confirm a positive main version; the state
					// that decides the follow-up sync comes from the local record read next.
					cloudMainBean  = getNotesVersion(context);
					if (cloudMainBean.getMainVersion() <= 0) {
						return -1;
					}  
					cloudMainBean = dbHelper.queryNotesVersion();
					if (cloudMainBean.getState() == 1) {
						asyncCode = synchronizeNotes(context, task);
						return asyncCode;
					} 
				} else {
					return asyncCode;
				}
			} else {
				asyncCode = -1;
			}
		} else {
			asyncCode = -1;
		}
		return asyncCode;
	}
	
	/**
	 * Per-group note reconciliation for synchronizeNotesByReplaceDisk. Unlike
	 * compareCloudAndNativeNote, every push uses reSetInfo true, notes in state 1 get snycVersion
	 * raised by one first, and local notes that never reached the server are left alone.
	 * natNoteList is consumed the same way: matched entries are removed and the final loop handles
	 * the rest.
	 */
	public static int compareNoteByReplaceDisk(List<CloudNoteContentsBean> cloudNoteList, List<CloudNoteContentsBean> natNoteList, Context context, NoteNativeDBHelper dbHelper, AsyncTask task){
		log.v("compareCloudAndNativeNote -- add_note "+(natNoteList != null ? natNoteList.size() : null) + " " +cloudNoteList.size() );
		int asyncCode = 0;
		if (natNoteList != null && natNoteList.size() > 0) {
			if (cloudNoteList.size() == 0) {
				for(CloudNoteContentsBean bean : natNoteList) {
					// Cloud list empty: deleted notes with a server time are removed locally and
					// the others re-created on the server; a state 1 note at v4 is sent as v5.
					if (bean.getServerUpdateTime() > 0) {
						if (bean.getState() == -1) {
							dbHelper.deleteOneNote(bean);
						} else  {
							if (bean.getState() == 1) {
								bean.setSnycVersion(bean.getSnycVersion()+1);
							}
							asyncCode = addOneNoteForServer(context, bean, true, task);
							if (asyncCode != 0) {
								return asyncCode;
							}
						}
					}
				}
			} else {
				for (CloudNoteContentsBean cb : cloudNoteList) {
					log.v("compareCloudAndNativeNote -- cloud " + cb.getUuid());
					if (natNoteList.size() == 0) {
						CloudNoteContentsBean cByUuid = dbHelper.queryOneNoteByCloudId(cb.getUuid());
						if (cByUuid == null) {
							cb.setUserId(dbHelper.getCurrentUserId());
							dbHelper.addCloudNoteContents(cb);
						}
						continue;
					}
					for (int i=0; i< natNoteList.size(); i++) {
						if (task.isCancelled()) {
							return TASK_CANCEL_INDEX;
						}
						CloudNoteContentsBean mb = natNoteList.get(i);
						log.v("compareCloudAndNativeNote -- native " +mb.getUuid());
						if (mb.getUuid().equals(cb.getUuid())) {
							log.v("1 " +mb.getUuid() + " state ---- "+mb.getState());
							natNoteList.remove(i);
							cb.setId(mb.getId());
							cb.setUserId(mb.getUserId());
							// Same test as in compareCloudAndNativeNote, but the server is
							// contacted only when the local time is strictly later: state 1 raises
							// the version and modifies, -1 writes the cloud copy back locally as
							// state 0, any other state modifies unchanged. Equal times with a
							// local version not lower need nothing.
							if (mb.getServerUpdateTime() >= cb.getServerUpdateTime()
									&& (mb.getServerUpdateTime() != cb.getServerUpdateTime() || mb.getSnycVersion() >= cb.getSnycVersion())) {
								if (mb.getServerUpdateTime() > cb.getServerUpdateTime()) {
									if (mb.getState() == 1) {
										mb.setSnycVersion(mb.getSnycVersion()+1);
										asyncCode = modifyOneNoteForServer(context, mb, true, task);
									} else if (mb.getState() == -1) {
										cb.setState(0);
										asyncCode = dbHelper.updateNoteByUUID(cb);
									}  else  {
										asyncCode = modifyOneNoteForServer(context, mb, true, task);
									}
									if (asyncCode != 0) {
										return asyncCode;
									}
								}
								break;
							}
							//云盘数据较新
							cb.setState(0);
							// Cloud newer: a local note in state 0 or -1 is overwritten by the
							// cloud copy; any other state is stored again without cloud data
							// before the cloud copy replaces the row, and each store failure
							// returns -1.
							if (mb.getState() == 0 || mb.getState() == -1) {
								dbHelper.updateNote(cb);
								break;
							}
							if(!NoteJsonUtil.clearNoteContentAboutCloudInfo(mb)) {
								return -1;
							}
							int code = dbHelper.addOneNoteContents(mb);
							if (code <= 0) {
								return -1;
							}
							if (dbHelper.updateNote(cb) <= 0) {
								return -1;
							}
						} else if ((i+1) == natNoteList.size()) {
							// Unmatched cloud notes are inserted unless their cloud id is already
							// stored, checked when the scan reaches the last remaining local
							// entry.
							CloudNoteContentsBean cByUuid = dbHelper.queryOneNoteByCloudId(cb.getUuid());
							if (cByUuid == null) {
								cb.setUserId(dbHelper.getCurrentUserId());
								dbHelper.addCloudNoteContents(cb);
							}
						}
					}
				}
				// Unmatched local notes with a server time are re-created on the server unless
				// deleted, in which case they are removed locally; those without a server time are
				// skipped.
				for(CloudNoteContentsBean bean : natNoteList) {
					if (bean.getServerUpdateTime() > 0) {
						if (bean.getState() != -1) {
							if (bean.getState() == 1) {
								bean.setSnycVersion(bean.getSnycVersion()+1);
							}
							asyncCode = addOneNoteForServer(context, bean, true, task);
							if (asyncCode != 0) {
								return asyncCode;
							}
						} else {
							dbHelper.deleteOneNote(bean);
						}
					} 
				}
			}
		} else {
			// Local list empty or null: every cloud note is added for the current user, here
			// without the lookup by cloud id that compareCloudAndNativeNote performs.
			for (CloudNoteContentsBean bean: cloudNoteList) {
				log.v("compareCloudAndNativeNote -- add_note "+bean.getUuid() + " " +bean.getGroupUUID());
				bean.setUserId(dbHelper.getCurrentUserId());
				dbHelper.addCloudNoteContents(bean);
			}
		}
		return 0;
	}
}
