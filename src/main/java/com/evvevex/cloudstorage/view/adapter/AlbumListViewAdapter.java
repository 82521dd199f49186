/*
 * Feeds an XListView with album files: each row shows a name, a type icon or a downloaded
 * thumbnail, and an arrow that toggles an operation bar with download, rename, move and delete
 * buttons. Tapping the arrow on row k records k as the file being worked on and shows the bar
 * inside row k+1. For the last file, a shared placeholder bean is appended so that a row exists to
 * hold the bar. The bar's buttons start tasks or activities and hide the bar, and the task results
 * come back through onPostExecuteTask, which patches the list and the footer total. Binding the
 * last row sets the footer text and asks the activity for more items until photoSize are loaded.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.MoveToNetActivity;
import com.evvevex.cloudstorage.activities.UpAndDownActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.interfaces.IShowAdapter;
import com.evvevex.cloudstorage.tasks.DeleteFileTask;
import com.evvevex.cloudstorage.tasks.GetNetImageTask;
import com.evvevex.cloudstorage.tasks.RenameFileTask;
import com.evvevex.cloudstorage.utils.BitmapUtilities;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.mellelia.xlistview.library.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listeners and getView read and write the adapter state on the UI thread; getThumb runs on
 * ThumbDownTask's background thread and reads only SysApp values and its arguments.
 */
public class AlbumListViewAdapter extends IShowAdapter {
	private final String T = "AlbumListViewAdapter";
	/**
	 * Row count from the most recent getCount call, placeholder included; imgClick and getView
	 * compare positions against it to find the last row.
	 */
	private int dataItemLength;
	private RenameFileTask renameTask;
	private DeleteFileTask deleteTask;
	/**
	 * Counts the no-network toasts, so that toast is shown at most once per adapter.
	 */
	private int toastNum = 0;

	private XListView pullView;
	private Animation inAnimation;
	private Animation outAnimation;
	/**
	 * A third value, 0, is set by result 4008 and forces one more load request; 2 blocks further
	 * requests until result 4009 sets it back to 1.
	 */
	private int autoLoadStatus = 1; // 1 - stop; 2 - start
	private boolean isAddNull = false;
	// 文件夹界面与设置界面icon
	private int[] images = { R.drawable.folder, R.drawable.img_doc,
			R.drawable.img_music, R.drawable.img_video, R.drawable.img_photo,
			R.drawable.folder_albums, R.drawable.img_doc };

	/**
	 * Appended to nowCloudFiles only while the bar belongs to the last file, and removed whenever
	 * the bar moves away or closes.
	 */
	private FileBean fb = new FileBean();// 解决操作栏分离问题
	/**
	 * Index in nowCloudFiles of the file whose arrow was tapped last; the bar's buttons and the
	 * result handlers act on this file, not on the row that holds the bar.
	 */
	private int operationFileIndex = 0;

	private View.OnClickListener imgClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView tags each arrow with its row position.
			int position = ((Integer) v.getTag()).intValue();
			operationFileIndex = position;
			// Example with 5 files: tapping index 4 gives 5 == 4 + 1, so mHoldPosition becomes 5
			// and fb is appended as row 5 to carry the bar; tapping index 4 again now sees a count
			// of 6, takes the else branch, drops fb and resets mHoldPosition to -1.
			if (dataItemLength == position + 1) {
				// 在底端显示操作栏
				isLastItem = true;
				// A second tap on the same arrow collapses the bar.
				if (mHoldPosition == position + 1) {
					mHoldPosition = -1;
					nowCloudFiles.remove(fb);
				} else {
					mHoldPosition = position + 1;
					nowCloudFiles.add(fb);
				}
			} else {
				// 显示在后面一项
				if (isLastItem) {
					// Moving the bar off the last file drops the placeholder, so the row count
					// returns to the file count.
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
	LayoutInflater inflater = null;
	/**
	 * Row whose bar is shown: -1 means none, and the actions set -2, which matches no row, so
	 * every bar is hidden.
	 */
	public int mHoldPosition = -1;
	IShowActivity mActivity;
	/**
	 * True exactly while the placeholder bean is appended after the last file.
	 */
	private boolean isLastItem = false;

	private ArrayList<FileBean> nowCloudFiles = new ArrayList<FileBean>();
	/**
	 * Total number of photos that the footer compares the loaded count against.
	 */
	private int photoSize = 0;

	// 禁止联想相片的点击事件
	private View.OnTouchListener noTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes touches that reach the bar's own layout, so they go no
			// further to the list row beneath it.
			return true;
		}
	};

