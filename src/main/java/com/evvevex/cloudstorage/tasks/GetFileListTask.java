/*
 * Loads one page of a cloud-drive directory listing in the background and hands it to an adapter
 * and an activity on the UI thread. doInBackground rebuilds FileBean entries from a JSON array
 * cached in SysApp under the directory path. When there is no cached array, or a network fetch is
 * forced, it requests the metadata endpoint with an offset and a limit of 20 and parses the reply
 * by the same rules. Failures set currentStatus and return null. onPostExecute branches on the
 * result and that status to fill a Bundle for IShowActivity.onPostExecuteTask, stores non-empty
 * listings back into SysApp and stops the pull-to-refresh view.
 */
package com.evvevex.cloudstorage.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.interfaces.IShowAdapter;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.view.PullRefreshView;
import com.mellelia.xlistview.library.XListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executed with the directory path as the first argument and an optional numeric offset as the
 * second; each instance keeps its per-run state in the fields below and also reads and writes
 * shared SysApp fields.
 */
public class GetFileListTask extends AsyncTask<String, Integer, ArrayList<FileBean>> {
	private IShowAdapter isa;
	private IShowActivity uiActivity ;
	private boolean isFirstLoad;
	XListView pullView;
	private PullRefreshView noFileView;
	private String directoryString;	
	/**
	 * Total entry count for the directory, read from the reply's "count" or from SysApp.getSize
	 * for a cached listing; it is sent as "filesize" on every outcome and is 0 unless a count was
	 * read.
	 */
	private int allFilesize = 0;
	/**
	 * When true the cached array in SysApp is ignored and the listing is always fetched from the
	 * server.
	 */
	private boolean isMustGetDataFromNet;
	private boolean isRootDir = false;
	private final String T = "GetFileListTask";
	private String strPageNum = "-1";
	/**
	 * Offset of the first entry to request, kept as a string; "0" marks a first page, which
	 * onPostExecute treats differently from later pages.
	 */
	private String StrItemNum = "0";
	/**
	 * Directory path after the empty-to-root mapping; it is published to SysApp.DISK_NOW_FILEPATH
	 * when the task finishes.
	 */
	private String strNowPath;
	private int relinkCount = 0;
	/**
	 * Directory path used as the SysApp cache key; the loop locals of the same name shadow it, so
	 * parsing entries leaves it unchanged.
	 */
	private String filepath;
	/**
	 * Holds the entries array, either the cached one or the server's contents, so onPostExecute
	 * can store it back into SysApp.
	 */
	private JSONArray dbContents = null;
	/**
	 * Overwritten by AppCheckUtil before any return; only -1 lets the listing proceed, and the
	 * values set later are mapped to result codes in onPostExecute.
	 */
	private int currentStatus = -10;
	
	public GetFileListTask(IShowAdapter isa, IShowActivity activity, boolean isFirstLoad,
			XListView pullView, PullRefreshView noFileView, boolean isMustGetDataFromNet) {
		super();
		this.isa = isa;
		this.uiActivity = activity;	
		this.isFirstLoad =  isFirstLoad;
		this.pullView = pullView;
		this.noFileView = noFileView;		
		this.isMustGetDataFromNet = isMustGetDataFromNet;
	}

