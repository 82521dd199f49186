/*
 * Lists the files of one share, under a header row that shows who shared it and the share
 * description from ShareFilesBean. Row 0 is always the header, and row n shows shareFiles entry
 * n-1. getCount therefore adds one for the header, but returns 0 when there are no files at all.
 * Checking a row flips the bean's selected flag and adds the bean to selectFiles or removes it,
 * and getSelectFiles hands that list to callers; a new check is refused once it holds 10. Picture
 * rows load a thumbnail URL on demand and may retry with a download URL when that fails.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.utils.ImageUtils;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class LookShareFileListAdapter extends BaseAdapter {
    private final String T = "AlbumListViewAdapter";
    private CommonLog log = LogFactory.createLog();
    private FileBean fb = new FileBean();
	private LayoutInflater inflater = null;
    private List<FileBean> shareFiles = new ArrayList<FileBean>(); // 共享文件列表
	private ShareFilesBean shareFileInfo = new ShareFilesBean();
    /**
     * Kept in the order the files were checked, and it holds the same bean objects as shareFiles.
     */
    private List<FileBean> selectFiles = new ArrayList<FileBean>(); // 用于记录checkbox被选中的文件信息
    private Activity mActivity;
    private DisplayImageOptions options;
   
    public LookShareFileListAdapter(Activity activity) {
        mActivity = activity;
		inflater = LayoutInflater.from(mActivity);
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.img_photo)
                .showImageForEmptyUri(R.drawable.img_photo)
                .showImageOnFail(R.drawable.img_photo).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
    }

	class ViewHolder {
		ImageView file_img; // 文件的显示图片
		ImageView folder; // 文件夹的显示图片
		TextView file_name; // 文件的文件名
        TextView create_time;
		TextView username;
		TextView bt_del;
		CheckBox checkBox;
	}

	private class HeaderHolder { // 文件列表头部
		ImageView user_img; // 用户的头像
		TextView nickname; // 用户的呢称
		TextView describer; // 分享描述
	}

    @Override
    public int getCount() {
        int fileCount = shareFiles == null ? 0 : shareFiles.size();
        // For example, 3 files give 4 rows, the header plus three file rows; an empty list gives 0
        // rows, so no header appears on its own.
        return fileCount == 0 ? 0 : fileCount + 1;
    }

    @Override
    public FileBean getItem(int position) {
        // Takes an index into shareFiles, not a row number; getView passes position - 1.
        return shareFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	public List<FileBean> getSelectFiles() {
		return selectFiles;
	}

	public List<FileBean> getData() {
		return shareFiles;
	}

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
		HeaderHolder headerHolder = null;

		// 头部与文件条目布局不同，每次都重新创建视图
		if (position == 0) { // header 头部的视图
			headerHolder = new HeaderHolder();
			contentView = inflater.inflate(R.layout.share_file_list_header,
					null);
			headerHolder.user_img = (ImageView) contentView
					.findViewById(R.id.user_img);
			headerHolder.describer = (TextView) contentView
					.findViewById(R.id.description);
			headerHolder.nickname = (TextView) contentView
					.findViewById(R.id.nickname);
			contentView.setTag(headerHolder);

			// A null or empty description hides that line; otherwise the text is shown after the
			// R.string.description_text prefix.
			String description = shareFileInfo.getDescription();
			if (TextUtils.isEmpty(description)) {
				headerHolder.describer.setVisibility(View.GONE);
			} else {
				headerHolder.describer.setText(mActivity
					.getString(R.string.description_text)
					+ description);
				headerHolder.describer.setVisibility(View.VISIBLE);
			}
			headerHolder.nickname.setText(shareFileInfo.getFromUser());
		ImageUtils.setHeadImg(shareFileInfo.getFromFigure(), headerHolder.user_img);

		} else { // 共享文件列表的视图
			final ViewHolder holder;
            holder = new ViewHolder();
			contentView = inflater.inflate(R.layout.look_share_file_list_item, null);
			holder.file_img = (ImageView) contentView.findViewById(R.id.file_img);
			holder.file_name = (TextView) contentView.findViewById(R.id.file_name);
			holder.checkBox = (CheckBox) contentView.findViewById(R.id.checkBox);
			// The listener captures this row's position. Because no row view is reused, each
			// checkbox stays tied to its own row.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A checked file is unchecked and dropped from selectFiles. If 10 files are
					// already held, a new check is undone: the box is unchecked again and the
					// downMaxSize toast is shown. Otherwise the file is marked and appended.
					if (getItem(position - 1).isSelected()) {
						shareFiles.get(position - 1).setSelected(false);
						selectFiles.remove(shareFiles.get(position - 1));
						} else if (selectFiles.size() >= 10) {
						shareFiles.get(position - 1).setSelected(false);
						((CheckBox) v).setChecked(false);
						ToastUtil.TextToast(mActivity, mActivity.getString(R.string.downMaxSize), 2000);
					} else {
						shareFiles.get(position - 1).setSelected(true);
						selectFiles.add(shareFiles.get(position - 1));
					}
				}
			});
			contentView.setTag(holder);
			final FileBean file = getItem(position - 1);
			String fileName = file.getFileName();
			holder.file_name.setText(fileName);
			
            int fileType = file.getFileType();
			holder.file_img.setImageResource(FileIconBean.getFileIcon(fileType));
			
			// Rows of file type 0 get an invisible checkbox, which takes no taps, so those files
			// never enter selectFiles.
			if (fileType == 0) {
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
				// The box is set from the bean, so a rebuilt row shows the state chosen earlier.
				holder.checkBox.setChecked(file.isSelected());
			}
			
			if (fileType == 4) { // 显示图片文件的缩略图
				holder.file_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The thumbnail URL comes back through a callback. The image is then loaded into
                // the ImageView handed back with it, using the options built in the constructor.
                StringUtil.getThumbnailUrl(file, holder.file_img,
                        new StringUtil.IListenerThumbnailUrl() {
                            @Override
                            public void onListenerDownLoadUrl(String url,
                                    ImageView imageview) {
                                ImageLoader.getInstance().displayImage(url, imageview, options,
                                        new ImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String imageUri, View view) {
                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                // After a failed thumbnail load, and only when
                                                // NetUtil reports network type 1, a download URL is
                                                // fetched for the file and loaded into the same
                                                // image view instead.
                                                if (NetUtil.getAPNType(mActivity) == 1) {
                                                    StringUtil.getPlayUrl(file, new StringUtil.IListenerDownLoadUrl() {
                                                        @Override
                                                        public void onListenerDownLoadUrl(String downloadUrl) {
                                                            ImageLoader.getInstance().displayImage(downloadUrl, holder.file_img, options, null);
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
                        });
			}

			contentView.setBackgroundResource(R.drawable.xml_listview_item_bg);
		}
        return contentView;
	}

	/**
     * 给adapter 设置数据
	 */
    public void setData(List<FileBean> sourceBeans) {
        // Replaces the contents rather than the list, so a list obtained from getData keeps seeing
        // the current files; selectFiles is not cleared here.
        if (shareFiles != null) {
            shareFiles.clear();
        }
        shareFiles.addAll(sourceBeans); // 给shareFiles 添加数据
        this.notifyDataSetChanged();
    }

	/**
     * 为adapter 追加数据
	 */
	public void updataDate(List<FileBean> fileList) {
		// Appends without touching any selection, so files that were checked earlier stay in
		// selectFiles.
		shareFiles.addAll(fileList);
		notifyDataSetChanged();
	}

	/**
     * 设置分享文件 描述 等信息
	 */
	public void setFileInfo(ShareFilesBean info) {
		// Triggers no redraw here; the header picks up the new info on the next getView, for
		// example after setData.
		shareFileInfo = info;
	}

	/**
     * 取消所有文件的选中状态
	 */
    public void clearSelectState() {
        // Only the flags on the beans are reset; selectFiles keeps its entries.
        for (FileBean fileBean : shareFiles) {
			if (fileBean.isSelected()) {
				fileBean.setSelected(false);
			}
		}
        this.notifyDataSetChanged();
	}

}
