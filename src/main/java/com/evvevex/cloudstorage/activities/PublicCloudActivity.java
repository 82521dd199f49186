/*
 * Lets the user browse the public cloud: after a hello handshake it lists the public volumes, then
 * the files of each folder opened, in a pull-to-refresh XListView with a tappable breadcrumb bar
 * above it. currentPath holds the open folder relative to the root, and dirMap holds the
 * breadcrumb names by depth. Opening a folder, tapping an earlier breadcrumb or going back sets
 * currentPath, then calls getPublicVolumesRequest at the root or getPublicCloudFileListRequest
 * below it. Each response handler stops the list indicators through onReset, fills the adapter and
 * redraws the breadcrumbs with setDirView. Going back from the root opens LoginMainActivity and
 * finishes this screen.
 */
package com.evvevex.cloudstorage.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseFragmentActivity;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.imgloader.utils.CommonUtil;
import com.evvevex.cloudstorage.managers.FileManage;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.EmptyLayout;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.ColumnHorizontalScrollView;
import com.evvevex.cloudstorage.view.MyTextView;
import com.evvevex.cloudstorage.view.adapter.CloudFileListViewAdapter;
import com.mellelia.xlistview.library.XListView;
import com.mellelia.xlistview.library.XListView.IXListViewListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 公有云
 *
 */
public class PublicCloudActivity extends BaseFragmentActivity implements OnClickListener {

	private static CommonLog log = LogFactory.createLog("PublicCloudActicity");


	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	private LinearLayout mDir_content;

	private XListView mList_view;
	private Context mContext;
	private EmptyLayout mlayout;
	/**
	 * Breadcrumb names by depth: key 0 is the root entry (the empty path), and keys from 1 up are
	 * folder names written by setDirView; deeper keys left over from an earlier, longer path stay
	 * in the map but are not shown.
	 */
	private Map<Integer, String> dirMap = new HashMap<Integer, String>();
	/**
	 * Open folder relative to the root, ending in "/" below it, e.g. "a/b/"; any value of length 1
	 * or less counts as the root, where volumes are listed instead of files.
	 */
	private String currentPath = "";


	public CloudFileListViewAdapter listAdapter;

	/**
	 * Time of the last Back press at the root, checked against a 2000 ms window in onBackPressed.
	 */
	private long mExitTime;
	private ImageView mBtn_back;

