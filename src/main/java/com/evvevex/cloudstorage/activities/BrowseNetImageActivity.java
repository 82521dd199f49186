/*
 * Shows the images of one cloud folder as a paged grid with sticky date headers, and supports
 * selecting several of them to download, share or delete. onCreate reads the folder path, builds
 * the grid and its adapter, and requests the first page. Every request goes through a connection
 * check, then a server search whose result is tagged with a date section, handed to the adapter,
 * and finished by onReset or by an empty or error layout. Tapping an item opens the image viewer
 * through a sticky EventBus event. A long press or the operate button switches into selection
 * mode, which the top and bottom bars and the isSelectedMode flag share.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.comm.CommConst;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.AlbumBrowseEvent;
import com.evvevex.cloudstorage.event.DelFileEvent;
import com.evvevex.cloudstorage.managers.JSON2BeanManager;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvovik.gridview.PagingGridView.Pagingable;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseNetImageActivity extends BaseActivity implements OnClickListener {
	private Context mContext;

	private LinearLayout mLl_opeate_bar_top, mLl_opeate_bar_bottom;
	private RelativeLayout mTop_bar, mReplace;

	private ImageView mAblum_back, mBtn_album_opeate, mIv_down, mIv_share, mIv_del;
	private TextView mCloud_cancel, mSelect_num, mSelect_all, mTitle;
	private StickyGridHeadersGridView mGridView;
	private FrameLayout mFl_down, mFl_share, mFl_del;
	private PullToRefreshGridView mPullGridView;

	/**
	 * 数据排序List的Adapter
	 */
	private SortAdapter sortAdapter;

	private List<FileBean> listFiles = new ArrayList<FileBean>();

	private CommonLog log = LogFactory.createLog("BrowseNetImageActivity");
	/**
	 * path comes from the launching intent's "path" extra. currentPath is the value sent in every
	 * search request.
	 */
	private String path = "", title = "";
	private String currentPath = "";
	private EventBus event = null;

	/**
	 * 实现内部ITEM的分片根据时间，在图片加到LIST开始往这里添加数据
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();

	// 每次拉去的数据分段标示
	private static int section = 1;
	// 是否还有下页数据的标示
	private boolean hasMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_net_imag_activity);
		mContext = this;
		path = getIntent().getStringExtra("path");
		currentPath = path;
		bindViews();
		// 设置头部标题
		String folderName = path.substring(path.lastIndexOf("/") + 1);
		if (TextUtils.isEmpty(folderName)) {
			folderName = getString(R.string.myCloud);
		}
		mTitle.setText(folderName);
		mGridView = mPullGridView.getRefreshableView();
		sortAdapter = new SortAdapter(this, mGridView);
		mGridView.setAdapter(sortAdapter);
		mGridView.setFootState(-1);
		// 请求网络

		final Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("offset", "0");
		mMap.put("type", "album");
		mMap.put("path", currentPath);
		searchFilesOrFolder(mMap);
		mPullGridView.setOnRefreshListener(new OnRefreshListener2<StickyGridHeadersGridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
				mMap.clear();
				mMap.put("offset", "0");
				mMap.put("type", "album");
				mMap.put("path", currentPath);
				searchFilesOrFolder(mMap);
			}
		});
		mGridView.setPagingableListener(new Pagingable() {

			@Override
			public void onLoadMoreItems() {
				mMap.clear();
				// The offset is the number of items already in the adapter. With 30 items loaded,
				// the next request asks for items from offset 30 on.
				mMap.put("offset", String.valueOf(sortAdapter.getCount()));
				mMap.put("type", "album");
				mMap.put("path", currentPath);
				searchFilesOrFolder(mMap);
			}

		});
		DialogUtil.dialogDelayShow(mContext, getString(R.string.loadData), 500);
		initAnimation();
	}

	/**
	 * Called through EventBus once the adapter's click handler has registered this activity. It
	 * removes the deleted file from the grid.
	 */
	public void onEvent(DelFileEvent event) {
		sortAdapter.removeFile(event.getFile());
	}

	private void bindViews() {
		mTop_bar = (RelativeLayout) findViewById(R.id.top_bar);
		mAblum_back = (ImageView) findViewById(R.id.ablum_back);
		mTitle = (TextView) findViewById(R.id.title);
		mBtn_album_opeate = (ImageView) findViewById(R.id.btn_album_opeate);
		mLl_opeate_bar_top = (LinearLayout) findViewById(R.id.ll_opeate_bar_top);

		mCloud_cancel = (TextView) findViewById(R.id.cloud_cancel);
		mSelect_num = (TextView) findViewById(R.id.select_num);
		mSelect_all = (TextView) findViewById(R.id.select_all);

		mReplace = (RelativeLayout) findViewById(R.id.replace);
		mPullGridView = (PullToRefreshGridView) findViewById(R.id.list_view);
		mLl_opeate_bar_bottom = (LinearLayout) findViewById(R.id.ll_opeate_bar_bottom);
		mFl_down = (FrameLayout) findViewById(R.id.fl_down);
		mIv_down = (ImageView) findViewById(R.id.iv_down);
		mFl_share = (FrameLayout) findViewById(R.id.fl_share);
		mIv_share = (ImageView) findViewById(R.id.iv_share);
		mFl_del = (FrameLayout) findViewById(R.id.fl_del);
		mIv_del = (ImageView) findViewById(R.id.iv_del);

		findViewById(R.id.fl_del).setOnClickListener(this);
		findViewById(R.id.fl_down).setOnClickListener(this);
		findViewById(R.id.fl_share).setOnClickListener(this);
		mAblum_back.setOnClickListener(this);
		mSelect_all.setOnClickListener(this);
		mBtn_album_opeate.setOnClickListener(this);
		mCloud_cancel.setOnClickListener(this);
	}

	/**
	 * 将数据进行分片的计算处理
	 * 
	 * @param files
	 * @return 设置好分片的文件列表
	 */
	private List<FileBean> fileSort(List<FileBean> files) {
		ListIterator<FileBean> it = files.listIterator();
		while (it.hasNext()) {
			FileBean file = it.next();
			String ym = paserTimeToYM(file.getUpdateTime());
			if (sectionMap.containsKey(ym) == false) {
				file.setDataSection(section);
				sectionMap.put(ym, section);
				section += 1;
			} else {
				file.setDataSection(sectionMap.get(ym));
			}
		}
		return files;
	}

	/**
	 * 将时间（秒）转化为日期字符串
	 * 
	 * @param time
	 *            时间
	 * @return String时间
	 */
	public static String paserTimeToYM(long time) {
		System.setProperty("user.timezone", "Asia/Shanghai");
		TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
		TimeZone.setDefault(tz);
		SimpleDateFormat format;
		if (SysApp.getCountryCode().equals("zh_cn")) {
			format = new SimpleDateFormat("yyyy年MM月dd日");
		} else {
			format = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
		}
		return format.format(new Date(time * 1000L));
	}

	/**
	 * 请求网络文件
	 * 
	 * @param mMap
	 *            请求参数（offset、type、path）
	 * 
	 * */
	private void searchFilesOrFolder(final Map<String, String> mMap) {
		RequestManager.checkCloudConnectStatus(mContext, new RequestManager.ICheckConnectCallback() {
			@Override
			public void connectNormal() {
				doSearchFilesOrFolder(mMap);
			}

			@Override
			public void connectError(int errorStatusCode) {
				onReset(false);
				// mode为-1时显示错误界面
				setEmptyLayout(-1, new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchFilesOrFolder(mMap);
					}
				});
			}
		});
	}

	/**
	 * A missing "offset" key counts as "0". Offset "0" means a first page. Before such a load,
	 * RequestManager.cancelRequest is called with this activity, and the response replaces the
	 * adapter data instead of being appended to it.
	 */
	private void doSearchFilesOrFolder(final Map<String, String> mMap) {
		String offset = "0";
		if (mMap.containsKey("offset")) {
			offset = mMap.get("offset");
		}
		if (offset.equals("0")) {
			RequestManager.cancelRequest(this);
		}

		final String currentOffset = offset;

		RequestManager.seachFileOrFolder(mContext, mMap, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject wholeObject) {
				// Code 0 is the success case. The files are parsed, sectioned, and either replace
				// the list (offset 0) or are appended (any other offset, parsed back to an int).
				if (JSON2BeanManager.getCode(wholeObject) == 0) {
					List<FileBean> files = JSON2BeanManager.getMyFileContentsFromJson(wholeObject, -1, null);
					files = fileSort(files);
					int cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);

					if (currentOffset.equals("0")) {
						sortAdapter.setData(files, 0);
					} else {
						sortAdapter.setData(files, Integer.valueOf(currentOffset));
					}

					// The total count from the server decides the paging state. Zero shows the
					// empty layout with a retry button. A total equal to the adapter count means
					// everything is loaded, so paging is switched off. Anything else allows more
					// pages: with a total of 75 and 30 loaded, onReset(true) is called.
					if (cloudFileCount == 0) {
						onReset(false);
						setEmptyLayout(0, new OnClickListener() {
							@Override
							public void onClick(View v) {
								searchFilesOrFolder(mMap);
							}
						});
					} else if (cloudFileCount == sortAdapter.getCount()) {
						onReset(false);
					} else {
						onReset(true);
					}
				} else {
					// 返回数据错误
					onReset(false);
					setEmptyLayout(-1, new OnClickListener() {
						@Override
						public void onClick(View v) {
							searchFilesOrFolder(mMap);
						}
					});
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				log.v("seachFileOrFolder:" + err);
				onReset(false);
				setEmptyLayout(-1, new OnClickListener() {
					@Override
					public void onClick(View v) {
						searchFilesOrFolder(mMap);
					}
				});
			}
		});
	}

	/**
	 * Runs on every request outcome. It closes the loading dialog, tells the grid whether more
	 * pages exist, keeps that flag for the image viewer, ends the pull-to-refresh state and puts
	 * the grid back in place of an empty or error layout.
	 */
	private void onReset(boolean isLoadMore) {
		DialogUtil.cancelDialog();
		mGridView.onFinishLoading(isLoadMore, null);
		hasMore = isLoadMore;
		mPullGridView.onRefreshComplete();
		((ViewGroup) mPullGridView.getParent()).removeView(ll);
		mPullGridView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ablum_back:
			finish();
			break;
		// Enters selection mode without selecting anything.
		case R.id.btn_album_opeate:
			operBarVisible(true);
			break;
		// Leaving selection mode also clears every selection, so no stale checkmarks remain.
		case R.id.cloud_cancel:
			operBarVisible(false);
			sortAdapter.setSelectAll(false);
			break;
		case R.id.select_all:
			// The button toggles between selecting all and selecting none. It selects none when
			// every loaded item is already selected. With 0 items and 0 selected the counts are
			// equal, so the "none" branch runs.
			if (sortAdapter.getCount() == sortAdapter.getSelectFiles().size()) {
				sortAdapter.setSelectAll(false);
				mSelect_all.setText(R.string.all);
				mSelect_num.setText(String.format(getString(R.string.chooseNum), 0));
			} else {
				mSelect_all.setText(R.string.cancelAll);
				sortAdapter.setSelectAll(true);
				mSelect_num.setText(String.format(getString(R.string.chooseNum), sortAdapter.getCount()));
			}
			break;
		case R.id.fl_down:
			if (hadSelectFiles()) {
				downFile(sortAdapter.getSelectFiles());
			}
			break;
		// Collects the ids of the selected files and passes them to the share screen. The "from"
		// extra is set to 0.
		case R.id.fl_share: {
			if (hadSelectFiles()) {
				int lenght = sortAdapter.getSelectFiles().size();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for (int i = 0; i < lenght; i++) {
					ids.add(sortAdapter.getSelectFiles().get(i).getFileId());
				}
				Intent shareIntent = new Intent(BrowseNetImageActivity.this, SelectShareModeActivity.class);
				shareIntent.putIntegerArrayListExtra("filesIds", ids);
				shareIntent.putExtra("from", 0);
				startActivity(shareIntent);
			}

		}
			break;
		// Deletion needs a confirmation dialog. Only its positive button sends the delete request.
		case R.id.fl_del:
			if (hadSelectFiles()) {
				DialogUtil.dialogMsgWithTwoButton(mContext, mContext.getString(R.string.confirmDel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									delFilesRequest();
									break;

								default:
									break;
								}
							}
						});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * False when the adapter or its selection is missing or empty. In that case a toast asks the
	 * user to pick a file, so callers only need to check the return value.
	 */
	private boolean hadSelectFiles() {
		boolean hasSelected = true;
		if (sortAdapter == null || sortAdapter.getSelectFiles() == null || sortAdapter.getSelectFiles().size() <= 0) {
			hasSelected = false;
			ToastUtil.TextToast(mContext, R.string.selectFile, 1500);
		}
		return hasSelected;
	}

	/**
	 * While the bottom bar is visible, back leaves selection mode and clears selections instead of
	 * closing the screen.
	 */
	@Override
	public void onBackPressed() {
		if (mLl_opeate_bar_bottom.getVisibility() == View.VISIBLE) {
			// 退出编辑模式
			operBarVisible(false);
			sortAdapter.setSelectAll(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Adapter over the loaded files for the sticky-header grid. It also handles item clicks and
	 * long clicks, and keeps each file's selected flag on the FileBean itself. options loads
	 * thumbnails with a loading placeholder. options2 is used for the fallback full image and has
	 * no placeholders.
	 */
	public class SortAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter, OnClickListener,
			OnLongClickListener {
		private DisplayImageOptions options;
		private DisplayImageOptions options2;

		List<FileBean> list = new ArrayList<FileBean>();

		private Context ctx;
		private GridView mGridView;

		public SortAdapter(Context context, GridView mGridView) {
			this.ctx = context;
			this.mGridView = mGridView;
			options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888)
					.showImageOnLoading(R.drawable.image_loading_drawable)
					.showImageForEmptyUri(R.drawable.image_loading_drawable)
					.showImageOnFail(R.drawable.image_loading_drawable).cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(false).imageScaleType(ImageScaleType.EXACTLY).build();
			options2 = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(false).imageScaleType(ImageScaleType.EXACTLY).build();

		}

		/**
		 * Offset 0 makes the given list the adapter's backing list. Any other offset appends to
		 * the current list.
		 */
		public void setData(List<FileBean> files, int offset) {
			if (offset == 0) {
				list = files;
			} else {
				list.addAll(files);
			}
			notifyDataSetChanged();
		}

		/**
		 * 获取选中的文件
		 */
		public List<FileBean> getSelectFiles() {
			List<FileBean> selectFiles = new ArrayList<FileBean>();
			for (FileBean file : list) {
				if (file.isSelected()) {
					selectFiles.add(file);
				}
			}
			return selectFiles;
		}

		public void setSelectAll(boolean isSelectAll) {
			for (FileBean file : list) {
				file.setSelected(isSelectAll);
			}
			notifyDataSetChanged();
		}

		/**
		 * Removes every file whose selected flag is set. Delete success calls this after the
		 * server confirms.
		 */
		public void removeFiles() {
			List<FileBean> delFiles = new ArrayList<FileBean>();
			for (FileBean file : list) {
				if (file.isSelected()) {
					delFiles.add(file);
				}
			}
			list.removeAll(delFiles);
			notifyDataSetChanged();
		}

		public void removeFile(FileBean delFile) {
			list.remove(delFile);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public FileBean getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row's ViewHolder through the view tag. The view id is set to the position so
		 * the click handlers can find the item with v.getId().
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder mViewHolder;
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(R.layout.grid_item, parent, false);
				mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.grid_item);
				mViewHolder.icSelect = (ImageView) convertView.findViewById(R.id.imageview_choose);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			final FileBean bean = list.get(position);
			convertView.setOnClickListener(this);
			convertView.setOnLongClickListener(this);
			convertView.setId(position);

			if (bean.isSelected()) {
				mViewHolder.icSelect.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.icSelect.setVisibility(View.GONE);
			}

			// Skips a new load when the image view is already loading the item's thumbnail URL,
			// which avoids restarting the same request when views are rebound.
			String path = ImageLoader.getInstance().getLoadingUriForView(mViewHolder.mImageView);
			if (path == null || (path != null && !path.equals(bean.getThumbnailsUrl()))) {
				final ViewHolder holder = mViewHolder;
				ImageLoader.getInstance().displayImage(RequestManager.getThumbImgUrl(bean.getThumbnailsUrl()),
						mViewHolder.mImageView, options, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								if (NetUtil.getAPNType(ctx) == 1) {
									StringUtil.getPlayUrl(bean, new StringUtil.IListenerDownLoadUrl() {
										@Override
										public void onListenerDownLoadUrl(String downloadUrl) {
											if (downloadUrl.startsWith("/storage/")) {
												downloadUrl = "file://" + downloadUrl;
											}
											String path = ImageLoader.getInstance().getLoadingUriForView(
													holder.mImageView);
											if (path == null || (path != null && !path.equals(downloadUrl))) {
												imageLoader.displayImage(downloadUrl, holder.mImageView, options2);
											}
										}
									});
								}
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}

						});
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView mImageView;
			public ImageView icSelect;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			final HeaderViewHolder mHeaderHolder;
			if (convertView == null) {
				mHeaderHolder = new HeaderViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(R.layout.header, parent, false);
				mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
				convertView.setTag(mHeaderHolder);
			} else {
				mHeaderHolder = (HeaderViewHolder) convertView.getTag();
			}
			// The header text is computed again from the first item of the section, with the same
			// formatter fileSort used for the grouping key, so text and grouping stay consistent.
			mHeaderHolder.mTextView.setText(paserTimeToYM(list.get(position).getUpdateTime()));
			return convertView;
		}

		public class HeaderViewHolder {
			public TextView mTextView;
		}

		@Override
		public long getHeaderId(int position) {
			return list.get(position).getDataSection();
		}

		public void setSelectItem(int position) {
			list.get(position).setSelected(true);
			notifyDataSetChanged();
		}

		/**
		 * Outside selection mode, a tap posts a sticky event carrying the list, the tapped
		 * position and hasMore, then starts the viewer. On the first such tap the activity is
		 * registered on the default EventBus so it receives DelFileEvent. The event field only
		 * guards against registering twice. In selection mode the tap toggles the item's selection
		 * and refreshes the counters.
		 */
		@Override
		public void onClick(View v) {
			FileBean bean = getItem(v.getId());
			if (!isSelectedMode) {
				EventBus.getDefault().postSticky(new AlbumBrowseEvent(list, v.getId(), hasMore));
				if (event == null) {
					event = new EventBus();
					EventBus.getDefault().register(ctx);
				}
				Intent i = new Intent(BrowseNetImageActivity.this, ViewPagerActivity.class);
				startActivity(i);
			} else {
				ViewHolder viewHolder = (ViewHolder) v.getTag();
				bean.setSelected(!bean.isSelected());
				if (bean.isSelected()) {
					viewHolder.icSelect.setVisibility(View.VISIBLE);
				} else {
					viewHolder.icSelect.setVisibility(View.GONE);
				}
				setSelectInfo();
			}
		}

		/**
		 * 长按单个文件进行多选操作
		 * 
		 * @param v
		 */
		@Override
		public boolean onLongClick(View v) {
			FileBean bean = getItem(v.getId());
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			bean.setSelected(!bean.isSelected());
			if (bean.isSelected()) {
				viewHolder.icSelect.setVisibility(View.VISIBLE);
			} else {
				viewHolder.icSelect.setVisibility(View.GONE);
			}
			operBarVisible(true);
			setSelectInfo();
			return true;
		}

		/**
		 * 重新加载指定位置的缩略图
		 * 
		 * @param index
		 */
		public void updateItem(int index) {
			// Finds the child view for the given list index relative to the first visible position
			// (with an offset of one) and reloads its thumbnail, with the same getPlayUrl fallback
			// as getView.
			final int visiblePosition = mGridView.getFirstVisiblePosition();
			View view = mGridView.getChildAt(index - visiblePosition + 1);
			final ViewHolder mViewHolder = (ViewHolder) view.getTag();
			final FileBean bean = getItem(index);
			imageLoader.displayImage(RequestManager.getThumbImgUrl(bean.getThumbnailsUrl()), mViewHolder.mImageView,
					options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							if (NetUtil.getAPNType(ctx) == 1) {
								StringUtil.getPlayUrl(bean, new StringUtil.IListenerDownLoadUrl() {
									@Override
									public void onListenerDownLoadUrl(String downloadUrl) {
										imageLoader.displayImage(downloadUrl, mViewHolder.mImageView, options2);
									}
								});
							}
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}

	}

	/**
	 * Updates the selected count. The select-all label switches to "cancel all" when the selection
	 * covers every loaded item.
	 */
	public void setSelectInfo() {
		mSelect_num.setText(String.format(getString(R.string.chooseNum), sortAdapter.getSelectFiles().size()));
		if (sortAdapter.getSelectFiles().size() == sortAdapter.getCount()) {
			mSelect_all.setText(R.string.cancelAll);
		} else {
			mSelect_all.setText(R.string.all);
		}
	}

	/**
	 * The empty or error layout currently attached by setEmptyLayout. onReset removes it.
	 */
	private LinearLayout ll;

	private final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	/**
	 * Undoes the registration done on the first item tap.
	 */
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Mode 0 inflates the empty layout and mode -1 the error layout. A null listener hides the
	 * button. The chosen layout is added to the parent of the pull-to-refresh grid, which is
	 * hidden until onReset.
	 */
	private void setEmptyLayout(int mode, OnClickListener btnListener) {
		View view = null;
		Button btn = null;
		// Only modes 0 and -1 choose a layout.
		if (mode == 0) {
			view = LayoutInflater.from(mContext).inflate(R.layout.listview_empty, null);
			btn = (Button) view.findViewById(R.id.buttonEmpty);
		} else if (mode == -1) {
			view = LayoutInflater.from(mContext).inflate(R.layout.listview_error, null);
			btn = (Button) view.findViewById(R.id.buttonError);
		}
		ll = (LinearLayout) view.findViewById(R.id.rl);
		btn.setOnClickListener(btnListener);
		if (btnListener == null) {
			btn.setVisibility(View.GONE);
		} else {
			btn.setVisibility(View.VISIBLE);
		}
		ll.setLayoutParams(params);
		mPullGridView.setVisibility(View.GONE);
		((ViewGroup) mPullGridView.getParent()).addView(ll);
		// Sets the grid's footer state to 3 while the empty or error layout is shown.
		mGridView.setState(3);
	}

	/**
	 * True while the operate bars are shown. In this state item taps toggle selection instead of
	 * opening the viewer.
	 */
	private boolean isSelectedMode = false;

	/**
	 * 
	 * @param Visible
	 *            是否可见
	 */
	public void operBarVisible(boolean Visible) {
		// The flag is set on every call, but the bars change and animate only when their
		// visibility actually changes. Repeated calls do not restart the animations.
		isSelectedMode = Visible;
		if (Visible) {
			if (mLl_opeate_bar_bottom.getVisibility() != View.VISIBLE) {
				mLl_opeate_bar_bottom.setVisibility(View.VISIBLE);
				mLl_opeate_bar_top.setVisibility(View.VISIBLE);
				mLl_opeate_bar_top.startAnimation(topAnimIn);
				mLl_opeate_bar_bottom.startAnimation(bottomAnimIn);
				mSelect_num.setText(String.format(getString(R.string.chooseNum), sortAdapter.getSelectFiles().size()));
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

	/**
	 * 将所选的文件加入下载任务列表
	 */
	private void downFile(List<FileBean> files) {
		TaskManager.addTaskList(files, true, CommConst.FILE_STATUS_READY_DOWN);
		Intent intent = new Intent("com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent.putExtra("status", 1001);
		sendBroadcast(intent);
		ToastUtil.TextToast(mContext, R.string.filehadadd, 2000);
	}

	/**
	 * Sends the source paths of all selected files as {"paths":[...]} in a POST request, after
	 * passing the JSON text through UnicodeUtil.chinaToUnicode. On code 0 the selected items are
	 * removed locally and selection mode ends. If nothing is left, the empty layout is shown with
	 * a retry that reloads from offset 0.
	 */
	private void delFilesRequest() {
		DialogUtil.dialogDelayShow(mContext, mContext.getString(R.string.deleting), 0);
		List<FileBean> selectCoudFile = sortAdapter.getSelectFiles();
		JSONArray pathsArr = new JSONArray();
		int method = Method.POST;
		for (int i = 0; i < selectCoudFile.size(); i++) {
			pathsArr.put(selectCoudFile.get(i).getSourcePath());
		}
		JSONObject params = new JSONObject();
		try {
			params.put("paths", pathsArr);
			method = Method.POST;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestManager.delFilesRequest(UnicodeUtil.chinaToUnicode(params.toString()), method, mContext,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						log.v("del success" + response);
						DialogUtil.cancelDialog();
						if (JSON2BeanManager.getCode(response) == 0) {
							ToastUtil.TextToast(mContext, mContext.getString(R.string.operSuccess), 2000);
							sortAdapter.removeFiles();
							operBarVisible(false);
							if (sortAdapter.getCount() == 0) {
								setEmptyLayout(0, new OnClickListener() {
									@Override
									public void onClick(View v) {
										Map<String, String> mMap = new HashMap<String, String>();
										mMap.put("offset", "0");
										mMap.put("type", "album");
										mMap.put("path", currentPath);
										searchFilesOrFolder(mMap);
									}
								});
							}
						} else {
							ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
						}
					}
				}, new Response.ErrorListener() {
					// On a network error the files are kept, but selection mode ends and every
					// selection is cleared.
					@Override
					public void onErrorResponse(VolleyError error) {
						DialogUtil.cancelDialog();
						log.e("del err:" + error);
						operBarVisible(false);
						sortAdapter.setSelectAll(false);
						ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
					}
				});
	}

	private Animation topAnimIn, topAnimOut, bottomAnimIn, bottomAnimOut;

	/**
	 * Loads the slide animations used by operBarVisible. onCreate calls this, and it must run
	 * before the bars are first shown.
	 */
	private void initAnimation() {
		topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_out);
		bottomAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
		bottomAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
	}

}
