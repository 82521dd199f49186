/*
 * Shows the cloud files under the path and type passed in the launching intent, pages them in from
 * the server, and lets the user select items to download, share or delete. onCreate reads the
 * extras, and init then builds the adapter and asks for the first page at offset 0. Refresh and
 * load-more build their own parameter maps and go through searchFilesOrFolder, which checks the
 * cloud connection before doSearchFilesOrFolder sends the request and feeds the adapter. Checkbox
 * changes arrive as EventBus events that switch the operation bars and isSelectedMode, and that
 * flag decides what item taps and the back key do. The EventBus registration in onCreate is paired
 * with the unregister in onDestroy.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.event.CloudActivityEvent;
import com.evvevex.cloudstorage.fragment.CloudFragment;
import com.evvevex.cloudstorage.managers.FileManage;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.RequestErrorMsg;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.adapter.CloudFileListViewAdapter;
import com.mellelia.xlistview.library.XListView;
import com.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves the back button, both operation bars and the select-all label,
 * dispatching on view id.
 */
public class BrowseFilesActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView mAblum_back;
	private TextView mTitle;
	private RelativeLayout mReplace;
	private EmptyLayout mlayout;
	private XListView lisiView;
	private ImageView mBtn_album_opeate;
	private LinearLayout mLl_opeate_bar_top;
	private TextView mCloud_cancel, mSelect_num, mSelect_all;
	private LinearLayout mLl_opeate_bar_bottom;
	private ImageView mIv_down, mIv_share, mIv_del;
	public CloudFileListViewAdapter listAdapter;
	private Animation topAnimIn, topAnimOut, bottomAnimIn, bottomAnimOut;
	private static CommonLog log = LogFactory.createLog("BrowseFilesActivity");

	private SlidingMenu sm;
	private CloudFragment mCloudFragment;
	private boolean isLoadStart = false;
	/**
	 * cloudFileCount is the total the server reports for the query; listFileCount is the size of
	 * listFiles after the last successful page.
	 */
	private int cloudFileCount = 0, listFileCount = 0;
	/**
	 * Holds every page received since the last offset-0 load; it is cleared only when a first page
	 * succeeds.
	 */
	private ArrayList<FileBean> listFiles = new ArrayList<FileBean>();
	/**
	 * The "path" extra is the folder being browsed: it is sent with every query and supplies the
	 * title.
	 */
	private String path = "";
	private String title = "";
	private String type = "";
	private final int DEL_GET_FILES = 1007;
	private FrameLayout mFl_del, mFl_down, mFl_share;
	private boolean isFolderOfPath = false;
	/**
	 * True while the operation bars are shown; item taps then select rather than open, and back
	 * leaves this mode instead of finishing.
	 */
	private boolean isSelectedMode = false;
	private Context mContext;
	private String currentPath = "";
	/**
	 * Replaced on each successful response with just the page that was parsed, not the accumulated
	 * list.
	 */
	private ArrayList<FileBean> files = new ArrayList<FileBean>();

	private Map<String, String> searchMap = new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_specific_files_activity);
		mContext = this;
		// Registering here is what lets onEventMainThread receive the adapter's selection events.
		EventBus.getDefault().register(this);
		Intent intent = getIntent();
		path = intent.getStringExtra("path");
		type = intent.getStringExtra("type");
		// Views must be bound before init, which hands the list view to the adapter and the
		// EmptyLayout.
		bindViews();
		init();
		// The title is the last path segment, e.g. "/docs/photos" gives "photos"; a path ending in
		// "/" gives an empty name, so the myCloud string is used. The intent must carry a "path"
		// extra, since substring is called on it.
		String folderName = path.substring(path.lastIndexOf("/") + 1);
		if (TextUtils.isEmpty(folderName)) {
			folderName = getString(R.string.myCloud);
		}
		mTitle.setText(folderName);
		initAnimation();
		listviewListener();

	}

	private void bindViews() {
		mAblum_back = (ImageView) findViewById(R.id.ablum_back);
		mTitle = (TextView) findViewById(R.id.title);
		mBtn_album_opeate = (ImageView) findViewById(R.id.btn_album_opeate);
		mLl_opeate_bar_top = (LinearLayout) findViewById(R.id.ll_opeate_bar_top);
		mCloud_cancel = (TextView) findViewById(R.id.cloud_cancel);
		mSelect_num = (TextView) findViewById(R.id.select_num);
		mSelect_all = (TextView) findViewById(R.id.select_all);
		lisiView = (XListView) findViewById(R.id.list_view);
		mLl_opeate_bar_bottom = (LinearLayout) findViewById(R.id.ll_opeate_bar_bottom);
		mIv_down = (ImageView) findViewById(R.id.iv_down);
		mIv_share = (ImageView) findViewById(R.id.iv_share);
		mIv_del = (ImageView) findViewById(R.id.iv_del);
		mReplace = (RelativeLayout) findViewById(R.id.replace);

		mAblum_back.setOnClickListener(this);
		mSelect_all.setOnClickListener(this);
		mBtn_album_opeate.setOnClickListener(this);
		mCloud_cancel.setOnClickListener(this);
		findViewById(R.id.fl_del).setOnClickListener(this);
		findViewById(R.id.fl_down).setOnClickListener(this);
		findViewById(R.id.fl_share).setOnClickListener(this);

	}

	private void init() {

		listAdapter = new CloudFileListViewAdapter(this);
		lisiView.setAdapter(listAdapter);
		// EmptyLayout wraps the list view and switches it between loading, error and empty states
		// for the request callbacks.
		mlayout = new EmptyLayout(this, lisiView);
		Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("offset", "0");
		mMap.put("type", type);
		mMap.put("path", path);
		// The first page uses the type from the intent, while refresh and load-more take the type
		// from CloudFragmentModeEnums.
		searchFilesOrFolder(mMap);
	}

	private void listviewListener() {
		lisiView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A negative APN type means no network: refresh shows a toast, stops the
				// indicators and issues no request.
				if (NetUtil.getAPNType(mContext) < 0) {
					ToastUtil.TextToast(mContext, R.string.net_cannot_use, 2000);
					onReset();
				} else if (CloudFragmentModeEnums.isAlbum()) {
					Map<String, String> mMap = new HashMap<String, String>();
					mMap.put("offset", "0");
					mMap.put("type", "album");
					mMap.put("path", path);
					searchFilesOrFolder(mMap);
				} else if (CloudFragmentModeEnums.isMusic()) {
					Map<String, String> mMap = new HashMap<String, String>();
					mMap.put("offset", String.valueOf(0));
					mMap.put("type", "music");
					mMap.put("path", path);
					searchFilesOrFolder(mMap);
				} else if (CloudFragmentModeEnums.isVideo()) {
					Map<String, String> mMap = new HashMap<String, String>();
					mMap.put("offset", String.valueOf(0));
					mMap.put("type", "video");
					mMap.put("path", path);
					searchFilesOrFolder(mMap);
				}

			}

			@Override
			public void onLoadMore() {
				// Load-more continues from the number of rows already in the adapter, e.g. 20 rows
				// shown gives offset "20"; unlike refresh, it does not check the network first.
				if (CloudFragmentModeEnums.isAlbum()) {
					Map<String, String> mMap = new HashMap<String, String>();
					mMap.put("offset", String.valueOf(listAdapter.getCount()));
					mMap.put("type", "album");
					mMap.put("path", path);
					searchFilesOrFolder(mMap);
				} else if (CloudFragmentModeEnums.isMusic()) {
					Map<String, String> mMap = new HashMap<String, String>();
					mMap.put("offset", String.valueOf(listAdapter.getCount()));
					mMap.put("type", "music");
					mMap.put("path", path);
					searchFilesOrFolder(mMap);
				} else if (CloudFragmentModeEnums.isVideo()) {
					Map<String, String> mMap = new HashMap<String, String>();
					mMap.put("offset", String.valueOf(listAdapter.getCount()));
					mMap.put("type", "video");
					mMap.put("path", path);
					searchFilesOrFolder(mMap);
				}
			}
		});
		lisiView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position 0 is the list header, the last one the footer
				if (position != 0
						&& position != (listAdapter.getCount() + 1)) {
					// The list header takes position 0, so position - 1 is the adapter index; in
					// selection mode the tap goes to the adapter's selection instead of opening
					// the file.
					if (isSelectedMode) {
						listAdapter.selectItem(position - 1);
					} else {
						if (listAdapter.getItem(position - 1) != null) {
							// Outstanding requests are cancelled before opening; openFile receives
							// the tapped item together with the adapter's whole data list.
							RequestManager.cancelRequest( mContext);
							FileManage.openFile(BrowseFilesActivity.this,
									listAdapter.getItem(position - 1),
									listAdapter.getDate());
						}
					}
				}
			}
		});

	}

	/**
	 * Shows the loading state, then searches only if the connection check passes. On a connection
	 * error, the retry button calls doSearchFilesOrFolder directly, so the check is not repeated.
	 */
	private void searchFilesOrFolder(final Map<String, String> mMap) {
		if (mlayout != null) {
			mlayout.setLoadLayout();
		}
		RequestManager.checkCloudConnectStatus(mContext,
				new RequestManager.ICheckConnectCallback() {
					@Override
					public void connectNormal() {
						doSearchFilesOrFolder(mMap);
					}

					@Override
					public void connectError(int errorStatusCode) {
						if (mlayout != null) {
							mlayout.setErrorLayout(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									doSearchFilesOrFolder(mMap);
								}
							});
						}
					}
				});
	}

	private void doSearchFilesOrFolder(final Map<String, String> mMap) {
		final String s;
		// A map without "offset" is treated as a first-page request.
		if (mMap.containsKey("offset")) {
			s = mMap.get("offset");
		} else {
			s = "0";
		}
		// A first page cancels outstanding requests for this activity and shows the loading layout
		// again; later pages leave the visible list alone.
		if (s.equals("0")) {
			RequestManager.cancelRequest(this);
			if (mlayout != null) {
				mlayout.setLoadLayout();
			}
		}
		isLoadStart = true;
		RequestManager.seachFileOrFolder(mContext, mMap,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject wholeObject) {
						log.v("seachFileOrFolder:" + wholeObject);
						// A code of 0 marks success; any other code shows the error layout.
						if (JSON2BeanManager.getCode(wholeObject) == 0) {

							// Clearing only on offset 0 lets successive pages accumulate in
							// listFiles.
							if (s.equals("0")) {
								listFiles.clear();
							}
							files = JSON2BeanManager
									.getMyFileContentsFromJson(wholeObject, -1,
											null);
							log.v("files size::" + files.size());
							listFiles.addAll(files);
							listFileCount = listFiles.size();
							cloudFileCount = JSON2BeanManager
									.getFileCountFromJson(wholeObject);
							// The adapter gets only the new page plus its offset as a number, so
							// "offset" must hold digits or Integer.valueOf throws.
							listAdapter.setDate(files, Integer.valueOf(s));
							// The server total decides the list state. For 0, the empty layout is
							// shown with a retry. When it equals the adapter count, e.g. 45 after
							// three pages, auto-load stops and the footer shows the count.
							// Otherwise auto-load stays on.
							if (cloudFileCount == 0) {
								mlayout.setEmptyLayout(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										doSearchFilesOrFolder(mMap);
									}
								});
							} else if (cloudFileCount == listAdapter.getCount()) {
								lisiView.setAutoLoad(false);
								lisiView.setFooterTextAndColor(
										StringUtil.displayFileFolderCount(
												listAdapter.getCount(), 0), -1);

							} else {
								lisiView.setAutoLoad(true);
							}
						} else {
							// This retry goes back through searchFilesOrFolder, so the connection
							// is checked again.
							mlayout.setErrorLayout(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									searchFilesOrFolder(mMap);
								}
							});
						}

						// Runs after success and after error codes alike, stopping the pull
						// indicators and dismissing any dialog.
						onReset();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						log.v("seachFileOrFolder:" + err);
						// On a transport failure the indicators are stopped first, then the error
						// layout offers a retry that starts with the connection check.
						onReset();
						mlayout.setErrorLayout(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								searchFilesOrFolder(mMap);
							}
						});
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ablum_back:
			doBack();
			break;
		case R.id.cloud_cancel:
			// Cancel leaves selection mode and clears every checkbox.
			operBarVisible(false);
			listAdapter.setSelectAll(false);
			break;
		case R.id.select_all:
			// If every loaded file is selected, the tap clears the selection; otherwise it selects
			// all. E.g. with 12 of 12 selected, the label returns to "all" and the count shows 0.
			if (listAdapter.cloudFilesFromWeb.size() == listAdapter
					.getSelectAllFiles().size()) {
				listAdapter.setSelectAll(false);
				mSelect_all.setText(R.string.all);
				mSelect_num.setText(String.format(
						getString(R.string.chooseNum), 0));
			} else {
				mSelect_all.setText(R.string.cancelAll);
				listAdapter.setSelectAll(true);
				mSelect_num.setText(String.format(
						getString(R.string.chooseNum),
						listAdapter.cloudFilesFromWeb.size()));
			}

			break;
		case R.id.fl_down:
			downFile(listAdapter.getSelectAllFiles());
			break;
		case R.id.fl_share:
			// Collects the file ids of the selected items and passes them to the share screen with
			// "from" set to 0; the selection stays as it is.
			int lenght = listAdapter.getSelectAllFiles().size();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < lenght; i++) {
				ids.add(listAdapter.getSelectAllFiles().get(i).getFileId());
			}
			Intent shareIntent = new Intent(this,
					SelectShare2FriendsActivity.class);
			shareIntent.putIntegerArrayListExtra("filesIds", ids);
			shareIntent.putExtra("from", 0);
			startActivity(shareIntent);
			break;
		case R.id.fl_del:
			delFilesRequest();
			break;
		default:
			break;
		}
	}

	/**
	 * Back first leaves selection mode, clearing the checks; it finishes the activity only when no
	 * selection is active.
	 */
	private void doBack() {
		if (isSelectedMode) {
			operBarVisible(false);
			listAdapter.setSelectAll(false);
		} else {
			finish();
		}
	}

	/**
	 * EventBus delivers each posted CloudActivityEvent here on the main thread; other tags are
	 * ignored.
	 */
	public void onEventMainThread(CloudActivityEvent fileEvent) {
		// 5001: checkbox selection of the list changed
		if (fileEvent.getEventTag() == 5001) {
			// The bars are shown while at least one item is checked and hidden when none is.
			operBarVisible(listAdapter.getSelectAllFiles().size() > 0);
			doCheckBoxEvent();
		}
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with the register call in onCreate, so the finished activity stops
		// receiving events.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Called when a request ends or the network is missing, so no spinner or progress dialog stays
	 * visible.
	 */
	private void onReset() {
		DialogUtil.cancelDialog();
		lisiView.stopRefresh();
		lisiView.stopLoadMore();
	}

	public void operBarVisible(boolean b) {
		// The flag is set before the visibility check, so it follows the argument even when the
		// bars are already in the requested state.
		isSelectedMode = b;
		if (b) {
			// The bottom bar's visibility stands for both bars; the check keeps an animation from
			// restarting when the bars are already shown or hidden.
			if (mLl_opeate_bar_bottom.getVisibility() != View.VISIBLE) {
				mLl_opeate_bar_bottom.setVisibility(View.VISIBLE);
				mLl_opeate_bar_top.setVisibility(View.VISIBLE);
				mLl_opeate_bar_top.startAnimation(topAnimIn);
				mLl_opeate_bar_bottom.startAnimation(bottomAnimIn);
			}
		} else {
			if (mLl_opeate_bar_bottom.getVisibility() == View.VISIBLE) {
				mLl_opeate_bar_bottom.setVisibility(View.GONE);
				mLl_opeate_bar_bottom.startAnimation(bottomAnimOut);
				mLl_opeate_bar_top.setVisibility(View.GONE);
				mLl_opeate_bar_top.startAnimation(topAnimOut);
			}
		}
	}

	private void initAnimation() {
		topAnimIn = AnimationUtils
				.loadAnimation(this, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(this,
				R.anim.cloud_menu_top_out);
		bottomAnimIn = AnimationUtils.loadAnimation(this,
				R.anim.cloud_menu_bottom_in);
		bottomAnimOut = AnimationUtils.loadAnimation(this,
				R.anim.cloud_menu_bottom_out);
	}

	/**
	 * Queues the selected files as ready to download, then broadcasts the action with a status
	 * extra; the selection is not cleared here.
	 */
	private void downFile(List<FileBean> files) {
		TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_DOWN);
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent.putExtra("status", 1001);
		sendBroadcast(intent);
		ToastUtil.TextToast(mContext, R.string.filehadadd, 2000);
	}

	/**
	 * Shows a "deleting" dialog at once, then sends {"paths":[...]} built from each selected
	 * file's source path, passed through chinaToUnicode, with method 1.
	 */
	private void delFilesRequest() {
		DialogUtil.dialogDelayShow(mContext,
				mContext.getString(R.string.deleting), 0L);
		// The selection is read once, and this same list is both sent and later removed from the
		// adapter.
		final List<FileBean> selectCoudFile = listAdapter.getSelectAllFiles();
		int method = 1;
		JSONObject delObject = new JSONObject();
		JSONArray jsonPaths = new JSONArray();
		for (int i = 0; i < selectCoudFile.size(); i++) {
			jsonPaths.put(selectCoudFile.get(i).getSourcePath());
		}

		try {
			delObject.put("paths", jsonPaths);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestManager.delFilesRequest(UnicodeUtil.chinaToUnicode(delObject
				.toString()), method, mContext,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject arg0) {
						log.v("del success" + arg0);
						DialogUtil.cancelDialog();
						// A refused delete leaves the files, and the selection, as they were.
						if (JSON2BeanManager.getCode(arg0) != 0) {
							RequestErrorMsg.toast(JSON2BeanManager.getCode(arg0));
							return;
						}
						ToastUtil.TextToast(mContext,
								mContext.getString(R.string.operSuccess), 2000);
						// On success the mode is left, the checks cleared and the deleted files
						// removed; an emptied list shows the empty layout with no retry action.
						operBarVisible(false);
						listAdapter.setSelectAll(false);
						listAdapter.removeFiles(selectCoudFile);
						if (listAdapter.getCount() == 0) {
							mlayout.setEmptyLayout(null);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a transport error the files stay in the list, but selection mode is
						// left and all checks are cleared.
						ToastUtil.TextToast(mContext,
								mContext.getString(R.string.operFail), 2000);
						onReset();
						DialogUtil.cancelDialog();
						log.e("del err:" + error);
						operBarVisible(false);
						listAdapter.setSelectAll(false);
					}
				});

	}

	/**
	 * Keeps the select-all label and the count in step with the adapter. E.g. 3 of 10 checked
	 * shows "all" and a count of 3, while 10 of 10 shows "cancelAll"; a count of 0 hides the bars.
	 */
	private void doCheckBoxEvent() {
		if (listAdapter.cloudFilesFromWeb.size() > listAdapter.getSelectAllFiles()
				.size()) {
			mSelect_all.setText(R.string.all);

		} else {
			mSelect_all.setText(R.string.cancelAll);
		}
		if (listAdapter.getSelectAllFiles().size() == 0) {
			operBarVisible(false);
		}

		mSelect_num.setText(String.format(getString(R.string.chooseNum),
				listAdapter.getSelectAllFiles().size()));
	}
}
