/*
 * Uploads one local file to a remote storage terminal as an Android AsyncTask, resuming from a
 * byte offset kept in a small per-file config file. doInBackground first asks the terminal for
 * free space, then reads the saved offset and hashes the whole file. If less than one block
 * remains, it sends the rest in one hand-built multipart POST; otherwise it posts fixed 512 KB
 * blocks, saving the new offset after each, then posts the remainder. For file type 4 it then
 * builds and posts two thumbnails and saves one locally. A Timer watchdog, armed around each
 * request, broadcasts a failure if isBlock is still set when it fires, and the isStop flag makes
 * doInBackground return 0 at its next check; onPostExecute turns the returned code into bean
 * status, database updates, broadcasts and list-row updates.
 */
package com.evvevex.cloudstorage.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.comm.TaskOperator;
import com.evvevex.cloudstorage.imgloader.utils.FileHelper;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.view.adapter.UploadTaskItemAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results are 1 for done, 0 for stopped, -1 for failure and -301 for too little terminal space.
 * Progress values are percentages, and a second value of 5 marks the thumbnail phase.
 */
public class JustUploadExecuteTask extends AsyncTask<String,Integer,Integer>{
	private final String TAG="upTask";
	private Context mContext;
	/**
	 * onPostExecute deletes the file this field points to at the end of every run.
	 */
	private File configFile;
	private FileBean bean;
	/**
	 * Views of the list row showing this task; null when no row is bound, in which case only
	 * broadcasts and the database are updated. updateHolder refreshes it from the bean.
	 */
	private UploadTaskItemAdapter.SurfaceHolder surfaceHolder;
	/**
	 * Written by setStop from another thread and polled by doInBackground between steps, so
	 * stopping takes effect only at the next check.
	 */
	private boolean isStop=false;
	private long startTime;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	
	/**
	 * True while a request is in flight; the watchdog's TimerTask reads it on the Timer thread.
	 */
	private boolean isBlock = true;
	
	private boolean isSuccess=false;
	/**
	 * Holds the boolean from the last uploadThumbBitmap call and does not affect the task result.
	 */
	private boolean isBitmap = true;
	
	public JustUploadExecuteTask(FileBean bean,Context context){
		this.bean = bean;
		this.mContext=context;
		// The holder is captured here once; later rebinding goes through updateHolder.
		surfaceHolder=bean.getUpSurfaceHolder();
		Log.d("upTask", "-----------  JustUploadExecuteTask   is be created");
	}
	
	/**
	 * Returns 1 if the terminal has more free space than fileSize,
	 * -1 if not (or the answer could not be read), -2 on missing token or network failure.
	 */
	private int isDiskSpaceEnough(long fileSize){
		long freeSpace = 0;
		
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("access_token", SysApp.app_token));
		
		String absPath = "/api.php/1/account/info/" ;
		
		// Without a token no request is made and the result is -2.
		if (SysApp.app_token != null && SysApp.app_token.length() > 0) {
			// The sign is StringUtil.md5 over the path plus the query string with the token and
			// client credentials, and it is sent next to the token.
			String sign = StringUtil.md5(absPath+"?access_token="+SysApp.app_token
					+"&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
			params.add(new BasicNameValuePair("sign", sign));
			String strParams = URLEncodedUtils.format(params, "UTF-8");
			
			if (SysApp.app_token != null && SysApp.app_token.length() > 0) {
				String str = SysApp.TerminalURL + absPath;
				HttpGet httpRequest = new HttpGet(str+"?"+strParams);

				HttpParams httpParameters = new BasicHttpParams();
				// 60 s limits apply to waiting for a pooled connection, to connecting and to each
				// socket read.
				final int timeoutConnection = 60000;
				ConnManagerParams.setTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				final int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 60000);
				try {
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					int flag = httpResponse.getStatusLine().getStatusCode();
					if (flag == HttpStatus.SC_OK) {

						String bufferString = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");

						// The reply must hold total_space, used_space and free_space as strings;
						// they are stored in SysApp for other screens before free_space is parsed
						// as a long.
						JSONObject joo = new JSONObject(bufferString);
						SysApp.TerminalTotalSpace = joo.getString("total_space");
						SysApp.TerminalUsedSpace = joo.getString("used_space");
						SysApp.TerminalFreeSpace = joo.getString("free_space");
						freeSpace = Long.parseLong(SysApp.TerminalFreeSpace);
						
						// The test is strictly greater, so free 1000 with fileSize 1000 gives -1.
						if(freeSpace > fileSize){
							return 1;
						}
					}
				} catch (ClientProtocolException e) {
					return -2;
				} catch (IOException e) {
					return -2;
				} catch (JSONException e) {
				}
				// Reached on a non-200 status, on a JSON error, or when free space is not larger
				// than the file.
				return -1;
			}
			return -1;
		}
		return -2;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		
	    // Framing pieces for hand-built multipart bodies; the boundary must match the one named in
	    // the Content-Type header.
	    String end = "\r\n";  
	    String twoHyphens = "--";  
	    String boundary = "******"; 
	    
