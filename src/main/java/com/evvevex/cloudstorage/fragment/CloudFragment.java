/*
 * Shows one page of a cloud-storage browser whose content depends on a shared mode: a private tree
 * rooted at "/", public volumes and their folders (paths without a leading "/", with "" for the
 * volume list), or album, music and video folder searches. Each fetch first checks the cloud
 * connection through RequestManager, then a do* method sends the request, and its Volley listeners
 * fill CloudFileListViewAdapter, the breadcrumb bar built by setDirView and the EmptyLayout
 * states. The host activity drives the page by sending messages to mHandler, keyed by view ids, by
 * -1 for back and by result codes, and background steps report back through the same handler.
 * While a private or public listing is shown, a Timer polls every five seconds for the progress of
 * deletes and moves and feeds the statuses to the adapter; onReset clears the busy flag that the
 * poll checks.
 */
package com.evvevex.cloudstorage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.ActivitySelectUploadFileType;
import com.evvevex.cloudstorage.activities.BrowseFilesActivity;
import com.evvevex.cloudstorage.activities.BrowseNetImageActivity;
import com.evvevex.cloudstorage.activities.CreateFolderActivity;
import com.evvevex.cloudstorage.activities.DiskSearchActivity;
import com.evvevex.cloudstorage.activities.MoveToNetActivity;
import com.evvevex.cloudstorage.activities.SelectShareModeActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SlidingFragmentBaseActivity;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.event.DelFileEvent;
import com.evvevex.cloudstorage.imgloader.utils.CommonUtil;
import com.evvevex.cloudstorage.managers.FileManage;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.AppCheckUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.RequestErrorMsg;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.TimeUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.ColumnHorizontalScrollView;
import com.evvevex.cloudstorage.view.MyTextView;
import com.evvevex.cloudstorage.view.MyTextView.SizeChangeListener;
import com.evvevex.cloudstorage.view.adapter.CloudFileListViewAdapter;
import com.herily.dialog.HerilyAlertDialog;
import com.mellelia.xlistview.library.XListView;
import com.mellelia.xlistview.library.XListView.IXListViewListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operating mode is set and read only through static CloudFragmentModeEnums calls, so it is
 * not held per instance: whatever one page or mHandler case sets is what every later branch here
 * reads.
 */
public class CloudFragment extends Fragment {

	private static final String T = "CloudFragment";

	private static CommonLog log = LogFactory.createLog(T);

	/**
	 * The host activity, set in init(); it goes to RequestManager with every request and to
	 * cancelRequest, so a fresh load on this page also drops requests that share the screen's tag.
	 */
	private Context mContext;

	private TextView btnSelect, tvSelectNum;

	/**
	 * Lock and flag let setDirView wait until onAttach has stored the host activity; syncVariable
	 * is set once and never cleared.
	 */
	private final Object attachingActivityLock = new Object();
	private boolean syncVariable = false;

	/**
	 * Breadcrumb row; setDirView fills it with a label and an arrow per path level, at child
	 * indexes 2*i and 2*i+1.
	 */
	private LinearLayout dir_content;

	private FrameLayout mFlCreate, mFlSearch;

	private ImageView mBtnCreate, mBtnSearch;

	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	
	/**
	 * Poll timer and its task; both are null while no poll runs, which startTimer relies on to
	 * create at most one.
	 */
	private Timer timer;
	
	private TimerTask timetask;

	public CloudFileListViewAdapter listAdapter;

	/**
	 * The click handlers treat list position 0 and getCount()+1 as non-data rows, so a data row's
	 * adapter index is its position minus one.
	 */
	private XListView lisiView;

	/**
	 * Path listed now: private paths start with "/" ("/" is the root), public paths have no
	 * leading "/" and "" means the volume list; the search modes keep "/".
	 */
	private String currentPath = "/";

	/**
	 * Total reported by the last listing response; compared with the adapter's row count to decide
	 * whether load-more stays on.
	 */
	private int cloudFileCount = 0;

	static int refreshCount = 0;

	/**
	 * Breadcrumb level to folder name: key 0 holds the root ("/" or ""), keys from 1 hold the path
	 * segments. Keys deeper than the current path can remain from an earlier, deeper folder, but
	 * setDirView only reads the first count keys.
	 */
	private Map<Integer, String> dirMap = new HashMap<Integer, String>();
	
	private SlidingFragmentBaseActivity activity;

	/**
	 * Message codes handled by mHandler. MOVE_GET_2PATH, CREATE_FOLDER and RENAME_FILE are also
	 * the request codes of the screens started from mHandler, START_DEL_FILE and START_HEARTBEAT
	 * are posted by this class, and MOVE_IN_PRIVATE, MOVE_IN_PUBLIC and MOVE_PRIVATE_PUBLIC go to
	 * the server as the move method.
	 */
	private final int MOVE_GET_2PATH = 1000;

	private final int MOVE_IN_PRIVATE = 1001;

	private final int MOVE_IN_PUBLIC = 1002;

	private final int MOVE_PRIVATE_PUBLIC = 1003;

	private final int CREATE_FOLDER = 1004;

	private final int RENAME_FILE = 1005;

	private final int MOVE_GET_FILES = 1006;

	private final int DEL_GET_FILES = 1007;

	private final int START_HEARTBEAT = 1008;

	private final int STOP_HEARTBEAT = 1009;

	private final int START_DEL_FILE = 1010;

	/**
	 * Reused by getSelectFiles, which clears and refills it on each call, so a list returned
	 * earlier changes on the next call.
	 */
	private ArrayList<FileBean> selectFiles = new ArrayList<FileBean>();

	/**
	 * Files sent by the last delete; the delete listeners reset or remove exactly these rows.
	 */
	private List<FileBean> selectCoudFile = new ArrayList<FileBean>();

	private List<FileBean> allowOperFiles = new ArrayList<FileBean>();

	/**
	 * Destination chosen in the move screen; a leading "/" marks a private target, as in
	 * displayAttributeDialog.
	 */
	private String move2path = "";

	/**
	 * True while a listing or operation is in flight; getOperationStatus skips polling while it is
	 * set, and onReset clears it.
	 */
	private boolean isRequesting = false;

	private boolean isInit = false;

	/**
	 * Visible row range written by onScroll; only last_index starts at -1, the other two start at
	 * 0.
	 */
	private int start_index, end_index, last_index = -1;

	private DisplayImageOptions options;

	/**
	 * Switches the list area between loading, empty and error views; empty and error views carry a
	 * retry click.
	 */
	private EmptyLayout mlayout;

	/**
	 * Number of operation statuses the current poll round has received; it is the offset of the
	 * next status page and goes back to 0 at the end of a round and on every navigation.
	 */
	private int heartOffset = 0;
	
	private FrameLayout mFlRename, mFlDown, mFlShare;

	private ImageView mBtnRename, mBtnDown, mBtnShare;
	
	/**
	 * Needed when the system recreates the fragment; the activity then comes from onAttach, and
	 * the mode keeps whatever value was last set.
	 */
	public CloudFragment() {
	}
	
	/**
	 * Sets the shared mode before the page exists, so the first load() already runs in that mode.
	 */
	public CloudFragment(SlidingFragmentBaseActivity activity,CloudFragmentModeEnums mode) {
		this.activity = activity;
		CloudFragmentModeEnums.setCurrentOperMode(mode);
	}