	public AlbumListViewAdapter(IShowActivity activity, XListView listView,
			int fileSize) {
		super();
		mActivity = activity;
		pullView = listView;
		mActivity.addMaskLayer();
		inflater = LayoutInflater.from(activity);
		photoSize = fileSize;
		// The first page is requested with argument "0" on a background task; API 14 and above use
		// the shared SysApp executor, and older devices use plain execute.
		if (Build.VERSION.SDK_INT < 14) {
			GetNetImageTask getNetImageTask = new GetNetImageTask(this,
					mActivity, pullView);
			getNetImageTask.execute("0");
		} else {
			GetNetImageTask getNetImageTask = new GetNetImageTask(this,
					mActivity, pullView);
			getNetImageTask.executeOnExecutor(SysApp.getExecutorNum(), "0");
		}
		initAnim();
	}

	@Override
	public boolean addNewFolder(String fileName) {
		FileBean cloudFile = new FileBean();
		cloudFile.setFileType(0);
		cloudFile.setFileName(fileName);
		return (nowCloudFiles.add(cloudFile));
	}

	@Override
	public int getCount() {
		// Also refreshes dataItemLength, which the click handlers rely on.
		dataItemLength = 0;
		if (nowCloudFiles != null) {
			dataItemLength = nowCloudFiles.size();
		}
		return dataItemLength;
	}

