/*
 * Backs a list view with the FileBean rows in cloudFilesFromWeb, and binds each row as either a
 * volume group header or a file row. The list is shared state: the setters, removals, the rename
 * and the status updates all change it and then call notifyDataSetChanged, and getView reads it
 * back when the list redraws. Selection changes post a CloudActivityEvent with tag 5001 on the
 * default EventBus, carrying the whole list. getView also records the last selected row it draws,
 * and renameFile later acts on that row, so a rename depends on a prior draw. Thumbnails for file
 * type 4 load through the shared Universal Image Loader singleton, from a local file, a remote
 * thumbnail URL or a play URL.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.FileIconBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.event.CloudActivityEvent;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.utils.NetUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.TimeUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows whose getItemViewType is 0 or more are drawn as group headers and cannot be clicked. Other
 * rows are file rows, whose layout depends on the fragment mode, the file type and the file
 * status.
 */
public class CloudFileListViewAdapter extends BaseAdapter {
    private final String T = "CloudFileListViewAdapter";
    private CommonLog log = LogFactory.createLog(T);
    /**
     * The library's process-wide singleton, the same instance that the ImageLoader.getInstance()
     * calls in getView return.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the constructor and used for every thumbnail: RGB_565 bitmaps, cached in
     * memory and on disk, with EXIF honoured and stretched to the view.
     */
    private DisplayImageOptions options;
    private ImageLoaderConfiguration config;
    private boolean isShowPath = false;
    /**
     * Maps a file status code to its label string, filled in the constructor; getView looks up
     * labels here for rows in a busy or failed state.
     */
    private Map<Integer, String> map = new HashMap<Integer, String>();
    /**
     * Position of the selected row that getView drew most recently, or -1 before any selected row
     * is drawn; renameFile edits the bean at this position.
     */
    private int renameFilePosition = -1;
    /**
     * Public and mutable; setDate with offset 0 replaces this reference with the caller's list, so
     * from then on the adapter and the caller share one list object.
     */
    public List<FileBean> cloudFilesFromWeb = new ArrayList<FileBean>();
    private File cacheDir = StorageUtils.getOwnCacheDirectory(SysApp.getAppContext(), "Cloud/imageloader/Cache");
    Context context;

