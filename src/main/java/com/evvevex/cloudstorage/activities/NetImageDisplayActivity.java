/*
 * Shows one cloud file's image full screen in a zoomable view. onCreate finds the views, sizes the
 * circular progress ring from a 3 dp stroke and builds display options shared by every load, then
 * getFileInfo reads the FileBean passed in the intent extras under "cloud". For three cloud types
 * a thumbnail URL is fetched and drawn in iv_thumb as a preview. For every type the play URL from
 * StringUtil goes to loadImg. loadImg's listeners drive the ring and swap the preview for the full
 * image once it has loaded.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.utils.DensityUtil;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.utils.ToastUtil;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.evvevex.cloudstorage.view.CircleProgress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import uk.co.senab.photoview.PhotoView;

public class NetImageDisplayActivity extends BaseActivity {
    private PhotoView iv_show;
    /**
     * Shared by the thumbnail and full-image loads, so both use the same loading, empty and
     * failure drawable and both cache on disk.
     */
    private DisplayImageOptions options;
    private Context mContext;
    private ImageView iv_thumb;
    private String imgPath;
    private String thumbPath;
    private TextView progress;
    private CircleProgress circleProgress;

    private FileBean cloudFile;

    private CommonLog log = LogFactory.createLog("NetImageDisplayActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.net_image_display_activity);
        mContext = this;

        iv_show = (PhotoView) this.findViewById(R.id.iv_show);
        iv_thumb = (ImageView) this.findViewById(R.id.iv_thumb);
        progress = (TextView) this.findViewById(R.id.img_down_progress);
        circleProgress = (CircleProgress) this.findViewById(R.id.circleProgress);
        // The ring stroke is 3 dp converted to pixels and the text is four strokes high, e.g. at
        // density 2.0 this gives a 6 px stroke and 24 px text.
        int strokeWidth = DensityUtil.dip2px(mContext, 3);
        circleProgress.setUnfinishedStrokeWidth(strokeWidth);
        circleProgress.setFinishedStrokeWidth(strokeWidth);
        circleProgress.setTextSize(4*strokeWidth);

        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageOnLoading(R.drawable.image_loading_drawable)
                .showImageForEmptyUri(R.drawable.image_loading_drawable)
                .showImageOnFail(R.drawable.image_loading_drawable)
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .build();

        iv_show.setMaxScale(10);
        // Must run after the views and options are set, because the URL callbacks use both.
        getFileInfo();
    }

    private void getFileInfo() {
        Bundle extras = this.getIntent().getExtras();
        this.cloudFile = (FileBean) extras.getSerializable("cloud");
        this.imgPath = cloudFile.getSourcePath();
        this.thumbPath = cloudFile.getThumbnailsUrl();
        // Only types 2001, 2003 and 2004 get a thumbnail preview; any other type skips straight to
        // the full-image load below.
        switch (cloudFile.getCloudType()) {
            case 2001:
            case 2003:
            case 2004:
                iv_thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                StringUtil.getThumbnailUrl(cloudFile, iv_thumb, new StringUtil.IListenerThumbnailUrl() {
                    @Override
                    public void onListenerDownLoadUrl(String thumbnailUrl, ImageView iv) {
                        log.v("thumbnailUrl:" + thumbnailUrl);
                        imageLoader.displayImage(thumbnailUrl, iv, options, null);
                    }
                });
                break;
            default:
                break;
        }

        // The callback passes the URL unchanged to loadImg, which starts the full-size download
        // into iv_show.
        StringUtil.getPlayUrl(cloudFile, new StringUtil.IListenerDownLoadUrl() {
            @Override
            public void onListenerDownLoadUrl(String downloadUrl) {
                log.v("downloadUrl:" + downloadUrl);
                loadImg(downloadUrl);
            }
        });
    }

    private void loadImg(String downloadUrl) {
        // The first listener handles the outcome of the load and the second feeds byte progress to
        // the ring.
        ImageLoader.getInstance().displayImage(downloadUrl, iv_show, options, new ImageLoadingListener() {
            // 图片下载失败
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the ring is hidden and an error toast is shown for 2000 ms, while the
                // preview stays visible.
                circleProgress.setVisibility(View.INVISIBLE);
                ToastUtil.TextToast(mContext,R.string.error,2000);
            }

            // 图片下载完成后
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The full image replaces the preview and the ring is hidden, so iv_thumb is only
                // seen while loading.
                iv_show.setVisibility(View.VISIBLE);
                iv_thumb.setVisibility(View.INVISIBLE);
                circleProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
        }, new ImageLoadingProgressListener() {

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // The value is widened to long before multiplying so that large files can't
                // overflow int. For example, current 30,000,000 times 100 exceeds 2,147,483,647,
                // but as long it gives 50 for a total of 60,000,000. A small case: 512 of 2048
                // bytes gives 25.
                if (current < total) {
                    circleProgress.setProgress((int) ((long) current * 100 / total));
                } else if(current == total){
                    // Equal counts set exactly 100. A zero total with zero current also lands
                    // here, so no division by zero happens, and a current beyond total leaves the
                    // ring unchanged.
                    circleProgress.setProgress(100);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ImageLoader singleton's running tasks when this screen closes, so loads don't
        // keep going for views that no longer exist.
        ImageLoader.getInstance().stop();
    }

}