	/**
	 * 云存储服务器的文件总数
	 */
	private int cloudFileCount = 0;
	@Override
	public  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_cloud_activity);
		mContext = this;
		dirMap.put(0, currentPath);
		bindViews();
		init();
		// Must be set before the first setDirView, which chooses the root breadcrumb label from
		// the current mode.
		CloudFragmentModeEnums.setCurrentOperMode(CloudFragmentModeEnums.PUBLIC_BROWSE_MODE);
		loginPublicCloud();
		// The login reply arrives later, so this loading layout stays until a response handler
		// replaces it.
		mlayout.setLoadLayout();
	}


	private void bindViews() {
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
		mDir_content = (LinearLayout) findViewById(R.id.dir_content);
		mList_view = (XListView) findViewById(R.id.list_view);

		mBtn_back.setOnClickListener(this);
	}
	private void init() {
		listAdapter = new CloudFileListViewAdapter(mContext);
		mList_view.setAdapter(listAdapter);

		mlayout = new EmptyLayout(mContext, mList_view);

		mList_view.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				// A negative APN type means no usable network; the pull indicator is stopped here
				// because no request will stop it.
				if (NetUtil.getAPNType(mContext) < 0) {
					ToastUtil.TextToast(mContext, R.string.net_cannot_use, 2000);
					mList_view.stopRefresh();
				}else if(currentPath.length() <= 1){
					getPublicVolumesRequest(0);
				}else{
					getPublicCloudFileListRequest(currentPath, 0);
				}
			}

			@Override
			public void onLoadMore() {
				if(NetUtil.getAPNType(mContext) <0){
					ToastUtil.TextToast(mContext, R.string.net_cannot_use, 2000);
					mList_view.stopLoadMore();
				}else if(currentPath.length() <= 1){
					// The volume list is not paged, so load-more at the root reloads it from
					// offset 0.
					getPublicVolumesRequest(0);
				}else{
					// Below the root, the adapter's item count is the offset, so the next page
					// starts after the rows already shown.
					getPublicCloudFileListRequest(currentPath, listAdapter.getCount());
				}
			}
		});
		mList_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// XListView puts a header at position 0 and a footer after the last row, so taps
				// on those are ignored and data rows sit at position-1.
				if(position==0 || position == (listAdapter.getCount()+1)){
					return;
				}

				int result = FileManage.openFile(PublicCloudActivity.this,listAdapter.getItem(position-1), listAdapter.getDate());
				// openFile results 0 and 5 are handled as folders: the item's source path becomes
				// currentPath and its first page is requested.
				if(result == 0 || result == 5 ){// 目录
					currentPath = listAdapter.getItem(position-1).getSourcePath();
					DialogUtil.dialogDelayShow(mContext,getString(R.string.loadData),500);
					getPublicCloudFileListRequest(currentPath, 0);
				}
			}

		});

	}
	/**
	 * 通过sendHello接口登录公有云
	 */
	private void loginPublicCloud() {
		RequestManager.sendHello(mContext, new Listener<String>() {
			@Override
			public void onResponse(String sendHelloObject) {
				Log.e("123","sendHello:"+sendHelloObject);
				//sendHello成功后，调用getPublicVolumesRequest
				getPublicVolumesRequest(0);

			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				Log.e("123", "sendHello err:" + err);
				// The retry button shows the loading layout again and repeats the handshake.
				mlayout.setErrorLayout(getString(R.string.connect_public_cloud_error),new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						mlayout.setLoadLayout();
						loginPublicCloud();

					}});


			}
		});
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.btn_back:
				// onBack moves currentPath up one level and returns null only if it was already at
				// the root.
				String backFolderPath = onBack();
				if(backFolderPath == null){
					finish();
					Intent intent = new Intent(PublicCloudActivity.this,LoginMainActivity.class);
					startActivity(intent);
				}else{
					// Breadcrumbs are redrawn right away from the shortened path; the response
					// handler draws them again.
					setDirView(currentPath);

					if (currentPath.length() <= 1) {
						getPublicVolumesRequest(0);
					} else {
						getPublicCloudFileListRequest(backFolderPath, 0);
					}
				}
				break;
		}
	}

	/**
	 * 两次返回键退出应用
	 */
	@Override
	public void onBackPressed() {
		String backFolderPath = onBack();
		if(backFolderPath == null){
			// At the root, the first press only shows a hint; a second press within 2000 ms opens
			// LoginMainActivity and finishes this screen.
			if((System.currentTimeMillis()-mExitTime) > 2000){
				ToastUtil.TextToast(mContext, getString(R.string.backAgainExit), 2000);
				mExitTime = System.currentTimeMillis();
			}else{
				finish();
				Intent intent = new Intent(PublicCloudActivity.this,LoginMainActivity.class);
				startActivity(intent);
			}
		}else{
			setDirView(currentPath);
			if (currentPath.length() <= 1) {
				getPublicVolumesRequest(0);
			} else {
				getPublicCloudFileListRequest(backFolderPath, 0);
			}
		}

	}
/**
 * 设置目录导航栏
 * @param path 文件路径
 */
