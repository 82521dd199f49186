/*
 * Builds and shows three popups for a note editor: a pen-size picker, a color picker and a menu of
 * extra actions. Each popup is inflated on its first request, kept in a field and shown again on
 * later calls. The size and color pickers close each other before either one opens. The
 * constructor that was used decides where choices go: size picks reach
 * NoteDoodleActivity.setPaintSize or NoteEditAndReadActivity.setPaintHandSizeIndex, color picks
 * reach the doodle activity, and the menu starts activities from the edit activity. The
 * highlighted entry comes from size, handSizeIndex and color, but only when a picker is first
 * built, so the setters must be called before that.
 */
package com.evvevex.cloudstorage.view.doodle;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.CheckAnnexActivity;
import com.evvevex.cloudstorage.activities.NoteCheckImageActivity;
import com.evvevex.cloudstorage.activities.NoteDoodleActivity;
import com.evvevex.cloudstorage.activities.NoteEditAndReadActivity;

import java.util.ArrayList;
import java.util.List;

public class DoodlePopupWindowUtil{

    /**
     * Used for inflating and for resources; each constructor sets it along with one of the two
     * activity fields and leaves the other null.
     */
    private Context mCtx = null;
    private NoteDoodleActivity doodleActivity = null;
    private NoteEditAndReadActivity editActivity = null;

    private PopupWindow noteMorePop = null;
    
    private PopupWindow paintSizePop = null;
    private PopupWindow paintColorPop = null;

    private List<ImageView> sizeList = null;
    private List<ImageView> colorList = null;

    /**
     * The entry shown as selected; the next pick puts its normal image back before it is replaced.
     */
    private ImageView sizeBeforeView = null;
    private ImageView colorBeforeView = null;
    
    /**
     * Read only by setSizeImageViewCheck and setColorImageViewCheck, which run only when their
     * popup is first built.
     */
    private float size = 0;
    private int color = 0;
    private int handSizeIndex = 0;
    
    public DoodlePopupWindowUtil(NoteDoodleActivity activity)
    {
        doodleActivity = activity;
        mCtx = activity;
    }

    public DoodlePopupWindowUtil(NoteEditAndReadActivity activity)
    {
    	editActivity = activity;
    	mCtx = activity;
    }

