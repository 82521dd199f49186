/*
 * Feeds a grid of local album images, each cell showing a thumbnail and a checked marker. getView
 * binds a recycled holder and puts into the thumbnail view a LoadingDrawable placeholder that
 * weakly refers to a new AsyncLoadImageTask. It then starts that task with the bean's path cut at
 * its last slash. The task tries the ImageShowManager memory cache, then its disk cache, and only
 * then decodes a thumbnail, filling the caches on the way; onPostExecute shows the result only if
 * the view's placeholder still points to that task. dispose drops the list and manager, after
 * which getCount reports zero and new tasks return null.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumImageShowBean;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.managers.ImageShowManager;
import com.evvevex.cloudstorage.utils.BitmapUtilities;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册图片显示适配器
 *
 */
public class AlbumImageShowAdapter extends BaseAdapter {
	private List<AlbumImageShowBean> imageBeans = null;
	private LayoutInflater mLayoutInflater = null;
	private ArrayList<String> records = new ArrayList<String>();
	private IUploadActivity uiActivity = null;
	/**
	 * Decoded once in the constructor and shared by every LoadingDrawable as its placeholder
	 * image.
	 */
	private Bitmap iconBitmap;
	private ImageShowManager imageManager; 
	FileInputStream is = null;
	
		
	/**
	 * Stored as the cell's tag so recycled cells reuse their looked-up views.
	 */
	public static class MyGridViewHolder {
		public ImageView imageview_thumbnail;
		public ImageView ivChoose;
	}
	
	//防止快速滑动闪屏，用任务标志出只显示最后的那个线程标志的图片
	public class LoadingDrawable extends BitmapDrawable{
		/**
		 * Weak, so a placeholder left in a view does not keep a finished or cancelled task
		 * reachable.
		 */
		private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;
		
		public LoadingDrawable( AsyncLoadImageTask loadImageTask){
			super(iconBitmap);
			loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(
					loadImageTask);
		}
		
		public AsyncLoadImageTask getLoadImageTask(){
			return loadImageTaskReference.get();//.get() 返回到引用对象的指针。
		}
	}
	
	/**
	 * 异步加载图片工具类
	 *
	 */
	class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap>{
		private String url = null;
		private final WeakReference<ImageView> imageViewReference;