	@Override
	public FileBean getItem(int position) {
		return nowCloudFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Downloads a medium PNG thumbnail for filePath and stores it as <hashCode>.zpng in the local
	 * thumb directory. It returns that path on HTTP 200, even when the file was already there, and
	 * returns null on any other status or on an exception.
	 */
	private String getThumb(String filePath, String hashCode) {
		String encodeStr = StringUtil.getEncodeStr(filePath);
		String path = "/api.php/1/thumbnails/panbox" + encodeStr;
		// 以下验证部分

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("size", "medium"));
		params.add(new BasicNameValuePair("format", "png"));

		params.add(new BasicNameValuePair("access_token",
				SysApp.app_token));
		// The sign parameter is the MD5 of the request path followed by a query string of the
		// access token, client id and client secret; the secret itself is never sent.
		String strSign = path + "?" + "access_token" + "="
				+ SysApp.app_token + "&" + "client_id"
				+ "=" + "YOUR_CLIENT_ID" + "&" + "client_secret" + "="
				+ "YOUR_CLIENT_SECRET";
		String clientSign = StringUtil.md5(strSign);

		params.add(new BasicNameValuePair("sign", clientSign));

		// The token and sign are URL-encoded into the query together with the size and format.
		String param = URLEncodedUtils.format(params, "UTF-8");// 設置編碼，以免亂碼

		String baseUrl = SysApp.TerminalURL + path;
		HttpGet getMethod = new HttpGet(baseUrl + "?" + param);

		HttpClient client = new DefaultHttpClient();

		String thumbFilePath = null;
		InputStream is = null;
		try {
			HttpResponse response = client.execute(getMethod);
			int backCode = response.getStatusLine().getStatusCode();
			if (backCode == 200) {
				// 成功
				is = response.getEntity().getContent();
				thumbFilePath = SysApp.LOCAL_THUMB_DIR + File.separator
						+ hashCode + ".zpng";
				// 存储到本地
				File thumbFile = new File(thumbFilePath);
				// An existing file is kept as is and its path returned, so two parallel downloads
				// of the same hash don't rewrite it.
				if (!thumbFile.exists()) {
					FileOutputStream fos = new FileOutputStream(thumbFile);
					// If copying fails partway, the finally block deletes the partial file, so a
					// later exists() check cannot pick up a truncated image.
					boolean done = false;
					try {
						int len = 0;
						byte[] bytes = new byte[1024];
						while ((len = is.read(bytes)) != -1) {
							fos.write(bytes, 0, len);
						}
						fos.flush();
						done = true;
					} finally {
						if (!done) {
							thumbFile.delete();
						}
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			// 链接服务器出错
			thumbFilePath = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
			// Each call creates its own client, and its connection manager is shut down after
			// every request.
			client.getConnectionManager().shutdown();
		}
		return thumbFilePath;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a fresh row looks up its children once; recycled rows reuse the ViewHolder stored
		// in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mydisk_listview_item, null);
			viewHolder.goneLayout = ((LinearLayout) convertView
					.findViewById(R.id.gone_layout));
			viewHolder.showLayout = ((LinearLayout) convertView
					.findViewById(R.id.visi_layout));
			viewHolder.textLinearLayout = ((LinearLayout) convertView
					.findViewById(R.id.text_layout));
			viewHolder.mydisk_down = ((LinearLayout) convertView
					.findViewById(R.id.mydisk_down));
			viewHolder.mydisk_rename = ((LinearLayout) convertView
					.findViewById(R.id.mydisk_rename));
			viewHolder.mydisk_move = ((LinearLayout) convertView
					.findViewById(R.id.mydisk_move));
			viewHolder.mydisk_delete = ((LinearLayout) convertView
					.findViewById(R.id.mydisk_de));
			viewHolder.tvFilenum = ((TextView) convertView
					.findViewById(R.id.tv_file_num));
			viewHolder.text = ((TextView) convertView
					.findViewById(R.id.folder_text));
			viewHolder.folder = ((ImageView) convertView
					.findViewById(R.id.folder));
			viewHolder.img = ((ImageView) convertView.findViewById(R.id.img));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = ((ViewHolder) convertView.getTag());
		}

		final FileBean workingCloudFile;
		// After a delete or clear the index can lie beyond the list; the bar's buttons are then
		// left unbound for this row.
		if ((operationFileIndex >= 0) && (operationFileIndex < dataItemLength)) {
			workingCloudFile = nowCloudFiles.get(operationFileIndex);
		} else {
			workingCloudFile = null;
		}

		/**
		 * 取出文件实例
		 */
		final FileBean cloudFile = nowCloudFiles.get(position);

		// The placeholder row hides its own content, so only its operation bar is visible.
		if (isLastItem && (position == dataItemLength - 1)) {
			viewHolder.showLayout.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.showLayout.setVisibility(View.VISIBLE);
		}

		viewHolder.textLinearLayout.setVisibility(View.GONE);
		viewHolder.text.setText(cloudFile.getFileName());
		viewHolder.img.setBackgroundResource(R.drawable.parallel_arrows1);

		viewHolder.img.setTag(position);
		viewHolder.img.setOnClickListener(this.imgClick);

		int workingType;
		// Download is hidden when the working file is a folder (type 0).
		if (workingCloudFile != null) {
			workingType = workingCloudFile.getFileType();
			if (workingType == 0) {
				viewHolder.mydisk_down.setVisibility(View.GONE);
			} else {
				viewHolder.mydisk_down.setVisibility(View.VISIBLE);
			}
		}

		// 下侧的操作栏
		viewHolder.goneLayout.setOnTouchListener(noTouchListener);
		// The slide-in animation plays only when a bar goes from GONE to VISIBLE, so later rebinds
		// of the held row don't replay it.
		if (position == this.mHoldPosition) {
			if (viewHolder.goneLayout.getVisibility() == View.GONE) {
				viewHolder.goneLayout.startAnimation(inAnimation);
				viewHolder.goneLayout.setVisibility(View.VISIBLE);
			}
		} else if (this.mHoldPosition == -1) {
			if (viewHolder.goneLayout.getVisibility() == View.VISIBLE) {
				viewHolder.goneLayout.setVisibility(View.GONE);
			}
		} else {
			viewHolder.goneLayout.setVisibility(View.GONE);
		}

		// The row just above the bar owns it and shows the pressed arrow.
		if (position == (this.mHoldPosition - 1)) {
			viewHolder.img.setBackgroundResource(R.drawable.parallel_arrows2);
		} else {
			viewHolder.img.setBackgroundResource(R.drawable.parallel_arrows1);
		}

		if (workingCloudFile != null) {
			// Every button acts on the working file chosen by the last arrow tap, whichever row
			// they are bound in.
			final FileBean bean = workingCloudFile;
			viewHolder.mydisk_down.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int bean_filetype = bean.getFileType();
					if (bean_filetype == 0) {
						return; // 文件夹不能下载
					}
					// Files already fully downloaded are not queued again; only a toast appears.
					if (FileUtil.isFileDowneOver(bean.getAbsPath(), bean.getFileSize(), mActivity)) {
						ToastUtil.TextToast(mActivity, mActivity.getString(R.string.fileHadDown),
								3000);
					} else {
						// The bean is queued with status 1012, and listeners on the receiver
						// action get status 1001 before the transfer list opens.
						bean.setFileStatus(1012);
						TaskManager.addTask(bean, true);
						Intent intent = new Intent(
								"com.evvevex.homedisk.DOWN_UP_RECEIVER");
						intent.putExtra("status", 1001);
						mActivity.sendBroadcast(intent);
						// 跳转到下载列表
						Intent i = new Intent(mActivity,
								UpAndDownActivity.class);
						i.putExtra("isFromAlbum", false);
						i.putExtra("upOrDown", 1026);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mActivity.startActivity(i);

						// After each action the bar closes: -2 hides every bar, and the
						// placeholder is dropped.
						mHoldPosition = -2;
						isAddNull = false;
						nowCloudFiles.remove(fb);
						if (isLastItem) {
							isLastItem = false;
						}
						notifyDataSetChanged();
					}
				}
			});

			viewHolder.mydisk_rename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setTitle(mActivity.getString(R.string.rename));
					builder.setMessage(mActivity.getString(R.string.inNewFileName));
					builder.setCancelable(false);

					final EditText editDialog = new EditText(mActivity);
					editDialog.setSingleLine(true);
					editDialog.setFocusableInTouchMode(true);
					editDialog.setFocusable(true);
					editDialog.setSelectAllOnFocus(true);
					editDialog.setText("" + bean.getFileName());
					builder.setView(editDialog);

					builder.setPositiveButton(mActivity.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String editStr = editDialog
											.getEditableText().toString();
									// Only an exactly empty name is refused; a name of spaces goes
									// on to the task.
									if ("".equals(editStr)) {
										ToastUtil.TextToast(mActivity
												.getApplicationContext(),
												R.string.no_new_filename, 2000);

									} else {
										// The screen is masked and the task registered with the
										// activity before it starts; the new name comes back
										// through result 4006.
										mActivity.addMaskLayer();
										renameTask = new RenameFileTask(mActivity,
												editStr, position);
										mActivity.setRunTask(renameTask);
										if (Build.VERSION.SDK_INT < 14) {
											renameTask.execute(bean);
										} else {
											renameTask
													.executeOnExecutor(
															SysApp.getExecutorNum(),
															bean);
										}
										mHoldPosition = -2;
										isAddNull = false;
										nowCloudFiles.remove(fb);
										if (isLastItem) {
											isLastItem = false;
										}
										notifyDataSetChanged();
									}
								}
							});
					builder.setNegativeButton(mActivity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					final AlertDialog dialog = builder.create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager)mActivity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is requested once the dialog is shown, when the field
							// can take focus.
							imm.showSoftInput(editDialog,InputMethodManager.SHOW_IMPLICIT);
						}
					});
					dialog.show();
				}
			});

			viewHolder.mydisk_move.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity,
							MoveToNetActivity.class);
					// The source path goes into a shared static rather than the intent; the index
					// travels as "position", and the result comes back under request code 1001.
					SysApp.nowChooseMovePath = bean.getAbsPath();
					intent.putExtra("position", operationFileIndex);
					intent.putExtra("pass_status", 2);
					mActivity.startActivityForResult(intent, 1001);
					// Here the placeholder is removed only inside the isLastItem branch.
					mHoldPosition = -2;
					if (isLastItem) {
						isLastItem = false;
						nowCloudFiles.remove(fb);
					}
					notifyDataSetChanged();
				}
			});

			viewHolder.mydisk_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setTitle(mActivity.getString(R.string.confirmDel));
					builder.setPositiveButton(mActivity.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mActivity.addMaskLayer();
									// The delete task gets this adapter, the live list and the
									// working index, and acts on them itself.
									deleteTask = new DeleteFileTask(mActivity,
											AlbumListViewAdapter.this,
											nowCloudFiles, operationFileIndex);
									mActivity.setRunTask(deleteTask);

									if (Build.VERSION.SDK_INT < 14) {
										deleteTask.execute(bean);
									} else {
										deleteTask
												.executeOnExecutor(
														SysApp.getExecutorNum(),
														bean);
									}

									mHoldPosition = -2;
									isAddNull = false;

									nowCloudFiles.remove(fb);
									if (isLastItem) {
										isLastItem = false;
									}
									notifyDataSetChanged();
								}
							})
							.setNegativeButton(mActivity.getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
				}
			});
		}
		// 底部的view提示还有多少相片
		if (position == (dataItemLength - 1)) {
			// The placeholder is not counted: with 6 rows, one being the placeholder under an open
			// bar, the footer counts 5 files.
			int tempFooterLen;
			if (mHoldPosition != -1 && isLastItem) {
				tempFooterLen = dataItemLength - 1;
			} else {
				tempFooterLen = dataItemLength;
			}
			// Any login state other than -1 shows the load-fail text and requests nothing more.
			if (-1 != SysApp.LOGIN_STATE) {
				pullView.setFooterTextAndColor(
						mActivity.getString(R.string.loadfail), Color.WHITE);
			} else {
				// Example: 40 loaded of 120 with a network gives "load more" and one
				// autoLoadMore(40) call; status 0 forces this branch even without a network.
				if ((tempFooterLen < photoSize && NetUtil
						.getAPNType(mActivity) > 0)
						|| autoLoadStatus == 0) { // 沒網路時能看已存item，但無法載入更多

					// Status 2 keeps later binds of the last row from sending duplicate requests.
					if (autoLoadStatus != 2) {
						mActivity.autoLoadMore(tempFooterLen);
						autoLoadStatus = 2;
					}
					pullView.setFooterTextAndColor(
							mActivity.getString(R.string.loadmore), Color.WHITE);
				} else {
					// A negative APN type is taken as no network here, and it produces the toast
					// only once.
					if (NetUtil.getAPNType(mActivity) < 0 && toastNum == 0) {
						toastNum++;
						ToastUtil.TextToast(mActivity,
								R.string.net_cannot_use, 2000);
					}
					// The format receives the loaded count and then the total.
					String text = String.format(
							mActivity.getString(R.string.fileNum)
									, tempFooterLen, photoSize);
					pullView.setFooterTextAndColor(text, Color.WHITE);
				}
			}
		}

		//加載網絡圖片的要求
		int type = cloudFile.getFileType();
		String hashcode = cloudFile.getStrHashcode();
		// ThumbDownTask reads the file kept here back, so a recycled row keeps its own picture.
		viewHolder.folder.setTag(R.id.folder, cloudFile);
		if (type == 4) { // 图片类型文件才显示缩略图
			viewHolder.folder.setScaleType(ImageView.ScaleType.FIT_XY);
			// The default photo icon is set first, so the row shows it while the thumbnail loads
			// or when none is found.
			viewHolder.folder.setImageResource(images[type]);
			if (hashcode != null) {
				String thumbPath = SysApp.LOCAL_THUMB_DIR + File.separator
						+ hashcode + ".zpng";
				File thumbFile = new File(thumbPath);
				if (thumbFile.exists()) { // 如果本地有了图片，就不用重复下载！并行执行时会出现异常情况，所以先判断，再下载！
					// 本地已有图片就加载本地的
					Log.d("zzz", "本地缩略图文件存在");
					// The local file is decoded at 50 by 50; if decoding returns null, the default
					// icon stays.
					Bitmap thumbBitmap = BitmapUtilities.getBitmapThumbnail(thumbPath, 50, 50);
					if (thumbBitmap != null) {
						viewHolder.folder.setImageBitmap(thumbBitmap);
					}
				} else {
					Log.d("zzz", "获取服务器的缩略图信息");
					String thumb = cloudFile.getThumbnailsUrl();
					// The per-bean flag keeps repeated binds from starting a second download for
					// the same file while one is running.
					if (!cloudFile.isThumbTaskRun()) {
						Log.d("zzz", "去服务器调用的函数");
						cloudFile.setThumbTaskRun(true);
						ThumbDownTask thumbTask = new ThumbDownTask(
								viewHolder.folder, cloudFile);
						// The bean's thumbnail URL value goes to getThumb as its file path, and
						// the hashcode names the stored file.
						thumbTask.execute(thumb, hashcode);
					}
				}
			}
		} else if (type >= 0) {
			// The file type indexes images directly: types 0 to 6 get an icon, and negative types
			// leave the icon unset.
			viewHolder.folder.setImageResource(images[type]);
		}
		
		return convertView;
	}

	/**
	 * Holds a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		LinearLayout goneLayout;
		LinearLayout showLayout;
		LinearLayout textLinearLayout;
		LinearLayout mydisk_down;
		LinearLayout mydisk_rename;
		LinearLayout mydisk_move;
		LinearLayout mydisk_delete;
		TextView tvFilenum;
		TextView text;
		ImageView folder;
		ImageView img;
	}

	/**
	 * 初始化動畫
	 */
	private void initAnim() {
		// The in animation is played when a bar opens.
		inAnimation = AnimationUtils.loadAnimation(
				mActivity.getApplicationContext(), R.anim.disk_menubar_in);
		outAnimation = AnimationUtils.loadAnimation(
				mActivity.getApplicationContext(), R.anim.disk_menubar_out);
	}

	/**
	 * Closes any bar but leaves the placeholder in place; hideOperaBar also removes it.
	 */
	public void refreshData() {
		mHoldPosition = -1;
		notifyDataSetChanged();
	}

	@Override
	public void updateCloudFile(final ArrayList<FileBean> cloudFiles,
			boolean isAddModel, int result) {
		// If either list is null the data stays unchanged; replace mode adopts the caller's list
		// object itself, so later changes to it show here.
		if ((nowCloudFiles != null) && (cloudFiles != null)) {
			if (isAddModel) {
				nowCloudFiles.addAll(cloudFiles);
			} else {
				nowCloudFiles = cloudFiles;
			}
		}
		if (nowCloudFiles != null) {
			int nowCloudFilesLength = nowCloudFiles.size();
		}
		
		notifyDataSetChanged();
	}

	/**
	 * Removes the placeholder before closing the bar, so the list holds only files again.
	 */
	public void hideOperaBar() {
		if (isLastItem) {
			isLastItem = false;
			nowCloudFiles.remove(fb);
		}
		mHoldPosition = -1;
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		// Empties the list, including the placeholder if it is present.
		nowCloudFiles.clear();
		notifyDataSetChanged();
	}

	@Override
	public void changeShowMessage(boolean showMessage) {

	}

	@Override
	public void onPostExecuteTask(Bundle bundle) {
		int result = bundle.getInt("result");
		Log.e(T, "result:" + result);
		// The codes handled are these: 4005 lowers the total, 4006 and 4001 update the working
		// file's name or path, and 4008 and 4009 change the loading state.
		switch (result) {
		case 4005:
			photoSize--;
			break;
		case 4006:
			String filepath = bundle.getString("filename");
			// The new name is the text after the last slash, e.g. "/photos/a/b.png" gives "b.png";
			// a path with no slash is used whole.
			String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
			// This relies on operationFileIndex still pointing at the file that was renamed.
			nowCloudFiles.get(operationFileIndex).setFileName(filename);
			nowCloudFiles.get(operationFileIndex).setAbsPath(filepath);
			break;
		case 4001:
			String filepath1 = bundle.getString("filename");
			nowCloudFiles.get(operationFileIndex).setAbsPath(filepath1);
			break;
		case 4008:
			// Status 0 makes the next bind of the last row request more, whatever the counts say.
			if (autoLoadStatus != 0)
				autoLoadStatus = 0;
			break;
		case 4009:
			if (isLastItem) {
				isLastItem = false;
				nowCloudFiles.remove(fb);
			}
			// The total the server counted for this listing becomes the footer's total.
			photoSize = bundle.getInt("count");
			// Back to 1 so that the footer may request the next page.
			autoLoadStatus = 1;
			break;
		default:
			break;
		}
		notifyDataSetChanged();
	}

	/**
	 * 缩略图的异步加载
	 */
	class ThumbDownTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * The view and bean are kept so that onPostExecute can check the view still shows this
		 * bean before setting the image.
		 */
		private ImageView ivThumb;
		private Bitmap bitmap;
		private String url;
		private FileBean cloudFile;

		ThumbDownTask(ImageView thumb, FileBean cloudFile) {
			ivThumb = thumb;
			this.cloudFile = cloudFile;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Arguments come in the order getView passes them: the value used as the thumbnail
			// path, then the hashcode for the local file name.
			String filepath = params[0];
			String hashcode = params[1];

			// 返回本地的缩略图文件路径，为null说明下载缩略图失败
			url = getThumb(filepath, hashcode);
			bitmap = BitmapUtilities.getBitmapThumbnail(url, 50, 50);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap resultBitmap) {
			// The bitmap is null when the download or the decode failed. The view then keeps the
			// default icon, as it does once it shows another file.
			if ((ivThumb != null) && (resultBitmap != null) && ivThumb.getTag(R.id.folder) == cloudFile) {
				ivThumb.setImageBitmap(bitmap);
			}
			// The flag is cleared on success or failure, so a failed thumbnail is tried again the
			// next time its row binds.
			cloudFile.setThumbTaskRun(false);
		}
	}
}
