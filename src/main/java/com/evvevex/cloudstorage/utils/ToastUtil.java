package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the text of the toast still on screen instead
 * of queueing behind it. Callers give the time in milliseconds; up to 2000 ms shows a short toast,
 * longer a long one. Calls from a worker thread are passed to the main thread.
 */
public class ToastUtil {
	private static Toast toast;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void TextToast(Context ctx, int resId, int duration) {
		TextToast(ctx, ctx.getString(resId), duration);
	}

	public static void TextToast(final Context ctx, final CharSequence text, final int duration) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					show(ctx, text, duration);
				}
			});
		} else {
			show(ctx, text, duration);
		}
	}

	private static void show(Context ctx, CharSequence text, int duration) {
		int length = duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		if (toast == null) {
			toast = Toast.makeText(ctx.getApplicationContext(), text, length);
		} else {
			toast.setText(text);
			toast.setDuration(length);
		}
		toast.show();
	}
}
