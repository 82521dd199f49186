/*
 * Implements the small floating icon that sits in a WindowManager window at a screen edge and can
 * be tapped or dragged. Touches are tracked in screen coordinates, with the status bar height
 * subtracted from y, and with the finger's offset inside the view, so the window follows the
 * finger. A drag moves the window live and swaps a directional animation as the finger changes
 * horizontal direction. On release the window snaps to the nearer side edge, with y kept in the
 * middle half of the screen. A touch with no accepted move opens the large menu on the tapped side
 * and removes this window; setParams must be called before any touch.
 */
package com.evvevex.cloudstorage.floatview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvevex.cloudstorage.R;

import java.lang.reflect.Field;

/**
 * 小悬浮窗View界面
 */
public class FloatWindowSmallView extends LinearLayout
{
	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录小悬浮窗的高度
	 */
	public static int viewHeight;

	/**
	 * 记录系统状态栏的高度
	 */
	private static int statusBarHeight;

	/**
	 * 用于更新小悬浮窗的位置
	 */
	private WindowManager windowManager;

	/**
	 * 小悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;

	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	private float xInScreen;

	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	private float yInScreen;

	/**
	 * 记录手指按下时在屏幕上的横坐标的值
	 */
	private float xDownInScreen;

	/**
	 * 记录手指按下时在屏幕上的纵坐标的值
	 */
	private float yDownInScreen;

	/**
	 * 记录手指按下时在小悬浮窗的View上的横坐标的值
	 */
	private float xInView;

	/**
	 * 记录手指按下时在小悬浮窗的View上的纵坐标的值
	 */
	private float yInView;
	
	/**
	 * Tracks which drag animation is running; it starts true regardless of the constructor
	 * argument, which only chooses the initial image.
	 */
	private boolean isLeft = true;
	
	/**
	 * -10086 marks that no drag move has been handled yet; the first handled move picks the
	 * animation from the screen half instead of from the direction of movement.
	 */
	private float preX = -10086;


	private ImageView ivIcon;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Time and point of the down event, used by ACTION_MOVE to ignore early and tiny moves.
	 */
	long startTime = 0;
	float startX = 0;
	float startY = 0;
	
	private Context mContext;
	
	public FloatWindowSmallView(Context context ,Boolean isLeft)
	{
		super(context);
		 mContext = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
		View smallWindowLayout = findViewById(R.id.small_window_layout);
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		if(!isLeft)
		{
			ivIcon.setImageResource(R.drawable.float_small_right);
		}
		viewWidth = smallWindowLayout.getLayoutParams().width;
		viewHeight = smallWindowLayout.getLayoutParams().height;
		// The screen size is captured once here and used for the half-screen split, edge snapping
		// and vertical clamping.
		screenWidth =  windowManager.getDefaultDisplay().getWidth();
		screenHeight =  windowManager.getDefaultDisplay().getHeight();
		preX = -10086;
	}