@SuppressLint("ResourceAsColor")
private void setDirView(String path){
	// Starts at 1 because index 0 is always the root breadcrumb.
	int count = 1;
	// Normalises to a leading and trailing "/": "" becomes "/", and "a/b" becomes "/a/b/".
	if(TextUtils.isEmpty(path)){
		path = "/";
	}
	if(path.length()>0 && !path.startsWith("/")) {
		path = "/" + path;
	}
	if(!path.endsWith("/"))
		path += "/";
	// Each pass cuts through the first "/" and keeps the text before the next one: "/a/b/" gives
	// dirMap[1]="a" and dirMap[2]="b", ending with count 3. Empty segments from "//" are skipped,
	// and "/" gives no passes, so count stays 1.
	while (path.substring(path.indexOf("/") + 1).length() > 0) {
		path = path.substring(path.indexOf("/") + 1);
		String folder = path.substring(0, path.indexOf("/"));
		if (!TextUtils.isEmpty(folder)) {
			dirMap.put(count, folder);
			count++;
		}
	}
	if (mDir_content != null) {
		mDir_content.removeAllViews();
	}
	// Builds one text view and one arrow view for each depth from 0 to count-1.
	for (int i = 0; i < count; i++) {//显示所有目录
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mColumnHorizontalScrollView.setParam(this,
				CommonUtil.getScreenWidth(mContext), mDir_content, null, null,
				null, mDir_content);
		MyTextView localTextView = new MyTextView(mContext);
		MyTextView arrowView = new MyTextView(mContext);
		localTextView.setBackgroundResource(R.drawable.dir_text_bg);//设置目录的背景

		// Only the last crumb is tagged "end", which makes it ignore clicks because it is the
		// folder already shown.
		if(i == (count-1)){
			arrowView.setBackgroundResource(R.drawable.dir_arrow_right);
			localTextView.setTag("end");
			arrowView.setTag("end");
		}else{
			arrowView.setBackgroundResource(R.drawable.dir_arrow_left);
			localTextView.setTag("");
			arrowView.setTag("");
		}
		localTextView.setGravity(Gravity.CENTER);
		localTextView.setPadding(10, 5, 5, 5);
		// The view id is the depth, which the click handler uses to rebuild the path.
		localTextView.setId(i);
		arrowView.setId(i);
		String key = dirMap.get(i);
		if (key != null) {
			// An empty or "/" root key is replaced by the mode's label; album, music and video
			// modes replace every key with their label.
			if(CloudFragmentModeEnums.isPrivate()){
				if(key.equals("/")||key.equals("")){
					key = mContext.getString(R.string.myCloud);
				}
			}else if(CloudFragmentModeEnums.isPublic()){
				if(key.equals("")||key.equals("/"))
					key = mContext.getString(R.string.publiccloud);
			}else if(CloudFragmentModeEnums.isAlbum()){
				key = mContext.getString(R.string.album);
			}else if(CloudFragmentModeEnums.isMusic()){
				key = mContext.getString(R.string.music);
			}else if(CloudFragmentModeEnums.isVideo()){
				key = mContext.getString(R.string.video);
			}
			localTextView.setText(key);
		}
		localTextView.setTextColor(getResources().getColor(R.color.black));

		localTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				log.d("onClick:" + arg0.getId());
				if(!arg0.getTag().equals("end")) {
					DialogUtil.dialogDelayShow(mContext, getString(R.string.loadData), 500);
					currentPath = "";
					// Joins dirMap[1..id], each followed by "/": tapping depth 1 when dirMap holds
					// {1:"a",2:"b"} gives "a/", and depth 0 gives "" and lists volumes.
					for (int i = 1; i <= arg0.getId(); i++) {
						currentPath += dirMap.get(i) + "/";
					}
					if (arg0.getId() == 0) {
						getPublicVolumesRequest(0);
					} else {
						getPublicCloudFileListRequest(currentPath, 0);
					}
				}
			}
		});
		final LinearLayout.LayoutParams fillParams = params;
		// Both listeners write their view's new width into the weight of the text view's layout
		// params.
		localTextView.setSizeChangeListener(new MyTextView.SizeChangeListener() {

			@Override
			public void sizeChanged(int w, int h, int oldw, int oldh) {
				fillParams.weight = w;
			}
		});
		arrowView.setSizeChangeListener(new MyTextView.SizeChangeListener() {

			@Override
			public void sizeChanged(int w, int h, int oldw, int oldh) {
				fillParams.weight = w;
			}
		});

		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Insert positions i*2 and i*2+1 keep each text view directly followed by its arrow.
		mDir_content.addView(localTextView,i * 2, params);
		mDir_content.addView(arrowView,i * 2+1, wrapParams);

	}

	// Scrolls to the right end so the deepest crumb stays visible.
	mColumnHorizontalScrollView.fullScroll(ScrollView.FOCUS_RIGHT); //保持目录在最右侧
}


/**
 * 获得公开卷
 * @param what 表示加载第几项的数据，0表示刷新,数据大于0表示加载更多
 */
