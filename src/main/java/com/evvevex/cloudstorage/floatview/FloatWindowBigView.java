/*
 * Builds the expanded floating menu that opens when the small floating icon is tapped. It has a
 * center button that collapses back to the small window, a side column of four icon buttons that
 * open app screens, and an arrow that scrolls that column. The layout and slide-in animations are
 * mirrored depending on whether the menu sits at the left or right screen edge. Arrow taps and
 * flings on the view both end in startUpAnim or startDownAnim, which move intNowIconPos between 0
 * and intMaxIconPos and re-tag the buttons through updateUIAfterMove. Each button click reads its
 * current tag and hands it to doClick, which throttles repeated taps and starts the matching
 * activity.
 */
package com.evvevex.cloudstorage.floatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.activities.AlbumsChooseActivity;
import com.evvevex.cloudstorage.activities.AppMainMenuActivity;
import com.evvevex.cloudstorage.activities.DiskSettingActivity;
import com.evvevex.cloudstorage.activities.VideoChooseActivity;

import java.util.HashMap;

public class FloatWindowBigView extends LinearLayout
{

    /**
     * 记录大悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;

    private ImageView ivCenter;
    private RelativeLayout rlSide;

    private ImageView ivButton1;
    private ImageView ivButton2;
    private ImageView ivButton3;
    private ImageView ivButton4;

    private ImageView ivArrow;

    /**
     * Icon IDs stored as button tags and used as map keys and doClick cases; going by doClick,
     * ICON_PHOTO starts the video chooser and ICON_CAMERA the disk settings screen.
     */
    private final int ICON_MAIN = 0;// APP首页
    private final int ICON_ALBUM = 2;// 相册
    private final int ICON_PHOTO = 3;// 视频
    private final int ICON_CAMERA = 4;// 设置

    /**
     * Together with intIconsNum this fixes the furthest scroll position, intIconSum - intIconsNum,
     * which the constructor computes.
     */
    private int intIconSum = 4;// 图标总数
    private final int intIconsNum = 4;// 一次显示图标的最大数量

    /**
     * Index of the first icon shown in the column; startUpAnim and startDownAnim keep it within
     * 0..intMaxIconPos.
     */
    private int intNowIconPos = 0;// 当前位置
    private int intMaxIconPos = 0;// 最大位置