	/**
	 * 用于获取状态栏的高度
	 * 
	 * @return 返回状态栏高度的像素值
	 */
	private int getStatusBarHeight()
	{
		// Cached in a static field, with the resource ID found by reflection on an internal class.
		// If that fails the height stays 0, so the lookup is retried on the next call and y values
		// are used unadjusted.
		if (statusBarHeight == 0)
		{
			try
			{
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Log.d("dqq", "onTouchEvent  ====  onTouchEvent onTouchEvent");
		
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			
			// xInView and yInView are the finger's offset inside the view; subtracting them later
			// keeps the same point of the icon under the finger. xInScreen starts equal to
			// xDownInScreen, which ACTION_UP uses to detect a tap.
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY() - getStatusBarHeight();
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			
			startTime = System.currentTimeMillis();
			startX = xDownInScreen;
			startY = yDownInScreen;
			
			Log.d("dqq", "ACTION_DOWN  ====  is move");
			
			break;
		case MotionEvent.ACTION_MOVE:
			
			// Moves within 300 ms of the down event, or under 5 px from the down point, are
			// ignored and leave xInScreen and yInScreen unchanged. E.g. down at (100, 500) and now
			// at (103, 504) gives sqrt(9 + 16) = 5, which is not under 5, so the window moves.
			if (System.currentTimeMillis() - startTime < 300)
			{
				return true;
			}
			else
			{
				float newx = event.getRawX();
				float newy = event.getRawY() - getStatusBarHeight();
				
				double length = Math.sqrt(Math.pow(Math.abs(newx - startX), 2) + Math.pow(Math.abs(newy - startY), 2));
				
				if(length < 5)
				{
					return true;
				}
				else
				{
					Log.d("dqq", "ACTION_MOVE  ====  is move");
					
					xInScreen = event.getRawX();
					yInScreen = event.getRawY() - getStatusBarHeight();
					if(preX == -10086)
					{
						int halfScreenWidth = screenWidth / 2 ;
						// On the first handled move, a finger in the right half plays the leftward
						// animation and sets isLeft false; a finger in the left half plays the
						// rightward one.
						if(xInScreen > halfScreenWidth)
						{
							ivIcon.setImageDrawable(null);
							ivIcon.setBackgroundResource(R.anim.anim_float_move_left);
							AnimationDrawable rocketAnimation = (AnimationDrawable) ivIcon.getBackground();
							if(rocketAnimation != null)
							{
								rocketAnimation.start();
							}
							isLeft = false;
						}
						else
						{
							ivIcon.setImageDrawable(null);
							ivIcon.setBackgroundResource(R.anim.anim_float_move_right);
							AnimationDrawable rocketAnimation = (AnimationDrawable) ivIcon.getBackground();
							if(rocketAnimation != null)
							{
								rocketAnimation.start();
							}
							isLeft = true;
						}
					}
					else if( xInScreen < preX )
					{
						if(isLeft && xInScreen < (preX - 2))
						{
							ivIcon.setImageDrawable(null);
							ivIcon.setBackgroundResource(R.anim.anim_float_move_left);
							AnimationDrawable rocketAnimation = (AnimationDrawable) ivIcon.getBackground();
							if(rocketAnimation != null)
							{
								rocketAnimation.start();
							}
							isLeft = false;
						}
					}
					else
					{
						if(!isLeft && xInScreen > (preX + 2))
						{
							ivIcon.setImageDrawable(null);
							ivIcon.setBackgroundResource(R.anim.anim_float_move_right);
							AnimationDrawable rocketAnimation = (AnimationDrawable) ivIcon.getBackground();
							if(rocketAnimation != null)
							{
								rocketAnimation.start();
							}
							isLeft = true;
						}
					}
					updateViewMovePosition();
					// preX is updated after each handled move, so direction is judged between
					// successive moves.
					preX = xInScreen;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.d("dqq", "ACTION_UP  ====  is move");
			
			// Equality means no move passed the filters, or the drag ended exactly where it began,
			// and it is handled as a tap.
			if (xDownInScreen == xInScreen && yDownInScreen == yInScreen)
			{
				//当手指离开的时候，恢复默认背景
				yInScreen = event.getRawY() - getStatusBarHeight();
				// The tapped half of the screen decides which edge the large menu opens on; the
				// image and background are reset for the next time the icon is shown.
				if(xDownInScreen < (screenWidth / 2))
				{
					openBigWindow(true, (int)yInScreen);
					ivIcon.setImageResource(R.drawable.float_small_left);
					ivIcon.setBackgroundDrawable(null);
				}
				else
				{
					openBigWindow(false,(int)yInScreen);
					ivIcon.setImageResource(R.drawable.float_small_right);
					ivIcon.setBackgroundDrawable(null);
				}

			}
			else
			{
				//当手指离开的时候，恢复默认背景
				ivIcon.setBackgroundDrawable(null);
				xInScreen = event.getRawX();
				yInScreen = event.getRawY() - getStatusBarHeight();
				// Snaps to the nearer edge: x becomes 0 or screenWidth before the view offset is
				// subtracted; e.g. on a 1080 px wide screen a release at x 700 snaps to 1080.
				if(xInScreen < (screenWidth / 2))
				{
					xInScreen = 0;
					ivIcon.setImageResource(R.drawable.float_small_left);
				}
				else
				{
					xInScreen = screenWidth;
					ivIcon.setImageResource(R.drawable.float_small_right);
				}
				updateViewLeavePosition();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/***
	 * 点击后打开大窗体
	 */
	private void openBigWindow(Boolean isLeft , int y)
	{
		// Stores the window top, the finger y minus the offset in the view, in mParams without a
		// layout update; the large window is placed by the raw finger y instead.
		mParams.y = (int) (y - yInView);
		FloatWindowManager.createBigWindow(getContext(), isLeft, y);
		FloatWindowManager.removeSmallWindow(getContext());
	}
	
	

	/**
	 * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
	 * 
	 * @param params
	 *            小悬浮窗的参数
	 */
	public void setParams(WindowManager.LayoutParams params)
	{
		// Must be called before the first touch, since every position update and openBigWindow
		// write into this object.
		mParams = params;
	}

	/**
	 * 更新小悬浮窗在屏幕中的位置。
	 */
	private void updateViewLeavePosition()
	{
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		
		// Keeps y in the middle half of the screen; e.g. screenHeight 1920 gives 480..1440, where
		// integer division makes 1920 / 4 * 3 = 1440.
		if(mParams.y > (screenHeight / 4 * 3))
		{
			mParams.y = screenHeight / 4 * 3;
		}
		else if (mParams.y < (screenHeight / 4 ))
		{
			mParams.y = screenHeight / 4;
		}
		windowManager.updateViewLayout(this, mParams);
	}
	
	private void updateViewMovePosition()
	{
		mParams.x = (int) (xInScreen - xInView);
		// During a drag the window sits 100 px higher than the clamped position used on release.
		// updateViewLayout throws IllegalArgumentException when the view is not attached to the
		// window manager, and that case is ignored here.
		mParams.y = (int) (yInScreen - yInView) - 100;
		try{
			windowManager.updateViewLayout(this, mParams);
		}catch(IllegalArgumentException e)
		{
		}
	}
}