	private boolean isWrong(){  
		return false;
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected ArrayList<FileBean> doInBackground(String... strParam) {
		ArrayList<FileBean> files = new ArrayList<FileBean>();
		FileBean fb = new FileBean();
		fb.setFileType(-4);
		// The second argument, when given, is the offset; without it StrItemNum stays "0". It must
		// parse as an int, both for the request and in onPostExecute.
		if( strParam.length >1 ){
			StrItemNum =  strParam[1];
			
		}
		Log.e(T, "StrItemNum:"+StrItemNum);
		
		//直接获取云盘根目录下的内容
		String path = strParam[0];
		// An empty path means the drive root, so "" becomes "/" for both the cache key and the
		// request URL.
		if( path.equals("") ){
			path = "/";
			isRootDir = true;
		}	
		filepath = path;
		strNowPath = path;
		// Any status other than -1 ends the task before any cache or network access, and
		// onPostExecute reports that status.
		currentStatus = AppCheckUtil.currentStatusCheck();
		if( currentStatus != -1 ){
			files.add(fb);
			return null;
		}
		
			// Without a current user the task ends with status -4, and no probe is made.
			if (SysApp.getCurrentUser() != null && SysApp.getCurrentUser().length() > 0) {
				dbContents = SysApp.getDir(filepath);
				// The offset is not applied on the cached branch, so the whole cached array for
				// the path is returned.
				if( dbContents != null && dbContents != null && !isMustGetDataFromNet ){
					Log.e(T, "从本地获取"+filepath+"长度："+dbContents.length());
					// A parse error in any entry ends the loop and its exception is discarded, so
					// only the entries built before it are kept.
					try {		
						JSONArray contents = dbContents;		
						int length = contents.length();
						allFilesize = SysApp.getSize(filepath);						
						for (int i = 0; i < length; i++){
							JSONObject oneObject = contents.getJSONObject(i);
							FileBean cf = new FileBean();										
							String filepath = oneObject.getString("path");	
							// The name is the text after the last slash: "/docs/a.txt" gives index
							// 5 and "a.txt"; for a top-level "/a.txt" the index is 0, so the name
							// is everything after the leading slash.
							int start = filepath.lastIndexOf('/');
							String filename;
							if(start>1)
								filename = filepath.substring(start+1);
							else
								filename = filepath.substring(1);
							cf.setFileName( filename );
							cf.setFileSize( oneObject.getLong("bytes") );
							cf.setAbsPath( filepath );
							boolean isDir = oneObject.getBoolean("is_dir");
							// Directories whose names start with a dot are left out of the
							// listing; files with such names are kept.
							if(isDir){
								if(filename.startsWith("."))
									continue;
								cf.setFileType(0);
							}	
							else{
								// Files are typed by MIME prefix, e.g. "image/png" gives 4 and
								// "audio/mpeg" gives 2; text and any unknown prefix both give 6.
								String mime = oneObject.getString("mime_type");	
								if(mime.startsWith("text"))
									cf.setFileType(6);
								else if(mime.startsWith("audio"))
									cf.setFileType(2);
								else if(mime.startsWith("image"))
									cf.setFileType(4);	
								else if(mime.startsWith("video"))
									cf.setFileType(3);	
								else
									cf.setFileType(6);	
							}	
							// Thumbnail fields are optional: if "thumb_exists" or "hash" is
							// missing, the JSONException is swallowed for this entry alone, and
							// the entry is still added without a thumbnail.
							try{
								boolean thumbExists = oneObject.getBoolean("thumb_exists");
								String hashCode = oneObject.getString("hash");
								if(thumbExists){
									cf.setStrHashcode(hashCode);
									cf.setThumbnailsUrl(filepath);
								}
							}catch(JSONException e2){}
							
							
							files.add( cf );
						}
						
					} catch (Exception e) {
					}					
				}else{
					// 请求参数
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("file_limit", "10000"));
					params.add(new BasicNameValuePair("list", "true"));
					params.add(new BasicNameValuePair("include_deleted", "false"));
					if (SysApp.app_token != null && SysApp.app_token.length() > 0) {
						params.add(new BasicNameValuePair("access_token", SysApp.app_token));
						// Zero or negative offsets are sent as "0"; e.g. "-3" and "0" both request
						// from the first entry.
						int itemNum = Integer.parseInt( StrItemNum );
						if( itemNum>0)
							params.add(new BasicNameValuePair("offset", itemNum+""));
						else 
							params.add(new BasicNameValuePair("offset", "0"));
						params.add(new BasicNameValuePair("limit", "20"));
						
						// The path is appended after the fixed prefix, so the root "/" yields
						// "panbox//". The encoded form is used both in the signature and in the
						// URL.
						String absPath = "/api.php/1/metadata/panbox/" + path;
						absPath = StringUtil.getEncodeStr(absPath);
						// The signature is the MD5 of the encoded path followed by the token and
						// the client credentials, in this order.
						String strSign = absPath + "?" + "access_token=" + SysApp.app_token + "&" + "client_id=" + "YOUR_CLIENT_ID" + "&" + "client_secret=" + "YOUR_CLIENT_SECRET";
						String clientSign = StringUtil.md5(strSign);
						params.add(new BasicNameValuePair("sign", clientSign));
						
						String param = URLEncodedUtils.format(params, HTTP.UTF_8);
						
						if(SysApp.TerminalURL != null && SysApp.TerminalURL.length() >0 ){
							String baseUrl = SysApp.TerminalURL + absPath;
							baseUrl+= "?" + param;
		        			
		        			HttpGet getMethod = new HttpGet(baseUrl);
		        			HttpClient httpClient = new DefaultHttpClient();
		        			// Connecting and waiting for data are each limited to 60 seconds.
		        			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		        			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		        			try {
		        				HttpResponse response = httpClient.execute(getMethod);
		        				int code = response.getStatusLine().getStatusCode();	
		        				if( isWrong() ){
		        					throw new IOException();
		        				}
		        				Log.i(T, "code::" + code);
		        				// On success the reply gives the total count and the contents
		        				// array. The array is kept in dbContents for caching and parsed by
		        				// the same rules as the cached branch.
		        				if (code == 200) {					
		        					String responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		        					directoryString = responseString;
		        					JSONObject wholeObject = new JSONObject(responseString);
		        					allFilesize = wholeObject.getInt("count");
		        					JSONArray contents = wholeObject.getJSONArray("contents");
		        					directoryString = contents+"";
		        					dbContents = contents;
		        					int length = contents.length();	
		        					
		        					for (int i = 0; i < length; i++){
		        						JSONObject oneObject = contents.getJSONObject(i);
		        						FileBean cf = new FileBean();										
		        						String filepath = oneObject.getString("path");	
		        						int start = filepath.lastIndexOf('/');
		        						String filename;
		        						if(start>1)
		        							filename = filepath.substring(start+1);
		        						else
		        							filename = filepath.substring(1);
		        						cf.setFileName( filename );
		        						cf.setFileSize( oneObject.getLong("bytes") );
		        						cf.setAbsPath( filepath );
		        						boolean isDir = oneObject.getBoolean("is_dir");
		        						if(isDir){
		        							if(filename.startsWith("."))
												continue;
		        							cf.setFileType(0);
		        						}	
		        						else{
		        							String mime = oneObject.getString("mime_type");	
		        							if(mime.startsWith("text"))
		        								cf.setFileType(6);
		        							else if(mime.startsWith("audio"))
		        								cf.setFileType(2);
		        							else if(mime.startsWith("image"))
		        								cf.setFileType(4);	
		        							else if(mime.startsWith("video"))
		        								cf.setFileType(3);	
		        							else
		        								cf.setFileType(6);	
		        						}	
		        						try{
		        							boolean thumbExists = oneObject.getBoolean("thumb_exists");
		        							String hashCode = oneObject.getString("hash");
		        							if(thumbExists){
		        								cf.setStrHashcode(hashCode);
		        								cf.setThumbnailsUrl(filepath);
		        							}
		        						}catch(JSONException e2){}
		        						
		        						
		        						files.add( cf );
		        					}
		        					directoryString = dbContents+"";
		        				} else if (code == 401) {
		        					// 未登录
		        					currentStatus = -5;
		        					
		        					return null;
		        				}else if(code == 404){
		        					InputStream in = response.getEntity().getContent();
		        					byte[] bytes;					
		        					bytes = new byte[256];					
		        					if(in != null){
		        						in.read(bytes);
		        						String content = new String(bytes);						
		        						Log.e(T, "云盘离线:"+content);
		        						if(content.contains("cloud.vendor.example:8003")){
		        							currentStatus = -6;
		        							SysApp.LOGIN_STATE = -6;
		        						}else{
		        							currentStatus = 4010;
		        						}
		        					}else{
		        						currentStatus = 4010;
		        					}				
		        					return null;
		        				} else {
		        					// Any other status code is classified by probing an external
		        					// URL: reachable gives -4 and unreachable gives -7. The
		        					// exception branches below use the same probe.
		        					Log.d("zzz", "code  ===  "+code);
		        					if(NetUtil.checkServerNet("http://www.baidu.com"))
		        						currentStatus = -4;
		        					else
		        						currentStatus = -7;
		        					return null;
		        				}
		        				
		        			}catch (SocketTimeoutException e1) {
		        				// A socket timeout skips the probe, sets -7 and also sets
		        				// SysApp.LOGIN_STATE to -6.
		        				Log.d(T, "e1.getMessage()    ===    "+e1);
		        				currentStatus = -7;
		        				SysApp.LOGIN_STATE = -6;
		        				return null;
		        			}catch (JSONException e2) {
		        				Log.d(T, "e2.getMessage()    ===    "+e2.getMessage());
		        				if(NetUtil.checkServerNet("http://www.baidu.com"))
		        					currentStatus = -4;
		        				else
		        					currentStatus = -7;
		        				return null;
		        			}catch (ClientProtocolException e3) {
		        				// Protocol and I/O failures do not return here. After the finally
		        				// block the method returns files, which is still empty because
		        				// these failures happen before parsing, so onPostExecute sees an
		        				// empty list with a negative status.
		        				Log.d(T, "e3.getMessage()    ===    "+e3.getMessage());
		        				if(NetUtil.checkServerNet("http://www.baidu.com"))
		        					currentStatus = -4;
		        				else
		        					currentStatus = -7;
		        				
		        			}catch (IOException e4) {
		        				Log.d(T, "e4.getMessage()    ===    "+e4);
		        				if(NetUtil.checkServerNet("http://www.baidu.com"))
		        					currentStatus = -4;
		        				else
		        					currentStatus = -7;
		        				
		        			}finally {
		        				// The connection manager is shut down on every exit from the try,
		        				// including the early returns above.
		        				httpClient.getConnectionManager().shutdown();
		        			}
		        		}else{
		        			// Without a server base URL nothing is sent, and the probe alone sets
		        			// the status.
		        			if(NetUtil.checkServerNet("http://www.baidu.com"))
		    					currentStatus = -4;
		    				else
		    					currentStatus = -7;
		        			return null;
		        		}
					}else{
                		// With no access token, a different probe URL decides between -4 and -7.
                		if(NetUtil.checkServerNet("http://api.vendor.example/api/client/is_connectable"))
        					currentStatus = -4;
        				else
        					currentStatus = -7;
                		return null;
					}
				}
				
			}else{
				currentStatus = -4;
				return null;
			}					
		return files;	
	}
	