	/**
	 * Replaces the activity given to the constructor with the one actually attached, then wakes
	 * any setDirView call waiting on the lock.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (SlidingFragmentBaseActivity) activity;
		synchronized (attachingActivityLock) {
			syncVariable = true;
			attachingActivityLock.notifyAll();
		}
	}

	/**
	 * Inflated without attaching to the container; the framework adds the view itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cloud_fragment, container, false);
	}

	/**
	 * A hidden page closes its dialog, stops its poll, drops selection and rows and hides the
	 * operation bar, so it neither polls nor leaves the bar open for the page on show.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (!isVisibleToUser) {
			if (isAdded()) {
				DialogUtil.cancelDialog();
				stopTimer();
			}
			if (listAdapter != null) {
				listAdapter.setSelectAll(false);
				listAdapter.clearDate();
			}
			if (activity!=null) {
				activity.operBarVisible(false);	
			}
		} else if (listAdapter != null) {
			// A page shown again loads anew in the mode the screen sets for it (after the pager
			// picks the page, hence posted) and takes over the screen's handler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					load();
				}
			});
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Runs here because init looks up views in both the activity's layout and this fragment's
	 * view, and both exist by this point.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Finds the shared views, wires the list's refresh, load-more, click, long-click and scroll
	 * listeners, and loads the first listing when the page is visible.
	 */
	private void init() {
		mContext = activity;

		btnSelect = (TextView) getActivity().findViewById(R.id.select_all);
		tvSelectNum = (TextView) getActivity().findViewById(R.id.select_num);

		dir_content = (LinearLayout) getActivity().findViewById(R.id.dir_content);

		mFlCreate = (FrameLayout) getActivity().findViewById(R.id.fl_create);
		
		mFlSearch = (FrameLayout) getActivity().findViewById(R.id.fl_search);

		mBtnCreate = (ImageView) getActivity().findViewById(R.id.create);

		mBtnSearch = (ImageView) getActivity().findViewById(R.id.search);
		
		mColumnHorizontalScrollView = (ColumnHorizontalScrollView) getActivity().findViewById(R.id.mColumnHorizontalScrollView);

		// Only the list lives in this fragment's view; the views found above belong to the
		// activity's layout and are shared with the rest of the screen.
		lisiView = (XListView) getView().findViewById(R.id.list_view);

		lisiView.setPullLoadEnable(true);
		lisiView.setAutoLoad(true);
		listAdapter = new CloudFileListViewAdapter(getActivity());
		lisiView.setAdapter(listAdapter);

		mlayout = new EmptyLayout(getActivity(), lisiView);

		// RGB_565 stores two bytes per pixel instead of four for ARGB_8888; images are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		lisiView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				// A negative getAPNType is treated as no usable network: the spinner stops at once
				// and a toast shows, with no request sent.
				if (NetUtil.getAPNType(mContext) < 0) {
					lisiView.stopRefresh();
					ToastUtil.TextToast(activity, R.string.net_cannot_use, 2000);
				} else {
					refreshCloud();
				}
			}