	    // Block size is 524288 bytes.
	    int blockNum =512 * 1024;
		File file;
		long leftFilesize=0;
		InputStream is;
		DataOutputStream dos;
		int uploadnum=0;
		long offset=0;
		
		String targetPath = this.bean.getTargetPath();
		if(targetPath ==null)
			targetPath = "";
		// A non-empty target loses its first character and gains a separator, so "/photos" becomes
		// "photos/"; the empty string stays empty and puts the file at the root.
		if(!"".equals(targetPath))
			targetPath = targetPath.substring(1)+File.separator;
		
		int startReadNum = 0;
		String filePath = bean.getAbsPath();
		String filename = filePath.substring(filePath.lastIndexOf("/")+1);
		long fileLength = new File(filePath).length();
		// Each of these two comparisons calls isDiskSpaceEnough, and each call sends its own
		// request. -1 maps to -301 and -2 maps to -1.
		if(isDiskSpaceEnough(fileLength)==-1)
			return -301;
		if(isDiskSpaceEnough(fileLength)==-2)
			return -1;
		
		String confpath = Environment.getExternalStorageDirectory() + "/ZApp/pri_uof";
		File conpath = new File(confpath);
		if (!conpath.exists()) {
			conpath.mkdirs();
		}
		
		// the config file keeps the offset already uploaded, so an upload can be resumed
		String confilename = confpath + File.separator + bean.getFileName() + ".uof";
		bean.setUpConfigPath(confilename);
		configFile = new File(confilename);
		
