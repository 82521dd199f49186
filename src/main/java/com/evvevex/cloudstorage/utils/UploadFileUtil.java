/*
 * Uploads one local file to the current account's private cloud endpoint with a single multipart
 * POST on a background AsyncTask. startUpload creates and runs the task, and setOnListener then
 * attaches the callback to that task, so it must come after startUpload or mUploadTask is still
 * null. The task hashes the file, builds a signed request URL from SysApp.currentAccount, and
 * streams the file while reporting progress as a percentage. It hands 1 for HTTP 200, or -1 for
 * any other outcome, to the callback on the UI thread.
 */
package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IProgressCallBack;
import com.evvevex.cloudstorage.tasks.http.CustomMultipartEntity;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 上传文件到个人云存储
 */
public class UploadFileUtil {
	private final String T = "upTask";
	private CommonLog log = LogFactory.createLog(T);

	private UploadTask mUploadTask;
	private Context mContext;

	private String localPath;
	private String targetPath;
	/**
	 * Byte counts shared with the upload task: totalSize is the file length, offset is the start
	 * position sent to the server (set to 0 before each upload), and progress is the bytes sent so
	 * far, including offset.
	 */
	private long totalSize = 0;
	private long offset = 0;
	private long progress = 0;

	public UploadFileUtil(Context context, String localPath, String targetPath) {
		mContext = context;
		this.localPath = localPath;
		this.targetPath = targetPath;
	}

	public void startUpload() {
		mUploadTask = new UploadTask();
		mUploadTask.execute();
	}

	public void setOnListener(IProgressCallBack callback) {
		mUploadTask.setUploadListener(callback);
	}

	private class UploadTask extends AsyncTask<String, Integer, Integer> {
		private IProgressCallBack callBack;

		@Override
		protected Integer doInBackground(String... params) {
			return upFiles2PrivateCloud();
		}

		private void setUploadListener(IProgressCallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log.v(" upLoad onPostExecute result:" + result);
			if (callBack != null)
				callBack.executeResult(result);
		}

		@Override
		public void onPreExecute() {
			if (callBack != null) {
				callBack.progress(0);
			}
		}

		/**
		 * 上传操作
		 */
		private Integer upFiles2PrivateCloud() {
			File sourceFile = new File(localPath);
			String sha = "";
			// If hashing fails, the stack trace is printed and the upload still goes ahead without
			// a hash value.
			try {
				sha = StringUtil.getFileSHA(localPath).toLowerCase(
						Locale.getDefault());
			} catch (IOException e) {
				e.printStackTrace();
			}
			totalSize = sourceFile.length();
			offset = 0;
			// Percent is offset*100/totalSize computed as a float; an empty file gives 0/0f, which
			// is NaN and casts to 0.
			publishProgress((int) ((offset * 100) / (float) totalSize));
			// signStr covers the endpoint and the encoded local path and is fed to the sign
			// helper; the builder is then cleared and reused for the full URL.
			StringBuffer signStrSB = new StringBuffer();
			signStrSB.append("/uploadFile?");
			signStrSB.append(StringUtil.getEncodeStr(localPath));
			String signStr = signStrSB.toString();

			signStrSB.delete(0, signStrSB.length());

			signStrSB.append(SysApp.currentAccount.getCloudTerminalURL());
			signStrSB.append("/uploadFile?");
			signStrSB.append("access_token=");
			signStrSB.append(SysApp.currentAccount.getToken());
			signStrSB.append("&");
			signStrSB.append("sign=");
			signStrSB.append(StringUtil.getUploadSignStr(signStr, mContext));
			signStrSB.append("&");
			signStrSB.append("path=/");
			signStrSB.append(StringUtil.getEncodeStr(targetPath));
			signStrSB.append("&");
			signStrSB.append("hash=");
			signStrSB.append(sha);
			signStrSB.append("&");
			signStrSB.append("offset=");
			signStrSB.append(offset);
			signStrSB.append("&");
			signStrSB.append("size=");
			signStrSB.append(totalSize);
			signStrSB.append("&");
			signStrSB.append("user_id=");
			signStrSB.append(SysApp.currentAccount.getUserId());
			String request = signStrSB.toString();

			// the query carries the access token and sign, so only the address is logged
			log.v("request::" + request.substring(0, request.indexOf('?')));

			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(request);

			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Example: with offset 0, num 512 and totalSize 2048, progress is
								// 512 and 25 percent is published. On cancel the connection
								// manager is shut down to stop the transfer, and any exception
								// from execute is caught below and returned as -1.
								progress = offset + num;
								publishProgress((int) ((progress * 100) / (float) totalSize));
								if (isCancelled()) {
									httpClient.getConnectionManager()
											.shutdown();
								}
							}
						});
				if (isCancelled()) {
					return -1;
				}

				multipartContent.addPart("data", new FileBody(sourceFile));
				httpPost.setEntity(multipartContent);

				HttpResponse response = httpClient.execute(httpPost, httpContext);

				int code = response.getStatusLine().getStatusCode();
				log.v("code:" + code);
				if (code == HttpStatus.SC_OK) {
					return 1;
				} else {
					return -1;
				}

			} catch (Exception e) {
				log.e("Exception:" + e);
				return -1;
			}
		}

	}

}
