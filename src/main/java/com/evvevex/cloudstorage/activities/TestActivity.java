/*
 * Loads one image URL into two ImageViews, one through Glide and one through Universal Image
 * Loader, so both results can be seen together. Glide center-crops with a placeholder and a
 * cross-fade. The other loader uses options with no memory or disk cache and logs when loading
 * starts and on each progress update.
 */
package com.evvevex.cloudstorage.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.comm.BaseActivity;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class TestActivity extends BaseActivity{

    private CommonLog log = LogFactory.createLog("AccountInfoActivity");
    private Context mContext;
    private ImageView uil,Ivgilde;
    /**
     * Static, so one options object is shared by all instances and rebuilt on every onCreate.
     */
    private static DisplayImageOptions options;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.test_activity);
        uil =(ImageView) findViewById(R.id.uil);
        Ivgilde=(ImageView) findViewById(R.id.gilde);
        // With caching off in memory and on disk, this loader fetches the image again on each
        // display; EXACTLY_STRETCHED scales the bitmap to fill the view exactly, and
        // considerExifParams applies the image's EXIF orientation.
        options=new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageOnLoading(
                        R.drawable.image_loading_drawable)
                .showImageForEmptyUri(
                        R.drawable.load_img_err)
                .showImageOnFail(
                        R.drawable.load_img_err)
                .cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // Both loaders receive this same URL.
        String url="http://192.168.129.1:8008/downloadFile?access_token=ACCESS_TOKEN_PLACEHOLDER&sign=SIGN_PLACEHOLDER&path=/test/16sucai_201408061110.jpg&user_id=448";

        // Glide shows img_photo until the image arrives, then cross-fades to the center-cropped
        // result.
        Glide.with(this).load(url)
                .centerCrop()
                .placeholder(R.drawable.img_photo)
                .crossFade()
                .into(Ivgilde);
        // The failure, completion and cancellation callbacks do nothing; on a failed or empty URI
        // the load_img_err drawable from the options is shown instead.
        ImageLoader.getInstance().displayImage(url, uil, options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Log.e("111","onLoadingStarted");
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Logs the count reached so far on each progress update.
                        Log.e("111","current:"+current);
                    }
                });
    }

}
