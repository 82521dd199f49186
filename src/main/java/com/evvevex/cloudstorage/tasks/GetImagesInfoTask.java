/*
 * Gathers the counts for an album-choosing screen. It first counts local images in the MediaStore
 * and builds a thumbnail of one of them, then asks the server for the album image count. Progress
 * values 1 and 2 update a status line on the UI thread between the two phases. The server count is
 * the task result; null means the request failed or was not made, and onPostExecute then removes
 * the screen's masker and shows an error toast chosen by resultCode. getThumb separately downloads
 * a thumbnail, named by hash, into the local thumbnail directory.
 */
package com.evvevex.cloudstorage.tasks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.AlbumsChooseActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.BitmapUtilities;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class GetImagesInfoTask extends AsyncTask<String,Integer,Integer> {
	private AlbumsChooseActivity uiActivity;
	private boolean isNeedLogin;
	private Bitmap resultBitmap = null;
	/**
	 * Stays -1 unless the status check fails, or a probe after an exception finds the server
	 * unreachable (-7); onPostExecute reads it only when the result is null.
	 */
	private int resultCode = -1;
	/**
	 * Number of MediaStore rows whose DATA column is non-null; it is reset at the start of each
	 * run.
	 */
	private int localPhotoNum = 0;
	private Bitmap videoThumb = null;
	private int videoNum = 0;
	private Bitmap localIcon = null;
	private Boolean isAgain = false;
	public GetImagesInfoTask(AlbumsChooseActivity activity, boolean isNeedLogin) {
		super();
		this.uiActivity = activity;
		this.isNeedLogin = false;
	}
	@Override
	protected Integer doInBackground(String... strParam) {
		publishProgress(1);
		localPhotoNum = 0;
		String path = null;
		int imagesSize = -1;
		// Rows are sorted newest first by date taken, and path ends as the last row's value. The
		// thumbnail below is therefore made from the oldest image, or skipped if that row's path
		// is null.
		Cursor cursor = uiActivity.getApplicationContext().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null, 
				null, 
				null, 
				"datetaken desc");
		if(cursor != null){
			while (cursor.moveToNext()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				if(path != null)
					localPhotoNum++;
			}
			cursor.close();
		}
		if(path!= null){
			localIcon = BitmapUtilities.getBitmapThumbnail(path, 300, 300);
		}
		
		
		publishProgress(2);
		
		String absPath = "/api.php/1/count/album/";
		
		int currentStatus = -1;
		currentStatus = AppCheckUtil.currentStatusCheck();
		// A failed status check skips the request and leaves its status in resultCode for the
		// toast.
		if (currentStatus != -1) {
			resultCode = currentStatus;
			return null;
		} else {
			//往服务器请求数据
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type", "album"));
			params.add(new BasicNameValuePair("access_token", SysApp.app_token));
			params.add(new BasicNameValuePair("include_deleted", "false"));
			
			// The signature comes from StringUtil.getSignStr on the raw path, not from the MD5
			// formula used in getThumb.
			String clientSign = StringUtil.getSignStr(absPath, uiActivity);
			params.add(new BasicNameValuePair("sign", clientSign));
			
			String param = URLEncodedUtils.format(params, HTTP.UTF_8);
			
			if(SysApp.TerminalURL != null && SysApp.TerminalURL.length() >0 ){
				String baseUrl = SysApp.TerminalURL + absPath;
				
				HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
				try {
					HttpResponse response = httpClient.execute(getMethod);
					int code = response.getStatusLine().getStatusCode();	
					Log.e("dqq", "code:"+code);
					// The reply is a JSON array whose first object holds "count"; an empty array
					// throws JSONException. Codes other than 200 and 404 fall through with
					// imagesSize still -1, which onPostExecute handles without a toast.
					if (code == 200) {
						String responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						JSONArray contents = new JSONArray(responseString);
						JSONObject oneObject = contents.getJSONObject(0);
						imagesSize = oneObject.getInt("count");
					} else if(code == 404){
						// A 404 sets SysApp.LOGIN_STATE to -6 but leaves resultCode at -1, so the
						// generic connection-error toast is shown.
						SysApp.LOGIN_STATE = -6;
						return null;
					}
				} catch (JSONException e1) {
					Log.e("dqq", "e1"+e1.toString());
					// If the probe succeeds, resultCode keeps its -1, and the generic toast is
					// used.
					if(!NetUtil.checkServerNet("http://api.vendor.example/api/client/is_connectable")){
						resultCode = -7;
					}
					return null;
				} catch (ClientProtocolException e2) {
					Log.e("dqq", "e2"+e2.toString());
					if(!NetUtil.checkServerNet("http://api.vendor.example/api/client/is_connectable")){
						resultCode = -7;
					}
					return null;
				} catch (IOException e3) {
					Log.e("dqq", "e3"+e3.toString());
					if(!NetUtil.checkServerNet("http://api.vendor.example/api/client/is_connectable")){
						resultCode = -7;
					}
					return null;
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			} else {
				// Without a server base URL the task returns null, and the generic error toast
				// follows.
				return null;
			}
		}
		return imagesSize;
	}
	/**
	 * Downloads a medium PNG thumbnail for a drive path and returns its local file path, or null
	 * on a non-200 reply or any exception. An existing file for the same hash is not rewritten,
	 * but its path is still returned.
	 */
	private String getThumb(String path, String hash){
		String absPath = "/api.php/1/thumbnails/panbox/" + path;
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("size", "medium"));
		params.add(new BasicNameValuePair("format", "PNG"));
		params.add(new BasicNameValuePair("access_token", SysApp.app_token));
		absPath = StringUtil.getEncodeStr(absPath);
		// Signed the same way as the listing request: the MD5 of the encoded path, the token and
		// the client credentials.
		String strSign = absPath + "?" + "access_token=" + SysApp.app_token + "&" + "client_id=" + "YOUR_CLIENT_ID" + "&" + "client_secret=" + "YOUR_CLIENT_SECRET";
		String clientSign = StringUtil.md5(strSign);
		params.add(new BasicNameValuePair("sign", clientSign));
		
		String param = URLEncodedUtils.format(params, HTTP.UTF_8);
		
		String baseUrl = SysApp.TerminalURL + absPath;
		// getEncodeStr is applied again to the whole base URL, which already contains the encoded
		// path.
		baseUrl = StringUtil.getEncodeStr(baseUrl);
		HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
		
		HttpClient httpClient = new DefaultHttpClient();
		String thumbPath = null;
		try {
			HttpResponse response = httpClient.execute(getMethod);
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				InputStream is = response.getEntity().getContent();
				// The file is named by the hash plus ".zpng" inside SysApp.LOCAL_THUMB_DIR, so
				// entries with the same hash share one file.
				thumbPath = SysApp.LOCAL_THUMB_DIR + File.separator + hash + ".zpng";
				File thumbFile = new File(thumbPath);
				if (!thumbFile.exists()) {
					FileOutputStream fos = new FileOutputStream(thumbFile);
					byte[] data = new byte[1024];
			        int len = 0;
		            while ((len = is.read(data)) != -1) {
		                fos.write(data, 0, len);
		            }
		            fos.flush();
		            is.close();
		            fos.close();
				}
			}
		} catch (Exception e) {
			thumbPath = null;
		} 
		return thumbPath;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread: 1 shows the local-scan text, 2 shows the cloud text, and other
		// values are ignored.
		int vlaue = values[0];
		switch (vlaue) {
		case 1:
			if(uiActivity != null){
				uiActivity.updateStateString(uiActivity.getString(R.string.getLocalImgInfo));
				
			}
			break;
		case 2:
			if(uiActivity != null){
				uiActivity.updateStateString(uiActivity.getString(R.string.getCloudImgInfo));
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onPostExecute(Integer imagesSize) {
		Log.e("getImgInfo:", "imagesSize:"+imagesSize);
		// A non-null count updates the cloud images only when it is zero or more; in both cases
		// the masker is removed with the local count and icon.
		if(imagesSize != null){
			if(imagesSize.intValue() < 0){
				uiActivity.removeMasker(localPhotoNum, videoNum, videoThumb, localIcon);
			}else{
				uiActivity.updateNetImages(resultBitmap, imagesSize);
				uiActivity.removeMasker(localPhotoNum,  videoNum, videoThumb, localIcon);
			}
		}else{
			// On null the masker is removed with no video data. Then a specific toast is shown for
			// a set resultCode, or otherwise a generic connection error, with 3000 passed as its
			// duration.
			if(uiActivity != null){
				uiActivity.removeMasker(localPhotoNum,  0, null, localIcon);
				if(resultCode != -1){
					AppCheckUtil.toastErrMsgByConnectResultCode(uiActivity, resultCode);
				}else{
					ToastUtil.TextToast(uiActivity, uiActivity.getString(R.string.cloudconnecterr), 3000);
				}
			}
		}
		
	}
	

}
