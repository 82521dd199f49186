/*
 * Backs a pull-to-refresh list of cloud files: getView fills recycled rows from nowCloudFiles,
 * shows a type icon or a disk-cached thumbnail, and draws the per-file operation bar. Tapping a
 * row's arrow sets operationFileIndex and mHoldPosition, and the next redraw shows download,
 * rename, move and delete buttons, all of which act on the file at operationFileIndex. Those
 * actions start background tasks whose results come back through onPostExecuteTask as result codes
 * that edit the list, the total count and the cached listing under dirName. Drawing the last row
 * also drives paging: it asks the activity for more items while fewer than AllFileSize are loaded,
 * and autoLoadStatus keeps that request from repeating until a result resets it.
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
import com.evvevex.cloudstorage.tasks.RenameFileTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.BitmapUtilities;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.LoginUtil;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DiskListViewAdapter extends IShowAdapter {

	private static ExecutorService LIMITED_THUMB_TASK_EXECUTOR = Executors.newFixedThreadPool(1);

	private final String	TAG			= "DiskListViewAdapter";

	private int[] images = { R.drawable.folder, R.drawable.img_doc, R.drawable.img_music,
		R.drawable.img_video, R.drawable.img_photo, R.drawable.folder_albums, R.drawable.img_doc };

	/**
	 * Row count cached by getCount; getView and imgClick compare positions against it, so it must
	 * be refreshed before a redraw reads it.
	 */
	private int dataItemLength;
	private final IShowActivity mActivity;
	private Animation inAnimation;
	private Animation outAnimation;
	private ArrayList<FileBean> nowCloudFiles = new ArrayList<FileBean>();

	// Placeholder bean appended when the last item's operation bar is shown, so the bar has room
	private FileBean fb = new FileBean();
	private int toastNum = 0;
	private boolean isNoDataToGet = false;
	/**
	 * Index in nowCloudFiles of the file every operation-bar button acts on; onPostExecuteTask
	 * also uses it to find the item a finished task changed.
	 */
	int operationFileIndex = 0;
	String dirName = "";

	private DeleteFileTask deleteTask;
	private RenameFileTask renameTask;
	/**
	 * Total number of files on the server as last reported by result 4009; each delete result
	 * lowers it by one.
	 */
	private int AllFileSize = 0;
	private int autoIndex = 0;
	/**
	 * Paging state: 2 means autoLoadMore has been requested and getView must not request again;
	 * results 4008, 4010 and 4011 and restAutoLoadStatus set it to 0, and 4009 sets it to 1.
	 */
	private int autoLoadStatus = 1;

	private LayoutInflater inflater = null;
	/**
	 * Row whose hidden layout shows the operation bar, which is the clicked row plus one; -1 asks
	 * the next redraw to hide a visible bar and then becomes -2, and -2 means no bar.
	 */
	public int mHoldPosition = -1;
	/**
	 * True while the placeholder bean fb sits at the end of the list to host the bar for the last
	 * real row.
	 */
	private boolean isLastItem = false;
	private XListView pullView;

	public DiskListViewAdapter(IShowActivity activity, XListView pullView) {
		super();
		this.pullView = pullView;
		this.mActivity = activity;
		inflater = mActivity.getLayoutInflater();
		initAnim();
	}

	/**
	 * clear() empties the current list object first, which also empties any other holder of the
	 * same list, such as one handed in through updateCloudFile.
	 */
	public void clearBeans() {
		nowCloudFiles.clear();
		nowCloudFiles = new ArrayList<FileBean>();
	}

	/**
	 * The new folder is appended at the end with type 0 and only a name, so no path is set on it.
	 */
	@Override
	public boolean addNewFolder(String filename) {
		FileBean folderBean = new FileBean();
		folderBean.setFileType(0);
		folderBean.setFileName(filename);
		return nowCloudFiles.add(folderBean);
	}

	@Override
	public int getCount() {
		dataItemLength = nowCloudFiles == null ? 0 : nowCloudFiles.size();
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
	 * Runs on a background thread from ThumbDownTask; returns the local path of the cached
	 * thumbnail on HTTP 200, or null on any other status or an exception.
	 */
	private String getThumb(String path, String hashcode) {
    
        String url = "/api.php/1/thumbnails/panbox" + path;
        url = StringUtil.getEncodeStr(url);
        String size = "medium";
        String format = "png";
        String access_token = SysApp.app_token;
        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("size", size));
        params.add(new BasicNameValuePair("format", format));
        params.add(new BasicNameValuePair("access_token", access_token));

        // Request signature: md5 of the path, token and client credentials
        String strSign = url + "?access_token=" + access_token
                        + "&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        // The signature covers the encoded path and the access token but not the size and format
        // parameters.
        String sign = StringUtil.md5(strSign);
        params.add(new BasicNameValuePair("sign", sign));

        // The signed parameters are sent as the query string of a GET to the terminal host plus
        // the encoded path.
        String strParams = URLEncodedUtils.format(params, "UTF-8");

        String weburl = SysApp.TerminalURL + url;
        HttpGet getMethod = new HttpGet(weburl + "?" + strParams);
    	
        HttpClient httpClient = new DefaultHttpClient();
        
        InputStream inputStream = null;
        FileOutputStream fos = null;
        File thumbFile = null;
        try {
            HttpResponse response = httpClient.execute(getMethod);
            String localFile = null;
            int code = response.getStatusLine().getStatusCode();
            // The thumbnail is cached as LOCAL_THUMB_DIR/<hashcode>.zpng, so items with the same
            // hashcode share one file.
            if (code == HttpStatus.SC_OK) {
                inputStream = response.getEntity().getContent();
                localFile = SysApp.LOCAL_THUMB_DIR + File.separator + hashcode + ".zpng";
                thumbFile = new File(localFile);
                // An existing file is kept and the response body is discarded, yet its path is
                // still returned.
                if (!thumbFile.exists()) {
                    fos = new FileOutputStream(thumbFile);
                    byte[] fileBuff = new byte[1024];
                    int len = -1;
                    while ((len = inputStream.read(fileBuff)) != -1) {
                        fos.write(fileBuff, 0, len);
                    }
                    fos.flush();
                } else {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                
            }
            // Reached with null when the status was not 200.
            return localFile;
        } catch (Exception e) {
            Log.e(TAG, "e::" + e);
            // fos is only set once writing has started, so a partly written file is deleted and a
            // later call downloads it again.
            if (fos != null) {
                thumbFile.delete();
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "e : " + e);
            }
            // A new client is made for each call, so its connections are shut down on every path
            // out.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Standard holder pattern: row views are looked up once per inflated row and reused when
		// the list recycles it.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mydisk_listview_item, null);
			holder.goneLayout = (LinearLayout) convertView.findViewById(R.id.gone_layout);
			holder.showLayout = (LinearLayout) convertView.findViewById(R.id.visi_layout);

			holder.textLinearLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
			holder.mydisk_down = (LinearLayout) convertView.findViewById(R.id.mydisk_down);
			holder.mydisk_rename = (LinearLayout) convertView.findViewById(R.id.mydisk_rename);
			holder.mydisk_move = (LinearLayout) convertView.findViewById(R.id.mydisk_move);
			holder.mydisk_delete = (LinearLayout) convertView.findViewById(R.id.mydisk_de);
			holder.tvFilenum = (TextView) convertView.findViewById(R.id.tv_file_num);
			holder.text = (TextView) convertView.findViewById(R.id.folder_text);

			holder.folder = (ImageView) convertView.findViewById(R.id.folder);
			holder.img = (ImageView) convertView.findViewById(R.id.img);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileBean workingCloudFile = null;
		// dataItemLength comes from the getCount call the list makes before drawing, so a stale
		// operationFileIndex past the end leaves no working file.
		if (operationFileIndex >= 0 && operationFileIndex < dataItemLength) {
			workingCloudFile = nowCloudFiles.get(operationFileIndex);
		}

		final FileBean cloudFile = nowCloudFiles.get(position);

		// The placeholder row hides its normal content and exists only to show the bar for the row
		// above it.
		if (isLastItem && position == dataItemLength - 1) {
			holder.showLayout.setVisibility(View.INVISIBLE);
		} else {
			holder.showLayout.setVisibility(View.VISIBLE);
		}
		holder.textLinearLayout.setVisibility(View.GONE);

		// Returns true so touches that reach the bar's own layout are consumed there.
		holder.goneLayout.setOnTouchListener(noTouchListener);

		holder.text.setText(cloudFile.getFileName());
		holder.img.setBackgroundResource(R.drawable.parallel_arrows1);
		holder.img.setTag(position);
		holder.img.setOnClickListener(imgClick);

		// Every row gets the bar's buttons, but they are bound to the working file, not to this
		// row's file.
		if (workingCloudFile != null) {
			int workingType = workingCloudFile.getFileType();

			// Folders cannot be downloaded
			if (workingType == 0) {
				holder.mydisk_down.setVisibility(View.GONE);
			} else {
				holder.mydisk_down.setVisibility(View.VISIBLE);
			}
		}

		// The slide-in animation runs only when the bar goes from hidden to shown, not on each
		// redraw of an already open bar.
		if (position == mHoldPosition) {
			if (holder.goneLayout.getVisibility() == View.GONE) {
				holder.goneLayout.startAnimation(inAnimation);
				holder.goneLayout.setVisibility(View.VISIBLE);
			}
		} else if (mHoldPosition == -1) {
			// The first redraw that finds the open bar hides it and sets -2, after which rows fall
			// to the plain hide branch.
			if (holder.goneLayout.getVisibility() == View.VISIBLE) {
				holder.goneLayout.setVisibility(View.GONE);
				mHoldPosition = -2;
			}
		} else {
			holder.goneLayout.setVisibility(View.GONE);
		}

		// The clicked row is the one just above the bar, so it gets the second arrow image; for
		// example clicking row 3 sets mHoldPosition to 4.
		if (position == mHoldPosition - 1) {
			holder.img.setBackgroundResource(R.drawable.parallel_arrows2);
		} else {
			holder.img.setBackgroundResource(R.drawable.parallel_arrows1);
		}

		if (workingCloudFile != null) {
			// The folder the cached listing is kept under: "/a/b.txt" gives "/a", "/b.txt" the root "/".
			String absPath = nowCloudFiles.get(operationFileIndex).getAbsPath();
			// Computed on every draw while a working file exists, so onPostExecuteTask updates the
			// cached listing of the folder holding that file.
			dirName = absPath.substring(0, Math.max(1, absPath.lastIndexOf("/")));

			final FileBean bean = workingCloudFile;

			holder.mydisk_down.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int fileType = bean.getFileType();
					if (fileType != 0) {
						// A file already fully present locally is not queued again.
						if (FileUtil.isFileDowneOver(bean.getAbsPath(), bean.getFileSize(), mActivity)) {
							ToastUtil.TextToast(mActivity, mActivity.getString(R.string.fileHadDown),
									3000);
						} else {
							// The bean's status is set before it is queued, so addTask receives it
							// already marked.
							bean.setFileStatus(1012);
							int resultNum = TaskManager.addTask(bean, true);
							// Only a return of 1 broadcasts status 1001 and closes the bar; 0 and
							// -1 just show a toast.
							if (resultNum == 0) {
								ToastUtil.TextToast(mActivity, mActivity.getString(R.string.fileNotExist),
										3000);
							} else if (resultNum == -1) {
								ToastUtil.TextToast(mActivity, mActivity.getString(R.string.filehaddown),
										3000);
							} else if (resultNum == 1) {
								Intent broadcastintent = new Intent(
										"com.evvevex.homedisk.DOWN_UP_RECEIVER");
								broadcastintent.putExtra("status", 1001);
								mActivity.sendBroadcast(broadcastintent);

								Intent it = new Intent(mActivity, UpAndDownActivity.class);
								it.putExtra("isFromAlbum", false);
								it.putExtra("upOrDown", 1026);
								it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								mActivity.startActivity(it);
								ToastUtil.TextToast(mActivity, mActivity.getString(R.string.filehadadd),
										2000);

								// Closing the bar also removes the placeholder, otherwise a blank
								// row would stay at the end of the list.
								mHoldPosition = -2;
								if (isLastItem) {
									isLastItem = false;
									nowCloudFiles.remove(fb);
								}
								notifyDataSetChanged();
							}
						}
					}
				}
			});

			holder.mydisk_rename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int fileType = bean.getFileType();

					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
					dialog.setTitle(mActivity.getString(R.string.rename));
					// Only the prompt differs between a folder and a file; the field starts with
					// the current name.
					if (fileType == 0) {
						dialog.setMessage(mActivity.getString(R.string.inNewFolderName));
					} else {
						dialog.setMessage(mActivity.getString(R.string.inNewFileName));
					}
					dialog.setCancelable(false);
					final EditText editDialog = new EditText(mActivity);
					editDialog.setSingleLine(true);
					editDialog.setFocusableInTouchMode(true);
					editDialog.setFocusable(true);
					editDialog.setSelectAllOnFocus(true);
					editDialog.setText("" + bean.getFileName());
					dialog.setView(editDialog);
					dialog.setPositiveButton(mActivity.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, int whichButton) {
									String editStr = editDialog.getEditableText().toString();
									// An empty name only shows a toast; the dialog still closes,
									// so the user must open it again.
									if ("".equals(editStr)) {
										ToastUtil.TextToast(mActivity.getApplicationContext(),
												R.string.no_new_filename, 2000);
									}else{
										
										// The mask is added before the status check and removed
										// when the check fails, so it is never left up without a
										// task.
										mActivity.addMaskLayer();
										if (!AppCheckUtil.isCurrentStatusNormal(mActivity)) {
											mActivity.removeMaskLayer();
										} else {
											renameTask = new RenameFileTask(mActivity, editStr, position);
											mActivity.setRunTask(renameTask);
											// Older platform versions use plain execute; later
											// ones run the task on the executor SysApp supplies.
											if(Build.VERSION.SDK_INT < 14){
												renameTask.execute(bean);
											}else{
												renameTask.executeOnExecutor(SysApp.getExecutorNum(), bean);
											}
											mHoldPosition = -2;
											if (isLastItem) {
												isLastItem = false;
												nowCloudFiles.remove(fb);
											}
											notifyDataSetChanged();
										}
									}
								}
							});
					dialog.setNegativeButton(mActivity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
					AlertDialog alertDialog = dialog.create();
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							InputMethodManager mgr = (InputMethodManager) mActivity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.showSoftInput(editDialog, InputMethodManager.SHOW_IMPLICIT);
						}
					});
					alertDialog.show();
				}

			});

			holder.mydisk_move.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The bar and placeholder are cleared before leaving for the move screen,
					// whether or not the move starts.
					mHoldPosition = -2;
					if (isLastItem) {
						isLastItem = false;
						nowCloudFiles.remove(fb);
					}
					notifyDataSetChanged();

					if (!AppCheckUtil.isCurrentStatusNormal(mActivity)) {
						mActivity.removeMaskLayer();
					} else {
						Intent intent = new Intent(mActivity, MoveToNetActivity.class);
						// The source path travels through SysApp.nowChooseMovePath while the index
						// goes in the intent; the result comes back under request code 1001.
						SysApp.nowChooseMovePath = bean.getAbsPath();
						intent.putExtra("position", operationFileIndex);
						intent.putExtra("pass_status", 2);
						mActivity.startActivityForResult(intent, 1001);
					}

				}
			});

			holder.mydisk_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int fileType = bean.getFileType();

					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					if (fileType == 0) {
						builder.setTitle(mActivity.getString(R.string.confirmDel));
					} else {
						builder.setTitle(mActivity.getString(R.string.confirmDel));
					}
					builder.setPositiveButton(mActivity.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Without a network connection only a toast is shown and no
									// task starts.
									if (!LoginUtil.detector(mActivity)) {
										ToastUtil.TextToast(mActivity.getApplicationContext(),
												R.string.net_cannot_use, 2000);
									} else {
										mActivity.addMaskLayer();

										// The delete task receives this adapter, the live list and
										// the index, so it can work with the same list the rows
										// are drawn from.
										deleteTask = new DeleteFileTask(mActivity, DiskListViewAdapter.this,
												nowCloudFiles, operationFileIndex);
										mActivity.setRunTask(deleteTask);
										
										if(Build.VERSION.SDK_INT < 14){
											deleteTask.execute(bean);
										}else{
											deleteTask.executeOnExecutor(SysApp.getExecutorNum(), bean);
										}
										
										mHoldPosition = -2;
										if (isLastItem) {
											isLastItem = false;
											nowCloudFiles.remove(fb);
										}
										notifyDataSetChanged();
									}
								}
							}).setNegativeButton(mActivity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();

				}
			});
		}

		int fileType = cloudFile.getFileType();
        String hashcode = cloudFile.getStrHashcode();

		// The file type is the index into images (0 is a folder, 4 an image). The file kept under
		// R.id.folder is read back by ThumbDownTask.
		holder.folder.setTag(R.id.folder, cloudFile);
		// Images show a cached or downloaded thumbnail
		if (fileType == 4) {
			holder.folder.setScaleType(ImageView.ScaleType.FIT_XY);
			// The type icon is set first so a recycled row never keeps the previous item's bitmap
			// while a thumbnail is missing or loading.
			holder.folder.setImageResource(images[fileType]);
			if (hashcode != null) {
                String thumbFile = SysApp.LOCAL_THUMB_DIR + File.separator + hashcode + ".zpng";
                File file = new File(thumbFile);
                if (file.exists()) {
                    Bitmap bitmap = BitmapUtilities.getBitmapThumbnail(thumbFile, 50, 50);
                    if (bitmap != null) {
                        holder.folder.setImageBitmap(bitmap);
                    }

                }else{
                    String url = cloudFile.getThumbnailsUrl();
                    // The per-bean flag stops repeated redraws from starting several downloads for
                    // the same item; ThumbDownTask clears it when done.
                    if (!cloudFile.isThumbTaskRun()) {
                        cloudFile.setThumbTaskRun(true);
                        new ThumbDownTask(holder.folder, cloudFile).execute(url, hashcode);
                    }
                    
                }
			}
		} else {
			holder.folder.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A negative type leaves whatever image the recycled row had.
			if (fileType >= 0) {
				holder.folder.setImageResource(images[fileType]);
			}
		}

		// Paging and the footer text are updated only when the last row, possibly the placeholder,
		// is drawn.
		if (position == dataItemLength - 1) {
			int currentSize = dataItemLength;

			// The placeholder is not a file, so it is left out of the count compared with the
			// total.
			if (isLastItem) {
				currentSize--;
			}
			// Any login state other than -1 shows the load-failure footer and skips paging.
			if (-1 != SysApp.LOGIN_STATE) {
				pullView.setFooterTextAndColor(mActivity.getString(R.string.loadfail), Color.WHITE);
			} else {
				Log.e(TAG, "autoIndex+  " + autoIndex);
				Log.e(TAG, "currentSize+  " + currentSize);
				Log.e(TAG, "autoLoadStatus+  " + autoLoadStatus);
				// For example with 20 of 50 files loaded and a network, autoLoadMore(20) is called
				// once, and later redraws of the last row only reset the footer until a result
				// changes autoLoadStatus.
				if (currentSize < AllFileSize
						&& NetUtil.getAPNType(mActivity) > 0) {
					if (autoLoadStatus == 2) {
						pullView.setFooterTextAndColor(mActivity.getString(R.string.loadmore),
								Color.WHITE);
					} else {
						mActivity.autoLoadMore(currentSize);
						autoLoadStatus = 2;
						pullView.setFooterTextAndColor(mActivity.getString(R.string.loadmore),
								Color.WHITE);
					}
				} else if (currentSize > AllFileSize) {
					// More rows than the reported total shows the total as both numbers.
					String textload = String.format(
							mActivity.getString(R.string.fileNum), AllFileSize, AllFileSize);
					pullView.setFooterTextAndColor(textload, Color.WHITE);
				} else {
					// toastNum is never reset here, so the no-network toast appears at most once
					// for this adapter.
					if (NetUtil.getAPNType(mActivity) < 0
							&& toastNum == 0) {
						toastNum++;
						ToastUtil.TextToast(mActivity, R.string.net_cannot_use, 2000);
					}
					// This lowers the cached count so the footer shows only real files while the
					// placeholder is present.
					if (isLastItem) {
						dataItemLength--;
					}
					String textload = String.format(
							mActivity.getString(R.string.fileNum), dataItemLength, AllFileSize);
					pullView.setFooterTextAndColor(textload, Color.WHITE);
				}
			}
		}
		return convertView;
	}

	private void initAnim() {
		inAnimation = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
				R.anim.disk_menubar_in);
		outAnimation = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
				R.anim.disk_menubar_out);
	}

	@Override
	public void updateCloudFile(ArrayList<FileBean> beans, boolean isAddModel, int itemNum) {
		// A null argument leaves the current list unchanged; in replace mode the adapter keeps the
		// caller's list object rather than a copy.
		if (nowCloudFiles != null && beans != null) {
			if (isAddModel) {
				nowCloudFiles.addAll(beans);
			} else {
				nowCloudFiles = beans;
			}
		}

		mHoldPosition = -2;
		// After an append the placeholder sits in the middle of the list, so it is removed by
		// identity here, not by its position.
		if (isLastItem) {
			isLastItem = false;
			nowCloudFiles.remove(fb);
		}
		dataItemLength = nowCloudFiles == null
				? 0
				: nowCloudFiles.size();
		if (dataItemLength == 0) {
			dataItemLength = 0;
		}
		notifyDataSetChanged();
	}

	/**
	 * Lets the activity close the bar from outside, with the same cleanup the buttons use.
	 */
	public void hiddenOperaBar() {

		if (isLastItem) {
			isLastItem = false;
			nowCloudFiles.remove(fb);
		}
		mHoldPosition = -2;
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		clearBeans();
	}

	public static class ViewHolder {
		LinearLayout showLayout, goneLayout;
		LinearLayout textLinearLayout;
		LinearLayout mydisk_down, mydisk_rename, mydisk_move, mydisk_delete;

		TextView text, tvFilenum;

		ImageView folder, img;
	}

	// Toggles the operation bar below the clicked item
	private View.OnClickListener imgClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the row position set in getView.
			int position = (Integer) v.getTag();
			operationFileIndex = position;

			// Clicking the last real row appends the placeholder so the bar has a row to show in;
			// clicking it again while open removes it.
			if (dataItemLength == position + 1) {
				isLastItem = true;
				// Using -1 rather than -2 lets the next redraw find and hide the visible bar.
				if (mHoldPosition == position + 1) {
					mHoldPosition = -1;
					nowCloudFiles.remove(fb);
				} else {
					mHoldPosition = position + 1;
					nowCloudFiles.add(fb);
				}
			} else {
				// Switching to another row first drops a placeholder left by an earlier click on
				// the last row.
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

	private View.OnTouchListener noTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Clearing the flag lets the next draw of the last row request another page.
	 */
	public void restAutoLoadStatus() {
		autoLoadStatus = 0;
	}

	@Override
	public void changeShowMessage(boolean data) {
		this.isNoDataToGet = data;
	}

	@Override
	public void onPostExecuteTask(Bundle b) {
		int result = b.getInt("result");
		Log.e("111","result:"+result);
		if (nowCloudFiles != null && nowCloudFiles.size() > 0) {
			switch (result) {
			// The item is removed here and its cached listing entry is removed too, so
			// operationFileIndex must still point at the deleted file.
			case 4001: {
				nowCloudFiles.remove(operationFileIndex);
				AllFileSize--;
				SysApp.removeJsonElement(dirName, operationFileIndex);
				break;
			}
			case 4006: {
				String filepath = b.getString("filename");
				// The returned value is a full path; for example "/a/new.txt" gives the name
				// "new.txt" and becomes the new path.
				String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
				nowCloudFiles.get(operationFileIndex).setFileName(filename);
				nowCloudFiles.get(operationFileIndex).setAbsPath(filepath);
				SysApp.renameJsonElement(dirName, operationFileIndex,
						nowCloudFiles.get(operationFileIndex));
				break;
			}
			// Lowers the total and the cached listing without removing anything from nowCloudFiles
			// here.
			case 4005: {
				AllFileSize--;
				SysApp.removeJsonElement(dirName, operationFileIndex);
				break;
			}
			case 4008: {
				autoLoadStatus = 0;
				pullView.setFooterTextAndColor(mActivity.getString(R.string.loadfail), Color.WHITE);
				break;
			}
			case 4011: {
				autoLoadStatus = 0;
				break;
			}
			case 4010: {
				autoLoadStatus = 0;
				pullView.setFooterTextAndColor(mActivity.getString(R.string.loadfail), Color.WHITE);
				break;
			}
			// Stores the server's total from "filesize" and clears the in-flight flag, so paging
			// can continue.
			case 4009: {
				int size = b.getInt("filesize");
				autoLoadStatus = 1;
				AllFileSize = size;
				break;
			}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Holds the row's image view and the bean it was started for, so a finished download can tell
	 * whether the view has since been reused.
	 */
	class ThumbDownTask extends AsyncTask<String, Integer, Bitmap> {
		private ImageView ivThumb;
		private FileBean cloudFile;
		private String url;
		private Bitmap bitmap;

		ThumbDownTask(ImageView thumb, FileBean cloudFile) {
			this.ivThumb = thumb;
			this.cloudFile = cloudFile;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// params[0] is passed to getThumb as the path part of the request, params[1] names the
			// cache file.
			String filepath = params[0];
			String hashcode = params[1];
			// The download and the 50 by 50 decode both run off the main thread.
			url = getThumb(filepath, hashcode);
			if(url != null){
				bitmap = BitmapUtilities.getBitmapThumbnail(url, 50, 50);
				return bitmap;
			}
			return null;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Only apply if the recycled view still shows this image item
			if (ivThumb != null && ivThumb.getTag(R.id.folder) == cloudFile) {
				// A failed download falls back to the generic image icon.
				if (bitmap == null) {
					ivThumb.setImageResource(R.drawable.img_photo);

				} else {
					ivThumb.setImageBitmap(bitmap);

				}
			}
			// Cleared even when the view was reused, so a later draw of the item can start a new
			// download if the file is still missing.
			cloudFile.setThumbTaskRun(false);
		}

	}

}