	@Override
	protected void onPostExecute(ArrayList<FileBean> result) {
		Log.e(T, "result:"+result);	
		Bundle bundle = new Bundle();		
		bundle.putInt("filesize", allFilesize);	
		
		// A null or empty result is split by status. A negative value other than -1 becomes result
		// 4008, with the status as "msgcode" and copied to SysApp.LOGIN_STATE. 4010 passes
		// through. Anything else, such as a successful but empty page, still updates the adapter
		// and reports 4009.
		if ( result == null || result.size() == 0) {
			if(currentStatus <0 && currentStatus != -1){
				
				bundle.putInt("result", 4008);
				bundle.putInt("msgcode", currentStatus );
				SysApp.LOGIN_STATE = currentStatus;
			
			}else if(currentStatus == 4010){
				
				bundle.putInt("result", 4010);
				
			}else{
				
				if("0".equals( StrItemNum ) ){				
					isa.updateCloudFile(result,false,0);
					if( uiActivity != null )
						bundle.putInt("itemnum", 0);				
				}else{					
					isa.updateCloudFile(result,true,0);
				}	
				bundle.putInt("result", 4009);
			}			
			
		}	
		else {
			
			// Only non-empty results are cached. A first load drops the old entry for this path
			// before the array and count are stored under it, and a cached run stores its own
			// array again.
			if(isFirstLoad)
				SysApp.removeDir(filepath);			
			SysApp.inertMap(filepath, dbContents, allFilesize);	
			// An offset of "0" passes false to the adapter and any other offset passes true, in
			// both result branches.
			if("0".equals( StrItemNum ) ){				
				isa.updateCloudFile(result,false,0);
				if( uiActivity != null )
					bundle.putInt("itemnum", 0);
				
			}else{
				
				isa.updateCloudFile(result,true,0);
			}	
			bundle.putInt("result", 4009);
		}
		
		//刷新UI
		SysApp.DISK_NOW_FILEPATH = strNowPath;
		
		// The list view is stopped and the adapter refreshed only when a pull view was supplied.
		if (pullView != null) {
			onLoad();
			isa.notifyDataSetChanged();
		}
		
		// The "itemnum" put earlier is overwritten with the adapter's current count whenever an
		// activity is present.
		if(uiActivity != null ){
			int itemNum = Integer.parseInt( StrItemNum );
			itemNum = isa.getCount();
			bundle.putInt("itemnum", itemNum);
		}
		
		// The activity is called without a null check, so the task needs a non-null IShowActivity.
		uiActivity.onPostExecuteTask(bundle);

	}
	
	/**
	 * Ends both the refresh and the load-more indicators and labels the refresh time with a
	 * localized string; it reads uiActivity, so it also needs an activity.
	 */
	private void onLoad() {
		pullView.stopRefresh();
		pullView.stopLoadMore();
		pullView.setRefreshTime(uiActivity.getString(R.string.aMomentAgo));
	}

}