		File configFile =new File(confilename);
		if(configFile.exists()){
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
				// Only the first line is read, as a decimal offset; an empty file yields null and
				// leaves the offset at 0.
				String strSaveNum = br.readLine();
				br.close();
				if(strSaveNum != null){
					// Integer.parseInt limits the offset to int range; text that fails to parse
					// deletes the config and restarts from 0.
					startReadNum = Integer.parseInt(strSaveNum);
					offset=startReadNum;
				}
			} catch (FileNotFoundException e) {
				startReadNum = 0;
				e.printStackTrace();
			}catch (NumberFormatException e) {
				configFile.delete();
				startReadNum = 0;
				e.printStackTrace();
			} catch (IOException e) {
				configFile.delete();
				startReadNum = 0;
				e.printStackTrace();
			}
		}else{
			try {
				LogFactory.createLog("createFile").error("正在创建文件中");
				// With no config this is a fresh upload from offset 0; if the empty config file
				// cannot be created, the task ends with -1.
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				LogFactory.createLog("createFile").error("创建文件失败------");
				return -1;
			}
		}
		
		String hash;
		try {
			LogFactory.createLog("createFile").error("获取哈市hashcode------");
			// The lowercased SHA of the whole file goes into every request, names the local
			// thumbnail and is sent with the thumbnails.
			hash = StringUtil.getFileSHA(filePath).toLowerCase(Locale.CHINA);
		} catch (IOException e1) {
			configFile.delete();
			LogFactory.createLog("createFile").error("获取哈市hashcode------失败");
			return -1;
		}
		file = new File(filePath);
		long filesize=file.length();
		// Example: a 1,300,000-byte file at offset 0 gives uploadnum 2 and leftFilesize 1,300,000
		// - 1,048,576 = 251,424.
		long uploadSize=filesize-startReadNum;
		uploadnum=(int)(uploadSize/blockNum);
		leftFilesize=uploadSize%blockNum;
		
		String absPath = "/api.php/1/files_put/panbox/"+ StringUtil.getEncodeStr(targetPath)+ StringUtil.getEncodeStr(filename);
		String sign = StringUtil.getUploadSignStr(absPath, mContext);
		// size is the full file length, not the remaining bytes; each request appends its own
		// offset.
		String queryString =  "?access_token=" + SysApp.app_token + "&hash=" + hash
				+ "&size=" + filesize + "&sign="
				+ sign;
		String str = SysApp.TerminalURL + absPath+queryString;
		
		
		// Stopping here returns 0 before any bytes are sent.
		if(isStop){
			Log.e(TAG, "isStop   ===  ");
			return 0;
		}
		
		// When less than one full block remains, everything goes in a single hand-built multipart
		// request at the saved offset.
		if(uploadnum<=0){
			
			Log.e(TAG, "-----------  数据小于512 --------------");
			Log.e(TAG, "filePath   ====   "+filePath);
			if(isStop)
				return 0;
			
			// Progress starts from the saved offset and is raised to at least 1, so offset 0 shows
			// 1%.
			int progress = (int) ((offset / (filesize * 1.0)) * 100);
			if(progress<=0)
				progress=1;
			publishProgress(progress);
			
			// The cast is within range here because the remainder is smaller than one block.
			byte[] data = new byte[(int)uploadSize];
			try {
				RandomAccessFile raf = new RandomAccessFile(file,"r");
				raf.seek(offset);
				raf.read(data);
			} catch (FileNotFoundException e) {
				configFile.delete();
				return -1;
			} catch (IOException e) {
				configFile.delete();
				return -1;
			}
			
			String fileNameTemp = StringUtil.getFileNameEncodeStr(filename);
			
		    HttpURLConnection con = null;  
			try {
				 // The offset in the query tells the terminal where these bytes belong in the
				 // file.
				 con = (HttpURLConnection) new URL(str+"&offset="+offset).openConnection();
				 con.setConnectTimeout(60000);
		         con.setReadTimeout(60000);
		         
	             con.setDoInput(true);  
	             con.setDoOutput(true);  
	             con.setUseCaches(false);  
				
	             con.setRequestMethod("POST");  
	             con.setRequestProperty("Connection", "Keep-Alive");  
	             con.setRequestProperty("Charset", "UTF-8");  
	             con.setRequestProperty("Content-Type",  
	                         "multipart/form-data; boundary=" + boundary);  
	             // The watchdog covers connecting and writing the body; it is stopped after the
	             // flush, before the reply is read.
	             isBlock = true;
				 startTimer();
	             con.connect(); 
	             
	             dos = new DataOutputStream(con.getOutputStream());  
	             dos.writeBytes(twoHyphens + boundary + end);  
	             // The single part is named "files" and carries the encoded file name; its body is
	             // the raw bytes followed by the closing boundary.
	             dos.writeBytes("Content-Disposition: form-data; name=\"files\"; filename=\""  
	                     + fileNameTemp + "\"" + end);  
	             dos.writeBytes(end);  
	               
	             dos.write(data, 0, data.length);
	             dos.writeBytes(end);  
	             dos.writeBytes(twoHyphens + boundary + twoHyphens + end);  
	             
	             dos.flush();
	             stopTimer();
	             Log.e(TAG, "**************** 发送请求前 ****************");
		             is = con.getInputStream();
		             isBlock = false;
		             stopTimer();
		             if(is.available()==0){
		            	 Log.e(TAG, "**************** 读取或跳过 ****************");
		             }
	             Log.e(TAG, "**************** 发送请求结束，下一个请求 ****************");
	             BufferedReader br = new BufferedReader(new InputStreamReader(is));  
                 // Only the first response line is read, and it is only logged.
                 String responseLine = br.readLine();
                 if(responseLine != null){
                	 Log.e(TAG, "str  === "+responseLine);
                 }
                 if(isStop)
     				return 0;
                 
                 publishProgress(100); 
                 dos.close(); 
                 is.close(); 
                 // Success removes the config, so a later upload of the same name starts at 0.
                 configFile.delete();
				 
			} catch (Exception e) {
				e.printStackTrace();
				configFile.delete();
				return -1;
			}finally{
				if(con != null)
					con.disconnect();
			}
			
			
		}else{
		// One buffer is reused for every full block.
		byte[] data = new byte[blockNum];
		Log.e(TAG, "data   ===  "+data.length);
		// Each pass reads one block at offset, posts it, and only after a 200 reply moves offset
		// forward and saves it.
		for(int i=0; i<uploadnum;i++){
			if(isStop)
				return 0;
			
			int progress = (int) ((offset / (filesize * 1.0)) * 100);
			publishProgress(progress);
			
			Log.e(TAG, "-----------  读取分块的数据 --------------");	
			try {
				RandomAccessFile raf = new RandomAccessFile(file,"r");
				raf.seek(offset);
				raf.read(data,0,blockNum);
				raf.close();
			} catch (FileNotFoundException e) {
				configFile.delete();
				Log.e(TAG, "-----------  读取分块的数据失败11  --------------");
				return -1;
			} catch (IOException e) {
				configFile.delete();
				Log.e(TAG, "-----------  读取分块的数据失败22  --------------");
				return -1;
			}
			
			// Each block gets its own client, shut down in the finally below.
			HttpParams httpParameters = new BasicHttpParams();
			final int timeoutConnection = 60000;
			ConnManagerParams.setTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			final int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost post = new HttpPost(str+"&offset="+offset);
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			MultipartEntity me = new MultipartEntity();
				try {
					// Up to three attempts: reSend goes 3, 2, 1, 0, and the loop also ends on the
					// first 200; the log numbers the attempts 1 to 3.
					int reSend = 3;
					HttpResponse resp ;
					int code;
					do{
						Log.e(TAG, "上传模块："+i+"-- 第"+(4-reSend)+"次执行--------");
						isBlock = true;
						startTimer();
						String fileNameTemp = StringUtil.getFileNameEncodeStr(filename);
						// The entity is rebuilt on every attempt; its part is named with the
						// encoded file name and holds the whole block buffer.
						me = new MultipartEntity();
						me.addPart(fileNameTemp, new ByteArrayBody(data, fileNameTemp));
						post.setEntity(me);
						// A thrown IOException leaves the loop at once with -1; only non-200
						// replies are retried.
						resp = httpClient.execute(post);
						code = resp.getStatusLine().getStatusCode();
						--reSend;
						isBlock = false;
						stopTimer();
					}while(reSend!= 0 && code != 200);
					
					Log.e(TAG, "上传主要模块 code:"+code);  
					if (code != 200) {  
					    return -1;  
					}  
					
					String result = EntityUtils.toString(resp.getEntity(), "utf-8");
					Log.e(TAG, "----------- 主要模块上传完成 --------------");
					try {
						JSONObject resultObject = new JSONObject(result);
						String rev=(String)resultObject.get("rev");
						if(rev == null || rev.isEmpty()){
						}
					} catch (Exception e1) {
					}
					// The offset is saved before the next block, so a stop or failure resumes
					// after the last confirmed block; after block 0 the file holds 524288.
					offset=offset+blockNum;
					FileOutputStream fos = new FileOutputStream(configFile);
					fos.write(String.valueOf(offset).getBytes());
					fos.close();
					
					progress = (int) ((offset / (filesize * 1.0)) * 100);
					
					if(isStop)
						return 0;
					publishProgress(progress);
				} catch(UnsupportedEncodingException e1) {
					Log.e(TAG, "主要模块上传 ERR1:"+e1);
					return -1;
			    } catch (ClientProtocolException e) {  
			    	Log.e(TAG, "主要模块上传 ERR2:"+e);
					return -1;
				} catch (IOException e) {  
					Log.e(TAG, "主要模块上传 ERR3:"+e);
					return -1;
				} finally {
					// Runs on success and on each early return, so the watchdog and connection
					// pool never outlive a block.
					stopTimer();
					httpClient.getConnectionManager().shutdown();
				}
		}
		
		// Continuing the example, the final request carries 251,424 bytes at offset 1,048,576.
		data = new byte[(int)leftFilesize];
		try {
			RandomAccessFile raf = new RandomAccessFile(file,"r");
			raf.seek(offset);
			raf.read(data);
		} catch (FileNotFoundException e) {
			configFile.delete();
			return -1;
		} catch (IOException e) {
			configFile.delete();
			return -1;
		}
		
		HttpParams httpParameters = new BasicHttpParams();
		final int timeoutConnection = 60000;
		ConnManagerParams.setTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		final int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient client=new DefaultHttpClient(httpParameters); 
		HttpPost post;
		HttpResponse resp ;
		
		post=new HttpPost(str+"&offset="+offset);
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		
		MultipartEntity me = new MultipartEntity();
		String fileNameTemp = StringUtil.getFileNameEncodeStr(filename);
		int reSend = 3;
		
		try {
			int code;
			do{
				isBlock = true;
				startTimer();
				Log.e(TAG, "上传剩余模块：-- 第"+(4-reSend)+"次执行--------");
			me = new MultipartEntity();
			me.addPart(fileNameTemp, new ByteArrayBody(data, fileNameTemp));
			post.setEntity(me);
			resp = client.execute(post);
				code = resp.getStatusLine().getStatusCode();
			
				isBlock = false;
				stopTimer();
			}while(reSend-- > 0 && code != 200);
			
			Log.e(TAG, "上传剩余模块 code:"+code);  
			if (code != 200) {  
				return -1;  
			}  
			
			String result = EntityUtils.toString(resp.getEntity(), "utf-8");
			Log.e(TAG, "----------- 最后一个模块上传完成 --------------");
			try {
				JSONObject resultObject = new JSONObject(result);
				String rev=(String)resultObject.get("rev");
				if(rev == null || "".equals(rev)){
				}
			} catch (Exception e1) {
			}
			offset=offset+blockNum;
			FileOutputStream fos = new FileOutputStream(configFile);
			fos.write(String.valueOf(offset).getBytes());
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return -1;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		}
		// Both branches reach here only after the data upload succeeded.
		configFile.delete();
		
		// A stop seen here returns 0 even though all data was sent, and no thumbnails are made.
		if(isStop)
			return 0;
			
		// For type 4 the thumbnail phase decides the task result.
		if(bean.getFileType() == 4){
			return upLoadThunbBitmap(file,hash,filesize,filename);
		}else {
			return 1;
		}
	}

	/**
	 * Returns -1 when stopped. Otherwise code becomes 1 once any uploadThumbBitmap call returns
	 * normally, even with false, and stays -1 only if both calls throw, for example on a null
	 * bitmap.
	 */
	private int upLoadThunbBitmap(File file,String hash,long filesize,String filename){
		int code=-1;
		final int fileType = bean.getFileType();

		if(!isStop){
			
			if(fileType==4){
				// The two-value form makes onProgressUpdate show the thumbnail text instead of a
				// percentage.
				publishProgress(100,5);
			}else{
				publishProgress(100);
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(fileType==4){
				Bitmap iconBitmap = null;
				try {
					// An 80-pixel bound is sent as "normal" and a 64-pixel bound as "medium"; the
					// medium bitmap is the one saved locally.
					iconBitmap = getThumbBimtap(80,80,file.getAbsolutePath());
				} catch (FileNotFoundException e) {
					Log.i(TAG, "e1:"+e);
					e.printStackTrace();
				}
				try {
					isBitmap = uploadThumbBitmap(iconBitmap,hash,String.valueOf(filesize),filename,"normal");
						code=1;
					
				} catch (Exception e) {
					Log.i(TAG, "e2:"+e);
				}
				try {
					iconBitmap = getThumbBimtap(64,64,file.getAbsolutePath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					isBitmap = uploadThumbBitmap(iconBitmap,hash,String.valueOf(filesize),filename,"medium");
						code=1;
					
				} catch (Exception e) {
				}
				try {
					saveThumbAfterUpload(hash,iconBitmap);
				} catch (Exception e2) {
				}
			}
			return code;
		}else{
			return -1;
		}
		
	}
	
	/**
	 * The first decode reads only the image size. The sample factor is the larger side over 20,
	 * rounded up to a multiple of 10, then divided by 10, with a minimum of 1: 3264 gives 163,
	 * then 173, then 17.
	 */
	private Bitmap getThumbBimtap(int height,int width,String path) throws FileNotFoundException{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		
		int be = (options.outHeight > options.outWidth ? options.outHeight / 20
				: options.outWidth / 20);
		if (be % 10 != 0){
			be += 10;
		}
		be = be / 10;
		if (be <= 0){
			be = 1;
		}
		
		options.inSampleSize = be;

		// Returns null if the file cannot be decoded; otherwise the longer side is scaled to the
		// bound, keeping the aspect, so 200x150 with width 80 becomes 80x60.
		bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
		
		} 
		else {
			int w = bm.getWidth();
			int h = bm.getHeight();
			int dstHeight = 0;
			int dstWidth = 0;
			if (w > h) {
				dstWidth = width;
				dstHeight = width * h / w;
			} else {
				dstHeight = height;
				dstWidth = height * w / h;
			}
			bm = Bitmap.createScaledBitmap(bm, dstWidth, dstHeight, false);
		}
		return bm;
	}
	
	public boolean isStop() {
		return isStop;
	}

	/**
	 * Posts the bitmap as a PNG to the thumbnail endpoint, with thumbsize naming the tier. Returns
	 * false when TerminalURL is empty or any request step throws; a null bitmap throws from
	 * compress before the try, to the caller.
	 */
	private boolean uploadThumbBitmap(Bitmap bitmap,String hash,String filesize,String filename,String strSize) throws NullPointerException{
		String end = "\r\n";  
	    String twoHyphens = "--";  
	    String boundary = "******"; 
	    
	    HttpURLConnection con = null;

	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
	    byte[] data = baos.toByteArray();  
	    
	    String absPath = "/api.php/1/thumbnailup" ;
	    String params =  "?access_token=" + SysApp.app_token + "&hash=" + hash
	    		+ "&size=" + filesize + "&sign="
				+ StringUtil.getSignStr(absPath, mContext)+"&thumbsize="+strSize;
	    if (SysApp.TerminalURL != null && SysApp.TerminalURL.length() > 0) {
	    	String str = SysApp.TerminalURL + absPath+params;
	    	
	    	try{
				 con = (HttpURLConnection) new URL(str).openConnection();
				 con.setConnectTimeout(new Integer(60000));
		         con.setReadTimeout(new Integer(60000));
		         
	             con.setDoInput(true);  
	             con.setDoOutput(true);  
	             con.setUseCaches(false);  
				
	             con.setRequestMethod("POST");  
	             con.setRequestProperty("Charset", "UTF-8");  
	             con.setRequestProperty("Content-Type",  
	                         "multipart/form-data; boundary=" + boundary);  
	             
	             con.connect(); 
	             
	             
	             DataOutputStream dos = new DataOutputStream(con.getOutputStream());  
	             dos.writeBytes(twoHyphens + boundary + end);  
	             // Unlike the data upload, the part file name is the raw name plus ".thumb".
	             dos.writeBytes("Content-Disposition: form-data; name=\"files\"; filename=\"" + filename + ".thumb" + "\"" + end);  
	             dos.writeBytes(end);  
	               
	             dos.write(data, 0, data.length);
	             dos.writeBytes(end);  
	             dos.writeBytes(twoHyphens + boundary + twoHyphens + end);  
	             
	             dos.flush();
	             dos.close();
	             
	             InputStream is = null;
	             
	             is = con.getInputStream();
	             BufferedReader br = new BufferedReader(new InputStreamReader(is));  
                 String responseLine = br.readLine();
                 if(responseLine != null){
                	 Log.d(TAG, "str  === "+responseLine);
                 }
                 
                 // Each thumbnail sets the bar to 100; no watchdog is armed around these requests.
                 publishProgress(100); 
                 is.close(); 
                 con.disconnect();
				 
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "e: "+e);
				return false;
			}finally{
				if(con != null)
					con.disconnect();
			}
	    }else{
	    	return false;
	    }
		return true;
	}
	
	// marks the task as failed if a request is still blocked after 75 seconds
	private synchronized void startTimer(){
		if (mTimer == null) 
			mTimer = new Timer();
		if(mTimerTask == null)
			mTimerTask = new TimerTask(){
				@Override
				public void run() {
					// Runs on the Timer thread. It marks the bean and task and broadcasts, but
					// does not abort the pending request.
					if(isBlock){
						Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
						bean.setFileStatus(1003);
						TaskOperator.updataTaskStatus(bean,1001);
						intent.putExtra("status",1014);
						intent.putExtra("isWorking", false);
						mContext.sendBroadcast(intent);
						long Time = System.currentTimeMillis() / 1000;
						Log.e("timer", "发生阻塞" + "  Timer:" + Time);
					}
				}
		};
		if(mTimer != null && mTimerTask != null)
			mTimer.schedule(mTimerTask, 75000);
	}
	
	/**
	 * Cancels and clears both fields so the next startTimer builds fresh ones; with nothing armed
	 * it only logs.
	 */
	public synchronized void stopTimer(){
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		LogFactory.createLog("uploadClose").i("关闭线程   ===   "+ (bean!=null? bean.getFileName():"closed"));
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		
		Log.e("111", "result:"+result);
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		Intent uiIntent = new Intent("com.evvevex.homedisk.DOWN_UP_ACT_RECEIVER");
		int initStatus = bean.getFileStatus();
		
		 if(result==-1||result==-301)
			TaskOperator.updataTaskStatus(bean,1001);
		
		
		// The two branches map results to the same bean statuses; the holder branch also sets row
		// text and icon.
		if(surfaceHolder == null){
			
			if(result==1){
				bean.setFileStatus(1005);
				bean.setBackUpType(1);
				
				uiIntent.putExtra("status", 1002);
				mContext.sendBroadcast(uiIntent);
				
				intent.putExtra("status", 2011);
				mContext.sendBroadcast(intent);
				
			}else if(result==-1){
		    	bean.setFileStatus(1003);
		    	SysApp.getDbUtil().updataOperation(bean);
				
		    	intent.putExtra("status", 1014);
				mContext.sendBroadcast(intent);
		    }else if(result==0){
		    	bean.setFileStatus(1007);
		    }else if(result==-301){
		    	bean.setFileStatus(1008);
		    	intent.putExtra("status", 1014);
				mContext.sendBroadcast(intent);
		    }
			
			if(result != -1)
				TaskOperator.updataTaskStatus(bean,initStatus);

		}else{
			if(result==1){
				bean.setFileStatus(1005);
				bean.setBackUpType(1);
				TaskOperator.updataTaskStatus(bean,initStatus);
				uiIntent.putExtra("status", 1002);
				mContext.sendBroadcast(uiIntent);
				
				intent.putExtra("status", 2011);
				mContext.sendBroadcast(intent);
				
			}else if(result==-1){
		    	bean.setFileStatus(1003);
		    	// The failure text depends on whether the source file still exists.
		    	if(!FileHelper.fileIsExist(bean.getAbsPath())){
		    		surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFailFileNot));
		    	}else{
		    		surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFail));
		    	}
		    	
		    	
		    	surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_fail);
				SysApp.getDbUtil().updataOperation(bean);
				
		    	intent.putExtra("status", 1014);
				mContext.sendBroadcast(intent);
		    }else if(result==0){
		    	bean.setFileStatus(1007);
		    	TaskOperator.updataTaskStatus(bean,initStatus);
		    	surfaceHolder.tvStatus.setText(mContext.getString(R.string.pauseing));
		    	surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_pause);
		    	
		    	uiIntent.putExtra("status", 1002);
				mContext.sendBroadcast(uiIntent);
		    }else if(result==-301){
		    	bean.setFileStatus(1008);
		    	surfaceHolder.ivStatus.setImageResource(R.drawable.task_status_fail);
				surfaceHolder.tvStatus.setText(mContext.getString(R.string.upFail));
		    	TaskOperator.updataTaskStatus(bean,initStatus);
				
		    	intent.putExtra("status", 1014);
				mContext.sendBroadcast(intent);
		    }
		}
		
		// Runs for every result, including 0, so the saved offset does not outlive this task.
		if(configFile != null)
			configFile.delete();
	}

	@Override
	protected void onCancelled(Integer result) {
		onPostExecute(0);
	}

	@Override
	public void onPreExecute(){
		Log.d(TAG, "-----------  just in the onPreExecute  --------------");
		bean.setFileStatus(1001);
		SysApp.getDbUtil().updataOperation(bean);
		if(surfaceHolder != null){
			surfaceHolder.ivStatus.setImageDrawable(null);
			surfaceHolder.progress.setProgress(0);
			String temp = String.format(mContext.getString(R.string.currentProgress),0);
			surfaceHolder.tvStatus.setText(temp);
		}
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if(surfaceHolder != null){
			int size=progress.length;
			if(size>1){
				if(progress[1]==5)
				surfaceHolder.tvStatus.setText(mContext.getString(R.string.upThumb));
			}else{
				int temp = progress[0];
				bean.setIntProgress(temp);

				if(surfaceHolder != null){
					surfaceHolder.progress.setProgress(temp);
					String proTemp = String.format(mContext.getString(R.string.currentProgress),temp);
					surfaceHolder.tvStatus.setText(proTemp);
				}
			}
		}
	}
	/**
	 * Writes a PNG to LOCAL_THUMB_DIR under the hash with ".zpng"; a null bitmap throws, which the
	 * caller swallows, and the stream is closed in every case.
	 */
	private void saveThumbAfterUpload(String hashcode,Bitmap iconBitmap) throws FileNotFoundException{
		String localFilePath = SysApp.LOCAL_THUMB_DIR + hashcode + ".zpng";
		FileOutputStream fos = new FileOutputStream(localFilePath);
		try {
			iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sets the flag that doInBackground checks between steps, so it returns 0. It also disarms the
	 * watchdog, and cancel(true) interrupts the worker thread; onCancelled then hands 0 to
	 * onPostExecute.
	 */
	public void setStop(boolean isStop) {
		this.isStop = isStop;
		stopTimer();
		this.cancel(true);
	}
	
	/**
	 * Applies the same status reset as onPreExecute without touching the row.
	 */
	public void setBeanInitStatusCode(){
		bean.setFileStatus(1001);
		SysApp.getDbUtil().updataOperation(bean);
	}
	

	/**
	 * Rebinds to the bean's current row holder; later progress and result updates go to it.
	 */
	public void updateHolder(){
		surfaceHolder = bean.getUpSurfaceHolder();
	}

}
