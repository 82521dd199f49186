/*
 * Shows a cloud list of video files in an XListView and drives the actions on each row. The
 * constructor starts GetNetVideoTask to fill the list, and later batches arrive through
 * updateCloudFile, which either appends or replaces. Tapping a row's arrow records that row in
 * operationFileIndex and opens an action bar whose download, rename, move and delete buttons act
 * on the recorded file. Rename, delete and paging report back through onPostExecuteTask. The last
 * row also drives paging: it asks the activity for more items while fewer than the known total are
 * shown, and writes a count into the list footer.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.evvevex.cloudstorage.tasks.GetNetVideoTask;
import com.evvevex.cloudstorage.tasks.RenameFileTask;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.mellelia.xlistview.library.XListView;

import java.util.ArrayList;

/**
 * 视频adapter
 */
@SuppressWarnings("deprecation")
public class VideoListViewAdapter extends IShowAdapter {
	/**
	 * Total number of videos as given at construction. It is compared with the list size to decide
	 * whether more should be loaded, and is lowered by one on result 4005.
	 */
	private int videoSize = 0;
	private boolean isAddNull = false;
	/**
	 * Guards automatic paging. A value of 2 means a load was already requested, so the last row
	 * only refreshes the footer. Results 4009 and 4008 reset it to 1 or 0, and both of those allow
	 * the next request.
	 */
	private int autoLoadStatus = 1;
	/**
	 * Counts the no-network toasts already shown, so the message appears once per adapter rather
	 * than on every redraw of the last row.
	 */
	private int toastNum = 0;
	/**
	 * Icon per file type, indexed directly by getFileType(). A type of 7 or more would go past the
	 * end.
	 */
	private int images[] = {
			R.drawable.folder, R.drawable.img_doc, R.drawable.img_music,
			R.drawable.img_video, R.drawable.img_photo,
			R.drawable.folder_albums, R.drawable.img_doc };

	/**
	 * Cached list size, set as a side effect of getCount and read by the click handler and
	 * getView. It may include the placeholder row.
	 */
	private int dataItemLength;
	/**
	 * Shared placeholder appended when the bar is opened under the last real row, so that a row
	 * exists below it to host the bar. Every path that closes the bar removes it again.
	 */
	private FileBean fb = new FileBean();
	private RenameFileTask renameTask;
	private DeleteFileTask deleteTask;
	/**
	 * Index of the file whose arrow was tapped last. The bar buttons on every row act on this
	 * file, not on the row they sit in.
	 */
	private int operationFileIndex = 0;

	private Animation inAnimation;
	private Animation outAnimation;