    /**
     * Shared by every row's checkbox; the position comes from the tag that getView sets on each
     * bind, so a recycled checkbox always reports its current row.
     */
    private View.OnClickListener checkBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            selectItem(position);
        }
    };

    @Deprecated
    public void setShowPath(boolean b) {
        this.isShowPath = b;
    }

    /**
     * Toggles one bean's selection, then posts the whole list, not only the changed item, with tag
     * 5001 so listeners can recount selections, and finally redraws.
     */
    public void selectItem(int position) {
        FileBean fb = cloudFilesFromWeb.get(position);
        cloudFilesFromWeb.get(position).setSelected(!fb.isSelected());
        CloudActivityEvent cloudFileEvent = new CloudActivityEvent(cloudFilesFromWeb);
        cloudFileEvent.setEventTag(5001);
        EventBus.getDefault().post(cloudFileEvent);
        notifyDataSetChanged();
    }

    /**
     * Set in the constructor and used by getView for both row layouts.
     */
    LayoutInflater inflater = null;

    /**
     * Selecting all sets selection only on beans with status 0 and clears it on every other bean,
     * so busy rows never join a bulk selection; deselecting clears every bean. Posts the same 5001
     * event as selectItem.
     */
    public void setSelectAll(boolean b) {
        if (b) {
            for (FileBean fb : cloudFilesFromWeb) {
                if (fb.getFileStatus() == 0) {// only items in normal status can be selected
                    fb.setSelected(true);
                } else {
                    fb.setSelected(false);
                }
            }
        } else {
            for (FileBean fb : cloudFilesFromWeb) {
                fb.setSelected(false);
            }
        }
        CloudActivityEvent cloudFileEvent = new CloudActivityEvent(cloudFilesFromWeb);
        cloudFileEvent.setEventTag(5001);
        EventBus.getDefault().post(cloudFileEvent);
        notifyDataSetChanged();
    }

    /**
     * Clears the list in place, so a list handed in through setDate with offset 0 is emptied for
     * its caller too.
     */
    public void clearDate() {
        cloudFilesFromWeb.clear();
        notifyDataSetChanged();
    }

    /**
     * Removal relies on FileBean equality, so it matches whatever equals the bean defines.
     */
    public void removeFiles(List<FileBean> files) {
        cloudFilesFromWeb.removeAll(files);
        notifyDataSetChanged();
    }


    /**
     * When false, getView neither loads a thumbnail nor sets a type icon for file type 4 rows.
     */
    private boolean isLoadImg = true;

    public void removeFile(FileBean file) {
        cloudFilesFromWeb.remove(file);
        notifyDataSetChanged();
    }

    /**
     * Renames the bean at renameFilePosition and rewrites the last path segment. Example:
     * sourcePath "/a/b/old.txt" with name "new.txt" keeps "/a/b/" (up to and including the last
     * slash) and gives "/a/b/new.txt". With no slash, lastIndexOf gives -1, the prefix is empty
     * and the path becomes just the name.
     */
    public void renameFile(String name) {
        cloudFilesFromWeb.get(renameFilePosition).setFileName(name);
        String path = cloudFilesFromWeb.get(renameFilePosition).getSourcePath();
        path = path.substring(0, path.lastIndexOf("/")+1);
        path+=name;
        cloudFilesFromWeb.get(renameFilePosition).setSourcePath(path);
        notifyDataSetChanged();
    }

    /**
     * Copies statuses onto the shown beans by matching source path; every pair is compared, so
     * when several entries share a path the last one in files wins. It redraws even when nothing
     * matched.
     */
    public void recordOperatingFileStatus(List<FileBean> files) {
        for (FileBean file : cloudFilesFromWeb) {
            for (FileBean operationFile : files) {
                if (file.getSourcePath().equals(operationFile.getSourcePath())) {
                    file.setFileStatus(operationFile.getFileStatus());
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setLoadImg(boolean isLoadImg) {
        this.isLoadImg = isLoadImg;
    }

    /**
     * Applies a heartbeat list of operating files. A shown bean that matches by path takes the
     * heartbeat status unless that status is 1002, 1004 or 1006. Example: a bean in 1016 that is
     * absent from files is removed, while the same bean still present is kept. It redraws only
     * when a status changed or a bean was removed.
     */
    public void updataOperFileStatus(List<FileBean> files) {

        boolean isFilesHadChange = false;
        List<FileBean> delFiles = new ArrayList<FileBean>();
        for (int i = 0; i < cloudFilesFromWeb.size(); i++) {
            FileBean cloudFile = cloudFilesFromWeb.get(i);
            boolean isOperationEnd = true;
            for (FileBean heartBeatFile : files) {
                if (cloudFile.getSourcePath().equals(heartBeatFile.getSourcePath())) {
                    isOperationEnd = false;
                    if (cloudFile.getFileStatus() != heartBeatFile.getFileStatus()
                            && heartBeatFile.getFileStatus() != 1002
                            && heartBeatFile.getFileStatus() != 1004
                            && heartBeatFile.getFileStatus() != 1006) {
                        cloudFile.setFileStatus(heartBeatFile.getFileStatus());
                        cloudFilesFromWeb.set(i, cloudFile);
                        isFilesHadChange = true;
                    }
                }
            }
            // moving/deleting files that no longer appear in the heartbeat are finished and removed
            if ((cloudFile.getFileStatus() == 1016
                    || cloudFile.getFileStatus() == 1015) && isOperationEnd) {
                delFiles.add(cloudFile);
            }
        }
        // Beans are removed after the index loop, since removing inside it would shift later
        // indices and skip beans.
        if (delFiles.size() > 0) {
            isFilesHadChange = true;
            cloudFilesFromWeb.removeAll(delFiles);
        }
        if (isFilesHadChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a new list, but it holds the same bean objects, so changes to them show in the
     * adapter.
     */
    public List<FileBean> getSelectAllFiles() {
        List<FileBean> selectFiles = new ArrayList<FileBean>();
        for (FileBean file : cloudFilesFromWeb) {
            if (file.isSelected()) {
                selectFiles.add(file);
            }
        }
        return selectFiles;
    }

    /**
     * Builds the image options and the status label map; it needs a context that can resolve the
     * string resources.
     */
    public CloudFileListViewAdapter(Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        // Each status code is keyed to one label resource; getView looks up these labels by the
        // bean's status.
        map.put(1002,
                context.getString(R.string.downing));
        map.put(1004,
                context.getString(R.string.downFail));
        map.put(1006,
                context.getString(R.string.downEnd));
        map.put(1001,
                context.getString(R.string.uping));
        map.put(1003,
                context.getString(R.string.upFail));
        map.put(1016,
                context.getString(R.string.moving));
        map.put(1019,
                context.getString(R.string.move_fail));
        map.put(1015,
                context.getString(R.string.deleting));
        map.put(1018,
                context.getString(R.string.delete_fail));
    }


    @Override
    public int getCount() {
        // Guards against a null list, which setDate could store if given null with offset 0.
        int size = 0;
        if (cloudFilesFromWeb != null) {
            size = cloudFilesFromWeb.size();
        }
        return size;
    }

    /**
     * Counts beans of file type 0, scanning the whole list on each call.
     */
    public int getFolderCount() {
        int count = 0;
        for (FileBean fb : cloudFilesFromWeb) {
            if (fb.getFileType() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts beans of file type 5, the type that getView draws with a free / total size line.
     */
    public int getVolumeCount() {
        int count = 0;
        for (FileBean fb : cloudFilesFromWeb) {
            if (fb.getFileType() == 5) {
                count++;
            }
        }
        return count;
    }

    @Override
    public FileBean getItem(int position) {
        return cloudFilesFromWeb.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift whenever items are removed or inserted.
        return position;
    }

    /**
     * Uses the bean's volume type as the view type: setVolumeDate marks header beans with 0 or 1
     * and sets -1 on the volumes under them.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getVolumeType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Header rows (view type 0 or more) are disabled, so they take no clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        if (getItemViewType(position) >= 0) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Header rows ignore convertView and inflate a fresh layout each time, so a recycled file
        // row is never reused as a header.
        if (getItemViewType(position) >= 0) {
            // volume group header rows are always inflated anew
            VolumeTagHolder volumeTagHolder = new VolumeTagHolder();
            v = inflater.inflate(R.layout.file_listview_volume_type_item, null);
            volumeTagHolder.tag = (TextView) v.findViewById(R.id.volume_type);
            v.setTag(volumeTagHolder);
            // View type 0 shows R.string.hard_drives; any other header type shows
            // R.string.u_drives.
            if (getItemViewType(position) == 0) {
                volumeTagHolder.tag.setText(R.string.hard_drives);
            } else {
                volumeTagHolder.tag.setText(R.string.u_drives);
            }
            volumeTagHolder.tag.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            ViewHolder viewHolder;
            // Views are looked up once per inflated row and cached in the tag; recycled rows reuse
            // the holder.
            if (v == null) {
                viewHolder = new ViewHolder();
                v = inflater.inflate(R.layout.file_listview_item, null);
                viewHolder.showLayout = (LinearLayout) v.findViewById(R.id.visi_layout);
                viewHolder.tvFileName = (TextView) v.findViewById(R.id.folder_text);
                viewHolder.ivFileIcon = (ImageView) v.findViewById(R.id.folder);
                viewHolder.ivFileIconDefault = (ImageView) v.findViewById(R.id.default_ic);
                viewHolder.tvFilePath = (TextView) v.findViewById(R.id.folder_path);
                viewHolder.tvUpdateTime = (TextView) v.findViewById(R.id.update_time);
                viewHolder.ll_size_path_time = (LinearLayout) v.findViewById(R.id.ll_size_path_time);
                viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                viewHolder.checkBox.setOnClickListener(checkBoxClick);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            // Resets the background on every bind, because recycled rows may still carry another
            // row's look.
            v.setBackgroundResource(R.drawable.xml_listview_item_bg);
            final FileBean cloudFile = cloudFilesFromWeb.get(position);
            String filename = cloudFile.getFileName();
            // The icon's tag takes the raw file name before the empty-name fallback below replaces
            // the display text.
            viewHolder.ivFileIcon.setTag(filename);
            viewHolder.ivFileIconDefault.setTag(position);
            int status = cloudFile.getFileStatus();
            // An empty or null name is shown as R.string.myCloud.
            if (TextUtils.isEmpty(filename)) {
                filename = context.getString(R.string.myCloud);
            }
            viewHolder.checkBox.setTag(position);
            boolean isSelected = cloudFile.isSelected();

            viewHolder.checkBox.setChecked(isSelected);
            // Drawing a selected row records its position for renameFile and highlights its inner
            // layout.
            if (isSelected) {
                renameFilePosition = position;
                viewHolder.showLayout.setBackgroundColor(context.getResources().getColor(R.color.listview_item_down_color));
            }
            int fileType = cloudFile.getFileType();
            // Outside the public and private modes the details line is always shown: the source
            // path for type 0, or the update time and the formatted size for other types.
            if (!CloudFragmentModeEnums.isPublic() && !CloudFragmentModeEnums.isPrivate()) {
                viewHolder.ll_size_path_time.setVisibility(View.VISIBLE);
                if (fileType == 0) {
                    viewHolder.tvFilePath.setText(cloudFile.getSourcePath());
                    viewHolder.tvUpdateTime.setText("");
                } else {
                    viewHolder.ll_size_path_time.setVisibility(View.VISIBLE);
                    viewHolder.tvUpdateTime.setText(TimeUtil.timeFormat("yyyy-MM-dd HH:mm:ss", cloudFile.getUpdateTime()));
                    viewHolder.tvFilePath.setText(StringUtil.getSuitByteUnit(cloudFile.getFileSize()));
                }
            } else {
                // In public or private mode a type 0 row with status 0 hides its details and shows
                // its checkbox; any other status shows the status label and hides the checkbox.
                if (fileType == 0) {
                    if (status == 0) {
                        viewHolder.ll_size_path_time.setVisibility(View.GONE);
                        viewHolder.tvFileName.setGravity(Gravity.CENTER_VERTICAL);
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.tvFileName.setGravity(Gravity.BOTTOM);
                        viewHolder.ll_size_path_time.setVisibility(View.VISIBLE);
                        viewHolder.tvFilePath.setText(map.get(cloudFile.getFileStatus()));
                        viewHolder.tvUpdateTime.setText("");
                        viewHolder.checkBox.setVisibility(View.GONE);
                    }
                } else if (fileType == 5) {
                    viewHolder.tvFileName.setGravity(Gravity.BOTTOM);
                    viewHolder.ll_size_path_time.setVisibility(View.VISIBLE);
                    viewHolder.tvFilePath.setText(StringUtil.getSuitByteUnit(cloudFile.getFreeSize()) + " / " + StringUtil.getSuitByteUnit(cloudFile.getFileSize()));
                    viewHolder.tvUpdateTime.setText("");
                    viewHolder.checkBox.setVisibility(View.GONE);
                } else {
                    viewHolder.ll_size_path_time.setVisibility(View.VISIBLE);
                    viewHolder.tvUpdateTime.setText(TimeUtil.timeFormat("yyyy-MM-dd HH:mm:ss", cloudFile.getUpdateTime()));
                    // These statuses replace the size with the status label and hide the checkbox;
                    // any other status shows the size and a checkbox.
                    if (status == 1018
                            || status == 1019
                            || status == 1016
                            || status == 1015
                            || status == 1021
                            || status == 1020) {
                        viewHolder.tvFilePath.setText(map.get(cloudFile.getFileStatus()));
                        viewHolder.checkBox.setVisibility(View.GONE);
                    } else {
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                        viewHolder.tvFilePath.setText(StringUtil.getSuitByteUnit(cloudFile.getFileSize()));
                    }
                }
            }
            viewHolder.tvFileName.setText(filename);

            // The hash names the local thumbnail file below.
            String hashcode = cloudFile.getStrHashcode();
            // The default icon stays visible for type 4 until a load succeeds; the load listeners
            // show or hide it.
            if (fileType == 4) {
                viewHolder.ivFileIconDefault.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivFileIconDefault.setVisibility(View.INVISIBLE);
            }

            if (fileType == 4 && isLoadImg) {
                if (CloudFragmentModeEnums.isPublic()) {
                    // In public mode the image loads only when NetUtil.getAPNType returns 1;
                    // otherwise the type icon is shown instead.
                    if (NetUtil.getAPNType(context) == 1) {
                        final ViewHolder holder = viewHolder;
                        // The play URL arrives in a callback, so the holder is captured. A load
                        // already running for the same URI is not started again.
                        StringUtil.getPlayUrl(cloudFile, new StringUtil.IListenerDownLoadUrl() {
                            @Override
                            public void onListenerDownLoadUrl(String downloadUrl) {
                                String path = ImageLoader.getInstance().getLoadingUriForView(holder.ivFileIcon);
                                if (path == null || (path != null && !path.equals(downloadUrl))) {
                                    ImageLoader.getInstance().displayImage(downloadUrl, holder.ivFileIcon, options, new LoadListener(holder));
                                }
                            }
                        });

                    } else {
                        viewHolder.ivFileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        viewHolder.ivFileIcon.setImageResource(FileIconBean.getFileIcon(fileType));
                    }

                } else {
                    // Example: a hash "abc" gives LOCAL_THUMB_DIR/abc.zpng; when that file exists
                    // it is shown and no network request is made.
                    String thumbPath = SysApp.LOCAL_THUMB_DIR + File.separator + hashcode + ".zpng";
                    File thumbFile = new File(thumbPath);
                    if (thumbFile.exists()) {
                        imageLoader.displayImage("file://" + thumbPath, viewHolder.ivFileIcon, options, new LoadListener(viewHolder));
                    } else {
                        String path = ImageLoader.getInstance().getLoadingUriForView(viewHolder.ivFileIcon);
                        if (path == null || (path != null && !path.equals(cloudFile
                                .getThumbnailsUrl()))) {
                            final ViewHolder holder = viewHolder;
                            // The remote thumbnail URL comes from RequestManager.getThumbImgUrl. A
                            // failed load shows the default icon and may retry with the play URL.
                            ImageLoader.getInstance().displayImage(RequestManager.getThumbImgUrl(cloudFile.getThumbnailsUrl()), viewHolder.ivFileIcon, options, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    holder.ivFileIconDefault.setVisibility(View.VISIBLE);
                                    // on wifi, fall back to loading the full image
                                    if (NetUtil.getAPNType(context) == 1) {
                                        StringUtil.getPlayUrl(cloudFile, new StringUtil.IListenerDownLoadUrl() {
                                            @Override
                                            public void onListenerDownLoadUrl(String downloadUrl) {
                                                if(downloadUrl.startsWith("/storage/")){
                                                    downloadUrl = "file://"+downloadUrl;
                                                }
                                                String path = ImageLoader.getInstance().getLoadingUriForView(holder.ivFileIcon);
                                                if (path == null || (path != null && !path.equals(downloadUrl))) {
                                                    imageLoader.displayImage(downloadUrl, holder.ivFileIcon, options, new LoadListener(holder));
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    holder.ivFileIconDefault.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        }
                    }
                }
            } else {
                // File types other than 4 always get their static type icon, drawn centred inside
                // the view.
                if (fileType != 4) {
                    viewHolder.ivFileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    viewHolder.ivFileIcon.setImageResource(FileIconBean.getFileIcon(fileType));
                }
            }

            // This runs last. Rows in status 1015 or 1016 and volumes keep the checkbox's space but
            // hide it (INVISIBLE). With no account it is removed from the layout (GONE). Otherwise
            // public and private modes keep the visibility chosen by the branches above.
            if (status == 1015 || status == 1016 || fileType == 5) {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            } else {
                if (SysApp.isWithoutAccount) {
                    viewHolder.checkBox.setVisibility(View.GONE);
                } else if (!CloudFragmentModeEnums.isPublic() && !CloudFragmentModeEnums.isPrivate()) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
            }
        }
        return v;
    }

    /**
     * Shows the default icon when a load fails and hides it when one completes. It holds the
     * holder it was given, so it changes whatever row that holder is drawing when the callback
     * runs.
     */
    class LoadListener implements ImageLoadingListener {
        ViewHolder viewHolder;

        public LoadListener(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            viewHolder.ivFileIconDefault.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            viewHolder.ivFileIconDefault.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    }


    /**
     * Kept between setVolumeDate calls so that later pages add to the groups built from earlier
     * ones.
     */
    List<FileBean> hardDrives = new ArrayList<FileBean>();
    List<FileBean> uDrives = new ArrayList<FileBean>();

    /**
     * An offset of 0 keeps the caller's list itself, not a copy; any other offset appends to the
     * current list.
     */
    public void setDate(List<FileBean> cloudFiles, int offset) {
        if (offset == 0) {
            cloudFilesFromWeb = cloudFiles;
        } else {
            cloudFilesFromWeb.addAll(cloudFiles);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a grouped list: a hard-drive header and its volumes, then a U-drive header and its
     * volumes. Volumes of any other type are dropped. An offset of 0 starts the groups anew; any
     * other offset adds a further page of volumes to them.
     */
    public void setVolumeDate(List<FileBean> cloudFiles, int offset) {
        if (offset == 0) {
            hardDrives.clear();
            uDrives.clear();
        }
        for (FileBean file : cloudFiles) {
            if (file.getVolumeType() == 0) {
                // Setting -1 marks the bean as a volume row, not a header. A second call with the
                // same beans drops them, since their type is no longer 0 or 1.
                file.setVolumeType(-1);
                hardDrives.add(file);
            } else if (file.getVolumeType() == 1) {
                file.setVolumeType(-1);
                uDrives.add(file);
            }
        }
        // The shown list is rebuilt from the two groups, and if it is a list handed in by setDate,
        // the caller's list is cleared and refilled too.
        cloudFilesFromWeb.clear();
        // each non-empty group is preceded by a header item carrying the group's volume type
        if (hardDrives.size() > 0) {
            // The header is an otherwise empty bean; only its volume type is set, and getView
            // reads only that.
            FileBean hardDriveTag = new FileBean();
            hardDriveTag.setVolumeType(0);
            cloudFilesFromWeb.add(hardDriveTag);
            cloudFilesFromWeb.addAll(hardDrives);
        }
        if (uDrives.size() > 0) {
            FileBean uDriveTag = new FileBean();
            uDriveTag.setVolumeType(1);
            cloudFilesFromWeb.add(uDriveTag);
            cloudFilesFromWeb.addAll(uDrives);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made by the caller act on the adapter's data without a
     * redraw.
     */
    public List<FileBean> getDate() {
        return cloudFilesFromWeb;
    }


    /**
     * Holds the header label of a header row, attached as the row's tag.
     */
    private static class VolumeTagHolder {
        TextView tag;
    }

    /**
     * Caches one file row's views so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView ivFileIcon, ivFileIconDefault;
        LinearLayout visi_layout;
        TextView tvFileName, tvFilePath, tvUpdateTime;
        LinearLayout ll_size_path_time;
        CheckBox checkBox;
        LinearLayout showLayout;
    }

}