private void getPublicVolumesRequest(final int what) {
	// A refresh asks RequestManager to cancel requests tied to this context and shows the loading
	// layout; load-more keeps the current list visible.
	if (what == 0) {
		RequestManager.cancelRequest(mContext);
		if (mlayout != null) {
			mlayout.setLoadLayout();
		}

	}

	Map<String, String> params = new HashMap<String, String>();
	params.put("offset", String.valueOf(what));
	RequestManager.getPublicVolumes(params, mContext,
			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject wholeObject) {
					onReset();
					if (what == 0) {
						listAdapter.getSelectAllFiles().clear();
					}
					if (listAdapter != null) {
						// The adapter is cleared on every reply, so volumes are always replaced,
						// never appended.
						listAdapter.clearDate();
					}
					log.v("wholeObject ------>" + wholeObject);

					List<FileBean> fileBeans = JSON2BeanManager.getPublicVolumesFromJson(wholeObject);

					cloudFileCount =  JSON2BeanManager.getFileCountFromJson(wholeObject);

					listAdapter.setVolumeDate(fileBeans, 0);

					setDirView(currentPath);
					// A total of zero shows the empty layout, and its retry repeats the request
					// with the same offset; otherwise auto-load is turned off because volumes come
					// in one page.
					if (cloudFileCount == 0) {
						mlayout.setEmptyLayout(getString(R.string.no_volumes), new OnClickListener() {// 设置空布局
							@Override
							public void onClick(View arg0) {
								getPublicVolumesRequest(what);
							}
						});
					} else {
						mList_view.setAutoLoad(false);
					}


				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError err) {
					log.e("VolleyError:" + err);
					onReset();
					// Retry always starts again from offset 0.
					mlayout.setErrorLayout(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							getPublicVolumesRequest(0);
						}
					});
				}
			});

}

	/**
	 * 获取当前目录下的文件列表
	 *
	 * @param requestPath
	 *            请求的路径
	 * @param what
	 *            表示加载第几项的数据，0表示刷新,数大于0表示加载更多
	 */
	private void getPublicCloudFileListRequest(final String requestPath,final int what) {
		if (what == 0 ) {
			RequestManager.cancelRequest(mContext);
			if (mlayout != null) {
				mlayout.setLoadLayout();
			}

		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("path", requestPath);
		params.put("offset", String.valueOf(what));
		log.i("path:" + requestPath);
		RequestManager.getPublicCloudFileList(params, mContext,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject wholeObject) {
						onReset();
						if(what == 0 ){
							listAdapter.getSelectAllFiles().clear();
						}
						log.v("wholeObject ------>" + wholeObject);

						// The parsed files are added to the adapter's selection list too, which a
						// refresh cleared first.
						listAdapter.getSelectAllFiles().addAll(JSON2BeanManager.getPublicFileFromJson(wholeObject));
						cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);
						listAdapter.setDate(JSON2BeanManager.getPublicFileFromJson(wholeObject), what);


						// Uses requestPath, not currentPath; callers set currentPath before
						// requesting.
						setDirView(requestPath);

						if (listAdapter.getCount() == 0) {
							mlayout.setEmptyLayout(null);
						} else {
							// Auto-load stays on until every file is shown: with a total of 45 and
							// 20 rows it stays on, and at 45 rows it is turned off.
							if(cloudFileCount == listAdapter.getCount()) {
								mList_view.setAutoLoad(false);
							}
							else{
								mList_view.setAutoLoad(true);
							}
						}

					}

				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError err) {
						log.e("VolleyError:" + err);
						onReset();
						// Only a refresh failure replaces the list with the error layout; a failed
						// load-more keeps the rows and only stops the footer through onReset.
						if (what == 0) {
							mlayout.setErrorLayout(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									getPublicCloudFileListRequest(requestPath, 0);
								}
							});
						}
					}
				});
	}
/**
 * 重置底部布局
 */
private void onReset() {

	// Called first in every response and error handler, so the dialog and both list indicators
	// stop whatever the outcome.
	DialogUtil.cancelDialog();
	mList_view.stopRefresh();
	mList_view.stopLoadMore();
	mList_view.setRefreshTime(getString(R.string.aMomentAgo));
}
/**
 * 返回上一个目录
 * @return 上一级目录的路径，已在根目录时返回null
 */
	private String onBack() {
	// Drops the trailing "/" and then cuts after the remaining last "/": "a/b/" becomes "a/b" and
	// returns "a/"; "a/" becomes "a", has no "/", and returns "" (the root, not null).
	if (currentPath.endsWith("/")) {
		currentPath = currentPath.substring(0,
				currentPath.lastIndexOf("/"));
	}
	int index = currentPath.lastIndexOf("/") + 1;
	String backPath;
	// After trimming, a path of length 1 or less counts as the root, so null is returned and
	// currentPath is left as trimmed.
	if (currentPath.length() <= 1) {
		backPath = null;
	} else {
		if (index < 1) {
			currentPath = "";
		} else {
			currentPath = currentPath.substring(0, index);
		}
		backPath = currentPath;
	}
	return backPath;
}
}
