package com.evvevex.cloudstorage.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Two-button confirmation dialogs: a title, a message, a confirm button and a cancel button,
 * each with its own listener. A null listener just closes the dialog.
 */
public class DialogHelper {

	public static AlertDialog Confirm(Context context, int title, int message, int okText,
			DialogInterface.OnClickListener okListener, int cancelText,
			DialogInterface.OnClickListener cancelListener) {
		return Confirm(context, context.getText(title), context.getText(message), context.getText(okText),
				okListener, context.getText(cancelText), cancelListener, null);
	}

	/**
	 * @param cancelled called when the dialog is cancelled with back, or null
	 */
	public static AlertDialog Confirm(Context context, CharSequence title, CharSequence message,
			CharSequence okText, DialogInterface.OnClickListener okListener, CharSequence cancelText,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnCancelListener cancelled) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(okText, okListener);
		builder.setNegativeButton(cancelText, cancelListener);
		builder.setOnCancelListener(cancelled);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