		public AsyncLoadImageTask(ImageView imageview) {
			imageViewReference = new WeakReference<ImageView>(imageview);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			// Reads the field once into a local, so a dispose during the run cannot null it
			// between the checks below.
			ImageShowManager manager = imageManager;
			if(manager==null){
				return null;
			}
			// url is set only here, so until the task starts running it stays null, and
			// cancelPotentialLoad treats the task as loading something else.
			url = params[0];
			bitmap = manager.getBitmapFromMemory(url);
			if (bitmap == null) {
				// A disk hit is copied into memory so the next bind of the same path skips the
				// disk.
				bitmap = manager.getBitmapFormDisk(url);
				if (bitmap != null) {
					if (manager != null) {
						manager.putBitmapToMemery(url, bitmap);//把从sdcard中找到的放到内存中
					}
				} else {
					// As a last resort, decodes the file itself at the manager's thumbnail size
					// and writes the result to both caches.
					bitmap = BitmapUtilities.getBitmapThumbnail(url, ImageShowManager.bitmap_width, ImageShowManager.bitmap_height);
					if (bitmap != null) {
						if (url != null) {
							if (manager != null) {
								manager.putBitmapToMemery(url, bitmap);
								manager.putBitmapToDisk(url, bitmap);
							}
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				if (isCancelled()) {
					bitmap = null;
				}
				if (imageViewReference != null) {
					ImageView imageview = imageViewReference.get();
					// If the view was collected, get() is null, the lookup returns null and the
					// identity check fails, so nothing is drawn.
					AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
					// getView gives a recycled view a new placeholder and task, so an older task
					// that finishes late fails this check and its bitmap is not shown.
					if (this == loadImageTask) {
						imageview.setImageDrawable(null);
						imageview.setImageBitmap(bitmap);
					}
				}
			}
		}

	}
	
	/**
	 * 取消加载异步任务 不使用这个也行
	 * @param url
	 * @param imageview
	 * @return
	 */
	private boolean cancelPotentialLoad(String url, ImageView imageview) {
		AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
		if (loadImageTask != null) {
			String bitmapUrl = loadImageTask.url;
			// A task for a different path, or one not yet running, is cancelled and a new load is
			// allowed; the same path already loading returns false, so getView leaves the view
			// alone.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				loadImageTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 获得自定义的异步任务类对象
	 * @param imageview
	 * @return
	 */
	private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview){
		if(imageview!=null){
			Drawable drawable = imageview.getDrawable();
			// Only the placeholder carries a task; once a real bitmap is set the drawable is no
			// longer a LoadingDrawable, this returns null, and getView starts a fresh load for
			// that view.
			if(drawable instanceof LoadingDrawable){
				LoadingDrawable loadedDrawable = (LoadingDrawable)drawable; 
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
	}
	
	/**
	 * 构造器
	 * @param activityUI
	 * @param images
	 */
	public AlbumImageShowAdapter(IUploadActivity activityUI, List<AlbumImageShowBean> images) {
		uiActivity = activityUI;
		imageBeans = new ArrayList<AlbumImageShowBean>();
		imageManager = ImageShowManager.from(uiActivity, 300, 300);
		iconBitmap = BitmapFactory.decodeResource(activityUI.getResources(), R.drawable.image_loading_drawable);
		
		if (images != null) {
			for (AlbumImageShowBean albumImageBean : images) {
				String path = albumImageBean.getPath();
				// Every bean path must contain a slash, since lastIndexOf otherwise returns -1 and
				// substring(0, -1) throws; x/y/z becomes x/y.
				path = path.substring(0, path.lastIndexOf('/'));
				if (!records.contains(path)) {
					imageBeans.add(albumImageBean);
				}
			}
		}

		this.mLayoutInflater = LayoutInflater.from(activityUI);
	}
	
	public void dispose() {
		imageBeans = null;
		imageManager = null;
	}
	
	/**
	 * Get beans.
	 * 
	 * @return
	 */
	public List<AlbumImageShowBean> getBeans() {
		return imageBeans;
	}
	
	/**
	 * 图片列表中图片个数
	 * @return 图片数目
	 */
	public int getCount() {
		// Null-checked so the grid shows nothing after dispose instead of failing.
		return imageBeans == null ? 0 : imageBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return imageBeans.get(position);
	}

	/**
	 * 获得图片的id，没有实现，如果需要获得id，请在bean中赋值imageid
	 * @param position 位置
	 * @return 图片的资源id
	 */
	public long getItemId(int position) {
		
		return 0;
	}
	
	/**
	 * 获得图片ImageView
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumImageShowBean currentAlbumImageBean = imageBeans.get(position);
		MyGridViewHolder viewHolder = null;
		// Only new cells inflate the layout and look up children; recycled cells reuse the holder
		// from their tag.
		if (convertView == null) {
			viewHolder = new MyGridViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.images_show_grid_item, null);
			viewHolder.imageview_thumbnail = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			viewHolder.ivChoose = (ImageView) convertView.findViewById(R.id.imageview_choose);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MyGridViewHolder) convertView.getTag();
		}
		
		// Visibility is set in both branches because a recycled cell may still show the previous
		// bean's marker.
		if (currentAlbumImageBean.isChecked()) {
			viewHolder.ivChoose.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivChoose.setVisibility(View.GONE);
		}
		
		// 创建或启动异步任务
		String path = currentAlbumImageBean.getPath();
		// The "/index" suffix is cut off, so the image's own path is both the load key and the
		// loader's input.
		path = path.substring(0, path.lastIndexOf('/'));
		//增加判断，防止重复加载图片
		if (cancelPotentialLoad(path, viewHolder.imageview_thumbnail)) {
			AsyncLoadImageTask asyncLoadImageTask = new AsyncLoadImageTask(viewHolder.imageview_thumbnail);
			// The placeholder is set before execute, so onPostExecute's identity check already
			// sees this task as the view's current one.
			viewHolder.imageview_thumbnail.setImageDrawable(new LoadingDrawable(asyncLoadImageTask));
			asyncLoadImageTask.execute(path);
		}
		return convertView;
	}
	
	/**
	 * 更新图片bean
	 * @param imageBeans 多个图片bean
	 */
	public void updateBeans(List<AlbumImageShowBean> imageBeans){
		// Keeps the caller's list itself rather than a copy; getView reads it directly, so later
		// changes to it appear on the next bind.
		this.imageBeans = imageBeans;
	}
}