    /**
     * Time of the last accepted icon click, shared by all instances, so the throttle still applies
     * after the menu is closed and rebuilt; 0 until the first accepted click.
     */
    private static long lastClickTime;
    private boolean isLeft;
    private Context mContext;
    private GestureDetector slide;
    /**
     * Maps an icon ID to its drawable; updateUIAfterMove looks icons up by position, so every ID
     * it asks for must be a key here.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> map = new HashMap<>();

    public FloatWindowBigView(final Context context, final Boolean isLeft)
    {
        super(context);
        // The application context is used for the detector, animations and activity starts; the
        // center button's listener uses the constructor argument instead.
        mContext = context.getApplicationContext();
        this.isLeft = isLeft;

        LayoutInflater inflater = LayoutInflater.from(context);
        if (isLeft)
        {
            inflater.inflate(R.layout.float_new_window_big_left, this);
        } else
        {
            inflater.inflate(R.layout.float_new_window_big_right, this);
        }

        // 上下箭头
        ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        // Tag 1 makes the next arrow tap scroll up and tag 2 scroll down; startUpAnim and
        // startDownAnim flip it at the ends.
        ivArrow.setTag(1);

        // 滑动事件
        slide = new GestureDetector(mContext, new SlideGestureListener(mContext, this));

        // 获取布局LinearLayout
        View view = findViewById(R.id.big_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        // 最中间的图标
        ivCenter = (ImageView) findViewById(R.id.iv_float_center);
        ivCenter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Collapses back to the small icon on the same edge this menu was opened for.
                FloatWindowManager.removeBigWindow(context);
                FloatWindowManager.createSmallWindow(context, isLeft);
            }
        });

        // 中间图标进动画
        Animation centerInAnim = AnimationUtils.loadAnimation(mContext, R.anim.float_bigview_center_in);
        ivCenter.startAnimation(centerInAnim);

        // 一边的图标
        rlSide = (RelativeLayout) findViewById(R.id.rl_side);
        if (isLeft)// 左侧
        {
            Animation sideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.float_bigview_side_left_in);
            rlSide.startAnimation(sideInAnim);// 左侧图标进入动画
        } else// 右侧
        {
            Animation sideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.float_bigview_side_right_in);
            rlSide.startAnimation(sideInAnim);// 右侧图标进入动画
        }

        // 位置1图标-视频
        ivButton4 = (ImageView) findViewById(R.id.iv_photo);
        // The tag, not the view, decides the action: doClick switches on it, and updateUIAfterMove
        // can re-tag the buttons as the column scrolls.
        ivButton4.setTag(ICON_PHOTO);
        ivButton4.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int tag = (Integer) ivButton4.getTag();
                doClick(tag);
            }
        });

        // 位置2图标-相册
        ivButton3 = (ImageView) findViewById(R.id.iv_album);
        ivButton3.setTag(ICON_ALBUM);
        ivButton3.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int tag = (Integer) ivButton3.getTag();
                doClick(tag);
            }
        });

        // 位置3图标-APP首页
        ivButton1 = (ImageView) findViewById(R.id.iv_app_main);
        ivButton1.setTag(ICON_MAIN);
        ivButton1.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int tag = (Integer) ivButton1.getTag();
                doClick(tag);
            }
        });

        // 位置4图标-设置
        ivButton2 = (ImageView) findViewById(R.id.iv_disk_sync);
        ivButton2.setTag(ICON_CAMERA);
        ivButton2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int tag = (Integer) ivButton2.getTag();
                doClick(tag);
            }
        });

        // 箭头动画
        ivArrow.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int tag = (Integer) ivArrow.getTag();
                // Tags other than 1 and 2 are ignored.
                if (tag == 1)
                {
                    startUpAnim();
                } else if (tag == 2)
                {
                    startDownAnim();
                }
            }
        });

        intNowIconPos = 0;// 当前位置
        // 4 - 4 gives 0 here, so the first position is already the last one; startUpAnim goes
        // straight to its end branch and turns the arrow.
        intMaxIconPos = intIconSum - intIconsNum;// 最大位置
        // Each icon ID gets its drawable; updateUIAfterMove reads these entries to repaint the
        // buttons.
        map.put(ICON_MAIN, R.drawable.xml_floatview_big_diskmain);
        map.put(ICON_ALBUM, R.drawable.xml_floatview_big_album);
        map.put(ICON_PHOTO, R.drawable.xml_floatview_big_video);
        map.put(ICON_CAMERA, R.drawable.xml_floatview_big_set);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches on the view go to the detector, whose fling callback in SlideGestureListener
        // scrolls the icon column.
        return slide.onTouchEvent(event);
    }

    /**
     * 箭头向上的动画
     */
    public void startUpAnim()
    {
    	// At or past the end nothing moves; the arrow only flips to tag 2 and points back, so the
    	// next tap scrolls down.
    	if (intNowIconPos >= intMaxIconPos)// 最后一个图标
    	{
    		ivArrow.setTag(2);
    		if (isLeft)
    		{
    			ivArrow.setImageResource(R.drawable.xml_floatview_arrow_right);
    		} else
    		{
    			ivArrow.setImageResource(R.drawable.xml_floatview_arrow_left);
    		}
    	} else
    	{
    		// 动画
    		if (isLeft)// 左侧
    		{
    			// The slide-in direction depends on which edge the menu is on.
    			Animation sideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.float_bigview_side_left_in_up);
    			rlSide.startAnimation(sideInAnim);// 左侧图标进入动画
    		} else// 右侧
    		{
    			Animation sideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.float_bigview_side_right_in_up);
    			rlSide.startAnimation(sideInAnim);// 右侧图标进入动画
    		}

    		// Step one icon and repaint; if this step reached the end, flip the arrow at once so
    		// the next tap reverses instead of landing in the no-move branch.
    		intNowIconPos++;

    		updateUIAfterMove();

