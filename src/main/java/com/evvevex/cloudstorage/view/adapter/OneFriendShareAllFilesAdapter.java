/*
 * Feeds a list that shows one friend's shares: position 0 is a header built from friendInfo, and
 * each later position shows one ShareFilesBean from shareFiles, shifted by one. setFriendInfo must
 * run before the list draws, because the header reads friendInfo with no null check. The data
 * methods change shareFiles and call notifyDataSetChanged so the list redraws. For rows whose
 * first file has type 4, the type icon is replaced by a thumbnail fetched through StringUtil and
 * ImageLoader. If that thumbnail fails and NetUtil.getAPNType returns 1, a second attempt uses a
 * play URL.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.bean.ShareFriendInfoBean;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享列表的adapter
 * 
 */
public class OneFriendShareAllFilesAdapter extends BaseAdapter {

	private final String T = "AlbumListViewAdapter";
	private CommonLog log = LogFactory.createLog();
	private Activity mActivity;
	private DisplayImageOptions options;
	private FileBean fb = new FileBean();
	private LayoutInflater inflater = null;

	private final int DEL_TAG = 0;
	private final int USER_IMG_TAG = 1;
	/**
	 * The adapter owns this list: setData and addData copy elements into it instead of keeping the
	 * caller's list. It is public, so changes made from outside do not redraw until
	 * notifyDataSetChanged is called.
	 */
	public List<ShareFilesBean> shareFiles = new ArrayList<ShareFilesBean>();
	/**
	 * Only the header row reads this; it stays null until setFriendInfo is called.
	 */
	private ShareFriendInfoBean friendInfo;

	public OneFriendShareAllFilesAdapter(Activity activity) {
		super();
		this.mActivity = activity;
		inflater = LayoutInflater.from(mActivity);
		// Image options shared by every row: RGB_565 bitmaps, the img_photo placeholder while
		// loading, for an empty URI and on failure, memory and disk caching, and stretching to the
		// view's exact size.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.img_photo)
				.showImageForEmptyUri(R.drawable.img_photo)
				.showImageOnFail(R.drawable.img_photo).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public int getCount() {
		// The header adds one row, but only when there is data: 3 beans give 4 rows, and 0 beans
		// give 0 rows, so a lone header is never drawn.
		int count = shareFiles != null ? shareFiles.size() : 0;
		return count == 0 ? 0 : count + 1;
	}

	@Override
	public ShareFilesBean getItem(int position) {
		// Indexes shareFiles directly, without the header shift; getView passes position - 1.
		return shareFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// 头部和列表项布局不同，每行都重新创建视图
		View view = null;
		HeaderHolder header = null;
		if (position == 0) {
			// view starts as null and convertView is never read, so this always inflates a new
			// layout and the tag-reading else branches never run.
			if (view == null) {
				header = new HeaderHolder();
				view = inflater.inflate(R.layout.share_file_list_header, null);
				header.user_img = (ImageView) view.findViewById(R.id.user_img);
				header.describer = (TextView) view
						.findViewById(R.id.description);
				header.nickname = (TextView) view.findViewById(R.id.nickname);
				view.setTag(header);
			} else {
				header = (HeaderHolder) view.getTag();
			}
			// Throws NullPointerException if friendInfo was never set; the header shows the figure
			// and signature and hides the description view.
			ImageUtils.setHeadImg(friendInfo.getFigure(), header.user_img);
			header.describer.setVisibility(View.GONE);
			header.nickname.setText(friendInfo.getSignature());
			return view;
		}

		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.one_friend_all_share_files_item,
					null);

			holder.describer = (TextView) view.findViewById(R.id.describer);
			holder.file_img = (ImageView) view.findViewById(R.id.file_img);
			holder.share_time = (TextView) view.findViewById(R.id.share_time);
			holder.file_name = (TextView) view.findViewById(R.id.file_name);
			holder.more = (TextView) view.findViewById(R.id.btn_more);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Undoes the header shift: position 1 shows shareFiles.get(0).
		final ShareFilesBean file = getItem(position - 1);
		// A bean with no files returns the new row unfilled; the lines below read element 0 and
		// need at least one file.
		if(file.getShareFiles().size() == 0){
			return view;
		}
		String filename = file.getShareFiles().get(0).getFileName();
		// The row shows only the first file's name and icon; the more view appears only when the
		// share holds two or more files.
		if (file.getShareFiles().size() > 1) {
			holder.more.setVisibility(View.VISIBLE);
		} else {
			holder.more.setVisibility(View.GONE);
		}

		holder.file_name.setText(filename);

		String text = file.getDescription();
		// Null or empty text hides the view, and the row is always newly inflated, so nothing has
		// to restore its visibility.
		if (TextUtils.isEmpty(text)) {
			holder.describer.setVisibility(View.GONE);
		} else {
			holder.describer.setText(text);
		}

		holder.share_time.setText(file.getShareDataTimeShort());
		int type = file.getShareFiles().get(0).getFileType();
		// The type icon is set first and stays if no thumbnail arrives.
		holder.file_img.setImageResource(FileIconBean.getFileIcon(type));
		// 图片文件
		if (type == 4) {
			holder.file_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// holder is not final, so this final copy lets the nested failure callback reach the
			// row's image view.
			final ViewHolder holder2 = holder;
			StringUtil.getThumbnailUrl(file.getShareFiles().get(0),
					holder.file_img,new StringUtil.IListenerThumbnailUrl() {
						
						@Override
						public void onListenerDownLoadUrl(String url,ImageView img) {
							ImageLoader.getInstance().displayImage(url, img, options,
									new ImageLoadingListener() {

										@Override
										public void onLoadingStarted(String imageUri,
												View view) {

										}

										// On failure, only when NetUtil.getAPNType returns 1, a
										// play URL for the same first file is fetched and loaded
										// into the same view with the same options and no
										// listener; otherwise the fail placeholder stays.
										@Override
										public void onLoadingFailed(String imageUri,
												View view, FailReason failReason) {

											// 缩略图加载失败
											if (NetUtil.getAPNType(mActivity) == 1) {

												StringUtil
														.getPlayUrl(
																file.getShareFiles().get(0),
																new StringUtil.IListenerDownLoadUrl() {

																	@Override
																	public void onListenerDownLoadUrl(
																			String path) {
																		ImageLoader.getInstance()
																				.displayImage(
																						path,
																						holder2.file_img,
																						options,
																						null);
																	}
																});
											}
										}

										@Override
										public void onLoadingComplete(String imageUri,
												View view, Bitmap loadedImage) {

										}

										@Override
										public void onLoadingCancelled(String imageUri,
												View view) {

										}
									});
							
						}
					});
			}

		// Only item rows get this background; the header returns earlier without it.
		view.setBackgroundResource(R.drawable.xml_listview_item_bg);
		return view;
	}