			@Override
			public void onLoadMore() {
				if (NetUtil.getAPNType(mContext) < 0) {
					lisiView.stopLoadMore();
					lisiView.setFooterTextAndColor(activity.getString(R.string.net_cannot_use), Color.WHITE);
				} else {

					// Load-more uses the adapter's row count as offset, so each page continues
					// after the rows shown; with 40 rows the next request starts at offset 40.
					if (CloudFragmentModeEnums.isPrivate()) {
						getPrivateCloudFileRequest(currentPath, listAdapter.getCount());
					} else if (CloudFragmentModeEnums.isPublic()) {

						// At the public root, load-more fetches the next volumes instead of a file
						// page.
						if (currentPath.equals("")) {
							getPublicVolumesRequest(listAdapter.getVolumeCount());
						} else {
							getPublicCloudFileListRequest(currentPath, listAdapter.getCount());
						}
					} else if (CloudFragmentModeEnums.isAlbum()) {
						// Album, music and video pages ask for the next page of the same search
						// that load() started, differing only in offset.
						Map<String, String> map = new HashMap<String, String>();
						map.put("offset", String.valueOf(listAdapter.getCount()));
						map.put("type", "album");
						map.put("list", "folder");
						map.put("path", "/");

						searchFilesOrFolder(map);
					} else if (CloudFragmentModeEnums.isMusic()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("offset", String.valueOf(listAdapter.getCount()));
						map.put("type", "music");
						map.put("list", "folder");
						map.put("path", "/");

						searchFilesOrFolder(map);
					} else if (CloudFragmentModeEnums.isVideo()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("offset", String.valueOf(listAdapter.getCount()));
						map.put("type", "video");
						map.put("list", "folder");
						map.put("path", "/");

						searchFilesOrFolder(map);
					}
				}
			}

		});

		lisiView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With the header at position 0, tapping the third data row gives position 3 and
				// adapter item 2; the footer at getCount()+1 and null items are ignored.
				if (position != 0 && position != listAdapter.getCount() + 1 && listAdapter.getItem(position - 1) != null) {
					int status = listAdapter.getItem(position - 1).getFileStatus();
					// Rows marked 1015 (delete sent) or 1016 (move sent) by getAllowOperFiles can
					// be neither opened nor selected until the status poll changes them.
					if (status == 1015 || status == 1016) {
						ToastUtil.TextToast(mContext, R.string.operating, 2000);
						return;
					}
					if (CloudFragmentModeEnums.isSelectMode()) {
						listAdapter.selectItem(position - 1);
					} else {
						// openFile deals with the entry itself; only results 0 and 5 make this
						// page browse into the entry's path, and heartOffset restarts so the poll
						// pages the new folder from the start.
						int fileType = FileManage.openFile(activity, listAdapter.getItem(position - 1), listAdapter.getDate());
						if (fileType == 0 || fileType == 5) {
							currentPath = listAdapter.getItem(position - 1).getSourcePath();
							heartOffset = 0;
							log.v("currentPath:" + currentPath);
							if (CloudFragmentModeEnums.isPrivate()) {
								listAdapter.clearDate();
								getPrivateCloudFileRequest(currentPath, 0);
							} else if (CloudFragmentModeEnums.isPublic()) {
								listAdapter.clearDate();
								getPublicCloudFileListRequest(currentPath, 0);
							} else if (CloudFragmentModeEnums.isAlbum()) {
								// Search modes open the folder in a separate activity instead of
								// listing it here, though currentPath is still changed above.
								Intent i = new Intent(activity, BrowseNetImageActivity.class);
								i.putExtra("path", currentPath);
								i.putExtra("type", "album");
								startActivity(i);
							} else if (CloudFragmentModeEnums.isMusic()) {
								Intent i = new Intent(activity, BrowseFilesActivity.class);
								i.putExtra("path", currentPath);
								i.putExtra("type", "music");
								startActivity(i);
							} else if (CloudFragmentModeEnums.isVideo()) {
								Intent i = new Intent(activity, BrowseFilesActivity.class);
								i.putExtra("path", currentPath);
								i.putExtra("type", "video");
								startActivity(i);
							}
						}
					}
				}
			}
		});

		lisiView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long-click handler skips the header and footer rows as the click handler
				// does.
				if (position == 0 || position == listAdapter.getCount() + 1 || listAdapter.getItem(position - 1) == null) {
					return false;
				}
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				displayAttributeDialog(listAdapter.getItem(position - 1));
				return true;
			}
		});

		lisiView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				isInit = true;
				// Images load only while the list is idle; at idle the adapter is notified so rows
				// passed during the fling fetch their images.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					listAdapter.setLoadImg(true);
					listAdapter.notifyDataSetChanged();
					break;

				default:
					listAdapter.setLoadImg(false);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// firstVisibleItem includes the header row, hence the minus one; end_index is one
				// past the last visible list position.
				start_index = firstVisibleItem - 1;
				end_index = firstVisibleItem + visibleItemCount;
			}
		});

		// Only the page on show loads (both pages share the screen's request tag and handler).
		if (getUserVisibleHint()) {
			load();
		}
	}

	/**
	 * Clears rows, shows the loading view and hands mHandler to the host through getHandler, then
	 * starts from the root of the current mode. Only private and public start the status timer;
	 * the search modes leave currentPath as it is.
	 */
	private void load() {
		listAdapter.setLoadImg(true);

		listAdapter.clearDate();

		mlayout.setLoadLayout();

		if (activity != null) {
			activity.getHandler(mHandler);			
		}

		if (CloudFragmentModeEnums.isPrivate()) {
			dirMap.clear();
			// Private restarts at "/" with dirMap holding only the root, so the breadcrumb shows a
			// single label.
			currentPath = "/";
			dirMap.put(0, currentPath);
			if (isAdded()) {
				setDirView(currentPath);				
			}
			startTimer();
			getPrivateCloudFileRequest(currentPath, 0);
		} else if (CloudFragmentModeEnums.isPublic()) {
			dirMap.clear();
			// Public restarts at "", the volume list, fetched from offset 0.
			currentPath = "";
			dirMap.put(0, currentPath);
			if (isAdded()) {
				setDirView(currentPath);				
			}
			startTimer();
			getPublicVolumesRequest(0);
		} else if (CloudFragmentModeEnums.isAlbum()) {
			// setDirView forces "/" in the search modes, so the bar shows just the mode's title
			// whatever currentPath holds.
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", "0");
			map.put("type", "album");
			map.put("path", "/");
			map.put("list", "folder");

			if (isAdded()) {
				setDirView(currentPath);				
			}

			searchFilesOrFolder(map);
		} else if (CloudFragmentModeEnums.isMusic()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", "0");
			map.put("type", "music");
			map.put("path", "/");
			map.put("list", "folder");
			if (isAdded()) {
				setDirView(currentPath);				
			}
			searchFilesOrFolder(map);
		} else if (CloudFragmentModeEnums.isVideo()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", "0");
			map.put("type", "video");
			map.put("list", "folder");
			map.put("path", "/");
			if (isAdded()) {
				setDirView(currentPath);				
			}
			searchFilesOrFolder(map);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Removes the file carried by a DelFileEvent from the adapter's rows.
	 */
	public void onEvent(DelFileEvent event) {
		log.i("DelFileEvent");
		listAdapter.removeFile(event.getFile());
	}

	/**
	 * Cancels the poll and resets the busy state so no timer tick outlives the page.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
		onReset();
	}

	/**
	 * Ends a request round: closes the progress dialog, stops the refresh and load-more indicators
	 * and clears isRequesting so polling can resume.
	 */
	private void onReset() {
		DialogUtil.cancelDialog();

		if (lisiView != null) {
			lisiView.stopRefresh();
			lisiView.stopLoadMore();
		}

		isRequesting = false;
	}

	/**
	 * Moves currentPath one level up and returns it, or null at a root. A trailing "/" is cut,
	 * then everything after the last "/": "/a/b/" gives "/a/b" then "/a/"; "vol/dir/" gives
	 * "vol/"; "vol/" gives "vol", which has no "/" and becomes "" (the volume list). "/" and ""
	 * end at one character or less and return null.
	 */
	private String onBack() {
		log.i("currentPath:" + currentPath);
		if (currentPath.endsWith("/")) {
			currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
		}
		int endIndex = currentPath.lastIndexOf("/")+1;
		if (currentPath.length() <= 1) {
			return null;
		} else {
			// endIndex is 0 when no "/" remains, as with a single public volume name.
			if (endIndex<1) {
				currentPath = "";
			}else{
				currentPath = currentPath.substring(0, endIndex);	
			}
			return currentPath;
		}
	}

	/**
	 * Keeps only the adapter rows whose isSelected flag is set.
	 */
	private ArrayList<FileBean> getSelectFiles() {
		selectFiles.clear();
		for (FileBean fb : listAdapter.getSelectAllFiles()) {
			if (fb.isSelected()) {
				selectFiles.add(fb);
			}
		}
		return selectFiles;
	}

	/**
	 * Normalises the path to start and end with "/", splits it into dirMap, then rebuilds every
	 * breadcrumb label and scrolls to the deepest one.
	 */
	@SuppressLint("ResourceAsColor")
	private void setDirView(String path) {
		// The search modes have no folder depth here, so their bar gets one label.
		if (CloudFragmentModeEnums.isMusic()||CloudFragmentModeEnums.isAlbum()||CloudFragmentModeEnums.isVideo()) {
			path = "/";
		}
		if (TextUtils.isEmpty(path)) {
			path = "/";
		}
		// Public paths get a leading "/" only for splitting; dirMap keeps bare segment names.
		if (path.length()>0&&!path.startsWith("/")) {
			path = "/"+path;
		}
		if (!path.endsWith("/")) {
			path = path+"/";
		}
		// "/a/b" becomes "/a/b/", dirMap[1]="a" and dirMap[2]="b", and count ends at 3 (root plus
		// two levels). Empty segments from "//" are skipped and add no level.
		int count = 1;
		while (true) {
			String tmp = path.substring(path.indexOf("/") + 1);
			if (tmp.length() <= 0) {
				break;
			}

			path = tmp;
			String dirName = path.substring(0, path.indexOf("/"));

			if (!TextUtils.isEmpty(dirName)) {
				dirMap.put(count, dirName);
				count++;
			}
		}
		// 每次都要删除全部目录标签
		if (dir_content != null) {
			dir_content.removeAllViews();
		}

		// Blocks until onAttach has set syncVariable; an interrupt is printed and the wait goes
		// on.
		synchronized (attachingActivityLock) {
			while (!syncVariable) {
				try {
					attachingActivityLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// No activity means the fragment is detached, so no labels are built.
		if (getActivity() == null) {
			return;
		}

		// Each level gets a folder label and an arrow, both with id i; only the last pair gets tag
		// "end" and the right-pointing arrow, the rest get "" and the left arrow.
		for (int i = 0; i < count; i++) {
			final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			mColumnHorizontalScrollView.setParam(getActivity(), CommonUtil.getScreenWidth(getActivity()), dir_content, null, null, null, dir_content);
			final MyTextView folderTextView = new MyTextView(getActivity());
			final MyTextView arrowTextView = new MyTextView(getActivity());
			folderTextView.setBackgroundResource(R.drawable.dir_text_bg);
			if (i == count - 1) {
				arrowTextView.setBackgroundResource(R.drawable.dir_arrow_right);
				folderTextView.setTag("end");
				arrowTextView.setTag("end");
			} else {
				arrowTextView.setBackgroundResource(R.drawable.dir_arrow_left);
				folderTextView.setTag("");
				arrowTextView.setTag("");
			}
			folderTextView.setGravity(Gravity.CENTER);
			folderTextView.setPadding(10, 5, 5, 5);
			folderTextView.setId(i);
			arrowTextView.setId(i);
			// For private and public a "/" or "" entry shows the root title; in search modes every
			// label shows the mode title; a missing entry falls back to the private or public root
			// title.
			String dirName = dirMap.get(i);
			if (dirName != null) {
				if (CloudFragmentModeEnums.isPrivate()) {
					if (dirName.equals("/") || dirName.equals("")) {
						dirName = getActivity().getString(R.string.myCloud);
					}
				} else if (CloudFragmentModeEnums.isPublic()) {
					if (dirName.equals("") || dirName.equals("/")) {
						dirName = getActivity().getString(R.string.publiccloud);
					}
				} else if (CloudFragmentModeEnums.isAlbum()) {
					dirName = getActivity().getString(R.string.album);
				} else if (CloudFragmentModeEnums.isMusic()) {
					dirName = getActivity().getString(R.string.music);
				} else if (CloudFragmentModeEnums.isVideo()) {
					dirName = getActivity().getString(R.string.video);
				}
			} else {
				if (CloudFragmentModeEnums.isPrivate()) {
					dirName = getActivity().getString(R.string.myCloud);
				} else if (CloudFragmentModeEnums.isPublic()) {
					dirName = getActivity().getString(R.string.publiccloud);
				}
			}
			folderTextView.setText(dirName);
			folderTextView.setTextColor(getActivity().getResources().getColor(R.color.black));
			folderTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap on any label but the last rebuilds currentPath from dirMap keys 1 to
					// the label's id: with {1:"a",2:"b"} id 2 gives "/a/b/" in private and "a/b/"
					// in public, and public id 0 returns to the volume list.
					if (!v.getTag().equals("end")) {
						heartOffset = 0;
						if (CloudFragmentModeEnums.isPublic()) {
							currentPath = "";
							for (int i = 1; i <= v.getId(); i++) {
								currentPath += dirMap.get(i) + "/";
							}
							if (v.getId() == 0) {
								listAdapter.clearDate();
								getPublicVolumesRequest(0);
							} else {
								listAdapter.clearDate();
								getPublicCloudFileListRequest(currentPath, 0);
							}
						} else {
							currentPath = "/";
							for (int i = 1; i <= v.getId(); i++) {
								currentPath += dirMap.get(i) + "/";
							}
							listAdapter.clearDate();
							getPrivateCloudFileRequest(currentPath, 0);
						}
						setDirView(currentPath);
					}
				}
			});

			// The measured width of each label is written into its LayoutParams weight.
			folderTextView.setSizeChangeListener(new SizeChangeListener() {

				@Override
				public void sizeChanged(int w, int h, int oldw, int oldh) {
					params.weight = w;
				}
			});

			arrowTextView.setSizeChangeListener(new SizeChangeListener() {

				@Override
				public void sizeChanged(int w, int h, int oldw, int oldh) {
					params.weight = w;
				}
			});
			final LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Adding at 2*i and 2*i+1 keeps each label directly before its arrow.
			dir_content.addView(folderTextView, i * 2, params);
			dir_content.addView(arrowTextView, i * 2 + 1, params2);
		}
		// Posted so the scroll runs after the new labels are laid out, leaving the deepest level
		// at the right edge.
		mColumnHorizontalScrollView.post(new Runnable() {
			@Override
			public void run() {
				mColumnHorizontalScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Shows the deleting dialog and checks the connection; the files are chosen and sent from
	 * initDelFiles, while a connection error closes the dialog and toasts the reason.
	 */
	private void delFilesRequest() {
		DialogUtil.dialogDelayShow(mContext, mContext.getString(R.string.deleting), 0);
		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				initDelFiles();
			}
			@Override
			public void connectError(int errorStatusCode) {
				DialogUtil.cancelDialog();
				AppCheckUtil.toastErrMsgByConnectResultCode(activity, errorStatusCode);
			}
		});
	}
	
	/**
	 * Same pattern as delete: isRequesting is raised before doMoveFiles so the poll pauses during
	 * the move.
	 */
	private void moveFilesRequest(final String toPath , final int method) {
		DialogUtil.dialogDelayShow(mContext, null, 100);
		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				isRequesting = true;
				doMoveFiles(toPath ,method);
			}
			@Override
			public void connectError(int errorStatusCode) {
				DialogUtil.cancelDialog();
				AppCheckUtil.toastErrMsgByConnectResultCode(activity, errorStatusCode);
			}
		});
	}

	/**
	 * Same pattern for rename; the new name comes from the rename screen through mHandler.
	 */
	private void renameFilesRequest(final String name) {
		DialogUtil.dialogDelayShow(mContext, null, 100);
		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				isRequesting = true;
				doRename(name);
			}
			@Override
			public void connectError(int errorStatusCode) {
				DialogUtil.cancelDialog();
				AppCheckUtil.toastErrMsgByConnectResultCode(activity, errorStatusCode);
			}
		});
	}

	// 获取指定目录的文件内容
	private void getPrivateCloudFileRequest(final String path, final int offset) {
		// The loading view shows before the connection check; on a failed check case 11000 of
		// mHandler gets the path, so its retry asks for the folder that failed.
		if (mlayout != null) {
			mlayout.setLoadLayout();
			log.v("setLoadLayout");
		}

		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				log.v("connectNormal");
				isRequesting = true;
				doGetPrivateCloudFile(path, offset);
			}
			
			@Override
			public void connectError(int errorStatusCode) {
				log.e("connectError:" + errorStatusCode);
				Message msg = new Message();
				msg.obj = path;
				msg.what = 11000;
				msg.arg1 = errorStatusCode;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Volume list fetch; a failed check posts 12000, whose retry starts from offset 0.
	 */
	private void getPublicVolumesRequest(final int offset) {
		log.e("getPublicVolumesRequest:");
		if (mlayout != null) {
			mlayout.setLoadLayout();
		}

		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				log.e("connectNormal");
				doGetPublicVolumes(offset);
			}
			
			@Override
			public void connectError(int errorStatusCode) {
				log.e("connectError:" + errorStatusCode);
				mHandler.sendEmptyMessage(12000);
			}
		});
	}

	/**
	 * Public folder fetch; a failed check closes any dialog and posts 13000 with the path for the
	 * retry.
	 */
	private void getPublicCloudFileListRequest(final String path, final int offset) {
		if (mlayout != null) {
			mlayout.setLoadLayout();
		}
		
		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				isRequesting = true;
				doGetPublicCloudFiles(path, offset);
			}
			
			@Override
			public void connectError(int errorStatusCode) {
				DialogUtil.cancelDialog();
				Message msg = new Message();
				msg.obj = path;
				msg.what = 13000;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Queues the given files with TaskManager, announces it through a broadcast and toasts; the
	 * queue result is only logged.
	 */
	private void downFile(List<FileBean> files) {
		int addResult = TaskManager.addTaskList(files, true, 1012);
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		log.i("addResult:" + addResult);
		intent.putExtra("status", 1001);
		activity.sendBroadcast(intent);
		ToastUtil.TextToast(mContext, R.string.filehadadd, 2000);
	}

	/**
	 * Unlike the listing requests, a failed connection check here goes straight to an error view
	 * whose retry repeats the same map, offset included.
	 */
	private void searchFilesOrFolder(final Map<String, String> map) {
		if (mlayout != null) {
			mlayout.setLoadLayout();
		}
		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				isRequesting = true;
				doSearchFilesOrFolder(map);
			}
			
			@Override
			public void connectError(int errorStatusCode) {
				if (mlayout != null) {
					mlayout.setErrorLayout(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							searchFilesOrFolder(map);
						}
					});
				}
			}
		});
	}

	/**
	 * No dialog is shown before the check; doCreateFolder shows it once the connection is
	 * confirmed.
	 */
	private void createFolderRequest(final String name) {
		RequestManager.checkCloudConnectStatus(activity, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				isRequesting = true;
				doCreateFolder(name);
			}
			@Override
			public void connectError(int errorStatusCode) {
				DialogUtil.cancelDialog();
				AppCheckUtil.toastErrMsgByConnectResultCode(activity, errorStatusCode);
			}
		});
	}
	
	/**
	 * Called from the timer thread and again from doGetOperationStatus to fetch further pages; it
	 * does nothing while a request is in flight or the list has no rows, and a failed check is
	 * only logged.
	 */
	private void getOperationStatus() {
		// 页面单线程操作
		if (isRequesting||listAdapter==null||listAdapter.getCount()==0) {
			return;
		}
		RequestManager.checkCloudConnectStatus("getOperationStatus", new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				doGetOperationStatus();
			}
			
			@Override
			public void connectError(int errorStatusCode) {
				log.v("getOperationStatus errorStatusCode:"+errorStatusCode);
			}
		});		
	}

	/**
	 * Reloads the current folder or search from offset 0 without touching the selection;
	 * refreshCloud does the same and also clears the selection and hides the bar.
	 */
	private void resetCloud() {
		if (CloudFragmentModeEnums.isPrivate()) {
			getPrivateCloudFileRequest(currentPath, 0);
		} else if (CloudFragmentModeEnums.isPublic()) {
			// A public currentPath of length 0 or 1 is taken as the volume list.
			if (currentPath.length() <= 1) {
				getPublicVolumesRequest(0);
			} else {
				getPublicCloudFileListRequest(currentPath, 0);
			}
		} else if (CloudFragmentModeEnums.isAlbum()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", "0");
			map.put("type", "album");
			map.put("list", "folder");
			map.put("path", "/");

			searchFilesOrFolder(map);
		} else if (CloudFragmentModeEnums.isMusic()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", String.valueOf(0));
			map.put("type", "music");
			map.put("list", "folder");
			map.put("path", "/");

			searchFilesOrFolder(map);
		} else if (CloudFragmentModeEnums.isVideo()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", String.valueOf(0));
			map.put("type", "video");
			map.put("list", "folder");
			map.put("path", "/");

			searchFilesOrFolder(map);
		}
	}
	
	/**
	 * The first tick runs at once (delay 0), then every 5000 ms on the Timer's own thread; isAdded
	 * keeps a detached page from polling. A second call while running does nothing.
	 */
	private void startTimer() {
		if (timer == null&&timetask == null) {
			timetask = new TimerTask() {
				@Override
				public void run() {
					if (isAdded()) {
						getOperationStatus();						
					}
				}
			};
			timer = new Timer();
			timer.schedule(timetask, 0, 5000);
			log.i("startTimer");
		}
	}

	/**
	 * Both references are nulled so a later startTimer builds a new Timer, since a cancelled Timer
	 * cannot schedule again.
	 */
	private void stopTimer() {
		log.i("stopTimer");
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (timetask != null) {
			timetask.cancel();
			timetask = null;
		}
	}
	
	/**
	 * From the rows getSelectAllFiles returns, keeps only those with status 0, the state failed
	 * operations return to, and marks them with taskType at once so the click guard and the poll
	 * treat them as busy; rows already busy are left out of the request.
	 */
	private List<FileBean> getAllowOperFiles(int taskType) {
		allowOperFiles.clear();
		// 过滤掉正在删除/移动/下载的文件
		for (FileBean selectFile : listAdapter.getSelectAllFiles()) {
			if (selectFile.getFileStatus()==0) {
				selectFile.setFileStatus(taskType);
				allowOperFiles.add(selectFile);
			}
		}
		return allowOperFiles;
	}
	
	/**
	 * Goes one level up or leaves. A search mode at its root switches to the private root; private
	 * or public at their root stop the poll and finish the activity. Otherwise the parent is
	 * listed, a public parent of "" being the volume list; a search mode with a non-null parent
	 * also lands on the private root.
	 */
	private void doBackEvent() {
		String path = onBack();
		log.i("doBackEvent path:"+path);
		if (path == null) {
			if (CloudFragmentModeEnums.isAlbum()||CloudFragmentModeEnums.isMusic()||CloudFragmentModeEnums.isVideo()) {
				currentPath = "/";
				setDirView(currentPath);
				listAdapter.clearDate();
				getPrivateCloudFileRequest(currentPath, 0);
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);
			}else{
				stopTimer();
				activity.finish();	
			}
		} else {
			if (CloudFragmentModeEnums.isPrivate()) {
				setDirView(currentPath);
				listAdapter.clearDate();
				getPrivateCloudFileRequest(path, 0);
			} else if (CloudFragmentModeEnums.isPublic()) {
				setDirView(currentPath);
				listAdapter.clearDate();
				if (currentPath.length() <= 1) {
					getPublicVolumesRequest(0);
				} else {
					getPublicCloudFileListRequest(path, 0);
				}
			}else{
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);
				currentPath = "/";
				setDirView(currentPath);
				listAdapter.clearDate();
				getPrivateCloudFileRequest(currentPath, 0);
			}
		}
	}
	
	/**
	 * Runs for message 0 after a row toggle: with 10 rows and 10 selected the button offers
	 * cancel-all, with fewer it offers select-all; no selection hides the bar.
	 */
	private void doCheckBoxEvent() {
		if (isAdded()) {
			if (listAdapter.cloudFilesFromWeb.size() > getSelectFiles().size()) {
				btnSelect.setText(R.string.chooseAll);
			} else {
				btnSelect.setText(R.string.cancelchooseAll);
			}
			if (getSelectFiles().size() == 0) {
				activity.operBarVisible(false);
			}
			tvSelectNum.setText(String.format(getString(R.string.chooseNum), getSelectFiles().size()));
		}
	}
	
	/**
	 * Same-side moves use the IN codes; a move from public to a "/" target, or from private to a
	 * target without "/", uses MOVE_PRIVATE_PUBLIC.
	 */
	private void doMoveEvent(String path) {
		if (move2path.startsWith("/")) {
			if (CloudFragmentModeEnums.isPublic()) {
				moveFilesRequest(path, MOVE_PRIVATE_PUBLIC);
			} else {
				moveFilesRequest(path, MOVE_IN_PRIVATE);
			}

		} else {
			if (CloudFragmentModeEnums.isPublic()) {
				moveFilesRequest(path, MOVE_IN_PUBLIC);
			} else {
				moveFilesRequest(path, MOVE_PRIVATE_PUBLIC);
			}
		}
	}
	
	/**
	 * Posts a message that only carries a code, so response listeners can start the poll through
	 * mHandler.
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Returns false if any file is still 1015, 1016 or 1001, and true otherwise, including for an
	 * empty list.
	 */
	private boolean isStopHeartBeat(List<FileBean> files) {
		for (FileBean file : files) {
			if (file.getFileStatus() == 1015||file.getFileStatus() == 1016||file.getFileStatus() == 1001) {
				return false;
			}
		}
		return true;
	}
	
	private void doGetPrivateCloudFile(final String path, final int offset) {
		// A first page cancels pending requests so a late page of the folder left behind can't
		// land in the new listing.
		if (offset == 0) {
			RequestManager.cancelRequest(mContext);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("path", path);
		params.put("offset", String.valueOf(offset));
		RequestManager.getPrivateCloudFile(params, mContext, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject wholeObject) {
				log.v("wholeObject ------>" + wholeObject);
				// The breadcrumb is redrawn from currentPath on every response, success or
				// refusal.
				setDirView(currentPath);
				int code = JSON2BeanManager.getCode(wholeObject);
				if (code == 0) {
					// Offset 0 starts a new listing. The selection is dropped (which closes the
					// operation bar), and setting the adapter again resets the list to the top.
					// Later pages append. (getSelectAllFiles is a copy: adding to it changes nothing.)
					if (offset == 0) {
						listAdapter.setSelectAll(false);
						lisiView.setAdapter(listAdapter);
						lisiView.setAutoLoad(true);
					}
					listAdapter.getSelectAllFiles().addAll(JSON2BeanManager.getMyFileContentsFromJson(wholeObject, -1, null));
					cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);
					listAdapter.setDate(JSON2BeanManager.getMyFileContentsFromJson(wholeObject, -1, null),offset);
					// With a server total of 45, auto-load stays on while the adapter holds fewer
					// rows; at 45 it stops, and with 5 folders the footer reports 40 files and 5
					// folders.
					if (cloudFileCount == 0) {
						setEmptyLayout();
					} else if (cloudFileCount == listAdapter.getCount()) {
						lisiView.setAutoLoad(false);
						int folderNum = listAdapter.getFolderCount();
						int fileNum = listAdapter.getCount() - folderNum;
						lisiView.setFooterTextAndColor(StringUtil.displayFileFolderCount(fileNum, folderNum), Color.WHITE);
					}
				} else {
					// A refused later page keeps the rows and only changes the footer; a refused
					// first page replaces the list with an error view that retries the current
					// folder.
					if (offset > 0) {
						lisiView.setAutoLoad(false);
						lisiView.setFooterTextAndColor(getActivity().getResources().getString(R.string.loadfail), Color.WHITE);
					} else {
						mlayout.setErrorLayout(RequestErrorMsg.getErrorMsg(code), new OnClickListener() {
							@Override
							public void onClick(View v) {
								getPrivateCloudFileRequest(currentPath, 0);
							}
						});
					}
				}
				onReset();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				// On a network error load-more stops and the error view retries from offset 0 of
				// currentPath.
				log.e("VolleyError:" + err);
				setDirView(currentPath);
				lisiView.setAutoLoad(false);
				mlayout.setErrorLayout(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPrivateCloudFileRequest(currentPath, 0);
					}
				});
				onReset();
			}
		});
	}

	/**
	 * Lists public volumes, turns folder creation off at this level and keeps auto-load in step
	 * with the server's volume total.
	 */
	private void doGetPublicVolumes(final int offset) {
		if (offset == 0) {
			RequestManager.cancelRequest(mContext);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("offset", String.valueOf(offset));
		RequestManager.getPublicVolumes(params, mContext, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject wholeObject) {
				log.v("wholeObject ------>");
				int code = JSON2BeanManager.getCode(wholeObject);
				if (code == 0) {
					if (listAdapter != null) {
						listAdapter.clearDate();						
					}
					// A later page adds its volumes to the rows shown. Auto-load stays on only
					// while the server reports more volumes than are shown.
					if (offset == 0) {
						listAdapter.setSelectAll(false);
					}

					List<FileBean> volumes = JSON2BeanManager.getPublicVolumesFromJson(wholeObject);
					cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);
					listAdapter.setVolumeDate(volumes, offset);
					// With a total of 12, auto-load stops once 12 volumes are shown and stays on
					// with 10; a total of 0 shows a no-volumes view whose retry reuses this
					// offset.
					if (cloudFileCount == 0) {
						mlayout.setEmptyLayout(activity.getString(R.string.no_volumes), new OnClickListener() {
							@Override
							public void onClick(View v) {
								getPublicVolumesRequest(offset);
							}
						});
					} else if (cloudFileCount <= listAdapter.getVolumeCount()) {
						lisiView.setAutoLoad(false);
					} else {
						lisiView.setAutoLoad(true);
					}
					// Folder creation is disabled at the volume list level. doGetPublicCloudFiles
					// enables it again once inside a volume.
					if (mFlCreate.isClickable()) {
						mBtnCreate.setImageResource(R.drawable.ic_create_grey);
						mFlCreate.setClickable(false);
					}
				} else {
					// A refusal shows the error view whatever the offset, with a retry from offset
					// 0.
					mlayout.setErrorLayout(RequestErrorMsg.getErrorMsg(code), new OnClickListener() {
						@Override
						public void onClick(View v) {
							getPublicVolumesRequest(0);
						}
					});
				}
				onReset();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				log.e("VolleyError:" + err);
				setDirView(currentPath);
				mlayout.setErrorLayout(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPublicVolumesRequest(0);
					}
				});

				onReset();
			}
		});
	}

	/**
	 * Works like doGetPrivateCloudFile but parses public entries, hides the path column and turns
	 * folder creation back on inside a volume.
	 */
	private void doGetPublicCloudFiles(final String path, final int offset) {
		if (offset == 0) {
			RequestManager.cancelRequest(mContext);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("path", path);
		params.put("offset", String.valueOf(offset));
		log.i("path:" + path);
		RequestManager.getPublicCloudFileList(params, mContext, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject wholeObject) {
				setDirView(currentPath);
				int code = JSON2BeanManager.getCode(wholeObject);
				if (code == 0) {
					if (offset == 0) {
						listAdapter.setSelectAll(false);
						lisiView.setAutoLoad(true);
					}
					log.v("wholeObject ------>" + wholeObject);
					listAdapter.getSelectAllFiles().addAll(JSON2BeanManager.getPublicFileFromJson(wholeObject));
					cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);
					// The path column is hidden here; the video case of mHandler turns it on.
					listAdapter.setShowPath(false);
					listAdapter.setDate(JSON2BeanManager.getPublicFileFromJson(wholeObject),offset);
					if (cloudFileCount == 0) {
						mlayout.setEmptyLayout(new OnClickListener() {
							@Override
							public void onClick(View v) {
								getPublicCloudFileListRequest(currentPath, 0);
							}
						});
					} else if (cloudFileCount == listAdapter.getCount()) {
						lisiView.setAutoLoad(false);
						int folderNum = listAdapter.getFolderCount();
						int fileNum = listAdapter.getCount() - folderNum;
						lisiView.setFooterTextAndColor(StringUtil.displayFileFolderCount(fileNum, folderNum), Color.WHITE);
					}
					if (!mFlCreate.isClickable()) {
						mBtnCreate.setImageResource(R.drawable.ic_create);
						mFlCreate.setClickable(true);
					}
				} else {
					if (offset > 0) {
						lisiView.setAutoLoad(false);
						lisiView.setFooterTextAndColor(getActivity().getResources().getString(R.string.loadfail), Color.WHITE);
					} else {
						mlayout.setErrorLayout(RequestErrorMsg.getErrorMsg(code), new OnClickListener() {
							@Override
							public void onClick(View v) {
								getPublicCloudFileListRequest(currentPath, 0);
							}
						});
					}
				}
				onReset();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				log.e("VolleyError:" + err);
				setDirView(currentPath);
				mlayout.setErrorLayout(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPublicCloudFileListRequest(currentPath, 0);
					}
				});
				onReset();
			}
		});
	}

	/**
	 * Marks the allowed rows 1015 on the calling thread, then builds {"paths":[...]} on a
	 * background thread and passes the text through UnicodeUtil.chinaToUnicode. The result goes to
	 * mHandler as START_DEL_FILE, so doDelFiles sends it from the handler's thread; isRequesting
	 * is raised first to pause the poll.
	 */
	private void initDelFiles() {
		isRequesting = true;
		selectCoudFile = getAllowOperFiles(1015);
		new Thread() {
			public void run() {
				JSONArray pathsArr = new JSONArray();
				for (int i = 0; i < selectCoudFile.size(); i++) {
					pathsArr.put(selectCoudFile.get(i).getSourcePath());
				}
				JSONObject params = new JSONObject();
				try {
					params.put("paths", pathsArr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String strParams = UnicodeUtil.chinaToUnicode(params.toString());
				Message msg = new Message();
				msg.obj = strParams;
				msg.what = START_DEL_FILE;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	private void doDelFiles(String strParams) {
		// The server gets method 1 for private deletes and 2 for every other mode.
		int method = CloudFragmentModeEnums.isPrivate() ? 1 : 2;
		RequestManager.delFilesRequest(strParams, method, mContext, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				log.v("del success" + response);
				int code = JSON2BeanManager.getCode(response);
				if (code == 0) {
					ToastUtil.TextToast(mContext, mContext.getString(R.string.operSuccess), 2000);
					activity.operBarVisible(false);
					listAdapter.setSelectAll(false);
					if (CloudFragmentModeEnums.isPublic()) {
						// A public delete the server runs asynchronously keeps its rows marked
						// 1015 and hands them to recordOperatingFileStatus for the poll to settle;
						// otherwise rows are removed at once, as for private.
						if (JSON2BeanManager.isAsyncExecute(response)) {
							for (int i = 0; i < selectCoudFile.size(); i++) {
								selectCoudFile.get(i).setFileStatus(1015);
							}
							listAdapter.recordOperatingFileStatus(selectCoudFile);
						} else {
							listAdapter.removeFiles(selectCoudFile);
						}
					} else {
						listAdapter.removeFiles(selectCoudFile);
					}
					// When nothing is left the empty view offers a refresh; otherwise the footer
					// is recounted from the remaining rows.
					if (listAdapter.getCount() == 0) {
						mlayout.setEmptyLayout(new OnClickListener() {
							@Override
							public void onClick(View v) {
								refreshCloud();
							}
						});
					} else {
						lisiView.setFooterTextAndColor(StringUtil.displayFileFolderCount(listAdapter.getCount() - listAdapter.getFolderCount(), listAdapter.getFolderCount()), Color.WHITE);
					}
					allowOperFiles.clear();
				} else {
					// Refused: the files stay as they were, not "deleting" (the status poll would
					// take such rows for deleted).
					for (FileBean file : selectCoudFile) {
						file.setFileStatus(0);
					}
					listAdapter.notifyDataSetChanged();
					RequestErrorMsg.toast(code);
				}
				DialogUtil.cancelDialog();
				onReset();
			}
		}, new Response.ErrorListener() {
			// A transport error puts the rows back to status 0, clears selection and hides the
			// bar, so the files can be chosen again.
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
				onReset();
				DialogUtil.cancelDialog();
				log.e("del err:" + error);
				for (FileBean file : selectCoudFile) {
					file.setFileStatus(0);
				}
				listAdapter.notifyDataSetChanged();
				activity.operBarVisible(false);
				listAdapter.setSelectAll(false);
				allowOperFiles.clear();
			}
		});
	}

	/**
	 * Sends {"from_paths":[...],"to_path":...,"method":...}; the local list shadows the field, so
	 * the listeners reset or remove exactly the rows of this move.
	 */
	private void doMoveFiles(final String toPath ,final int method) {
		final List<FileBean> selectCoudFile = getAllowOperFiles(1016);
		
		JSONArray pathsArr = new JSONArray();
		for (int i = 0; i < selectCoudFile.size(); i++) {
			pathsArr.put(selectCoudFile.get(i).getSourcePath());
			selectCoudFile.get(i).setFileStatus(1016);
		}
		JSONObject params = new JSONObject();
		try {
			params.put("from_paths", pathsArr);
			params.put("to_path", toPath);
			params.put("method", method);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		RequestManager.moveFilesRequest(params, mContext, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				DialogUtil.cancelDialog();
				log.v("move success" + response);
				int code = JSON2BeanManager.getCode(response);
				if (code == 0) {
					// Moves inside private drop their rows at once; other moves that the server
					// runs asynchronously are recorded and restart the poll through
					// START_HEARTBEAT, while synchronous ones drop their rows and recount the
					// footer.
					if(MOVE_IN_PRIVATE == method){
						listAdapter.removeFiles(selectCoudFile);
						if(listAdapter.getCount()==0){
							setEmptyLayout();
							}
					}else{
						if (JSON2BeanManager.isAsyncExecute(response)) {
							listAdapter.recordOperatingFileStatus(selectCoudFile);
							sendMsg(START_HEARTBEAT);
						} else {
							listAdapter.removeFiles(selectCoudFile);
							if(listAdapter.getCount()==0){
								setEmptyLayout();
							}else{
								lisiView.setFooterTextAndColor(StringUtil.displayFileFolderCount(listAdapter.getCount() - listAdapter.getFolderCount(), listAdapter.getFolderCount()), Color.WHITE);							
							}
						}
					}
					activity.operBarVisible(false);
					listAdapter.setSelectAll(false);
				} else {
					// Refused: the files stay as they were, not "moving".
					for (FileBean file : selectCoudFile) {
						file.setFileStatus(0);
					}
					listAdapter.notifyDataSetChanged();
					RequestErrorMsg.toast(code);
				}
				onReset();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onReset();
				DialogUtil.cancelDialog();
				for (FileBean file : selectCoudFile) {
					file.setFileStatus(0);
				}
				listAdapter.notifyDataSetChanged();
				ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
				// The HTTP status and body are logged only when the error carries a response.
				if (error.networkResponse != null) {
					byte[] htmlBodyBytes = error.networkResponse.data;
					int code = error.networkResponse.statusCode;
					log.e("code :" + code);
					log.e(new String(htmlBodyBytes));
				}
			}
		});
	}

	private void doRename(final String name) {
		final Map<String, String> map = new HashMap<String, String>();
		// Takes the first of the host activity's selected files and keeps its folder:
		// "/docs/a.txt" renamed to "b.txt" goes to "/docs/b.txt", and a public "vol/a.txt" to
		// "vol/b.txt".
		String oldpath = activity.getSelectFiles().get(0).getSourcePath();
		map.put("from", oldpath);
		map.put("to", oldpath.substring(0, oldpath.lastIndexOf("/") + 1) + name);
		// Every mode but public uses the private rename. The private path hides the bar only on
		// success, while the public path hides it on any answer and shows a generic failure toast
		// when refused.
		if (!CloudFragmentModeEnums.isPublic()) {
			RequestManager.renamePrivateRequest(map, mContext, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					log.v("renamePrivate success" + response);
					DialogUtil.cancelDialog();
					int code = JSON2BeanManager.getCode(response);
					if (code == 0) {
						activity.operBarVisible(false);
						listAdapter.setSelectAll(false);
						listAdapter.renameFile(name);
					} else {
						RequestErrorMsg.toast(code);
					}
					onReset();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onReset();
					DialogUtil.cancelDialog();
					log.e(" renamePrivate error:" + error);
					ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
				}
			});
		} else {
			RequestManager.renamePublicRequest(map, mContext, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					log.v("renamePublic success" + response);
					activity.operBarVisible(false);
					DialogUtil.cancelDialog();
					if (JSON2BeanManager.getCode(response) == 0) {
						listAdapter.setSelectAll(false);
						listAdapter.renameFile(name);
					} else {
						ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
					}
					onReset();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onReset();
					DialogUtil.cancelDialog();
					log.e(" renamePublic error:" + error);
					ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
				}
			});
		}
	}

	/**
	 * Reads the offset from the map ("0" if absent); "0" cancels pending requests and shows the
	 * loading view, and Integer.valueOf needs the offset to be numeric. Retries repeat the same
	 * map, offset included.
	 */
	private void doSearchFilesOrFolder(final Map<String, String> map) {
		String mapOffset = "0";
		if (map.containsKey("offset")) {
			mapOffset = map.get("offset");
		}
		final String offset = mapOffset;
		if (offset.equals("0")) {
			RequestManager.cancelRequest(mContext);
			if (mlayout != null) {
				mlayout.setLoadLayout();
			}
		}
		RequestManager.seachFileOrFolder(mContext, map, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject wholeObject) {
				log.v("seachFileOrFolder success ------>" + wholeObject);
				if (JSON2BeanManager.getCode(wholeObject) == 0) {
					if (offset.equals("0")) {
						listAdapter.setSelectAll(false);
					}
					ArrayList<FileBean> files = JSON2BeanManager.getMyFileContentsFromJson(wholeObject, -1, null);
					listAdapter.getSelectAllFiles().addAll(files);
					cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);
					listAdapter.setDate(files, Integer.valueOf(offset));
					boolean isMusicPage = map.get("type").equals("music");
					// A total of 0 stops load-more and shows the empty view; reaching the total
					// stops it and the footer counts every row as a folder (0 files).
					if (cloudFileCount == 0) {
						lisiView.setAutoLoad(false);
						mlayout.setEmptyLayout(new OnClickListener() {
							@Override
							public void onClick(View v) {
								doSearchFilesOrFolder(map);
							}
						});
					} else if (cloudFileCount == listAdapter.getCount()) {
						lisiView.setAutoLoad(false);
						lisiView.setFooterTextAndColor(StringUtil.displayFileFolderCount(0, listAdapter.getCount()), Color.WHITE);
					} else {
						lisiView.setAutoLoad(true);
					}
					onReset();
				} else {
					// A refused first page shows the error view; a refused later page only changes
					// the footer.
					if (offset.equals("0")) {
						mlayout.setErrorLayout(new OnClickListener() {
							@Override
							public void onClick(View v) {
								doSearchFilesOrFolder(map);
							}
						});
					} else {
						lisiView.setFooterTextAndColor(getString(R.string.operFail), Color.WHITE);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				log.e("VolleyError:" + err);
				onReset();
				if (offset.equals("0")) {
					mlayout.setErrorLayout(new OnClickListener() {
						@Override
						public void onClick(View v) {
							doSearchFilesOrFolder(map);
						}
					});
				} else {
					lisiView.setFooterTextAndColor(getString(R.string.operFail), Color.WHITE);
				}
			}
		});
	}

	private void doCreateFolder(final String name) {
		String path;
		// At the private root "/" a folder "new" gets "/new"; deeper paths join currentPath, "/"
		// and the name.
		if (currentPath.equals("/") || TextUtils.isEmpty(currentPath)) {
			path = "/" + name;
		} else {
			path = currentPath + "/" + name;
		}

		DialogUtil.dialogDelayShow(mContext, null, 0);
		// Public paths carry no leading "/", so all are stripped; private paths are given one if
		// missing.
		if (!CloudFragmentModeEnums.isPrivate()) {
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
		} else if (!path.startsWith("/")) {
			path = "/" + path;
		}
		RequestManager.createFolderRequst(path, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				log.v("create folder success:" + response);
				DialogUtil.cancelDialog();
				// The list reloads as soon as any answer arrives, also when refused; a refusal
				// adds a generic toast and the code's own message.
				resetCloud();
				int code = JSON2BeanManager.getCode(response);
				if (code != 0) {
					ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
					RequestErrorMsg.toast(code);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				log.e("create folder err:" + error);
				DialogUtil.cancelDialog();
				ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
			}
		});
	}

	/**
	 * Fetches the statuses of running operations in the current folder page by page. With a count
	 * of 25 and pages of 10, heartOffset goes 10 and 20, each time asking again at once, and after
	 * 5 more reaches 25 and resets to 0.
	 */
	private void doGetOperationStatus() {
		// At the volume list currentPath is "", so no status is asked there.
		if (!TextUtils.isEmpty(currentPath)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("path", currentPath);
			map.put("offset", String.valueOf(heartOffset));
			map.put("method", CloudFragmentModeEnums.isPublic() ? "public" : "private");
			RequestManager.getOperStatusRequst(map, mContext, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (JSON2BeanManager.getCode(response) == 0) {
						List<FileBean> heartBeatFiles = JSON2BeanManager.getOperFiles(response);
						int count = JSON2BeanManager.getOperationFilesCount(response);
						heartOffset += heartBeatFiles.size();
						if (heartOffset < count) {
							getOperationStatus();
						} else {
							heartOffset = 0;
						}
						// The adapter applies the statuses, then the empty view or a recounted
						// footer reflects the rows left.
						listAdapter.updataOperFileStatus(heartBeatFiles);
						if (listAdapter.getCount() == 0) {
							mlayout.setEmptyLayout(new OnClickListener() {
								@Override
								public void onClick(View v) {
									resetCloud();
								}
							});
						} else {
							lisiView.setFooterTextAndColor(StringUtil.displayFileFolderCount(listAdapter.getCount() - listAdapter.getFolderCount(), listAdapter.getFolderCount()), Color.WHITE);
						}
						isStopHeartBeat(heartBeatFiles);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					log.i("doGetOperationStatus err:" + error);
				}
			});
		}
	}

	/**
	 * Reloads from offset 0 in the current mode, then clears the selection and hides the operation
	 * bar.
	 */
	private void refreshCloud() {
		if (CloudFragmentModeEnums.isPrivate()) {
			getPrivateCloudFileRequest(currentPath, 0);
		} else if (CloudFragmentModeEnums.isPublic()) {
			if (currentPath.length() <= 1) {
				getPublicVolumesRequest(0);
			} else {
				getPublicCloudFileListRequest(currentPath, 0);
			}
		} else if (CloudFragmentModeEnums.isAlbum()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", "0");
			map.put("type", "album");
			map.put("list", "folder");
			map.put("path", "/");

			searchFilesOrFolder(map);
		} else if (CloudFragmentModeEnums.isMusic()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", String.valueOf(0));
			map.put("type", "music");
			map.put("list", "folder");
			map.put("path", "/");

			searchFilesOrFolder(map);
		} else if (CloudFragmentModeEnums.isVideo()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("offset", String.valueOf(0));
			map.put("type", "video");
			map.put("list", "folder");
			map.put("path", "/");

			searchFilesOrFolder(map);
		}
		activity.operBarVisible(false);
		listAdapter.setSelectAll(false);
	}
	
	/**
	 * Empty view whose retry runs a full refresh in the current mode.
	 */
	private void setEmptyLayout() {
		mlayout.setEmptyLayout(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCloud();
			}
		});
	}

	/**
	 * Prefixes the source path with the matching root title: "/docs/a.txt" shows the private title
	 * followed by "/docs/a.txt", and "vol/a.txt" shows the public title, "/" and "vol/a.txt";
	 * create and update times use one fixed pattern.
	 */
	private void displayAttributeDialog(FileBean file) {
		HerilyAlertDialog.Builder pd = new HerilyAlertDialog.Builder(mContext);
		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_attribute, null);
		TextView path = (TextView) v.findViewById(R.id.path);
		TextView tag_createTime = (TextView) v.findViewById(R.id.tag_create_time);
		TextView createTime = (TextView) v.findViewById(R.id.create_time);
		TextView updateTime = (TextView) v.findViewById(R.id.update_time);
		String filePath = file.getSourcePath();
		if (filePath.startsWith("/")) {
			filePath = mContext.getString(R.string.myCloud) + filePath;
		} else {
			filePath = mContext.getString(R.string.publiccloud) + "/" + filePath;
		}
		path.setText(filePath);
		tag_createTime.setText(R.string.create_time_);
		createTime.setText(TimeUtil.timeFormat("yyyy-MM-dd HH:mm:ss", file.getCreateTime()));
		updateTime.setText(getString(R.string.update_time_) + TimeUtil.timeFormat("yyyy-MM-dd HH:mm:ss", file.getUpdateTime()));
		pd.setCancelable(true);
		pd.setView(v);
		pd.show();
	}
	
	
	/**
	 * Handles actions forwarded by the host activity and results of background requests.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Posted after a row's check box changes.
			case 0:
				doCheckBoxEvent();
				break;
			// Destination folder returned by the move screen.
			case MOVE_GET_2PATH:
				move2path = String.valueOf(msg.obj);
				doMoveEvent(move2path);
				break;
			// Posted by initDelFiles with the prepared JSON text.
			case START_DEL_FILE:
				doDelFiles(String.valueOf(msg.obj));
				break;
			// Folder name returned by the create-folder screen.
			case CREATE_FOLDER:
				createFolderRequest(String.valueOf(msg.obj));
				break;
			case RENAME_FILE:
				renameFilesRequest(String.valueOf(msg.obj));
				break;
			case START_HEARTBEAT:
				startTimer();
				break;
			case STOP_HEARTBEAT:
				stopTimer();
				break;
			// The volume list ("") can't hold folders. The screen is started on the host activity
			// with CREATE_FOLDER as request code, matching the case above that takes the name.
			case R.id.fl_create:
				if (currentPath.equals("")) {
					ToastUtil.TextToast(mContext, R.string.cannot_create_folder, 2000);
					return;
				}
				Intent i = new Intent(activity, CreateFolderActivity.class);
				getActivity().startActivityForResult(i, CREATE_FOLDER);
				break;
			case R.id.fl_search:
				Intent isearch = new Intent(activity, DiskSearchActivity.class);
				isearch.putExtra("path", currentPath);
				getActivity().startActivity(isearch);
				break;
			case R.id.fl_up:
				getActivity().startActivity(new Intent(activity, ActivitySelectUploadFileType.class));
				break;
			// The rename screen is given the name of the first row from getSelectAllFiles;
			// RENAME_FILE is its request code.
			case R.id.fl_rename:
				Intent intent = new Intent(activity, CreateFolderActivity.class);
				intent.putExtra("title", "rename");
				intent.putExtra("oldname", listAdapter.getSelectAllFiles().get(0).getFileName());
				getActivity().startActivityForResult(intent, RENAME_FILE);
				break;

			// MOVE_GET_2PATH is the request code, matching the case that takes the destination.
			case R.id.fl_move:
				Intent moveIntent = new Intent(activity, MoveToNetActivity.class);
				moveIntent.putExtra("pass_status", 2);
				getActivity().startActivityForResult(moveIntent, MOVE_GET_2PATH);
				break;

			// Switches to the private root; the breadcrumb is not drawn here but by the response
			// listener from currentPath.
			case R.id.ll_cloud:
			case R.id.btn_cloud:
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PRIVATE_BROWSE_MODE);
				currentPath = "/";
				heartOffset = 0;
				listAdapter.clearDate();
				getPrivateCloudFileRequest(currentPath, 0);
				break;

			case R.id.ll_album:
			case R.id.btn_album:
				// The mode is set before setDirView so the bar shows the mode's title; music and
				// video set it again after the search starts.
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.ALBUM_BROWSE_MODE);
				currentPath = "/";
				heartOffset = 0;
				setDirView(currentPath);
				Map<String, String> map = new HashMap<String, String>();
				map.put("offset", "0");
				map.put("type", "album");
				map.put("list", "folder");
				map.put("path", "/");
				listAdapter.clearDate();
				searchFilesOrFolder(map);
				break;

			case R.id.ll_music:
			case R.id.btn_music:
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.MUSIC_BROWSE_MODE);
				currentPath = "/";
				heartOffset = 0;
				setDirView(currentPath);
				Map<String, String> map1 = new HashMap<String, String>();
				map1.put("offset", "0");
				map1.put("type", "music");
				map1.put("list", "folder");
				map1.put("path", "/");
				listAdapter.clearDate();
				searchFilesOrFolder(map1);
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.MUSIC_BROWSE_MODE);
				break;

			case R.id.ll_video:
			case R.id.btn_video:
				// Video rows also show the path column.
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.VIDEO_BROWSE_MODE);
				listAdapter.setShowPath(true);
				currentPath = "/";
				heartOffset = 0;
				setDirView(currentPath);
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("offset", "0");
				map2.put("type", "video");
				map2.put("list", "folder");
				map2.put("path", "/");
				listAdapter.clearDate();
				searchFilesOrFolder(map2);
				CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.VIDEO_BROWSE_MODE);
				break;

			case R.id.select_all:

				// When every row is selected all are cleared and the count shows 0; otherwise all
				// are selected and the count shows the row total.
				if (listAdapter.cloudFilesFromWeb.size() == getSelectFiles().size()) {
					listAdapter.setSelectAll(false);
					btnSelect.setText(R.string.chooseAll);
					tvSelectNum.setText(String.format(getString(R.string.chooseNum), 0));
				} else {
					btnSelect.setText(R.string.cancelchooseAll);
					listAdapter.setSelectAll(true);
					tvSelectNum.setText(String.format(getString(R.string.chooseNum), listAdapter.cloudFilesFromWeb.size()));
				}

				break;
			case R.id.fl_down:
				downFile(listAdapter.getSelectAllFiles());
				break;

			// The share screen gets the file ids of the rows from getSelectAllFiles, with origin
			// 0.
			case R.id.fl_share:
				int lenght = listAdapter.getSelectAllFiles().size();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for (int i1 = 0; i1 < lenght; i1++) {
					ids.add(listAdapter.getSelectAllFiles().get(i1).getFileId());
				}

				Intent shareIntent = new Intent(activity, SelectShareModeActivity.class);
				shareIntent.putIntegerArrayListExtra("filesIds", ids);
				shareIntent.putExtra("from", 0);
				activity.startActivity(shareIntent);

				break;
			// Deletion starts only on the positive button of the confirmation.
			case R.id.fl_del:
				DialogUtil.dialogMsgWithTwoButton(mContext, mContext.getString(R.string.confirmDel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							delFilesRequest();
							break;
						}
					}
				});
				break;

			case R.id.cloud_cancel:
				if (isAdded()) {
					activity.operBarVisible(false);
					listAdapter.setSelectAll(false);
				}
				break;
			// Back first cancels pending requests; in select mode it only leaves selection and the
			// bar, with no navigation.
			case -1:
				RequestManager.cancelRequest(mContext);
				if (!CloudFragmentModeEnums.isSelectMode()) {
					doBackEvent();
				} else {
					activity.operBarVisible(false);
					listAdapter.setSelectAll(false);
				}
				break;
			case R.id.tv_friends:
				stopTimer();
				break;
			// Stops the poll and any pending connection check of this activity.
			case -5:
				stopTimer();
				RequestManager.cancelCheckCloudConnectStatus(activity);
				break;
			// Posted by the failed connection check of a private listing; the retry asks for the
			// path that failed.
			case 11000:
				final String privatePath = String.valueOf(msg.obj);
				mlayout.setErrorLayout(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPrivateCloudFileRequest(privatePath, 0);
					}
				});
				break;
			// Posted by the failed connection check of the volume list; the retry starts from
			// offset 0.
			case 12000:
				mlayout.setErrorLayout(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPublicVolumesRequest(0);
					}
				});
				break;
			// Posted by the failed connection check of a public folder listing; the retry asks for
			// the path that failed.
			case 13000:
				final String publicPath = String.valueOf(msg.obj);
				mlayout.setErrorLayout(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPublicCloudFileListRequest(publicPath, 0);
					}
				});
				break;
			}
		}
	};
	
}
