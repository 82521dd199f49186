/*
 * Turns a fling on the large floating menu into a scroll of its icon column: a downward fling
 * calls startDownAnim, and any other fling calls startUpAnim.
 */
package com.evvevex.cloudstorage.floatview;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evvevex.cloudstorage.comm.SysApp;

public class SlideGestureListener extends GestureDetector.SimpleOnGestureListener
{
	private Context mContext;
	private FloatWindowBigView bigView;

	SlideGestureListener(Context c, FloatWindowBigView view)
	{
		mContext = c;
		bigView = view;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		Log.d("zzz", "" + SysApp.SCREEN_WIDTH);
		float srcY = e1.getY();
		float nextY = e2.getY();
		
		// Only the vertical change is compared; equal y values take the upward branch.
		if (nextY > srcY)// 手指滑动方向-向下
		{
			bigView.startDownAnim();
		} else// 手指滑动方向-向上
		{
			bigView.startUpAnim();
		}
		return true;
	}

}
