package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels of the screen.
 */
public class DensityUtil {

	/**
	 * dp in pixels, rounded: 10 dp on a 1.5 density screen gives 15. Without a context the
	 * system's display metrics are used.
	 */
	public static int dip2px(Context context, float dp) {
		Resources res = context != null ? context.getResources() : Resources.getSystem();
		float scale = res.getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
