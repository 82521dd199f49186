/*
 * Shows the device's MediaStore images in a selectable grid for upload, leaving out those already
 * backed up. The constructor loads every image and the backup records in initData, then
 * getNoBackImages copies the full list and drops recorded images; getAllImages restores the full
 * list. Each bean path carries a slash and a running index after the real path, which getView and
 * getNoBackImages strip before use. Thumbnails load in AsyncLoadImageTask through memory and disk
 * caches. A LoadingDrawable in each ImageView links the view to its current task, so a recycled
 * cell takes only the bitmap of its latest load.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AlbumImageShowBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.interfaces.IUploadActivity;
import com.evvevex.cloudstorage.managers.ImageShowManager;
import com.evvevex.cloudstorage.utils.BitmapUtilities;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageUploadGridViewAdapter extends BaseAdapter {
	private final String T = "ImageUploadGridViewAdapter";
	FileInputStream is;
	private List<AlbumImageShowBean> allImageBeans = new ArrayList<AlbumImageShowBean>(); // 所有的图片
	private List<AlbumImageShowBean> imageBeans = new ArrayList<AlbumImageShowBean>();// 去除备份过的文件后剩下的图片
	private LayoutInflater mLayoutInflater = null;
	private ArrayList<String> pathRecords = new ArrayList<String>();// 相册中已经上传过的路径集合
	private ArrayList<String> nameRecords = new ArrayList<String>();// 相册中已经上传过的文件名集合
	private Bitmap iconBitmap;
	private IUploadActivity uiActivity = null;

	// 缩略图缓存管理对象
	private ImageShowManager imageManager;

	/*****
	 * 构造函数：初始化相关变量和数据
	 * 
	 * @param activity
	 *            上传界面
	 *****/
	public ImageUploadGridViewAdapter(IUploadActivity activity) {
		uiActivity = activity;
		imageManager = ImageShowManager.from(uiActivity, 200, 200);
		mLayoutInflater = LayoutInflater.from(uiActivity);
		// Placeholder bitmap drawn by every LoadingDrawable while a thumbnail loads.
		iconBitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.image_loading_drawable);
		// initData must run first, because it fills allImageBeans and the backup records that
		// getNoBackImages filters with.
		initData();

		getNoBackImages();
	}

	/**
	 * Placeholder drawable that also marks which load task currently owns an ImageView; the
	 * reference is weak so the drawable alone does not keep the task reachable.
	 */
	public class LoadingDrawable extends BitmapDrawable {
		private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

		public LoadingDrawable(AsyncLoadImageTask loadImageTask) {
			super(iconBitmap);
			loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(
					loadImageTask);
		}

		public AsyncLoadImageTask getLoadImageTask() {
			return loadImageTaskReference.get();
		}

	}

	/**
	 * Returns true when the caller should start a new load: either no task owns the view, or the
	 * owning task wants another path and is cancelled here. A task's url is set only once
	 * doInBackground starts, so a task that has not yet run is always cancelled and replaced.
	 */
	private boolean cancelPotentialLoad(String url, ImageView imageview) {
		AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);

		if (loadImageTask != null) {
			String bitmapUrl = loadImageTask.url;
			// 判断已经在执行的“绑定该ImageView的任务”的bitmap的url和现在的url是否相同
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				loadImageTask.cancel(true);// 取消正在执行的任务
			} else {
				// 相同则直接返回false
				return false;
			}
		}
		// 没有任务绑定该ImageView时直接返回true
		return true;
	}
	/**
	 * 获取所有的照片
	 */
	public void getAllImages() {
		// Neither this nor getNoBackImages calls notifyDataSetChanged, so the caller must redraw
		// afterwards.
		imageBeans.clear();
		imageBeans = new ArrayList<AlbumImageShowBean>(allImageBeans);
	}
	/******
	 * 获取当前ImageView绑定的加载任务
	 ******/
	private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
		if (imageview != null) {
			Drawable drawable = imageview.getDrawable();// 如果该imageview正在被bind，则则该imageview的drawable是LoadingDrawable
			if (drawable instanceof LoadingDrawable) {
				LoadingDrawable loadedDrawable = (LoadingDrawable) drawable;
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
	}

	/*****
	 * @return 返回目前所具有的图片信息bean集合：<路径，是否选中>
	 *****/
	public List<AlbumImageShowBean> getBeans() {
		// Returns the live list, so setChecked on its beans changes what the grid shows.
		return imageBeans;
	}

	@Override
	public int getCount() {
		return (imageBeans == null) ? 0 : imageBeans.size();
	}

	@Override
	public Object getItem(int position) {
		// Items and ids are not used; callers work through getBeans and positions instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * 去除已备份的图片
	 */
	public void getNoBackImages() {
		// 所有的数据加载，去除所有已经备份的文件
		imageBeans.clear();
		// 所有图片的beans
		imageBeans = new ArrayList<AlbumImageShowBean>(allImageBeans);
		// A fresh copy is filtered so allImageBeans stays intact for getAllImages.
		Iterator<AlbumImageShowBean> iterator = imageBeans.iterator();// 所有图片的beans
		ArrayList<AlbumImageShowBean> willRemove = new ArrayList<AlbumImageShowBean>();
		while (iterator.hasNext()) {
			AlbumImageShowBean ib = iterator.next();
			String filePath = ib.getPath();
			// Strips the index suffix added in initData, then takes the last segment as the file
			// name: "/sdcard/DCIM/a.jpg/7" gives path "/sdcard/DCIM/a.jpg" and name "a.jpg". A
			// bean is dropped when either its path or its name matches a backup record, so a file
			// elsewhere with a recorded name is hidden as well.
			filePath = filePath.substring(0, filePath.lastIndexOf('/'));
			String filename = filePath.substring(filePath.lastIndexOf('/') + 1);
			if (pathRecords.contains(filePath) || nameRecords.contains(filename)) {// 上传过的图片
				willRemove.add(ib);
			}else {
				Log.e(T, "filePath:："+filePath);
			}
		}
		Log.e(T, "willRemove文件数："+willRemove.size());
		// Removal waits until after the loop because removing from the list while iterating it
		// would throw ConcurrentModificationException.
		imageBeans.removeAll(willRemove);
		Log.e(T, "没有备份文件数："+imageBeans.size());
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {// 具体显示Icon的内容
		final MyGridViewHolder holder;
		final AlbumImageShowBean bean = imageBeans.get(position);
		if (convertView == null) {
			holder = new MyGridViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.images_show_grid_item,
					null);

			holder.imageview_thumbnail = (ImageView) convertView
					.findViewById(R.id.imageview_thumbnail);
			holder.ivChoose = (ImageView) convertView
					.findViewById(R.id.imageview_choose);
			convertView.setTag(holder);
		} else {
			holder = (MyGridViewHolder) convertView.getTag();
		}
		// 根据是否选中，设置隐藏或显示圆圈
		if (bean.isChecked()) {
			holder.ivChoose.setVisibility(View.VISIBLE);
		} else {
			holder.ivChoose.setVisibility(View.GONE);
		}
		// 设置点击图片的响应
		holder.imageview_thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bean.isChecked()) {
					bean.setChecked(false);
					holder.ivChoose.setVisibility(View.GONE);
				} else {
					bean.setChecked(true);
					holder.ivChoose.setVisibility(View.VISIBLE);
				}
				// 点击更新菜单选择状态
				uiActivity.updateSelectNum();
			}
		});
		// 加载图片
		String path = bean.getPath();
		// Loads from the real file path, without the index suffix.
		path = path.substring(0,path.lastIndexOf('/'));
		if (cancelPotentialLoad(path, holder.imageview_thumbnail)) {// 0.进不进行bind加载线程
			AsyncLoadImageTask task = new AsyncLoadImageTask(
					holder.imageview_thumbnail);// 1.开始bind新的ImageView的thumbnail加载线程
			holder.imageview_thumbnail.setImageDrawable(new LoadingDrawable(
					task));// 2.显示默认图片
			task.execute(path);// 3.执行加载线程
		}
		return convertView;
	}
	/**
	 * 加载所有照片
	 */
	private void initData() {
		// Every column is requested but only the file path is read. The index i appended after a
		// slash makes each bean path distinct, and it is removed again wherever the path is used.
		Cursor cursor = uiActivity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			int i = 0;
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				allImageBeans.add(new AlbumImageShowBean(path + "/" + i));
				i++;
			}

			Log.e(T, "allImageBeans的文件数：" + allImageBeans.size());
			cursor.close();
		}
		// 已上传过的图片（绝对路径）：在路径备份记录中，备份成功并且类型要是照片的
		ArrayList<FileBean> allOperations = SysApp.getDbUtil()
				.queryFileByStatus(1005);
		if (allOperations != null) {
			for (FileBean fb : allOperations) {
				// Only records of backup type 1 and file type 4 feed the two filter lists.
				if (fb.getBackUpType() == 1
						&& fb.getFileType() == 4) {
					pathRecords.add(fb.getAbsPath());
					nameRecords.add(fb.getFileName());
				}
			}
		}
		Log.e(T, "上传过的文件数：" + pathRecords.size());
	}

	/***** 选择所有 </p> 通过更改所有数据源的值，再通知adapter更新缓存图片数据源 *****/
	public void selectAll(boolean select) {
		// Changes only the beans currently shown, that is, the filtered list.
		if (select) {
			// 全选
			Iterator<AlbumImageShowBean> iterator = imageBeans.iterator();
			while (iterator.hasNext()) {
				AlbumImageShowBean imageBean = iterator.next();
				imageBean.setChecked(true);
			}
		} else {
			// 取消所有
			Iterator<AlbumImageShowBean> iterator = imageBeans.iterator();
			while (iterator.hasNext()) {
				AlbumImageShowBean imageBean = iterator.next();
				imageBean.setChecked(false);
			}
		}
		// 更新菜单选中数据
		uiActivity.updateSelectNum();
		// 更新缓存图片数据源
		this.notifyDataSetChanged();
	}

	/******
	 * GridView 每个Item的viewHolder类 用于减少Item加载时间
	 ******/
	public static class MyGridViewHolder {
		public ImageView imageview_thumbnail;
		public ImageView ivChoose;
	}

	/*******
	 * 加载图片的异步任务 task初始化需要一个ImageView + 当前图片的路径 task主要任务是根据这两个有的参数 -->
	 * 1.根据路径加载出bitmap; 2.将ImageView显示为该bitmap
	 *******/
	class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * 当前图片的路径
		 */
		private String url = null;
		/**
		 * 弱引用的ImageView对象
		 */
		private final WeakReference<ImageView> imageViewReference;

		public AsyncLoadImageTask(ImageView imageview) {
			imageViewReference = new WeakReference<ImageView>(imageview);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bitmap = imageManager.getBitmapFromMemory(url);
			if (bitmap == null) {
				bitmap = imageManager.getBitmapFormDisk(url);
				if (bitmap != null) {
					imageManager.putBitmapToMemery(url, bitmap);
				} else {
					// 根据路径加载bitmap
					bitmap = BitmapUtilities.getBitmapThumbnail(url,
							ImageShowManager.bitmap_width,
							ImageShowManager.bitmap_height);

					if (bitmap != null && url != null) {
						imageManager.putBitmapToMemery(url, bitmap);
						imageManager.putBitmapToDisk(url, bitmap);
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 判断task是否被cancel掉
			if (isCancelled()) {
				result = null;
			}
			if (imageViewReference != null) {
				// If the view has been collected, getAsyncLoadImageTask(null) gives null and
				// nothing is drawn. Otherwise the bitmap is shown only while this task still owns
				// the view, so a cell recycled for another image keeps its newer load.
				ImageView imageview = imageViewReference.get();
				// 得到已经在执行加载任务的task
				AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
				// 进行判断，防止图片乱位
				if (this == loadImageTask) {
					// 将图片显示在该ImageView上
					imageview.setImageDrawable(null);
					imageview.setImageBitmap(result);
				}
			}
		}

	}

}
