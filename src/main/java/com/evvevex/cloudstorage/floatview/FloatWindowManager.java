package com.evvevex.cloudstorage.floatview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * Creates, places and removes the two float windows: the small icon docked at a screen edge and
 * the big panel of shortcuts that a tap on it opens. At most one of each exists; the small
 * window comes back where it was last left.
 */
public class FloatWindowManager {

	private static FloatWindowSmallView smallWindow;
	private static FloatWindowBigView bigWindow;
	private static LayoutParams smallWindowParams;
	private static LayoutParams bigWindowParams;

	/** Shows the small window at the left or right edge, unless it is already shown. */
	public static void createSmallWindow(Context context, Boolean isLeft) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		if (smallWindow == null) {
			smallWindow = new FloatWindowSmallView(context, isLeft);
			if (smallWindowParams == null) {
				smallWindowParams = newParams();
				smallWindowParams.y = screenHeight / 2;
			}
			smallWindowParams.width = FloatWindowSmallView.viewWidth;
			smallWindowParams.height = FloatWindowSmallView.viewHeight;
			smallWindowParams.x = isLeft ? 0 : screenWidth;
			smallWindow.setParams(smallWindowParams);
			windowManager.addView(smallWindow, smallWindowParams);
		}
	}

	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			getWindowManager(context).removeView(smallWindow);
			smallWindow = null;
		}
	}

	/**
	 * Shows the big window at the left or right edge, centred on height y and kept inside the
	 * screen, unless it is already shown.
	 */
	public static void createBigWindow(Context context, Boolean isLeft, int y) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		if (bigWindow == null) {
			bigWindow = new FloatWindowBigView(context, isLeft);
			if (bigWindowParams == null) {
				bigWindowParams = newParams();
			}
			bigWindowParams.width = FloatWindowBigView.viewWidth;
			bigWindowParams.height = FloatWindowBigView.viewHeight;
			bigWindowParams.x = isLeft ? 0 : screenWidth - FloatWindowBigView.viewWidth;
			int top = y - FloatWindowBigView.viewHeight / 2;
			if (top + FloatWindowBigView.viewHeight > screenHeight) {
				top = screenHeight - FloatWindowBigView.viewHeight;
			}
			if (top < 0) {
				top = 0;
			}
			bigWindowParams.y = top;
			windowManager.addView(bigWindow, bigWindowParams);
		}
	}

	public static void removeBigWindow(Context context) {
		if (bigWindow != null) {
			getWindowManager(context).removeView(bigWindow);
			bigWindow = null;
		}
	}

	private static LayoutParams newParams() {
		LayoutParams params = new LayoutParams();
		params.type = Build.VERSION.SDK_INT >= 26 ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		params.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}

	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
}
