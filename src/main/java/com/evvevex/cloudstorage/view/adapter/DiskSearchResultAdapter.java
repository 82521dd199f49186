/*
 * Backs a list of disk search results: each file row shows its name and an icon picked by file
 * type, and one extra footer row after the files shows how many were found. Data arrives either
 * through GetFileListTask, started by the constructor, or through updateCloudFile; both replace
 * nowCloudFiles and redraw. For photo rows, getView shows a thumbnail already saved in the local
 * thumbnail directory, or starts a ThumbDownTask. That task downloads the thumbnail with getThumb
 * off the UI thread and draws it only if the row still shows the same file. mHoldPosition and
 * operationFileIndex record which row was last tapped through imgClick.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.interfaces.IShowAdapter;
import com.evvevex.cloudstorage.tasks.DeleteFileTask;
import com.evvevex.cloudstorage.tasks.GetFileListTask;
import com.evvevex.cloudstorage.tasks.RenameFileTask;
import com.evvevex.cloudstorage.utils.BitmapUtilities;
import com.evvevex.cloudstorage.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DiskSearchResultAdapter extends IShowAdapter {

	/**
	 * Icons indexed by file type; getView uses images[fileType] for every type except 4, so a type
	 * must lie between 0 and 6.
	 */
	private int[] images = { R.drawable.folder, R.drawable.img_doc,
			R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo,
			R.drawable.folder_albums, R.drawable.img_doc };
	/**
	 * Shared placeholder bean that imgClick appends to or removes from nowCloudFiles when the
	 * final counted row is tapped.
	 */
	FileBean fb = new FileBean();
	int operationFileIndex = 0;
	private boolean isLastItem = false;
	/**
	 * The tapped view's tag must be its Integer position. mHoldPosition stores position + 1, so
	 * tapping row 2 sets it to 3 and tapping row 2 again resets it to -1. When the tapped row is
	 * the final one counted by getCount, the toggle also adds fb to nowCloudFiles or takes it out
	 * again. isLastItem remembers this, so a later tap on any other row removes fb first.
	 */
	private View.OnClickListener imgClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// 当前文件列表项对应的文件在CloudFiles的位置
			operationFileIndex = position;

			if (dataItemLength == position + 1) {
				isLastItem = true;
				if (mHoldPosition == position + 1) {
					// 取消
					mHoldPosition = -1;
					nowCloudFiles.remove(fb);
				} else {
					// 最底部菜单列表
					mHoldPosition = position + 1;
					nowCloudFiles.add(fb);
				}

			} else {
				if (isLastItem) {
					isLastItem = false;
					nowCloudFiles.remove(fb);
				}
				if (mHoldPosition == position + 1) {
					mHoldPosition = -1;
				} else {
					mHoldPosition = position + 1;
				}
			}
			notifyDataSetChanged();
		}
	};

	private Animation inAnimation;
	private Animation outAnimation;

	private LayoutInflater inflater = null;

	private IShowActivity mActivity;

	// 文件列表长度
	private int dataItemLength;

	/**
	 * -1 means no row is held; any other value is one more than the held row's position.
	 */
	public int mHoldPosition = -1;

	// 当前文件列表
	private ArrayList<FileBean> nowCloudFiles = new ArrayList<FileBean>();

	/**
	 * With isRequestData, covers the screen with a mask layer and loads the list in
	 * GetFileListTask, using plain execute below API 14 and the app's executor from then on.
	 * Without it the list starts empty.
	 */
	@SuppressWarnings("deprecation")
	public DiskSearchResultAdapter(IShowActivity activity, boolean isRequestData) {
		this.mActivity = activity;
		inflater = mActivity.getLayoutInflater();
		if (isRequestData) {
			activity.addMaskLayer();
			if (Build.VERSION.SDK_INT < 14) {
				new GetFileListTask(this, mActivity, false, null, null, false)
						.execute("");
			} else {
				new GetFileListTask(this, mActivity, false, null, null, false)
						.executeOnExecutor(SysApp.getExecutorNum(), "");
			}
		} else {
			nowCloudFiles = new ArrayList<FileBean>();
		}
		initAnim();
	}

	@Override
	public int getCount() {
		// Reserves one row past the files for the result-count footer, so three files give a count
		// of 4; an empty or null list gives 0 and no footer. dataItemLength is rewritten here and
		// read by getView and imgClick.
		if (nowCloudFiles == null || nowCloudFiles.size() == 0) {
			dataItemLength = 0;
		} else {
			dataItemLength = nowCloudFiles.size() + 1;
		}

		return dataItemLength;
	}

	@Override
	public boolean addNewFolder(String filename) {
		FileBean cloudFile = new FileBean();
		cloudFile.setFileType(0);
		cloudFile.setFileName(filename);
		return nowCloudFiles.add(cloudFile);

	}

	@Override
	public FileBean getItem(int position) {
		if (nowCloudFiles == null) {
			return null;
		}
		// The footer position equals the list size, so callers must pass only file positions.
		return nowCloudFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Blocking network call, run from ThumbDownTask.doInBackground. Requests a medium PNG
	 * thumbnail for path, signed with an MD5 over the path, access token and client credentials,
	 * and stores it as hash plus .zpng in the local thumbnail directory. On HTTP 200 it returns
	 * that file path, even when the file already existed and the body was left unread. It returns
	 * null on any other status or error.
	 */
	private String getThumb(String path, String hash) {
		String absPath = "/api.php/1/thumbnails/panbox/" + path;
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("size", "medium"));
		params.add(new BasicNameValuePair("format", "png"));
		params.add(new BasicNameValuePair("access_token", SysApp.app_token));

		// 服务器端签名
		String strSign = absPath + "?" + "access_token=" + SysApp.app_token
				+ "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
		String clientSign = StringUtil.md5(StringUtil.getEncodeStr(strSign));
		params.add(new BasicNameValuePair("sign", clientSign));
		String param = URLEncodedUtils.format(params, "UTF-8");
		String baseUrl = SysApp.TerminalURL + absPath;
		baseUrl = StringUtil.getEncodeStr(baseUrl);

		HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
		HttpClient httpClient = new DefaultHttpClient();
		FileOutputStream fos = null;
		InputStream is = null;
		File partFile = null;
		try {
			HttpResponse response = httpClient.execute(getMethod);
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
				String thumbPath = SysApp.LOCAL_THUMB_DIR + File.separator + hash
						+ ".zpng";
				File thumbFile = new File(thumbPath);
				if (!thumbFile.exists()) {
					// partFile stays set only while the download is incomplete, so the finally
					// block deletes a half-written file after a read or write failure.
					partFile = thumbFile;
					fos = new FileOutputStream(thumbFile);
					byte[] data = new byte[1024];
					int len = 0;
					while ((len = is.read(data)) != -1) {
						fos.write(data, 0, len);
					}
					fos.flush();
					fos.close();
					fos = null;
					partFile = null;
				}
				return thumbPath;

			}
		} catch (Exception e) {
			Log.e("DiskSearchResultAdapter", "getThumb failed", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			if (partFile != null) {
				partFile.delete();
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// A new client is made on every call, so its connections are released here.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileBean cloudFile;
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mydisk_listview_item, null);
			viewHolder.goneLayout = (LinearLayout) convertView
					.findViewById(R.id.gone_layout);
			viewHolder.showLayout = (LinearLayout) convertView
					.findViewById(R.id.visi_layout);

			// 最子栏布局
			viewHolder.textLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.text_layout);

			// 菜单栏布局
			viewHolder.mydisk_down = (LinearLayout) convertView
					.findViewById(R.id.mydisk_down);
			viewHolder.mydisk_rename = (LinearLayout) convertView
					.findViewById(R.id.mydisk_rename);
			viewHolder.mydisk_move = (LinearLayout) convertView
					.findViewById(R.id.mydisk_move);
			viewHolder.mydisk_delete = (LinearLayout) convertView
					.findViewById(R.id.mydisk_de);

			viewHolder.tvFilenum = (TextView) convertView
					.findViewById(R.id.tv_file_num);

			viewHolder.text = (TextView) convertView.findViewById(R.id.folder_text);
			viewHolder.folder = (ImageView) convertView.findViewById(R.id.folder);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.img.setVisibility(View.GONE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Log.e("111", "dataItemLength:" + dataItemLength);
		// The footer is the last counted row: with three files dataItemLength is 4 and position 3
		// shows the number 3. The second test keeps the footer off when the list is empty.
		if (position == dataItemLength - 1 && dataItemLength - 1 > 0) {
			viewHolder.textLinearLayout.setVisibility(View.VISIBLE);
			String text = String.format(
					mActivity.getString(R.string.searchFolderNum),
					dataItemLength - 1);
			viewHolder.tvFilenum.setText(text);
			// Clearing the tag makes any thumbnail task still bound to this recycled view skip
			// drawing onto the footer.
			viewHolder.folder.setTag(R.id.folder, null);
		} else {
			cloudFile = nowCloudFiles.get(position);
			// ThumbDownTask.onPostExecute compares against this tag, so a recycled view now
			// showing another file does not receive a late thumbnail.
			viewHolder.folder.setTag(R.id.folder, cloudFile);
			viewHolder.showLayout.setVisibility(View.VISIBLE);
			viewHolder.textLinearLayout.setVisibility(View.GONE);
			viewHolder.text.setText(cloudFile.getFileName());

			int workingType = cloudFile.getFileType();

			if (workingType == 0) {
				viewHolder.mydisk_down.setVisibility(View.GONE);
			} else {
				viewHolder.mydisk_down.setVisibility(View.VISIBLE);
			}

			// 使用本地图标
			int fileType = cloudFile.getFileType();
			String hashcode = cloudFile.getStrHashcode();
			// Type 4 starts with the generic photo icon and switches to a 50 by 50 thumbnail only
			// when the file has a hash.
			if (fileType == 4) {
				viewHolder.folder.setImageResource(R.drawable.img_photo);
				if (hashcode != null) {
					String thumbPath = SysApp.LOCAL_THUMB_DIR + File.separator
							+ hashcode + ".zpng";
					File thumbFile = new File(thumbPath);
					if (thumbFile.exists()) {
						Bitmap thumbBitmap = BitmapUtilities.getBitmapThumbnail(
								thumbPath, 50, 50);
						viewHolder.folder.setImageBitmap(thumbBitmap);
					} else {
						String thumb = cloudFile.getThumbnailsUrl();
						boolean isTaskRun = cloudFile.isThumbTaskRun();
						// The per-bean flag keeps repeated getView calls during scrolling from
						// starting several downloads of one thumbnail; ThumbDownTask clears it
						// when done.
						if (!isTaskRun) {
							cloudFile.setThumbTaskRun(true);
							// The thumbnails URL is passed as the path that getThumb appends to
							// the thumbnail API path.
							new ThumbDownTask(viewHolder.folder, cloudFile)
									.execute(thumb, hashcode);
						}
					}
				}
			} else {
				viewHolder.folder.setImageResource(images[fileType]);
			}
		}

		return convertView;
	}

	/**
	 * Fetches one photo thumbnail in the background and draws it into the row's icon view on the
	 * UI thread.
	 */
	class ThumbDownTask extends AsyncTask<String, Integer, Bitmap> {

		private ImageView ivThumb;
		private FileBean cloudFile;
		private String url;
		private Bitmap bitmap;

		ThumbDownTask(ImageView thumb, FileBean cloudFile) {
			ivThumb = thumb;
			this.cloudFile = cloudFile;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String filepath = params[0];
			String hashcode = params[1];
			url = getThumb(filepath, hashcode);
			if (url != null) {
				bitmap = BitmapUtilities.getBitmapThumbnail(url, 50, 50);
				return bitmap;
			}
			return null;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Draws only if the view still belongs to the same bean; a null result restores the
			// generic photo icon.
			if (ivThumb != null && ivThumb.getTag(R.id.folder) == cloudFile) {
				if (result == null) {
					ivThumb.setImageResource(R.drawable.img_photo);
				} else {
					ivThumb.setImageBitmap(result);
				}
			}
			// Cleared even when nothing was drawn, so a later getView can retry a failed download.
			cloudFile.setThumbTaskRun(false);
		}
	}

	private DeleteFileTask deleteTask;

	private RenameFileTask renameTask;

	private void initAnim() {
		inAnimation = AnimationUtils.loadAnimation(mActivity
				.getApplicationContext(), R.anim.disk_menubar_in);
		outAnimation = AnimationUtils.loadAnimation(mActivity
				.getApplicationContext(), R.anim.disk_menubar_out);
	}

	@Override
	public void updateCloudFile(ArrayList<FileBean> files, boolean isAddModel, int itemNum) {
		// Keeps the caller's list object itself, so clear() later empties that same list;
		// isAddModel and itemNum are not used. Any held row is released. dataItemLength is set to
		// the file count here and becomes count + 1 at the next getCount call.
		nowCloudFiles = files;
		mHoldPosition = -1;
		int size;
		if (nowCloudFiles == null || nowCloudFiles.size() == 0) {
			size = 0;
		} else {
			size = nowCloudFiles.size();
		}
		if (size == 0) {
			dataItemLength = 0;
		} else {
			dataItemLength = size;
		}
		notifyDataSetChanged();
	}

	public static class ViewHolder {
		ImageView folder;
		ImageView img;
		TextView text;
		TextView tvFilenum;
		LinearLayout mydisk_down;
		LinearLayout mydisk_rename;
		LinearLayout mydisk_move;
		LinearLayout mydisk_delete;
		LinearLayout goneLayout;
		LinearLayout showLayout;
		LinearLayout textLinearLayout;
	}

	@Override
	public void clear() {
		// Empties the list in place without notifying the view, so the caller must trigger a
		// redraw.
		if (nowCloudFiles != null) {
			nowCloudFiles.clear();
		}
	}

	@Override
	public void changeShowMessage(boolean bool) {
	}

	@Override
	public void onPostExecuteTask(Bundle data) {
	}

}
