package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IShowActivity;
import com.evvevex.cloudstorage.player.OnLinePlayerActivity;
import com.evvevex.cloudstorage.tasks.AddFolderTask;
import com.evvevex.cloudstorage.tasks.GetFileListTask;
import com.evvevex.cloudstorage.tasks.MoveFileTask;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.FileUtil;
import com.evvevex.cloudstorage.utils.LoginUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.view.PullRefreshView;
import com.evvevex.cloudstorage.view.adapter.DiskListViewAdapter;
import com.mellelia.xlistview.library.XListView;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>Title:DiskMainActivity</p>
 * <p>FileType:Data Processing</p>
 * <p>Description:Cloud disk main interface</p>
 */
public class DiskMainActivity extends IShowActivity implements
		PullRefreshView.RefreshListener, View.OnClickListener {
	static int count = 0;
	static int refreshCount = 0;
	private final String T = "DiskMainActivity";

	private TextView tvTitle;// Title
	private XListView pullView;// Displays a list of drop-down refresh
	private DiskListViewAdapter diskAdapter;// ListView adapter
	private PullRefreshView noFileRereshView;// No file is displayed when there is no file

	private ImageView main_pager, ivNewBuild, img_search;// Return to the main interface
	private ArrayList<FileBean> files;
	private TextView search;
	private Context mContext;
	private FileBean cloudFile;
	private ImageView ivBack;
	private LinearLayout rootLayout, updown_layout,llFolderLayout;// Root view

	private TextView tvNowPath;// Display the path
	private GetFileListTask getFilesTask;// Access to folder contents

	/**
	 * add folder
	 */
	private AddFolderTask addFolderTask;
	// manually switch to the Settings interface
	private AlertDialog.Builder builders;
	private MoveFileTask moveFileTask;

	/**
	 * True while a folder task runs. Back navigation is refused until a result clears it.
	 */
	public boolean isTaskRun = false;
	private int moveFilePosition = 0;
	private boolean isToast = false;
	private boolean isAutoLoad = false;
	private int nowPageNum = 0;
	private int intItemNum = 0;
	private boolean isRefresh = false;
	@SuppressLint("HandlerLeak")
	private ImageView pullbg;

	private AsyncTask runTask;//Store the AsyncTask class that is currently being run to make sure it is canceled if the exit is returned or clicked.

	@Override
	public void addMaskLayer() {

		rootLayout.setVisibility(View.VISIBLE);
		noFileRereshView.setVisibility(View.GONE);
	}

	/**
	 * Create a directory
	 */
	private void dialogNewFile() {
		// create a directory name
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.inNewFolderName));
		builder.setCancelable(false);// Not cancelable with the back key
		final EditText editDialog = new EditText(this);// Create a input box
		editDialog.setSingleLine(true);// Set to non-Wrap
		editDialog.setFocusableInTouchMode(true);
		editDialog.setFocusable(true);
		editDialog.setSelectAllOnFocus(true);
		editDialog.setHint(getString(R.string.inNewFolderName));
		builder.setView(editDialog);
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Gets the user input
						String editString = editDialog.getText().toString();
						if (!NetUtil.checkNetState(mContext)) {
							// The network is not available
							ToastUtil.TextToast(getApplicationContext(),
									R.string.net_cannot_use, 2000);
						} else if ("".equals(editString)) {
							// text box can not be empty
							ToastUtil.TextToast(getApplicationContext(),
									R.string.no_new_foldername, 2000);
						} else {
							int folderResult = StringUtil
									.isSuitFolderName(editString);
							if (folderResult == -2) {
								// The folder name is too long
								ToastUtil.TextToast(getApplicationContext(),
										getString(R.string.nameLong), 2000);
							} else if (folderResult == -1) {
								// There are prohibited characters in the folder name
								ToastUtil.TextToast(getApplicationContext(),
										getString(R.string.nameErr), 2000);
							} else {
								// Allow this folder name
								addFolderTask = new AddFolderTask(DiskMainActivity.this);
								isTaskRun = true;
								isAutoLoad = false;
								// From Honeycomb on, execute() runs AsyncTasks one at a time on a
								// single thread. Passing the shared executor lets this task run
								// next to other running tasks.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									addFolderTask.execute(new String[] {
											editString,
											SysApp.NOW_ABS_FILEPATH });// Send the file name and user's divide path
								} else {
									addFolderTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] {
											editString,
											SysApp.NOW_ABS_FILEPATH });// Send the file name and user's divide path
								}

								dialog.dismiss();
							}
						}
					}

				});
		// Cancel button click event
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Raises the keyboard once the dialog is shown, so the name field can be typed
				// into at once.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(editDialog, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Code 1001 carries the chosen target folder in "choose_path" and the list position of
			// the file to move in "pos". The position defaults to 0.
			if (requestCode == 1001) {

				String str = data.getStringExtra("choose_path");
				moveFilePosition = data.getIntExtra("pos", 0);
				FileBean cf = diskAdapter.getItem(moveFilePosition);
				// To start the move user's path to the service side of the task
				moveFileTask = new MoveFileTask(this);
				addMaskLayer();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					moveFileTask.execute(new String[] { cf.getAbsPath(), str });
				} else {
					moveFileTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] { cf.getAbsPath(), str });
				}
			} else {
				data.getExtras().getString("result");
			}
		}
	}

	/**
	 * User click back
	 */
	@Override
	public void onBackPressed() {
		// An empty path means root. Below root, back goes up one level unless a task is running.
		// At root, the current task is cancelled and the activity closes.
		if (!SysApp.NOW_ABS_FILEPATH.equals("")) {
			if (isTaskRun) {
				ToastUtil.TextToast(this, R.string.taskRun, 2000);
			} else {
				backLastDir();
			}
		} else {
			// cancel tasks
			if(runTask != null){
				runTask.cancel(true);
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_pager:
			finish();
			break;
		case R.id.img_search:
			Log.e(T, "Path:" + SysApp.NOW_ABS_FILEPATH);
			Intent intent_search = new Intent(this, DiskSearchActivity.class);
			startActivity(intent_search);
			break;
		case R.id.new_builder:
			dialogNewFile();
			break;
		case R.id.upanddown_layout:
			llFolderLayout.setBackgroundResource(R.drawable.disk_main_bottom_menu);
			updown_layout.setBackgroundResource(R.drawable.disk_main_bottom_menu_down);
			Intent intent_updown = new Intent(this, UpAndDownActivity.class);
			intent_updown.putExtra("upOrDown", 1025);
			intent_updown.putExtra("isFromAlbum", false);
			intent_updown.putExtra("isFromSyncDisk", false);
			// SINGLE_TOP reuses the transfer screen when it is already on top, instead of stacking
			// a copy.
			intent_updown.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent_updown);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_main_activity);

		// initialize the control
		llFolderLayout = (LinearLayout)findViewById(R.id.folder_layout);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvNowPath = (TextView) findViewById(R.id.tv_now_path);
		// The current path is shared in SysApp, so it is reset to root each time this screen is
		// created.
		SysApp.NOW_ABS_FILEPATH = "";
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		rootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// swallow touches while the mask layer is shown
				return true;
			}
		});
		main_pager = (ImageView) findViewById(R.id.main_pager);
		main_pager.setOnClickListener(this);
		ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysApp.NOW_ABS_FILEPATH.equals("")) {
					if (isTaskRun) {
						ToastUtil.TextToast(mContext, R.string.taskRun, 2000);
					} else {
						backLastDir();
					}
				} else {
					finish();
				}
			}
		});
		pullbg = (ImageView) findViewById(R.id.pullbg);

		ivNewBuild = (ImageView) findViewById(R.id.new_builder);
		ivNewBuild.setOnClickListener(this);
		updown_layout = (LinearLayout) findViewById(R.id.upanddown_layout);
		updown_layout.setOnClickListener(this);
		img_search = (ImageView) findViewById(R.id.img_search);
		img_search.setOnClickListener(this);
		mContext = this;
		// This prompt is built with the screen and shown from listItemChick when LoginUtil.detector
		// fails. It opens the system settings with request code 1.
		builders = new AlertDialog.Builder(this);
		builders.setTitle(getString(R.string.isSetNet))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								startActivityForResult(new Intent(
										Settings.ACTION_SETTINGS), 1);

							}
						})

				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		noFileRereshView = (PullRefreshView) findViewById(R.id.refresh_nofile);
		pullView = (XListView) findViewById(R.id.list_view);
		noFileRereshView.setRefreshListener(this);
		diskAdapter = new DiskListViewAdapter(this, pullView);
		pullView.setAdapter(diskAdapter);
		pullView.setPullLoadEnable(true);
		pullView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A negative APN type means no network. onLoad still ends the pull animation so
				// the header does not keep spinning.
				if (NetUtil.getAPNType(mContext) < 0) {
					ToastUtil.TextToast(getApplicationContext(),
							R.string.net_cannot_use, 2000);
					onLoad();
				} else {
					isRefresh = true;
					getFilesTask = new GetFileListTask(diskAdapter,
							DiskMainActivity.this, true, pullView,
							noFileRereshView, true);
					isTaskRun = true;
					isAutoLoad = false;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getFilesTask.execute(new String[] { SysApp.NOW_ABS_FILEPATH });
					} else {
						getFilesTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] { SysApp.NOW_ABS_FILEPATH });
					}

				}

			}

			@Override
			public void onLoadMore() {
				Log.e(T, "onLoadMore:");
				// Only redraws the list. Further pages are fetched through autoLoadMore.
				diskAdapter.notifyDataSetChanged();
				if (NetUtil.getAPNType(mContext) < 0) {
					ToastUtil.TextToast(getApplicationContext(),
							R.string.net_cannot_use, 2000);
				}
			}

			@Override
			public void onReset() {

			}
		});
		pullView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Rows at position 0 and at the last position (length - 1) are never opened. Only
				// the rows between them are taken as files.
				if (position >= 1) {
					// A running list fetch is stopped first, so its result does not land after the
					// user has moved to another item.
					if (isTaskRun) {
						stopTask();
					}
					diskAdapter.hiddenOperaBar();
					int length = parent.getCount();
					if (length != position + 1) {
						cloudFile = (FileBean) parent
								.getItemAtPosition(position);
						// The status check runs on its own thread and reports back through
						// handler, which was created with the activity on the main thread, so
						// listItemChick and all view changes run on the UI thread.
						new Thread() {
							@Override
							public void run() {
								Looper.prepare();
								Message msg = new Message();
								msg.what = AppCheckUtil.currentStatusCheck();
								handler.sendMessage(msg);
								// nothing else is posted here: quit first, so the loop returns and
								// the thread ends
								Looper.myLooper().quit();
								Looper.loop();
							};
						}.start();
						addMaskLayer();
						// Cancels the fetch still held in getFilesTask so it cannot replace the
						// listing of the item being opened.
						if (getFilesTask != null && !getFilesTask.isCancelled()) {
							getFilesTask.cancel(true);
						}
					}

				}
			}
		});
		// The mask covers the screen until the first root listing ("") returns through
		// onPostExecuteTask.
		addMaskLayer();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new GetFileListTask(diskAdapter, this, true, pullView,
					noFileRereshView, true).execute(new String[] { "" });
		} else {
			new GetFileListTask(diskAdapter, this, true, pullView,
					noFileRereshView, true).executeOnExecutor(SysApp
					.getExecutorNum(), new String[] { "" });
		}
	}

	@Override
	public void onRefresh(PullRefreshView view) {

	}

	/**
	 * startItem is passed as the second argument, the offset of the next page. isAutoLoad keeps
	 * the error toasts quiet for these loads.
	 */
	@Override
	public void autoLoadMore(int startItem) {
		if (NetUtil.getAPNType(mContext) < 0) {
			ToastUtil.TextToast(getApplicationContext(),
					R.string.net_cannot_use, 2000);
		} else {
			getFilesTask = new GetFileListTask(diskAdapter, this, false,
					pullView, noFileRereshView, true);
			isTaskRun = true;
			isAutoLoad = true;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getFilesTask.execute(new String[] { SysApp.NOW_ABS_FILEPATH,
						String.valueOf(startItem) });
			} else {
				getFilesTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] { SysApp.NOW_ABS_FILEPATH,
						String.valueOf(startItem) });
			}
		}
	}

	/**
	 * The flags and adapter paging state are reset only when a fetch task exists.
	 */
	public void stopTask() {
		if (getFilesTask != null) {
			getFilesTask.cancel(true);
			isTaskRun = false;
			diskAdapter.restAutoLoadStatus();
		}
	}

	@Override
	protected void onResume() {// Initialize data information when the interface begins to appear
		super.onResume();
		// Restores the bottom-menu highlight that the transfer click swapped.
		llFolderLayout.setBackgroundResource(R.drawable.disk_main_bottom_menu_down);
		updown_layout.setBackgroundResource(R.drawable.disk_main_bottom_menu);
		// Closes any open operation bar whenever the screen shows or hides.
		diskAdapter.hiddenOperaBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
		diskAdapter.hiddenOperaBar();
	}

	@Override
	public void removeMaskLayer() {
		// Hide the mask layer; with no items, hide the lists as well
		rootLayout.setVisibility(View.GONE);

		// With zero items both lists are hidden. onPostExecuteTask then decides whether the empty
		// or offline image is shown.
		if (diskAdapter.getCount() == 0) {
			noFileRereshView.setVisibility(View.GONE);
			pullView.setVisibility(View.GONE);
		}

	}

	/**
	 * The mask is always removed first. Negative results are connection errors. Codes 4001 to 4012
	 * are task outcomes, and all except the two early returns are then passed on to the adapter.
	 */
	@Override
	public void onPostExecuteTask(Bundle bundle) {
		int result = bundle.getInt("result");
		Log.e(T, "result::" + result);
		removeMaskLayer();
		if (result < 0) {
			AppCheckUtil.toastErrMsgByConnectResultCode(this, result);
		} else {
			switch (result) {
			// file move success
			case 4001:
				// The moved file has left the current folder, so the item count drops by one.
				intItemNum--;
				ToastUtil.TextToast(this,
						getString(R.string.move_file_success), 2000);
				break;
			// Can not create a new folder with the same name
			case 4002:
				ToastUtil.TextToast(this,
						getString(R.string.move_file_fail_NewFolder), 2000);
				break;
			// File exists in this directory
			case 4003:
				ToastUtil.TextToast(this,
						getString(R.string.move_file_fail_file_exist), 2000);
				break;
			// The file or folder to delete no longer exists
			case 4004:
				boolean isFolder = bundle.getBoolean("filetype");
				if (isFolder) {
					ToastUtil.TextToast(this,
							R.string.delete_folder_fail_no_folser, 2000);
				} else {
					ToastUtil.TextToast(this,
							R.string.delete_file_fail_no_file, 2000);
				}
				break;
			// delete is successful
			case 4005:
				isFolder = bundle.getBoolean("filetype");
				if (isFolder) {
					ToastUtil.TextToast(this,
							R.string.delete_folder_success, 2000);
				} else {
					ToastUtil
							.TextToast(this, R.string.delete_file_success, 2000);
				}
				break;
			// File renaming succeeded
			case 4006:
				ToastUtil.TextToast(this, R.string.rename_file_success, 2000);
				break;
			// File rename is not successful
			case 4007:
				ToastUtil.TextToast(this, R.string.rename_file_fail, 2000);
				break;
			// Failed to read the contents of the folder.
			case 4008:
				isTaskRun = false;
				isRefresh = false;
				// With no items on screen, the offline image is shown. When rows already exist,
				// they are kept visible.
				if (intItemNum == 0) {
					pullbg.setVisibility(View.VISIBLE);
					pullbg.setImageResource(R.drawable.offline);
					noFileRereshView.setVisibility(View.GONE);// Show the offline image
				} else {
					pullbg.setVisibility(View.GONE);
					noFileRereshView.setVisibility(View.GONE);
				}

				if (cloudFile == null || cloudFile.getFileType() == 0) {
					// User clicks on the history of the folder
					int end = SysApp.NOW_ABS_FILEPATH.lastIndexOf('/');
					if (end < 0) {
						// no "/" in the path, keep it unchanged
					} else {
						// continue the last folder, e.g. "/a/b" gives "/a" and "/a" gives root ("")
						SysApp.NOW_ABS_FILEPATH = SysApp.NOW_ABS_FILEPATH.substring(0, end);
					}
				}
				// Toasts are skipped for paging loads, so a failed auto-load stays silent.
				if (!isAutoLoad && bundle != null) {
					AppCheckUtil.toastErrMsgByConnectResultCode(mContext, bundle.getInt("msgcode"));
				}
				break;
			// Folder content to the server to get the background thread successfully retrieves the data
			case 4009:
				int itemNum = bundle.getInt("itemnum");
				isTaskRun = false;
				isAutoLoad = false;
				isRefresh = false;
				intItemNum = itemNum;
				if (intItemNum == 0) {// Data Access Success, No Data
					pullView.setVisibility(View.GONE);
					pullbg.setVisibility(View.VISIBLE);
					pullbg.setImageResource(R.drawable.disk_no_file);

					noFileRereshView.setVisibility(View.GONE);

				} else {
					pullView.setVisibility(View.VISIBLE);
					pullbg.setVisibility(View.GONE);
					noFileRereshView.setVisibility(View.GONE);
				}
				// The title and back button are updated only once a folder's listing has arrived,
				// and only when the last tapped item was a folder.
				if (cloudFile != null && cloudFile.getFileType() == 0) {
					changeContent();
				}
				break;
			// The current directory is not present in the background
			case 4010:
				isRefresh = false;
				if (cloudFile == null || cloudFile.getFileType() == 0) {

					int end = SysApp.NOW_ABS_FILEPATH.lastIndexOf('/');// Last "/" index
					// The end index is clamped to 0 so a path without "/" gives root. For example,
					// "/a/b" gives "/a", and "/a" gives "", back at root.
					if (end <= 0) {
						end = 0;
					}
					SysApp.NOW_ABS_FILEPATH = SysApp.NOW_ABS_FILEPATH
							.substring(0, end);
				}
				// the backstage nonexistent path
				isTaskRun = false;
				if (!isAutoLoad) {
					ToastUtil.TextToast(this, R.string.fileNotExist, 2000);
				}

				break;
			// new folder success
			case 4011:// After creating a new folder
				// in the background successfully
				intItemNum = 0;
				if (!NetUtil.checkNetState(mContext)) {
					ToastUtil.TextToast(getApplicationContext(),
							R.string.net_cannot_use, 2000);
					return;
				}
				getFilesTask = new GetFileListTask(diskAdapter, this, true,
						pullView, noFileRereshView, true);
				isTaskRun = true;
				isAutoLoad = false;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getFilesTask.execute(new String[] { SysApp.NOW_ABS_FILEPATH });
				} else {
					getFilesTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] { SysApp.NOW_ABS_FILEPATH });
				}
				ToastUtil.TextToast(this, R.string.create_folder_success, 2000);
				break;
			// create a folder failure
			case 4012:
				isTaskRun = false;
				// The background features are not successfully created
				ToastUtil.TextToast(this, R.string.create_folder_fail, 2000);
				// Returns here so a failed create is never passed to the adapter.
				return;
			}

			diskAdapter.onPostExecuteTask(bundle);
		}
	}

	/**
	 * Return to the last level of the folder
	 */
	private void backLastDir() {
		if (!SysApp.NOW_ABS_FILEPATH.equals("")) {// The user is not currently in the root directory
			// The path starts with "/". For "/a/b" the index is 2 and the parent is "/a". For "/a"
			// the index is 0, so the parent is root, stored as "".
			int index = SysApp.NOW_ABS_FILEPATH.lastIndexOf('/');
			if (index == 0) {
				// The last level is the root directory
				SysApp.NOW_ABS_FILEPATH = "";
				if (!NetUtil.checkNetState(mContext)) {
					ToastUtil.TextToast(getApplicationContext(),
							R.string.net_cannot_use, 2000);
				} else {
					getFilesTask = new GetFileListTask(diskAdapter, this,
							false, pullView, noFileRereshView, false);
					addMaskLayer();
					isTaskRun = true;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getFilesTask
								.execute(new String[] { SysApp.NOW_ABS_FILEPATH });
					} else {
						getFilesTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] { SysApp.NOW_ABS_FILEPATH });
					}

					main_pager.setVisibility(View.VISIBLE);
					ivBack.setVisibility(View.GONE);
					tvNowPath.setVisibility(View.GONE);
					tvNowPath.setText("");
					tvTitle.setVisibility(View.VISIBLE);
				}
			} else {
				// Drops the last segment. For example, "/a/b/c" gives end 4 and the path "/a/b".
				int end = SysApp.NOW_ABS_FILEPATH.lastIndexOf('/');
				// Otherwise, find the parent folder path
				String path = SysApp.NOW_ABS_FILEPATH.substring(0, end);
				if (!NetUtil.checkNetState(mContext)) {
					ToastUtil.TextToast(getApplicationContext(), R.string.net_cannot_use, 2000);
				} else {
					getFilesTask = new GetFileListTask(diskAdapter, this,
							false, pullView, noFileRereshView, false);
					addMaskLayer();
					isTaskRun = true;
					
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getFilesTask.execute(new String[] { path });
					} else {
						getFilesTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] { path });
					}
					addMaskLayer();
					// The path is updated only after the task has started. The task got its path
					// as an argument, so the order does not change what is fetched.
					SysApp.NOW_ABS_FILEPATH = path;
					main_pager.setVisibility(View.GONE);
					String strShowPath = SysApp.NOW_ABS_FILEPATH;
					// Shows only the last segment. For example, "/a/b" gives "b". A path with no
					// "/" gives 0, so it is shown whole.
					int intLastNum = strShowPath.lastIndexOf('/') + 1;
					if (intLastNum > 0) {
						strShowPath = strShowPath.substring(intLastNum);
					}
					tvNowPath.setText(strShowPath);
					tvNowPath.setVisibility(View.VISIBLE);
					ivBack.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Change the content of the title bar and button status
	 */
	private void changeContent() {
		String path = SysApp.NOW_ABS_FILEPATH;
		Log.e("111", "path:" + path);
		String strShowPath;
		if (path.equals("") || path.equals("/")) {
			strShowPath = "/";
			main_pager.setVisibility(View.VISIBLE);
			ivBack.setVisibility(View.GONE);
			tvNowPath.setVisibility(View.GONE);
			tvNowPath.setText("");
			tvTitle.setVisibility(View.VISIBLE);
		} else {
			strShowPath = path;
			main_pager.setVisibility(View.GONE);
			ivBack.setVisibility(View.VISIBLE);
			tvNowPath.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.GONE);
		}

		// lastIndexOf + 1 is never negative, so this always cuts. For example, "/a/b" gives "b",
		// and root ("/") gives "", which overrides the "/" set above.
		int intLastNum = strShowPath.lastIndexOf('/') + 1;
		if (intLastNum >= 0) {
			strShowPath = strShowPath.substring(intLastNum);
		}
		tvNowPath.setText(strShowPath);
	}

	private void listItemChick() {
		if (cloudFile != null) {
			// judging the file type is a folder
			int fileType = cloudFile.getFileType();

			// While an item's operation bar is open (mHoldPosition >= 0), a tap only closes it and
			// does not open the item.
			if (diskAdapter.mHoldPosition >= 0) {
				// If an operation bar is open, close it and refresh
				diskAdapter.mHoldPosition = -1;
				diskAdapter.notifyDataSetChanged();
			} else {
				if (fileType == 0) {
					// change the folder content
					String path = cloudFile.getAbsPath();
					SysApp.NOW_ABS_FILEPATH = path;
					Log.e("111", "path222:" + path);
					rootLayout.setVisibility(View.VISIBLE);
					getFilesTask = new GetFileListTask(diskAdapter,
							DiskMainActivity.this, true, pullView,
							noFileRereshView, true);
					isTaskRun = true;
					isAutoLoad = false;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getFilesTask.execute(new String[] { path });
					} else {
						getFilesTask.executeOnExecutor(SysApp.getExecutorNum(), new String[] { path });
					}
				} else {
					// If it is a file, go to check if it is downloaded
					int type = cloudFile.getFileType();
					// A file counts as local when it is fully downloaded under
					// SysApp.LOCAL_ROOT_FLODER plus its cloud path. Otherwise it is streamed or
					// sent to the download screen.
					if (FileUtil.isFileDowneOver(cloudFile.getAbsPath(),
							cloudFile.getFileSize(), this)) {
						// Types 2 and 3 always go to the online player, whether or not they are
						// downloaded, and only when LoginUtil.detector passes. Otherwise the
						// settings prompt is shown.
						if (type == 3 || type == 2) {
							removeMaskLayer();
							// play video or audio
							if(LoginUtil.detector(this)){
								Intent intent = new Intent(this,
										OnLinePlayerActivity.class);
								// pass the file as a Serializable in a Bundle
								Bundle bundle = new Bundle();
								bundle.putSerializable("cloud", cloudFile);
								intent.putExtras(bundle);
								startActivity(intent);
							}else{
								builders.show();
							}
						} else {
							// check if there is a way to open at this file,
							// there is the opening
							String filePath = SysApp.LOCAL_ROOT_FLODER + cloudFile.getAbsPath();
							Intent jumpIntent = FileUtil.getSuitIntent(new File(filePath));
							// Thrown when no installed app handles the intent for this file type.
							// The user gets a toast instead of a crash.
							try {
								startActivity(jumpIntent);
							} catch (ActivityNotFoundException e) {
								ToastUtil.TextToast(mContext,getString(R.string.doNotOpenWay),3000);
							}

							removeMaskLayer();
						}
					} else {
						// not downloaded yet
						if (type == 3 || type == 2) {
							// play video or audio online
							if(LoginUtil.detector(this)){
								Intent intent = new Intent(this,
										OnLinePlayerActivity.class);
								// pass the file as a Serializable in a Bundle
								Bundle bundle = new Bundle();
								bundle.putSerializable("cloud", cloudFile);
								intent.putExtras(bundle);
								startActivity(intent);
							}else{
								builders.show();
							}
						} else {
							// Jump to the download interface
							Intent intent = new Intent(this,
									DiskDownFileActivity.class);
							// pass the file as a Serializable in a Bundle
							Bundle bundle = new Bundle();
							bundle.putSerializable("cloud", cloudFile);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						removeMaskLayer();
					}
				}
			}
		}
	}

	/**
	 * A message code of -1 lets the tapped item open. Any other code hides the mask and is shown
	 * as a connection error.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == -1) {
				listItemChick();
			} else {
				removeMaskLayer();
				AppCheckUtil.toastErrMsgByConnectResultCode(mContext, msg.what);
			}
		}
    };

    private void onLoad() {
        pullView.stopRefresh();
        pullView.stopLoadMore();
        pullView.setRefreshTime(getString(R.string.aMomentAgo));
        isRefresh = false;
    }

	@Override
	public void setRunTask(AsyncTask mAsyncTask) {
		this.runTask = mAsyncTask;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared map in SysApp when this screen is destroyed.
		SysApp.clearMap();

	}
}
