package com.evvevex.cloudstorage.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for pages that zoom and pan (PhotoView) or scroll themselves. Multi-touch gestures
 * handed between such a page and the pager can leave a pointer index the pager no longer knows,
 * and ViewPager then throws IllegalArgumentException while intercepting; here such an event
 * is dropped instead of ending the activity.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
