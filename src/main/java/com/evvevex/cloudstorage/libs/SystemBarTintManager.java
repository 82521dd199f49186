package com.evvevex.cloudstorage.libs;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the system bars of a screen whose window draws under them (translucent status or
 * navigation bar): a view of the bar's height is laid at the top (or bottom) of the window's
 * decor, behind its content and action bar, and given the tint.
 */
public class SystemBarTintManager {
	private final Activity activity;
	private final ViewGroup decor;
	private final boolean statusTranslucent;
	private final boolean navigationTranslucent;
	private View statusBarTint;
	private View navigationBarTint;

	public SystemBarTintManager(Activity activity) {
		this.activity = activity;
		Window win = activity.getWindow();
		decor = (ViewGroup) win.getDecorView();
		int flags = win.getAttributes().flags;
		statusTranslucent = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		navigationTranslucent = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
	}

	private int systemDimen(String name) {
		Resources res = activity.getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	private View addTint(int height, int gravity) {
		View view = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		params.gravity = gravity;
		view.setLayoutParams(params);
		decor.addView(view, 0);
		return view;
	}

	/** Shows or hides the tint behind a translucent status bar. */
	public void setStatusBarTintEnabled(boolean enabled) {
		if (!statusTranslucent) {
			return;
		}
		if (statusBarTint == null) {
			statusBarTint = addTint(systemDimen("status_bar_height"), Gravity.TOP);
		}
		statusBarTint.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** Shows or hides the tint behind a translucent navigation bar. */
	public void setNavigationBarTintEnabled(boolean enabled) {
		if (!navigationTranslucent) {
			return;
		}
		if (navigationBarTint == null) {
			navigationBarTint = addTint(systemDimen("navigation_bar_height"), Gravity.BOTTOM);
		}
		navigationBarTint.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** Paints the status bar tint with a drawable or colour resource. */
	public void setStatusBarTintResource(int res) {
		if (statusBarTint != null) {
			statusBarTint.setBackgroundResource(res);
		}
	}
}