    		if (intNowIconPos == intMaxIconPos)
    		{
    			ivArrow.setTag(2);
    			if (isLeft)
    			{
    				ivArrow.setImageResource(R.drawable.xml_floatview_arrow_right);
    			} else
    			{
    				ivArrow.setImageResource(R.drawable.xml_floatview_arrow_left);
    			}
    		}
    	}
    }

    /**
     * 箭头向下的动画
     */
    public void startDownAnim()
    {
    	// At position 0 the column cannot move further; the arrow flips back to tag 1 so taps
    	// scroll up again.
    	if (intNowIconPos <= 0)
    	{
    		ivArrow.setTag(1);
    		if (isLeft)
    		{
    			ivArrow.setImageResource(R.drawable.xml_floatview_arrow_left);
    		} else
    		{
    			ivArrow.setImageResource(R.drawable.xml_floatview_arrow_right);
    		}
    	} else
    	{
    		// 动画
    		if (isLeft)// 左侧
    		{
    			Animation sideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.float_bigview_side_left_in_down);
    			rlSide.startAnimation(sideInAnim);// 左侧图标进入动画
    		} else// 右侧
    		{
    			Animation sideInAnim = AnimationUtils.loadAnimation(mContext, R.anim.float_bigview_side_right_in_down);
    			rlSide.startAnimation(sideInAnim);// 右侧图标进入动画
    		}

    		intNowIconPos--;

    		updateUIAfterMove();

    		// Reaching 0 flips the arrow at once, mirroring the end check in startUpAnim.
    		if (intNowIconPos == 0)
    		{
    			ivArrow.setTag(1);
    			if (isLeft)
    			{
    				ivArrow.setImageResource(R.drawable.xml_floatview_arrow_left);
    			} else
    			{
    				ivArrow.setImageResource(R.drawable.xml_floatview_arrow_right);
    			}
    		}
    	}

    }

    private void updateUIAfterMove()
    {
        // For position p, ivButton1 to ivButton4 show and carry IDs p to p+3. Each of those IDs
        // must be a map key, because the Integer from map.get is unboxed for setImageResource.
        ivButton1.setImageResource(map.get(intNowIconPos));
        ivButton1.setTag(intNowIconPos);
        ivButton2.setImageResource(map.get(intNowIconPos + 1));
        ivButton2.setTag(intNowIconPos + 1);
        ivButton3.setImageResource(map.get(intNowIconPos + 2));
        ivButton3.setTag(intNowIconPos + 2);
        ivButton4.setImageResource(map.get(intNowIconPos + 3));
        ivButton4.setTag(intNowIconPos + 3);
    }

    /**
     * Returns true when the last accepted click was under 1800 ms ago; e.g. last click at 10000 ms
     * and now 11500 gives 1500, so true. A difference of 0 or less counts as not fast.
     */
    public static boolean isFastDoubleClick()
    {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 1800)
        {
            return true;
        }
        return false;
    }

    /**
     * Throttled clicks are dropped without touching lastClickTime, so repeated taps keep being
     * dropped until 1800 ms have passed since the accepted one.
     */
    private void doClick(int tag)
    {
        if (isFastDoubleClick())
        {
            Log.d("dqq", "111111111111");
        } else
        {
            Log.d("dqq", "2222222222222222");
            lastClickTime = System.currentTimeMillis();
            switch (tag)
            {
                case ICON_PHOTO:// 视频
                {
                    Intent i = new Intent(mContext, VideoChooseActivity.class);
                    // NEW_TASK is required because mContext is the application context, not an
                    // Activity; CLEAR_TOP also closes activities above an existing
                    // VideoChooseActivity in its task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(i);
                    break;
                }
                case ICON_ALBUM:// 相册

                {
                    Intent intent = new Intent(mContext, AlbumsChooseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isNeedLogin", true);
                    mContext.startActivity(intent);
                    break;
                }

                case ICON_MAIN:// APP首页
                {
                    Intent mainIntent = new Intent(mContext, AppMainMenuActivity.class);
                    mainIntent.putExtra("flag", "auto");
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mainIntent);
                    break;
                }
                case ICON_CAMERA:// 设置
                {
                    Intent iset = new Intent(mContext, DiskSettingActivity.class);
                    iset.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(iset);

                    break;
                }

            }
        }

    }

}
