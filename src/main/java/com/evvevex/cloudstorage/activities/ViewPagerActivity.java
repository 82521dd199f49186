/*
 * Shows a list of files as full-screen, swipeable, zoomable images, with page loads, bar toggling
 * and file actions hanging off a list and index shared by the whole activity. A sticky
 * AlbumBrowseEvent supplies the list and start page, and ImagePagerAdapter builds each page by
 * resolving the file's URL through StringUtil and loading it with ImageLoader. Paging near the end
 * requests the next batch of album entries, with a placeholder entry (file id -1) standing for the
 * page still loading. Tapping a photo toggles operation bars chosen by cloud type, offering server
 * delete, download and share, or local replace and delete of images tracked in imglist. The static
 * files list and currentPosition are shared by the adapter, the page listener, the network
 * callbacks and the handler.
 */
package com.evvevex.cloudstorage.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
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
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.DialogUtil;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.UnicodeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.CircleProgress;
import com.evvevex.cloudstorage.view.HackyViewPager;
import com.herily.dialog.HerilyAlertDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements View.OnClickListener so bindViews can register this activity as the single click
 * handler for all six action views.
 */
public class ViewPagerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static image options, rebuilt on each ImagePagerAdapter construction: one for the full image
	 * and two for thumbnails shown before a load and after a failed one.
	 */
	private static DisplayImageOptions options_thumb_after_load ;  
	private static DisplayImageOptions options_thumb_pre_load ;
	private static DisplayImageOptions options_load_img ;
	private static CommonLog log = LogFactory.createLog("ViewPagerActivity");
	
	/**
	 * Static context set in onCreate, used by the adapter, the dialogs and the request helpers.
	 */
	private static Context mContext;

	private Animation bottomAnimIn, topAnimIn, bottomAnimOut, topAnimOut; // 操作栏动画
	private ImagePagerAdapter pagerAdapder;


	private LinearLayout mLl_opeate_bar_top,mLl_note_bar_bottom,mLl_cloud_bar_bottom;
	private RelativeLayout mRl_opeate_bar_bottom;
	private HackyViewPager mViewPager;
	private ImageView mBtn_back,mIv_share,mIv_down,mIv_del;
	private FrameLayout mFl_del,mFl_down,mFl_share;
	private TextView mTitle,mPosition;
	/**
	 * Static so the event handler, the network callbacks and the handler all work on one list; the
	 * adapter holds this same list object once setData is called, so the placeholder it adds or
	 * removes lands here too.
	 */
	private static List<FileBean> files = new ArrayList<FileBean>();

	/**
	 * Folder whose album entries are paged in; derived from the current file's source path for
	 * cloud type 2001 only.
	 */
	private String dirPath = "/";
	private int position;
	/**
	 * True while the server reported more entries than have been fetched; it decides whether
	 * setData and addData append a placeholder page.
	 */
	private boolean hasMore = false;
	/**
	 * Field initialisers run before any event, so this starts at 0 and currentFile starts null
	 * until onEventMainThread sets them.
	 */
	private int currentPosition = position;
	private FileBean file;
	private FileBean currentFile = file;
	/**
	 * Read from the launching intent; the bottom note bar for types 2005 and 2006 only appears
	 * when it is true.
	 */
	private boolean isOper = false;
	
	// 密码管理器的图片路径，退出时通过 "imgs" 返回
	private ArrayList<String> imglist = new ArrayList<String>();

	/**
	 * Only successful results are handled, both by replacing the current image. Code 5001 reads
	 * the URI stored on ImageUtils.imageUriFromCamera, while 5002 takes the URI carried in the
	 * returned intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 5001:
				if(ImageUtils.imageUriFromCamera != null)
					replacePwdManagerImg(ImageUtils.imageUriFromCamera.toString());
				break;
			case 5002:
				if(data != null && data.getData() != null)
					replacePwdManagerImg(data.getData().toString());	
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager_activity);
		setTranslucentStatus(false);
		mContext = this;
		bindViews();
		init();
		initAnimation();
	}

	/**
	 * The adapter must exist before registerSticky, because a sticky event already posted is
	 * delivered on registration and its handler calls pagerAdapder.setData.
	 */
	private void init() {

		isOper = getIntent().getBooleanExtra("isOper", false);

		pagerAdapder = new ImagePagerAdapter();
		mViewPager.setAdapter(pagerAdapder);
		mViewPager.setOnPageChangeListener(new HackyViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int index) {
				// Keeps currentFile and currentPosition in step with the pager before updating the
				// title and counter and checking whether another batch is needed.
				currentFile = files.get(index);
				currentPosition = index;
				setFileInfo(index);
				loadMore(index);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// Sticky registration lets this activity receive an AlbumBrowseEvent posted before it
		// started; onDestroy unregisters it.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onTrimMemory(int level) {
		switch (level) {
		default:
			break;
		}
	}

	/**
	 * Set before a batch request starts and cleared in every response and error path, so loadMore
	 * never overlaps two requests.
	 */
	private boolean isLoading = false;
	/**
	 * EventBus delivers onEventMainThread on the main thread, which the views need.
	 */
	public void onEventMainThread(AlbumBrowseEvent event) {
		// setData runs before setCurrentItem so the pager already has enough pages for the
		// requested position.
		files = event.getFiles();
		position = event.getPosition();
		hasMore = event.hasMore();
		pagerAdapder.setData(files);
		mViewPager.setCurrentItem(position, false);
		currentFile = files.get(position);
		currentPosition = position;
		// For type 2001 the folder is everything before the last slash, so "/photos/2/a.jpg" gives
		// "/photos/2" for later batch requests.
		if (currentFile.getCloudType() == 2001) {
			dirPath = currentFile.getSourcePath().substring(0, currentFile.getSourcePath().lastIndexOf("/"));
		} else {
			// Other types never page, so hasMore is cleared and setData runs again to drop the
			// placeholder the first call may have added.
			hasMore = false;
			pagerAdapder.setData(files);
		}
		// Fills imglist from the list just received so that its indices match files, which replace
		// and delete rely on.
		initPwdInfo();
	}
	
	private void loadMore(int index) {
		// The next batch is requested when the selected page is within two pages of the end. The
		// count includes the trailing placeholder while hasMore is set. For example, 100 files
		// plus the placeholder is 101, so index 99 triggers a load, from offset 100 (the count
		// without the placeholder). isLoading stops a second request from starting while one is
		// still running.
		if (index + 2 >= pagerAdapder.getCount()) {
			if (!isLoading && hasMore) {
				isLoading = true;
				loadAllFiles(dirPath, pagerAdapder.getCount() - 1);
			}
		}
	}

	/**
	 * Asks for up to 100 album entries from offset in path. The response sets hasMore and either
	 * replaces the data (offset 0) or appends it, then restores the pager's position.
	 */
	private void loadAllFiles(String path,final int offset) {

		Map<String, String> mMap = new HashMap<String, String>();
		mMap.put("offset", String.valueOf(offset));
		mMap.put("type", "album");
		mMap.put("path", path);
		mMap.put("limit", "100");

		RequestManager.seachFileOrFolder(mContext,mMap, 
				new Response.Listener<JSONObject>() {
			    	@Override
					public void onResponse(JSONObject wholeObject) {
			    		log.v("seachFileOrFolder:"+wholeObject);
			    		// Any progress dialog is dismissed before the response code is checked, so
			    		// it closes on success and failure alike.
			    		DialogUtil.cancelDialog();
						if(JSON2BeanManager.getCode(wholeObject)== 0){
							List<FileBean> files = JSON2BeanManager.getMyFileContentsFromJson(wholeObject, -1, null);//将json串转换
							int cloudFileCount = JSON2BeanManager.getFileCountFromJson(wholeObject);
							// More remain when the fetched total is below the server count; offset
							// 100 with 100 returned and a count of 250 gives 200 < 250, so hasMore
							// stays true and a placeholder page is appended.
							if (files == null || (offset + files.size() < cloudFileCount )) {
								hasMore = true;
							} else {
								hasMore = false;
							}
							// A first batch replaces the data and jumps to the event's position;
							// later batches append and return to the page the user is on.
							if (offset == 0) {
								pagerAdapder.setData(files);
								mViewPager.setCurrentItem(position, false);
							} else {
								pagerAdapder.addData(files);
								// The adapter is set again after appending because PagerAdapter's
								// default getItemPosition keeps existing pages, so
								// notifyDataSetChanged alone would not rebuild the old placeholder
								// page.
								mViewPager.setAdapter(pagerAdapder);
								mViewPager.setCurrentItem(currentPosition, false);
							}
							
							isLoading = false;
						}else{
							isLoading = false;
							// Failure is only toasted for the first batch; a failed later batch
							// just leaves isLoading cleared so the next page change can retry.
							if(offset == 0)
								ToastUtil.TextToast(mContext, R.string.getFileFail, 2000);
						}
			    	}

			    	}, new Response.ErrorListener() {
			    		@Override
			    		public void onErrorResponse(VolleyError err) {
			    			log.i("seachFileOrFolder:"+err);
			    			DialogUtil.cancelDialog();
			    			isLoading = false;
			    			if(offset == 0)
			    				ToastUtil.TextToast(mContext, R.string.getFileFail, 2000);
			    		}
		});
	}

	// 拥有密码管理器时，替换缓存图片
	private void replacePwdManagerImg(final String uri){
		// Decoding and saving run on a plain thread; the result returns through mHandler with what
		// = 1 so the list and views are touched on the main thread.
		DialogUtil.dialogDelayShow(mContext, "", 0);
		new Thread(){
			public void run() {
				String imgName = compressAndSaveImg(uri);
				Message msg = new Message();
				msg.obj = imgName;
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Turns the picked URI into a local path, decodes it scaled down to the 800 by 600 arguments
	 * and saves it under SysApp.APP_ALBUM_PATH, returning only the file name.
	 */
	private String compressAndSaveImg(String path){
		String nativePath = ImageUtils.getPath(mContext, Uri.parse(path));
		// 原图容易OOM，因此这里先降低采样
		Bitmap bitmap = ImageUtils.convertToBitmap(nativePath, 800, 600);
		// The name is whatever follows the last slash, so "/storage/x/IMG_1.jpg" gives
		// "IMG_1.jpg"; a path with no slash is used whole.
		int index = nativePath.lastIndexOf("/");
		String imgName = nativePath;
		if( index >= 0 )
			imgName = nativePath.substring(index+1);
		ImageUtils.savePhoto2SDCard(bitmap, SysApp.APP_ALBUM_PATH+"/"+imgName);
		return imgName;
	}
	
	/**
	 * Created during activity construction on the main thread, so messages from the worker thread
	 * are handled there.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DialogUtil.cancelDialog();
			switch (msg.what) {
			case 1:
				DialogUtil.cancelDialog();
				// Rebuilds the full path from the returned name and wraps it in a new FileBean of
				// type 2005 pointing at the saved copy.
				String path = SysApp.APP_ALBUM_PATH+"/"+String.valueOf(msg.obj);
				FileBean file = new FileBean();
				file.setCloudType(2005);
				file.setFileName(path.substring(path.lastIndexOf("/")+1));
				file.setSourcePath(path);
				// files and imglist are replaced at the same index so they stay aligned, and the
				// path written to imglist is what the caller gets back as "imgs".
				files.set(currentPosition, file);
				pagerAdapder.setData(files);
				imglist.set(currentPosition, path);
				// Setting the adapter again forces the current page to be rebuilt with the new
				// image, then the pager returns to the same index.
				mViewPager.setAdapter(pagerAdapder);
				mViewPager.setCurrentItem(currentPosition, false);
				break;

			default:
				break;
			}
		}
	};

	// 删除密码管理器中照片
	private void delPwdManager(){
		// Removes the same index from files and imglist, then steps back one page; deleting index
		// 0 of three gives -1, clamped to 0, which shows the new first image.
		files.remove(currentPosition);
		imglist.remove(currentPosition);
		pagerAdapder.setData(files);
		currentPosition--;
		if (currentPosition < 0) {
			currentPosition = 0;
		}
		// When nothing is left the empty list is returned as "imgs" with RESULT_OK and the
		// activity finishes.
		if(imglist == null || imglist.size() == 0){
			Intent mIntent = new Intent();
			mIntent.putStringArrayListExtra("imgs", imglist);
			setResult(Activity.RESULT_OK, mIntent);
			finish();
		}
		mViewPager.setAdapter(pagerAdapder);
		mViewPager.setCurrentItem(currentPosition, false);
		if (currentPosition < files.size()) {
			currentFile = files.get(currentPosition);
			setFileInfo(currentPosition);
		}
	}
	
	// prepare pwd manager imgs
	private void initPwdInfo(){
		// Appends rather than replaces, so each call adds one path per entry in files.
		for(int i = 0; i < files.size(); i++)
			imglist.add(files.get(i).getSourcePath());
	}
	
	/**
	 * Inner adapter building one page per FileBean; it shares the activity's list, options and bar
	 * state, and treats an entry with file id -1 as a loading page.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Bundles the three callbacks one page uses, so the URL callback can hand the loading and
		 * progress listeners to ImageLoader.
		 */
		private class ListenerHolder{
			ImageLoadingProgressListener lprogressListener;
			StringUtil.IListenerDownLoadUrl mIListenerDownLoadUrl;
			ImageLoadingListener mImageLoadingListener;
		}
		private List<FileBean> imgs = new ArrayList<FileBean>();
		LayoutInflater mLayoutInflater;

		/**
		 * PhotoView per page position, kept so destroyItem can cancel a load still aimed at a
		 * removed page.
		 */
		Map<Integer,PhotoView > viewMap = new HashMap<Integer, PhotoView>();

		/**
		 * Full images are cached on disk but not in memory and honour EXIF orientation; the
		 * before-load thumbnail shows the loading drawable in every state, while the after-failure
		 * one shows the error drawable for empty or failed URIs.
		 */
		public ImagePagerAdapter() {
	        options_load_img = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT) 
			.build();
	        options_thumb_pre_load = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.showImageOnLoading(R.drawable.image_loading_drawable)
			.showImageForEmptyUri(R.drawable.image_loading_drawable)
			.showImageOnFail(R.drawable.image_loading_drawable)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
	        options_thumb_after_load = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.showImageOnLoading(R.drawable.image_loading_drawable)
			.showImageForEmptyUri(R.drawable.load_img_err)
			.showImageOnFail(R.drawable.load_img_err)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(false)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
	        mLayoutInflater = LayoutInflater.from(mContext);
		}


		/**
		 * Keeps the given list itself, then adds or strips the placeholder by hasMore, so the
		 * placeholder is always the last entry when present.
		 */
		public void setData(List<FileBean> files) {
			imgs = files;
			if (hasMore) {
				addLoadView();
			} else {
				removeLoadView();
			}
			notifyDataSetChanged();
		}

		/**
		 * The placeholder is removed before appending and re-added after, so it stays at the end;
		 * a null batch adds nothing.
		 */
		public void addData(List<FileBean> files) {
			removeLoadView();
			if (files != null)
				imgs.addAll(files);
			if (hasMore) {
				addLoadView();
			}
			notifyDataSetChanged();
		}

		/**
		 * A bare FileBean with file id -1 is the marker every other method tests for.
		 */
		private void addLoadView() {
			FileBean file = new FileBean();
			file.setFileId(-1);
			imgs.add(file);
		}

		/**
		 * Drops every entry with file id -1, using the iterator so removal is allowed during the
		 * loop.
		 */
		public void removeLoadView() {
			for(Iterator<FileBean> iter = imgs.iterator();iter.hasNext();){
				FileBean fb = iter.next();
				if (fb.getFileId() == -1) {
					iter.remove();
				}
			}
		}

		@Override
		public int getCount() {
			return imgs.size();
		}

		/**
		 * Each tap flips the bars: shown if the top bar is not visible, hidden if it is.
		 */
		PhotoViewAttacher.OnPhotoTapListener mOnPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View arg0, float arg1, float arg2) {
				operBarVisible(mLl_opeate_bar_top.getVisibility() == View.VISIBLE ? false : true);
			}
		};
		HashMap<Integer, ListenerHolder> listenerMap = new HashMap<Integer, ListenerHolder>();

		/**
		 * For an empty list or the placeholder it shows a loading image and spinner and adds the
		 * page at once. For a real file it optionally shows a thumbnail, resolves the file's URL
		 * asynchronously and only adds the page to the container when that URL arrives.
		 */
		@Override
		public View instantiateItem(final ViewGroup container, final int position) {
			View imageLayout = mLayoutInflater.inflate(R.layout.net_image_display_activity, container,false);
			final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.iv_show);
			final CircleProgress circleProgress = (CircleProgress) imageLayout.findViewById(R.id.circleProgress);

			final ImageView iv_thumb = (ImageView) imageLayout.findViewById(R.id.iv_thumb);

			viewMap.put(position, photoView);

			// Stroke widths are 3dp in pixels and the text four times that, so about 9px strokes
			// and 36px text at a density of 3.
			int size = DensityUtil.dip2px(mContext, 3);
			circleProgress.setUnfinishedStrokeWidth(size);
			circleProgress.setFinishedStrokeWidth(size);
			circleProgress.setTextSize(4*size);
			photoView.setOnPhotoTapListener(mOnPhotoTapListener);
			ListenerHolder mListenerHolder = new ListenerHolder();
			
			if (imgs.size() == 0) {
				photoView.setImageResource(R.drawable.image_loading_drawable);
				circleProgress.setVisibility(View.VISIBLE);
				container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else if (imgs.get(position).getFileId() == -1) {
				photoView.setImageResource(R.drawable.image_loading_drawable);
				circleProgress.setVisibility(View.VISIBLE);
				container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				final FileBean file = imgs.get(position);
				// Types 2001, 2004 and 2003 first get a thumbnail in iv_thumb so something shows
				// while the full image downloads.
				if (file.getCloudType() == 2001 || file.getCloudType() == 2004||
						file.getCloudType() == 2003) {
					StringUtil.getThumbnailUrl(file, iv_thumb, new StringUtil.IListenerThumbnailUrl() {

						@Override
						public void onListenerDownLoadUrl(String thumbnailUrl, ImageView view) {
							ImageLoader.getInstance().displayImage(thumbnailUrl, view, options_thumb_pre_load);
						}
					});
				}
				
				mListenerHolder.lprogressListener = new ImageLoadingProgressListener() {
					
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// Files under 20 MiB (20 << 20 = 20,971,520 bytes) use current * 100 /
						// total directly; larger ones divide total by 100 first so current * 100
						// cannot overflow int. For 50,000,000 bytes the step is 500,000, so
						// 25,000,000 read shows 50, and 100 is shown only when current equals
						// total.
						if (total <= 0) {
							circleProgress.setProgress(0);
						} else if (total < (20<<20)) {
							circleProgress.setProgress(current * 100 / total);
						} else {
							if (current < total && current / (total / 100) < 100) {
								circleProgress.setProgress(current / (total / 100));
							} else if (current == total ) {
								circleProgress.setProgress(100);
							}
						}
					}
				};

				mListenerHolder.mImageLoadingListener = new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					// On failure the spinner hides; thumbnail types retry with the thumbnail drawn
					// into the PhotoView itself, using the options that show the error drawable,
					// while other types show the error image directly.
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						circleProgress.setVisibility(View.INVISIBLE);
						if (file.getCloudType() == 2001 || file.getCloudType() == 2004 ||
								file.getCloudType() == 2003) {
							iv_thumb.setVisibility(View.INVISIBLE);
							StringUtil.getThumbnailUrl(file, photoView, new StringUtil.IListenerThumbnailUrl() {

								@Override
								public void onListenerDownLoadUrl(String thumbnailUrl, ImageView view) {
									ImageLoader.getInstance().displayImage(thumbnailUrl, view, options_thumb_after_load);
								}
							});
						} else {
							iv_thumb.setVisibility(View.INVISIBLE);
							photoView.setImageResource(R.drawable.load_img_err);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// A loaded image hides the thumbnail and spinner so only the full image
						// remains.
						photoView.setVisibility(View.VISIBLE);
						iv_thumb.setVisibility(View.INVISIBLE);
						circleProgress.setVisibility(View.INVISIBLE);
					}


					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				};

				mListenerHolder.mIListenerDownLoadUrl = new StringUtil.IListenerDownLoadUrl() {
					
					@Override
					public void onListenerDownLoadUrl(String downloadUrl) {
						if (downloadUrl.startsWith("/storage"))
							downloadUrl = "file://"+downloadUrl;
						photoView.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(downloadUrl, photoView, options_load_img, mListenerHolder.mImageLoadingListener,mListenerHolder.lprogressListener);
						// The page is added only here, after the URL is resolved; until then the
						// returned layout is not in the container.
						container.addView(imageLayout);
					}
				};

				StringUtil.getPlayUrl(file, mListenerHolder.mIListenerDownLoadUrl);
			}
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself as the key object, so identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Cancels any pending ImageLoader task on the page's PhotoView so a late load does not
			// draw into a removed view, then drops the map entries for that position.
			View view = (View) object;
			container.removeView(view);
			if(viewMap.containsKey(position)){
				ImageLoader.getInstance().cancelDisplayTask(viewMap.get(position));
				viewMap.remove(position);
			}
			
			if (listenerMap.containsKey(position)) {
				listenerMap.get(position).mIListenerDownLoadUrl=null;
				listenerMap.remove(position);
			}
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Strips the placeholder from the shared list before leaving and clears ImageLoader's
		// memory cache.
		pagerAdapder.removeLoadView();
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setFileInfo(int index) {
		// The counter uses the adapter count, which includes the placeholder; index 0 of five
		// entries shows "1/5". An index outside files falls back to currentFile's name.
		mPosition.setText((index + 1) + "/" + pagerAdapder.getCount());
		if (index >= 0 && index < files.size()) {
			mTitle.setText(files.get(index).getFileName());
		} else {
			mTitle.setText(currentFile.getFileName());
		}
	}
	/**
	 * The current file's cloud type picks which bottom bar is used, and b says whether to show or
	 * hide. The visibility checks stop an already shown or hidden bar from replaying its
	 * animation, and nothing happens while currentFile is null.
	 */
	public void operBarVisible(boolean b) {
		if (currentFile != null) {
			switch (currentFile.getCloudType()) {
			case 2001:
				mRl_opeate_bar_bottom.setVisibility(View.VISIBLE);
				mLl_note_bar_bottom.setVisibility(View.INVISIBLE);
				if (b) {
					// Type 2001 shows the cloud bar with all of its actions.
					if (mLl_cloud_bar_bottom.getVisibility() != View.VISIBLE) {
						mLl_cloud_bar_bottom.setVisibility(View.VISIBLE);
						mLl_opeate_bar_top.setVisibility(View.VISIBLE);
						mLl_opeate_bar_top.startAnimation(topAnimIn);
						mLl_cloud_bar_bottom.startAnimation(bottomAnimIn);
						setFileInfo(currentPosition);
					}
				} else {
					if (mLl_cloud_bar_bottom.getVisibility() == View.VISIBLE) {
						mLl_cloud_bar_bottom.setVisibility(View.GONE);
						mLl_cloud_bar_bottom.startAnimation(bottomAnimOut);
						mLl_opeate_bar_top.setVisibility(View.GONE);
						mLl_opeate_bar_top.startAnimation(topAnimOut);
					}
				}
				break;
			case 2002:
				mRl_opeate_bar_bottom.setVisibility(View.VISIBLE);
				mLl_note_bar_bottom.setVisibility(View.INVISIBLE);
				// With an account, type 2002 uses the cloud bar with share hidden and ends at the
				// break; without one, no break is reached and control falls into the 2005 and 2006
				// case.
				if (!SysApp.isWithoutAccount) {
					if (b) {
						if (mLl_cloud_bar_bottom.getVisibility() != View.VISIBLE) {
							mLl_cloud_bar_bottom.setVisibility(View.VISIBLE);
							mLl_opeate_bar_top.setVisibility(View.VISIBLE);
							mFl_share.setVisibility(View.GONE);	
							mLl_opeate_bar_top.startAnimation(topAnimIn);
							mLl_cloud_bar_bottom.startAnimation(bottomAnimIn);
							setFileInfo(currentPosition);
						}
					} else {
						if (mLl_cloud_bar_bottom.getVisibility() == View.VISIBLE) {
							mLl_cloud_bar_bottom.setVisibility(View.GONE);
							mLl_cloud_bar_bottom.startAnimation(bottomAnimOut);
							mLl_opeate_bar_top.setVisibility(View.GONE);
							mLl_opeate_bar_top.startAnimation(topAnimOut);
						}
					}
					break;
				}
				// 无账号时按密码管理器图片处理
			case 2005:
			case 2006:
				mRl_opeate_bar_bottom.setVisibility(View.VISIBLE);
				mLl_cloud_bar_bottom.setVisibility(View.INVISIBLE);
				// The note bar is shown only when the intent allowed operations; it is shown
				// without checking its current visibility, unlike the other cases.
				if (b && isOper) {
					mLl_note_bar_bottom.setVisibility(View.VISIBLE);
					mLl_opeate_bar_top.setVisibility(View.VISIBLE);
					mLl_opeate_bar_top.startAnimation(topAnimIn);
					mLl_note_bar_bottom.startAnimation(bottomAnimIn);
					setFileInfo(currentPosition);
				} else {
					if (mLl_opeate_bar_top.getVisibility() == View.VISIBLE) {

						mLl_note_bar_bottom.setVisibility(View.INVISIBLE);
						mLl_opeate_bar_top.setVisibility(View.GONE);
						mLl_opeate_bar_top.startAnimation(topAnimOut);
						mLl_note_bar_bottom.startAnimation(bottomAnimOut);
					}
				}
				break;
			default:
				// Any other type has no bottom bar and only toggles the top bar.
				mRl_opeate_bar_bottom.setVisibility(View.GONE);
				if (b) {
					if (mLl_opeate_bar_top.getVisibility() != View.VISIBLE) {
						mLl_opeate_bar_top.setVisibility(View.VISIBLE);
						mLl_opeate_bar_top.startAnimation(topAnimIn);
						setFileInfo(currentPosition);
					}
				} else {
					if (mLl_opeate_bar_top.getVisibility() == View.VISIBLE) {
						mLl_opeate_bar_top.setVisibility(View.GONE);
						mLl_opeate_bar_top.startAnimation(topAnimOut);
					}
				}
				break;
			}
		}
	}

	private void initAnimation() {
		topAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_top_in);
		topAnimOut = AnimationUtils.loadAnimation(this,R.anim.cloud_menu_top_out);
		bottomAnimIn = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_in);
		bottomAnimOut = AnimationUtils.loadAnimation(this, R.anim.cloud_menu_bottom_out);
	}

	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
		// Back always returns imglist as "imgs" with RESULT_OK, whether or not anything changed.
		mIntent.putStringArrayListExtra("imgs", imglist);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Intent mIntent = new Intent();
			mIntent.putStringArrayListExtra("imgs", imglist);
			setResult(Activity.RESULT_OK, mIntent);
			finish();
			break;
		case R.id.fl_del:
			// Server delete runs only after the positive button of the confirmation dialog.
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
			break;
		case R.id.fl_down:
			downFile();  // 下載文件
			break;
		case R.id.fl_share:
			// Sharing passes a one-element list holding the current file's id under "filesIds".
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add(currentFile.getFileId());
			Intent shareIntent = new Intent(ViewPagerActivity.this, SelectShareModeActivity.class);
			shareIntent.putIntegerArrayListExtra("filesIds", ids);
			startActivity(shareIntent);
			break;

		case R.id.fl_delete:
			DialogUtil.dialogMsgWithTwoButton(mContext, mContext.getString(R.string.confirmDel),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The local delete behind a confirmation changes only files and imglist,
						// with no server call.
						delPwdManager();
						break;
					default:
						break;
					}
				}
			});
			break;
		case R.id.fl_replace:
			showImagePickDialog();
			break;
		default:
			break;
		}
	}

	// 拥有密码管理器时，选取替换图片
	private void showImagePickDialog() {
		// Index 0 opens the camera and index 1 the local picker, both through ImageUtils started
		// from this activity.
		String[] choices = new String[2];
		choices[0] = getString(R.string.camera_img);
		choices[1] = getString(R.string.local_img);
		new HerilyAlertDialog.Builder(this).setItems(choices,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					ImageUtils.openCameraImage(ViewPagerActivity.this);
					break;
				case 1:
					ImageUtils.openLocalImage(ViewPagerActivity.this);
					break;
				}
			}
		}).show();
	}

	private void downFile() {
		// Marks the current file ready to download, queues it with TaskManager, broadcasts status
		// 1001 on the receiver action and confirms with a toast.
		currentFile.setFileStatus(CommConst.FILE_STATUS_READY_DOWN);
		TaskManager.addTask(currentFile, true);
		Intent intent = new Intent(
				"com.evvevex.homedisk.DOWN_UP_RECEIVER");
		intent.putExtra("status", 1001);
		sendBroadcast(intent);
		ToastUtil.TextToast(mContext, R.string.filehadadd, 2000);
	}

	private void delFilesRequest() {
		DialogUtil.dialogDelayShow(mContext, mContext.getString(R.string.deleting), 0);
		// Builds {"paths":[sourcePath]} for the current file and passes it through
		// UnicodeUtil.chinaToUnicode before the POST.
		JSONArray pathsArr = new JSONArray();
		pathsArr.put(currentFile.getSourcePath());
		JSONObject params = new JSONObject();
		try {
			params.put("paths", pathsArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestManager.delFilesRequest(UnicodeUtil.chinaToUnicode(params.toString()),Request.Method.POST, mContext,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject arg0) {
				log.v("del success"+arg0);
				DialogUtil.cancelDialog();
				if(JSON2BeanManager.getCode(arg0)== 0){
					ToastUtil.TextToast(mContext, mContext.getString(R.string.operSuccess), 2000);
					// On code 0 the file is removed from the shared list and adapter, and the
					// removed bean is posted as a DelFileEvent for other subscribers.
					FileBean delFile = files.remove(currentPosition);
					pagerAdapder.setData(files);
					EventBus.getDefault().post(new DelFileEvent(delFile));
					// Steps back a page clamped at 0, rebuilds the pager and hides the bars, as
					// delPwdManager does.
					currentPosition--;
					if (currentPosition < 0) {
						currentPosition = 0;
					}
					mViewPager.setAdapter(pagerAdapder);
					mViewPager.setCurrentItem(currentPosition , false);
					if (currentPosition < files.size()) {
						currentFile = files.get(currentPosition);
						setFileInfo(currentPosition);
					}
					operBarVisible(false);
					pagerAdapder.getCount();
				}else{
					ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the dialog closes, the bars hide and a failure toast shows,
				// with the list left unchanged.
				DialogUtil.cancelDialog();
				log.e("del err:"+error);
				operBarVisible(false);
				ToastUtil.TextToast(mContext, mContext.getString(R.string.operFail), 2000);
			}
		});
	}

	/**
	 * Must run before init, which uses mViewPager; fl_delete and fl_replace get no fields and are
	 * looked up only to attach this click handler.
	 */
	private void bindViews() {
		mLl_opeate_bar_top = (LinearLayout) findViewById(R.id.ll_opeate_bar_top);
		mViewPager = (HackyViewPager) findViewById(R.id.viewpager);
		mBtn_back = (ImageView) findViewById(R.id.btn_back);
		mTitle = (TextView) findViewById(R.id.title);
		mPosition = (TextView) findViewById(R.id.position);
		mRl_opeate_bar_bottom = (RelativeLayout) findViewById(R.id.rl_opeate_bar_bottom);
		mLl_note_bar_bottom = (LinearLayout) findViewById(R.id.ll_note_bar_bottom);
		mLl_cloud_bar_bottom = (LinearLayout) findViewById(R.id.ll_cloud_bar_bottom);

		mFl_down = (FrameLayout) findViewById(R.id.fl_down);
		mIv_down = (ImageView) findViewById(R.id.iv_down);
		mFl_share= (FrameLayout) findViewById(R.id.fl_share);
		mIv_share = (ImageView) findViewById(R.id.iv_share);
		mFl_del= (FrameLayout) findViewById(R.id.fl_del);
		mIv_del = (ImageView) findViewById(R.id.iv_del);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.fl_del).setOnClickListener(this);
		findViewById(R.id.fl_down).setOnClickListener(this);
		findViewById(R.id.fl_share).setOnClickListener(this);
		findViewById(R.id.fl_delete).setOnClickListener(this);
		findViewById(R.id.fl_replace).setOnClickListener(this);
	}


}
