/*
 * Loads an avatar from the asset file head/num, decodes it and rounds its corners by the given
 * radius. The stream is closed in finally whether decoding succeeds or not.
 */
package com.evvevex.cloudstorage.managers;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvevex.cloudstorage.utils.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;

public class HeadDisplayManager {

	public static Bitmap headBitmap(Activity activity, String num, int round) {
		Bitmap bt = null;
		try {
			AssetManager am = activity.getAssets();
			InputStream is = am.open("head/" + num);
			try {
				Bitmap bm = BitmapFactory.decodeStream(is);
				bt = BitmapUtil.toRoundCorner(bm, round);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// If the asset can't be opened or read, the trace is printed and null is returned.
			e.printStackTrace();
		}
		return bt;
	}
}