	/**
	 * Clears and then copies into the adapter's own list; a null argument throws from addAll.
	 */
	public void setData(List<ShareFilesBean> shareFiles) {
		if (this.shareFiles != null) {
			this.shareFiles.clear();
		}
		this.shareFiles.addAll(shareFiles);
		notifyDataSetChanged();
	}

	/**
	 * Appends at the end without checking for duplicates.
	 */
	public void addData(List<ShareFilesBean> shareFiles) {
		this.shareFiles.addAll(shareFiles);
		notifyDataSetChanged();
	}
	public void clearData() {
		this.shareFiles.clear();
		notifyDataSetChanged();
	}
	public void setFriendInfo(ShareFriendInfoBean friendInfo) {
		this.friendInfo = friendInfo;
	}

	public ShareFriendInfoBean getFriendInfo() {
		return friendInfo;
	}

	public List<ShareFilesBean> getData() {
		return shareFiles;
	}

	/** 获取适配器中的最后一条数据 **/
	public ShareFilesBean getLastItem() {

		/** 当适配器中没有数据的时候返回null **/
		if (getCount() < 2) {
			return null;
		}

		// getCount is either 0 or at least 2, so the check above means empty. The header row is
		// not in the list, so the last bean is at getCount() - 2: 3 beans give a count of 4 and
		// index 2.
		return shareFiles.get(getCount() - 2);
	}

	private void delListFile(int position) {
		this.shareFiles.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Caches the item row's views; getView fills only describer, file_img, share_time, file_name
	 * and more.
	 */
	private class ViewHolder {
		TextView username;
		TextView file_name;
		TextView create_time;
		TextView share_time;
		TextView describer;
		ImageView folder;
		TextView bt_del;
		ImageView file_img;
		TextView more;
	}

	/**
	 * Views found in the share_file_list_header layout.
	 */
	private class HeaderHolder {
		ImageView user_img;
		TextView nickname;
		TextView describer;
	}
}
