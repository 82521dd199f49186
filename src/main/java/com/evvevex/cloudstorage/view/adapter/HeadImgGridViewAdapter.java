/*
 * Shows the PNG avatars bundled under the assets folder "head" as a grid and tracks at most one
 * chosen image. The constructor lists that folder once, and its length fixes the item count.
 * getView then loads each cell from "head/<position+1>.png" and draws a selection mark on the cell
 * whose position equals selecPposition. A tap toggles that position through onClick, which reads
 * it back from the view id set in getView, and getSelectImg turns the stored position into a file
 * name.
 */
package com.evvevex.cloudstorage.view.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.utils.log.CommonLog;
import com.evvevex.cloudstorage.utils.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;

public class HeadImgGridViewAdapter extends BaseAdapter implements View.OnClickListener {
    private CommonLog log = LogFactory.createLog("AppMainGridViewAdapter");
    private Context mContext;
    private String[] images;
    /**
     * Stays -1 while nothing is chosen, and getSelectImg returns null in that case.
     */
    private int selecPposition = -1;//选中的position
    private AssetManager assets = null;

    public HeadImgGridViewAdapter(Context ctx) {
        mContext = ctx;
        // getImages also stores the AssetManager in assets, which getView needs, so it has to run
        // before the first getView.
        images = getImages();
    }


    public String getSelectImg() {
        // Maps the 0-based position to the asset name used in getView; for example, position 2
        // gives "3.png".
        return selecPposition < 0 ? null : (selecPposition + 1) + ".png";
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public String getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MenuHolder mMenuHolder = null;
        if (convertView == null) {
            mMenuHolder = new MenuHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.select_head_item, null);
            mMenuHolder.iv_menu_ic = (ImageView) convertView.findViewById(R.id.ic_head);
            mMenuHolder.iv_select = (ImageView) convertView.findViewById(R.id.ic_select);
            mMenuHolder.iv_menu_ic.setOnClickListener(this);
            convertView.setTag(mMenuHolder);
        } else {
            mMenuHolder = (MenuHolder) convertView.getTag();
        }
        // The view id carries the cell's position to onClick. It is set on every call because a
        // recycled cell can show a different position.
        mMenuHolder.iv_menu_ic.setId(position);
        try{
            InputStream is = assets.open("head/" + (position + 1) + ".png");
            // Frees the bitmap left in a reused cell before decoding the new one; a bitmap that is
            // already recycled is left alone.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) mMenuHolder.iv_menu_ic.getDrawable();
            if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
                bitmapDrawable.getBitmap().recycle();
            }
            mMenuHolder.iv_menu_ic.setScaleType(ImageView.ScaleType.FIT_XY);
            mMenuHolder.iv_menu_ic.setImageBitmap(BitmapFactory.decodeStream(is));
            is.close();
        }catch (IOException e){
            // If the asset is missing or unreadable, the cell keeps whatever image it held before.
            e.printStackTrace();
        }

        if (selecPposition == position) {
            mMenuHolder.iv_select.setVisibility(View.VISIBLE);
        } else {
            mMenuHolder.iv_select.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private String[] getImages() {
        String[] tempImages = null;
        try {
            assets = mContext.getAssets();
            if (null != assets) {
                tempImages = assets.list("head");
            }
        } catch ( IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他异常忽略
        }
        return tempImages;
    }


    private class MenuHolder {
        private ImageView iv_menu_ic, iv_select;
    }

    @Override
    public void onClick(View v) {
        // Tapping the chosen image again clears the choice, and tapping another image moves the
        // choice there; notifyDataSetChanged then redraws every mark.
        if (selecPposition == v.getId()) {
            selecPposition = -1;
        } else {
            selecPposition = v.getId();
        }
        this.notifyDataSetChanged();
    }
}
