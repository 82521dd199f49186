/*
 * Backs a grid of media or folder tiles built from AutoUpLoadFolderBean items, each a square whose
 * side is worked out from the screen width. In media mode each tile's thumbnail is loaded off the
 * UI thread by an AsyncLoadImageTask. The task checks the memory cache, then the disk cache, then
 * builds a thumbnail and stores it in both. The ImageView holds a LoadingDrawable that points back
 * to its task, so a recycled view can cancel a stale load and a late result is dropped. In folder
 * mode tiles show the bean's own bitmap and a name/count label instead. Selected items are kept as
 * a list of paths, toggled by setChickPosititon and cleared when the list is replaced.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.AutoUpLoadFolderBean;
import com.evvevex.cloudstorage.managers.ImageShowManager;
import com.evvevex.cloudstorage.utils.BitmapUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NoteSelectMediaAdapter extends BaseAdapter {

	private List<AutoUpLoadFolderBean> folderBeans = new ArrayList<AutoUpLoadFolderBean>();
	private LayoutInflater mInflater;
	private ImageShowManager imageManager;
	/**
	 * Selection is tracked by path, not position, so it survives view recycling, and beans sharing
	 * a path select together.
	 */
	private ArrayList<String> clickMediasName = new ArrayList<String>();
	private Bitmap iconBitmap;
	/**
	 * Switches getView between folder tiles (preset bitmap, label, no video badge) and media tiles
	 * (async thumbnail, checkbox).
	 */
	private boolean isFolder =false;
	private int itemWidth = 0;

	public NoteSelectMediaAdapter(Context ctx,
			List<AutoUpLoadFolderBean> folderBeans) {
		this.folderBeans = folderBeans;
		mInflater = LayoutInflater.from(ctx);
		imageManager = ImageShowManager.from(ctx, 300, 300);
		iconBitmap = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.image_loading_drawable);
		// Screen width minus two gallery margins and five spacings, split into four; e.g. 1080 px,
		// margin 20, spacing 8 gives (1080 - (40 + 40)) / 4 = 250 px per side.
		itemWidth = (int) ((getScreenWidth(ctx) - (ctx.getResources()
				.getDimension(R.dimen.note_book_check_media_gallery_margin) * 2 + ctx
				.getResources().getDimension(
						R.dimen.note_book_check_media_spacing) * 5)) / 4);

	}

	/**
	 * Returns the width in pixels of the default display for its current orientation.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		return display.getWidth();
	}
	/**
	 * Returns true when the caller should start a new load: no task is bound to the view, or the
	 * bound task is for another path and is cancelled. The task's url is only set once
	 * doInBackground runs, so a task that has not started yet has a null url and is cancelled and
	 * replaced even for the same path.
	 */
	private boolean cancelPotentialLoad(String url, ImageView imageview) {
		boolean result = true;
		AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
		if (loadImageTask != null) {
			String bitmapUrl = loadImageTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				loadImageTask.cancel(true);
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Any load that starts after this call sees imageManager as null and produces no bitmap.
	 */
	public void dispose() {
		folderBeans.clear();
		folderBeans = null;
		imageManager = null;
	}

	/**
	 * Follows the view's LoadingDrawable back to its task; returns null if the drawable is
	 * something else or the weakly held task has been collected.
	 */
	private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
		if (imageview != null) {
			Drawable drawable = imageview.getDrawable();
			if (drawable instanceof LoadingDrawable) {
				LoadingDrawable loadedDrawable = (LoadingDrawable) drawable;
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
	}

	/**
	 * The view is held weakly so a pending load does not keep a scrolled-away tile alive; the
	 * execute parameter is ignored in favour of bean.path.
	 */
	class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private String url = null;
		private AutoUpLoadFolderBean bean = null;
		private final WeakReference<ImageView> imageViewReference;

		public AsyncLoadImageTask(ImageView imageview, AutoUpLoadFolderBean bean) {
			imageViewReference = new WeakReference<ImageView>(imageview);
			this.bean = bean;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Reads the field once into a local, so a dispose() during the load cannot null it
			// between the checks below.
			final ImageShowManager imageManager = NoteSelectMediaAdapter.this.imageManager;
			if (imageManager == null) {
				return null;
			}

			url = bean.path;
			Bitmap bitmap = imageManager.getBitmapFromMemory(url);
			// Memory miss falls through to the disk cache, and a disk hit is copied into memory
			// for the next bind.
			if (bitmap == null) {
				bitmap = imageManager.getBitmapFormDisk(url);
				if (bitmap != null) {
					if (imageManager != null) {
						imageManager.putBitmapToMemery(url, bitmap);
					}
				} else {
					// Nothing cached: a thumbnail is generated, for videos from a frame and for
					// other types by BitmapUtil at the manager's target size.
					if (bean.type.equals("video")) {
						bitmap = ThumbnailUtils.createVideoThumbnail(url,
								MediaStore.Images.Thumbnails.MICRO_KIND);
						Matrix matrix = new Matrix();
                    if (bitmap != null) {
                    // Scales both axes by the same factor so the width becomes bitmap_width; a
                    // thumbnail half that wide is doubled on both sides, keeping its aspect ratio.
                    float scaleWidht = ((float) ImageShowManager.bitmap_width / bitmap.getWidth());
						float scaleHeight = scaleWidht;
						matrix.postScale(scaleWidht, scaleHeight);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
								.getWidth(), bitmap.getHeight(), matrix, true);
					}
					} else {
						bitmap = BitmapUtil.getBitmapThumbnail(url,
								ImageShowManager.bitmap_width,
								ImageShowManager.bitmap_height);
					}
				// Only freshly generated bitmaps reach here, and they are cached in both memory
				// and disk.
				if (bitmap != null && url != null) {
					if (imageManager != null) {
						imageManager.putBitmapToMemery(url, bitmap);
						imageManager.putBitmapToDisk(url, bitmap);
					}
				}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// A cancelled task still reaches the view check below, passing a null bitmap.
				if (isCancelled()) {
					bitmap = null;
				}
				if (imageViewReference != null) {
					ImageView imageview = imageViewReference.get();
					AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
					// Applies the result only if the view still carries this task's drawable; a
					// recycled view now bound to another task is left alone.
					if (this == loadImageTask) {
						imageview.setImageDrawable(null);
						imageview.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Placeholder drawable showing the loading icon that also lets a view find the task loading
	 * into it.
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
	 * v must be a view returned by getView, since its tag is read as a ViewHolder; toggles the
	 * path in or out of the selection and repaints that one checkbox without a full refresh.
	 */
	public void setChickPosititon(int position, View v) {

		String path = folderBeans.get(position).path;
		ViewHolder holder = (ViewHolder) v.getTag();
		boolean isExist = false;
		for (String selectedPath : clickMediasName) {
			if (selectedPath.equals(path)) {
				isExist = true;
			}
		}
		if (isExist) {
			// Removes only the first matching entry.
			clickMediasName.remove(path);
			holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_unselect);
		} else {
			clickMediasName.add(path);
			holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_select);
		}
	}

	@Override
	public int getCount() {
		// After dispose() the list is null, so the count falls to 0.
		return folderBeans == null ? 0 : folderBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return folderBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.select_folder_item, null);
			RelativeLayout itemRelative = (RelativeLayout) convertView
					.findViewById(R.id.select_folder);
			// Fixed square size from the constructor's computation, set only when a view is first
			// inflated.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
			params.gravity = Gravity.CENTER;
			itemRelative.setLayoutParams(params);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final AutoUpLoadFolderBean bean = folderBeans.get(position);
		boolean isSelect = false;
		for (String selectedPath : clickMediasName) {
			if (selectedPath.equals(bean.path)) {
				isSelect = true;
				break;
			}
		}
		// The video badge is hidden in folder mode even when the bean's type is video.
		if ("video".equals(bean.type) && !isFolder) {
			holder.icVideo.setVisibility(View.VISIBLE);
		} else {
			holder.icVideo.setVisibility(View.GONE);
		}
		if (isSelect) {
			holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_select);
		} else {
			// Folder tiles that are not selected show an empty background instead of an unselected
			// checkbox.
			if(isFolder){
				holder.mCheckBox.setBackgroundResource(R.drawable.a_empty);
			}else{
				holder.mCheckBox.setBackgroundResource(R.drawable.select_folder_unselect);
			}
			
		}
		// Resets a recycled view's picture before it is replaced, so the previous item's image
		// does not linger.
		holder.imageView.setImageResource(R.drawable.image_loading_drawable);

		if (isFolder) {
			holder.imageView.setImageBitmap(bean.bitmap);
			holder.tvFileNum.setText(bean.foldername + "/" + bean.count);
			holder.tvFileNum.setVisibility(View.VISIBLE);
		} else {
			holder.tvFileNum.setVisibility(View.GONE);
			// A new task is started only when cancelPotentialLoad allows it; a load already
			// running for this path is left to finish into the same view.
			if (cancelPotentialLoad(bean.path, holder.imageView)) {
				AsyncLoadImageTask task = new AsyncLoadImageTask(
						holder.imageView, bean);
				LoadingDrawable loadingdrawable = new LoadingDrawable(task);
				holder.imageView.setImageDrawable(loadingdrawable);
				task.execute(bean.path);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView imageView;
		TextView tvFileNum;
		ImageView mCheckBox;
		ImageView icVideo;

		private ViewHolder(View view) {
			imageView = (ImageView) view.findViewById(R.id.first_photo);
			tvFileNum = (TextView) view.findViewById(R.id.file_num);
			mCheckBox = (ImageView) view.findViewById(R.id.cb_select_folder);
			icVideo = (ImageView) view.findViewById(R.id.ic_video);
		}
	}

	public void setIsFolder(boolean isFolder){
		this.isFolder = isFolder;
	}
	
	public void updateListBeans(List<AutoUpLoadFolderBean> folderBeans) {
		
		// Replacing the list drops every selection, since old paths may not exist in the new list.
		this.folderBeans = folderBeans;
		clickMediasName.clear();
		notifyDataSetChanged();
		
	}

	/**
	 * Returns the live selection list, not a copy; changes by the caller affect the adapter.
	 */
	public ArrayList<String> getClickMediaList() {
		return clickMediasName;
	}

}