	/**
	 * Toggles the action bar. mHoldPosition holds the tapped position plus one, because getView
	 * shows the bar in the row after the tapped one. Example: tapping row 2 of 5 sets it to 3, and
	 * tapping row 2 again sets -1. Tapping the last row, position 4, adds the placeholder as row 5
	 * and sets isLastItem. Tapping any other row first removes that placeholder.
	 */
	private View.OnClickListener imgClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			operationFileIndex = position;
			if (dataItemLength == (position + 1)) {
				isLastItem = true;
				if (mHoldPosition == position + 1) {
					// 隐藏状态
					mHoldPosition = -1;
					nowCloudFiles.remove(fb);
				} else {
					mHoldPosition = position + 1;
					nowCloudFiles.add(fb);
				}
			} else {
				if (isLastItem) {
					isLastItem = false;
					nowCloudFiles.remove(fb);
				}
				if (mHoldPosition == (position + 1)) {
					// 隐藏状态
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
	 * -1 when no bar is open; otherwise the index of the row that shows the bar.
	 */
	public int mHoldPosition = -1;
	private boolean isLastItem = false;

	/**
	 * Consuming every touch on the bar that no button takes keeps it from reaching the list row
	 * beneath.
	 */
	private View.OnTouchListener noTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	private ArrayList<FileBean> nowCloudFiles = new ArrayList<FileBean>();
	IShowActivity mActivity;
	private XListView pullView;

	/**
	 * Shows the activity's mask layer before the first fetch. Below API 14 the task runs with
	 * plain execute; otherwise it runs on the app's shared executor.
	 */
	public VideoListViewAdapter(IShowActivity activity, XListView pullView,
			int allFileSize) {
		this.mActivity = activity;
		videoSize = allFileSize;
		this.pullView = pullView;
		activity.addMaskLayer();
		inflater = LayoutInflater.from(activity);
		if (Build.VERSION.SDK_INT < 14) {
			new GetNetVideoTask(this, mActivity, pullView).execute();
		} else {
			new GetNetVideoTask(this, mActivity, pullView)
					.executeOnExecutor(SysApp.getExecutorNum());
		}
		initAnim();
	}

	@Override
	public boolean addNewFolder(String filename) {
		FileBean cloudFile = new FileBean();
		cloudFile.setFileType(0);
		cloudFile.setFileName(filename);
		return this.nowCloudFiles.add(cloudFile);
	}

	class ViewHolder {
		LinearLayout showLayout;
		LinearLayout textLinearLayout;
		LinearLayout mydisk_down;
		LinearLayout mydisk_rename;
		LinearLayout mydisk_move;
		LinearLayout mydisk_delete;
		LinearLayout goneLayout;
		TextView tvFilenum;
		TextView text;
		ImageView img;
		ImageView folder;
	}

	/**
	 * Also refreshes dataItemLength, so the other methods see the current size only after the list
	 * view has called this.
	 */
	@Override
	public int getCount() {
		return (nowCloudFiles == null) ? 0
				: ((dataItemLength = nowCloudFiles.size()));
	}

	@Override
	public FileBean getItem(int position) {
		return nowCloudFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.mydisk_listview_item, null);
			viewHolder.goneLayout = (LinearLayout) convertView
					.findViewById(R.id.gone_layout);
			viewHolder.showLayout = (LinearLayout) convertView
					.findViewById(R.id.visi_layout);
			viewHolder.textLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.text_layout);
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
			viewHolder.text = (TextView) convertView
					.findViewById(R.id.folder_text);
			viewHolder.folder = (ImageView) convertView
					.findViewById(R.id.folder);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The bar's buttons target the file at operationFileIndex. The bound check skips them when
		// that index lies past the current list, for example after items were removed.
		FileBean workingCloudFile = null;
		if (operationFileIndex >= 0 && operationFileIndex < dataItemLength) {
			workingCloudFile = nowCloudFiles.get(operationFileIndex);
		}
		final FileBean cloudFile = nowCloudFiles.get(position);
		// The placeholder row keeps its height but hides its content, leaving only its bar
		// visible.
		if (isLastItem && position == dataItemLength - 1) {
			viewHolder.showLayout.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.showLayout.setVisibility(View.VISIBLE);
		}
		viewHolder.textLinearLayout.setVisibility(View.GONE);
		viewHolder.text.setText(cloudFile.getFileName());
		viewHolder.img.setBackgroundResource(R.drawable.parallel_arrows1);
		viewHolder.img.setTag(position);
		viewHolder.img.setOnClickListener(imgClick);
		if (workingCloudFile != null) {
			int workingType = workingCloudFile.getFileType();
			if (workingType == 0) {
				viewHolder.mydisk_down.setVisibility(View.GONE);
			} else {
				viewHolder.mydisk_down.setVisibility(View.VISIBLE);
			}
		}
		viewHolder.goneLayout.setOnTouchListener(noTouchListener);
		// The show animation runs only when the bar changes from hidden to shown, so redraws of an
		// already open bar do not replay it.
		if (position == mHoldPosition) {
			if (viewHolder.goneLayout.getVisibility() == View.GONE) {
				viewHolder.goneLayout.startAnimation(this.inAnimation);
				viewHolder.goneLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (viewHolder.goneLayout.getVisibility() == View.VISIBLE) {
				viewHolder.goneLayout.setVisibility(View.GONE);
			}
		}

		// The tapped row itself, one above the bar, gets the second arrow image.
		if (position == mHoldPosition - 1) {
			viewHolder.img.setBackgroundResource(R.drawable.parallel_arrows2);
		} else {
			viewHolder.img.setBackgroundResource(R.drawable.parallel_arrows1);
		}

		if (workingCloudFile != null) {
			final FileBean bean = workingCloudFile;
			// Files of type 0 are skipped. If FileUtil finds the file already fully present
			// locally, judged by its path and size, only a toast appears. Otherwise the file is
			// queued with TaskManager, a broadcast is sent and the transfer screen opens.
			viewHolder.mydisk_down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int fileType = bean.getFileType();
					if (fileType != 0) {
						if (FileUtil
								.isFileDowneOver(bean.getAbsPath(),
										bean.getFileSize(), mActivity)) {
							ToastUtil.TextToast(
									mActivity,
									mActivity
											.getString(R.string.fileHadDown),
									3000);
						} else {
							bean.setFileStatus(1012);
							TaskManager.addTask(bean, true);
							mActivity.sendBroadcast(new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER")
									.putExtra("status", 1001));
							Intent intent = new Intent(mActivity,
									UpAndDownActivity.class);
							intent.putExtra("isFromAlbum", false);
							intent.putExtra("upOrDown", 1026);
							// An open transfer screen is reused rather than stacked.
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mActivity.startActivity(intent);

							// Every action closes the bar the same way: clear mHoldPosition, drop
							// the placeholder if present, then redraw.
							mHoldPosition = -1;
							if (isLastItem) {
								isLastItem = false;
								nowCloudFiles.remove(fb);
							}
							notifyDataSetChanged();
						}
					}
				}
			});
			viewHolder.mydisk_rename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setTitle(mActivity.getString(R.string.rename));
					builder.setMessage(mActivity
							.getString(R.string.inNewFileName));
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
								public void onClick(DialogInterface dialog,
										int which) {
									String editStr = editDialog
											.getEditableText().toString();
									// An empty name only shows a toast. The dialog still closes,
									// so the user must open it again.
									if ("".equals(editStr)) {
										ToastUtil
												.TextToast(
														mActivity
																.getApplicationContext(),
														R.string.no_new_filename,
														2000);
									} else {
										mActivity.addMaskLayer();
										// The task is registered with the activity through
										// setRunTask. Its result comes back through
										// onPostExecuteTask, which applies the new name to the
										// file at operationFileIndex.
										renameTask = new RenameFileTask(
												mActivity, editStr,
												position);
										mActivity.setRunTask(renameTask);
										if (Build.VERSION.SDK_INT < 14) {
											renameTask.execute(bean);
										} else {
											renameTask
													.executeOnExecutor(
															SysApp.getExecutorNum(),
															bean);
										}
										mHoldPosition = -1;
										if (isLastItem) {
											isLastItem = false;
											nowCloudFiles.remove(fb);
										}
										notifyDataSetChanged();
									}
								}
							});
					builder.setNegativeButton(
							mActivity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					final AlertDialog dialog = builder.create();
					// Requests the soft keyboard once the dialog is on screen, since the edit
					// field may not take it before then.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) mActivity
									.getSystemService(mActivity.INPUT_METHOD_SERVICE);
							imm.showSoftInput(editDialog,
									InputMethodManager.SHOW_IMPLICIT);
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
					// The source path travels through the shared SysApp field rather than the
					// intent. The intent carries only the list index and a mode value, and the
					// reply reaches the activity under request code 1001.
					SysApp.nowChooseMovePath = bean.getAbsPath();
					intent.putExtra("position", operationFileIndex);
					intent.putExtra("pass_status", 2);
					mActivity.startActivityForResult(intent, 1001);
					mHoldPosition = -1;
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
					builder.setPositiveButton(
							mActivity.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mActivity.addMaskLayer();
									// The task gets this adapter, the live list and the index, so
									// it can change the list when it finishes.
									deleteTask = new DeleteFileTask(mActivity,
											VideoListViewAdapter.this,
											nowCloudFiles,
											operationFileIndex);
									mActivity.setRunTask(deleteTask);
									if (Build.VERSION.SDK_INT < 14) {
										deleteTask.execute(bean);
									} else {
										deleteTask
												.executeOnExecutor(
														SysApp.getExecutorNum(),
														bean);
									}
									mHoldPosition = -1;
									if (isLastItem) {
										isLastItem = false;
										nowCloudFiles.remove(fb);
									}
									notifyDataSetChanged();
								}
							})
							.setNegativeButton(
									mActivity.getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
				}
			});
		}

		int fileType = cloudFile.getFileType();
		// A negative type leaves in place whatever icon this recycled view showed before.
		if (fileType >= 0) {
			viewHolder.folder.setImageResource(images[fileType]);
		}
		// Footer logic runs only when the last row is drawn. currentSize leaves out the
		// placeholder, so with 20 rows plus a placeholder and 50 videos in total, it compares 20
		// with 50.
		if (position == dataItemLength - 1) {
			int currentSize = dataItemLength;
			if (mHoldPosition != -1 && isLastItem) {
				currentSize = dataItemLength - 1;
			}
			// Any login state other than -1 shows the load-failure text and skips paging.
			if (SysApp.LOGIN_STATE != -1) {
				pullView.setFooterTextAndColor(
						mActivity.getString(R.string.loadfail), Color.WHITE);
			} else if (currentSize < videoSize
					&& NetUtil.getAPNType(mActivity) > 0) {
				// With a network and fewer rows than the total, the activity is asked once for
				// items starting at currentSize. Later redraws only repeat the footer until a task
				// result resets autoLoadStatus.
				if(autoLoadStatus == 2){
					pullView.setFooterTextAndColor(
							mActivity.getString(R.string.loadmore), Color.WHITE);
				}else {
					mActivity.autoLoadMore(currentSize);
					autoLoadStatus = 2;
					pullView.setFooterTextAndColor(
							mActivity.getString(R.string.loadmore), Color.WHITE);
				}
			} else if (currentSize > videoSize) {
				// When there are more rows than the total, the footer shows the total as both
				// counts.
				String text = String.format(
						mActivity.getString(R.string.fileNum), videoSize,
						videoSize);
				pullView.setFooterTextAndColor(text, Color.WHITE);
			} else {
				if (NetUtil.getAPNType(mActivity) < 0 && toastNum == 0) {
					toastNum++;
					ToastUtil.TextToast(mActivity, R.string.net_cannot_use,
							2000);
				}
				// Leaves the placeholder out of the count shown. getCount restores the real size
				// on the next layout.
				if (isLastItem) {
					dataItemLength--;
				}
				String text = String.format(
						mActivity.getString(R.string.fileNum), dataItemLength,
						videoSize);
				pullView.setFooterTextAndColor(text, Color.WHITE);
			}
		}
		return convertView;
	}

	private void initAnim() {
		inAnimation = AnimationUtils.loadAnimation(
				mActivity.getApplicationContext(), R.anim.disk_menubar_in);

		outAnimation = AnimationUtils.loadAnimation(
				mActivity.getApplicationContext(), R.anim.disk_menubar_out);

	}

	@Override
	public void clear() {
		if (nowCloudFiles != null) {
			nowCloudFiles.clear();
		}
	}

	@Override
	public void updateCloudFile(ArrayList<FileBean> newFiles,
			boolean isAddModel, int itemNum) {
		// In add mode the batch is appended; otherwise the given list itself becomes the adapter's
		// list. A null batch leaves the list unchanged but still closes the bar.
		if (nowCloudFiles != null && newFiles != null) {
			if (isAddModel) {
				this.nowCloudFiles.addAll(newFiles);
			} else {
				this.nowCloudFiles = newFiles;
			}
		}
		mHoldPosition = -1;
		if (isLastItem) {
			isLastItem = false;
			nowCloudFiles.remove(fb);
		}
		if (nowCloudFiles != null) {
			nowCloudFiles.size();
		}
		notifyDataSetChanged();

	}

	/**
	 * Swaps in the given list without closing the bar or removing the placeholder.
	 */
	public void updateListView(ArrayList<FileBean> files) {
		this.nowCloudFiles = files;
		VideoListViewAdapter.this.notifyDataSetChanged();
	}

	@Override
	public void changeShowMessage(boolean isPull) {

	}

	/**
	 * Closes any open bar, removing the placeholder first if one was added.
	 */
	public void hideOperaBar() {
		if (isLastItem) {
			isLastItem = false;
			nowCloudFiles.remove(fb);
		}
		mHoldPosition = -1;
		VideoListViewAdapter.this.notifyDataSetChanged();
	}

	@Override
	public void onPostExecuteTask(Bundle b) {
		int result = b.getInt("result");
		String filepath = "";
		String filename = "";
		switch (result) {
		case 4006:
			filepath = b.getString("filename");
			// Example: a path of /movies/a.mp4 gives the name a.mp4. For a path with no slash,
			// lastIndexOf returns -1, so the whole path becomes the name.
			filename = filepath.substring(filepath.lastIndexOf("/") + 1);
			nowCloudFiles.get(operationFileIndex).setFileName(filename);
			nowCloudFiles.get(operationFileIndex).setAbsPath(filepath);
			Log.e("111", "path:" + filepath);
			break;
		case 4001:
			filepath = b.getString("filename");
			nowCloudFiles.get(operationFileIndex).setAbsPath(filepath);
			break;
		case 4005:
			videoSize = videoSize - 1;
			break;
		case 4009:
			// Allows the next automatic load and drops any placeholder row.
			autoLoadStatus = 1;
			if (isLastItem) {
				isLastItem = false;
				nowCloudFiles.remove(fb);
			}
			break;
		case 4008:
			autoLoadStatus = 0;
			break;
		default:
			break;
		}
		notifyDataSetChanged();
	}

}