    // ----------------------- 绘图画笔粗细选择和颜色选择 ----------------------------//
    public void getPaintSizePopupWindow(View popView)
    {
    	if(paintColorPop != null && paintColorPop.isShowing())
    	{
    		paintColorPop.dismiss();
    	}
        if (paintSizePop == null)
        {
        	// Reset because the size items below are new views; any earlier sizeBeforeView
        	// belonged to no popup.
        	sizeBeforeView = null;
            sizeList = new ArrayList<ImageView>();

            View view = LayoutInflater.from(mCtx).inflate(R.layout.doodle_size_popupwindow, null);
            MyPaintSizeOnClickListener listener = new MyPaintSizeOnClickListener();

            ImageView doodleIv;
            doodleIv = (ImageView)view.findViewById(R.id.doodle_iv_1);
            // The tag holds the item's normal selector drawable, which is put back when another
            // size is picked.
            doodleIv.setTag(R.drawable.paintsize1_selector);
            doodleIv.setOnClickListener(listener);
            sizeList.add(doodleIv);

            doodleIv = (ImageView)view.findViewById(R.id.doodle_iv_2);
            doodleIv.setTag(R.drawable.paintsize2_selector);
            doodleIv.setOnClickListener(listener);
            sizeList.add(doodleIv);

            doodleIv = (ImageView)view.findViewById(R.id.doodle_iv_3);
            doodleIv.setTag(R.drawable.paintsize3_selector);
            doodleIv.setOnClickListener(listener);
            sizeList.add(doodleIv);

            doodleIv = (ImageView)view.findViewById(R.id.doodle_iv_4);
            doodleIv.setTag(R.drawable.paintsize4_selector);
            doodleIv.setOnClickListener(listener);
            sizeList.add(doodleIv);

            doodleIv = (ImageView)view.findViewById(R.id.doodle_iv_5);
            doodleIv.setTag(R.drawable.paintsize5_selector);
            doodleIv.setOnClickListener(listener);
            sizeList.add(doodleIv);

            doodleIv = (ImageView)view.findViewById(R.id.doodle_iv_6);
            doodleIv.setTag(R.drawable.paintsize6_selector);
            doodleIv.setOnClickListener(listener);
            sizeList.add(doodleIv);
            
            setSizeImageViewCheck();

            paintSizePop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    false);
            // A background drawable set with focusable lets the popup close on an outside touch or
            // the back key, and the transparent color keeps it invisible.
            ColorDrawable dw = new ColorDrawable(0x00000000);
            paintSizePop.setBackgroundDrawable(dw);
            paintSizePop.setFocusable(true);
        }
        // A negative y offset lifts the popup above its anchor, e.g. a 100 px footer gives
        // -(int)(220.0) = -220 px.
        paintSizePop.showAsDropDown(popView, 0, 0-(int)(mCtx.getResources().getDimensionPixelSize(R.dimen.footer_height) * 2.2f));
    }

    /** popupwindow中笔触的点击事件 */
    private class MyPaintSizeOnClickListener implements OnClickListener
    {
        private Resources res = null;
        
        public MyPaintSizeOnClickListener()
        {
            res = mCtx.getResources();
        }
        
        @Override
        public void onClick(View v)
        {
            // A tap on the first item keeps index 0 and reads paint_size_0.
            float size = 0.0f;
            int index = 0;
            switch (v.getId())
            {
            case R.id.doodle_iv_1:
                size = res.getDimension(R.dimen.paint_size_0);
                ((ImageView)v).setImageResource(R.drawable.paintsize1_selected);
                break;
            case R.id.doodle_iv_2:
            	index = 1;
                size = res.getDimension(R.dimen.paint_size_1);
                ((ImageView)v).setImageResource(R.drawable.paintsize2_selected);
                break;
            case R.id.doodle_iv_3:
            	index = 2;
                size = res.getDimension(R.dimen.paint_size_2);
                ((ImageView)v).setImageResource(R.drawable.paintsize3_selected);
                break;
            case R.id.doodle_iv_4:
            	index = 3;
                size = res.getDimension(R.dimen.paint_size_3);
                ((ImageView)v).setImageResource(R.drawable.paintsize4_selected);
                break;
            case R.id.doodle_iv_5:
            	index = 4;
                size = res.getDimension(R.dimen.paint_size_4);
                ((ImageView)v).setImageResource(R.drawable.paintsize5_selected);
                break;
            case R.id.doodle_iv_6:
            	index = 5;
                size = res.getDimension(R.dimen.paint_size_5);
                ((ImageView)v).setImageResource(R.drawable.paintsize6_selected);
                break;
            }
            // The edit activity takes a size index and the doodle activity takes a pixel size,
            // because only one of the two fields is set.
            if(doodleActivity == null)
            {
            	editActivity.setPaintHandSizeIndex(index);
            }
            else
            {
                doodleActivity.setPaintSize(size);
            }

            // The previous item goes back to its tagged drawable only if it is a different view,
            // so tapping the current size again keeps it highlighted.
            if(sizeBeforeView != null && sizeBeforeView != v)
            {
                sizeBeforeView.setImageResource((Integer)sizeBeforeView.getTag());
            }
            sizeBeforeView = (ImageView)v;
            paintSizePop.dismiss();
        }
    }

    public void getColorPopupWindow(View popView)
    {
    	if(paintSizePop != null && paintSizePop.isShowing())
    	{
    		paintSizePop.dismiss();
    	}

        if (paintColorPop == null)
        {
        	colorBeforeView = null;
            colorList = new ArrayList<ImageView>();

            View view = LayoutInflater.from(mCtx).inflate(R.layout.doodle_color_popupwindow, null);
            MyPaintColorOnClickListener listener = new MyPaintColorOnClickListener();

            ImageView doodleIv;
            doodleIv = (ImageView) view.findViewById(R.id.doodle_iv_1);
            doodleIv.setOnClickListener(listener);
            colorList.add(doodleIv);

            doodleIv = (ImageView) view.findViewById(R.id.doodle_iv_2);
            doodleIv.setOnClickListener(listener);
            colorList.add(doodleIv);

            doodleIv = (ImageView) view.findViewById(R.id.doodle_iv_3);
            doodleIv.setOnClickListener(listener);
            colorList.add(doodleIv);

            doodleIv = (ImageView) view.findViewById(R.id.doodle_iv_4);
            doodleIv.setOnClickListener(listener);
            colorList.add(doodleIv);

            doodleIv = (ImageView) view.findViewById(R.id.doodle_iv_5);
            doodleIv.setOnClickListener(listener);
            colorList.add(doodleIv);

            doodleIv = (ImageView) view.findViewById(R.id.doodle_iv_6);
            doodleIv.setOnClickListener(listener);
            colorList.add(doodleIv);
            
            setColorImageViewCheck();

            paintColorPop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            		false);
            ColorDrawable dw = new ColorDrawable(0x00000000);
            paintColorPop.setBackgroundDrawable(dw);
            paintColorPop.setFocusable(true);
        }
        paintColorPop.showAsDropDown(popView, 0, 0-(int)(mCtx.getResources().getDimensionPixelSize(R.dimen.footer_height) * 2.2f));
    }

    /**
     * Setters for the picker state; a popup that already exists does not highlight again after
     * these change.
     */
    public void setSize(float size)
    {
        this.size = size;
    }
    
    public void setHandSizeIndex(int index)
    {
    	this.handSizeIndex = index;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    /** popupwindow中颜色的点击事件 */
    private class MyPaintColorOnClickListener implements OnClickListener
    {
        private Resources res = null;

        public MyPaintColorOnClickListener()
        {
            res = mCtx.getResources();
        }

        @Override
        public void onClick(View v)
        {
            // Resolved from the color resources, which must line up one to one with the six items
            // in colorList.
            int color = 0;
            switch (v.getId())
            {
            case R.id.doodle_iv_1:
                color = res.getColor(R.color.color_1);
                break;
            case R.id.doodle_iv_2:
                color = res.getColor(R.color.color_2);
                break;
            case R.id.doodle_iv_3:
                color = res.getColor(R.color.color_3);
                break;
            case R.id.doodle_iv_4:
                color = res.getColor(R.color.color_4);
                break;
            case R.id.doodle_iv_5:
                color = res.getColor(R.color.color_5);
                break;
            case R.id.doodle_iv_6:
                color = res.getColor(R.color.color_6);
                break;
            }

            doodleActivity.setPaintColor(color);
            // Unlike the size picker, the old mark is cleared and set again even when the same
            // color is tapped twice.
            if(colorBeforeView != null)
            {
                colorBeforeView.setImageResource(R.drawable.empty_70_px);
            }
            colorBeforeView = (ImageView)v;
            colorBeforeView.setImageResource(R.drawable.color_checked2);
            paintColorPop.dismiss();
        }
    }

    private void setColorImageViewCheck()
    {
        Resources res = mCtx.getResources();
        
        if(colorBeforeView != null)
        {
            colorBeforeView.setImageResource(R.drawable.empty_70_px);
        }
        // A color that matches none of the six resources falls back to index 0, so the first item
        // is highlighted.
        int index = 0;
        if(color == res.getColor(R.color.color_1))
        {
            index = 0;
        }
        else if(color == res.getColor(R.color.color_2))
        {
            index = 1;
        }
        else if(color == res.getColor(R.color.color_3))
        {
            index = 2;
        }
        else if(color == res.getColor(R.color.color_4))
        {
            index = 3;
        }
        else if(color == res.getColor(R.color.color_5))
        {
            index = 4;
        }
        else if(color == res.getColor(R.color.color_6))
        {
            index = 5;
        }
        colorBeforeView = colorList.get(index);
        colorBeforeView.setImageResource(R.drawable.color_checked2);
    }

    private void setSizeImageViewCheck()
    {
        Resources res = mCtx.getResources();
        if(sizeBeforeView != null)
        {
            sizeBeforeView.setImageResource((Integer)sizeBeforeView.getTag());
        }
        
        // Branches are tested from the first, and a match on either the pixel size or the index
        // wins; e.g. handSizeIndex 2 with a size equal to no dimension highlights the third item,
        // provided no earlier branch matched. If nothing matches, nothing is highlighted.
        if(size == res.getDimension(R.dimen.paint_size_0) || handSizeIndex == 0)
        {
            sizeBeforeView = sizeList.get(0);
            sizeBeforeView.setImageResource(R.drawable.paintsize1_selected);
        }
        else if(size == res.getDimension(R.dimen.paint_size_1) || handSizeIndex == 1)
        {
        	sizeBeforeView = sizeList.get(1);
            sizeBeforeView.setImageResource(R.drawable.paintsize2_selected);
        }
        else if(size == res.getDimension(R.dimen.paint_size_2) || handSizeIndex == 2)
        {
        	sizeBeforeView = sizeList.get(2);
            sizeBeforeView.setImageResource(R.drawable.paintsize3_selected);
        }
        else if(size == res.getDimension(R.dimen.paint_size_3) || handSizeIndex == 3)
        {
        	sizeBeforeView = sizeList.get(3);
            sizeBeforeView.setImageResource(R.drawable.paintsize4_selected);
        }
        else if(size == res.getDimension(R.dimen.paint_size_4) || handSizeIndex == 4)
        {
        	sizeBeforeView = sizeList.get(4);
            sizeBeforeView.setImageResource(R.drawable.paintsize5_selected);
        }
        else if(size == res.getDimension(R.dimen.paint_size_5) || handSizeIndex == 5)
        {
        	sizeBeforeView = sizeList.get(5);
            sizeBeforeView.setImageResource(R.drawable.paintsize6_selected);
        }
    }

    /**
     * 显示更多功能的PopupWindow
     */
    public void getMorePopupWindow(View popView, final int request_img, final int request_annex)
    {
        if (noteMorePop == null)
        {
            View view = LayoutInflater.from(mCtx).inflate(R.layout.note_more_popupwindow, null);

            noteMorePop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    false);
            view.findViewById(R.id.pop_new_note_vedio).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    noteMorePop.dismiss();

                    Intent intent = new Intent(mCtx, NoteCheckImageActivity.class);
                    intent.putExtra("CHECK_TYPE", NoteCheckImageActivity.CHECK_VIDEO);
                    editActivity.startActivityForResult(intent, request_img);
                }
            });
            view.findViewById(R.id.pop_new_note_attachment).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    noteMorePop.dismiss();

                    Intent intent = new Intent(mCtx, CheckAnnexActivity.class);
                    editActivity.startActivityForResult(intent, request_annex);
                }
            });

            ColorDrawable dw = new ColorDrawable(0x00000000);
            noteMorePop.setBackgroundDrawable(dw);
            noteMorePop.setFocusable(true);
        }
        // Pinned to the bottom right of the anchor's window, 10 px from the right edge and 1.2
        // footer heights from the bottom, e.g. 120 px for a 100 px footer.
        noteMorePop.showAtLocation(popView, Gravity.BOTTOM | Gravity.RIGHT, 10,
                (int)(mCtx.getResources().getDimensionPixelSize(R.dimen.footer_height) * 1.2f));
    }
}
