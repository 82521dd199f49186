/*
 * Builds and shows dialogs through HerilyAlertDialog builders: plain alerts, two-button
 * confirmations, and a loading dialog with a spinning image and an optional cancel area. Each
 * loading entry point goes through the private loadingDialog helper, which records the context in
 * mContext and stores the new dialog in the static loadingDialog field. dialogDelayShow and
 * noCancelDialogDelayShow then post a Handler task that shows that dialog after a delay.
 * cancelDialog clears the shared enableShow flag and closes whatever loadingDialog holds, so a
 * delayed show that is still pending is dropped. displaySuccess reuses mContext, so one of the
 * loading helpers must have run before it.
 */
package com.evvevex.cloudstorage.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.herily.dialog.HerilyAlertDialog;
import com.herily.dialog.HerilyProgressDialog;

import java.lang.reflect.Field;

public class DialogUtil {
	/**
	 * Set by loadingDialog and read by displaySuccess; it stays null until a loading dialog has
	 * been built.
	 */
	private static Context mContext;
	/**
	 * Holds the single loading or result dialog that cancelDialog closes. Each loading helper and
	 * displaySuccess overwrite it, so only the most recent dialog is reachable here.
	 */
	private static HerilyAlertDialog loadingDialog;
	static OnKeyListener keylistener = new OnKeyListener() {

		// Returns false for every key, which leaves the event to the dialog's own handling; the
		// Back check does nothing.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {}
			return false;
		}
	};
	public static void Alert(Context ctx, int titleId, int messageId, int okTextId, android.content.DialogInterface.OnClickListener oklistener) {
		Alert(ctx, ctx.getText(titleId), ctx.getText(messageId), ctx.getText(okTextId), oklistener);
	}

	public static void Alert(Context ctx, CharSequence title, CharSequence message, CharSequence okText, android.content.DialogInterface.OnClickListener oklistener) {
		HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(okText, oklistener);
		builder.create().show();
	}

	public static void Confirm(Context ctx, int titleId, int messageId, int okTextId, android.content.DialogInterface.OnClickListener oklistener, int cancelTextId, android.content.DialogInterface.OnClickListener cancellistener) {
		Confirm(ctx, ctx.getText(titleId), ctx.getText(messageId), ctx.getText(okTextId), oklistener, ctx.getText(cancelTextId), cancellistener, null);
	}

	/**
	 * Centres the message and makes the dialog not cancelable, so Back and outside taps do not
	 * close it. The shown dialog is returned so the caller can close it. The int overload passes
	 * null for key.
	 */
	public static AlertDialog Confirm(Context ctx, CharSequence title, CharSequence message, CharSequence okText, android.content.DialogInterface.OnClickListener oklistener, CharSequence cancelText, android.content.DialogInterface.OnClickListener cancellistener, OnKeyListener key) {

		HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setMessageGravity(Gravity.CENTER);
		builder.setPositiveButton(okText, oklistener);
		builder.setNegativeButton(cancelText, cancellistener);
		return builder.setOnKeyListener(key).setCancelable(false).show();
	}

	public static void ViewDialog(Context ctx, int titleId, View view, int okTextId, android.content.DialogInterface.OnClickListener oklistener, int cancelTextId, android.content.DialogInterface.OnClickListener cancellistener) {
		ViewDialog(ctx, ctx.getText(titleId), view, ctx.getText(okTextId), oklistener, ctx.getText(cancelTextId), cancellistener);
	}

	public static void ViewDialog(Context ctx, CharSequence title, View view, CharSequence okText, android.content.DialogInterface.OnClickListener oklistener, CharSequence cancelText, android.content.DialogInterface.OnClickListener cancellistener) {

	
	}

	private static AlertDialog.Builder createDialog(Context ctx, int titleId, int messageId) {
		HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ctx);
		builder.setMessage(messageId);
		builder.setTitle(titleId);
		return builder;
	}

	/**
	 * Unlike the resource overload, this one skips a null title, so the dialog shows no title.
	 */
	private static AlertDialog.Builder createDialog(Context ctx, CharSequence title, CharSequence message) {
		HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ctx);
		builder.setMessage(message);
		if (title != null)
			builder.setTitle(title);
		return builder;
	}

	/**
	 * Uses reflection to write showing into a field named mShowing, declared on the dialog class's
	 * direct superclass. If that class has no such field, or access fails, the exception is
	 * printed and the dialog is left unchanged.
	 */
	public static void SetDialogShowing(DialogInterface dialog, boolean showing) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to R.string.working when msg is null or empty. Sets enableShow back to true and
	 * stores pd as the shared dialog, so cancelDialog can close it later.
	 */
	public static AlertDialog loadProgress(Context context, String msg) {
		HerilyAlertDialog pd = new HerilyProgressDialog(context);
		pd.setMessage(TextUtils.isEmpty(msg) ? context.getString(R.string.working) : msg);
		pd.setCanceledOnTouchOutside(false);
		enableShow = true;
		pd.show();
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		pd.setOnKeyListener(keylistener);
		loadingDialog = pd;
		return pd;
	}


	// 显示对话框无进度
	public static void dialogDelayShow(final Context context, CharSequence msg, long timeMs, onCancelDialogListener l) {
		// Always replaces the shared dialog, even while one is showing. Resetting enableShow keeps
		// an earlier cancelDialog call from suppressing this dialog.
		loadingDialog = loadingDialog(context, TextUtils.isEmpty(msg) ? context.getString(R.string.working) : msg,l,true);
		enableShow = true;
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one. The task reads loadingDialog when it runs, so a dialog built by a later
		// call within timeMs is the one shown. Example: with timeMs 500, a cancelDialog call at
		// 200 ms clears enableShow, and the task then shows nothing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
				if (enableShow)
					loadingDialog.show();
			}
		}, timeMs);
	}

	/**
	 * Gate checked by the delayed tasks. The loading helpers set it to true, and cancelDialog sets
	 * it to false.
	 */
	private static boolean enableShow = true;

	public static void dialogDelayShow(final Context context, int msg, long timeMs, onCancelDialogListener l) {
		CharSequence text = context.getResources().getText(msg);
		dialogDelayShow(context, text, timeMs, l);

	}

	// 显示对话框无进度
	public static void dialogDelayShow(final Context context, final String msg, long timeMs) {
		// Does nothing while a loading dialog is visible, so overlapping calls keep the first
		// dialog. The null listener makes the cancel area visible; tapping it cancels the dialog
		// and calls RequestManager.cancelRequest(context).
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = loadingDialog(context, TextUtils.isEmpty(msg) ? context.getString(R.string.working) : msg,null,true);
			enableShow = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					if (enableShow)
						loadingDialog.show();
				}
			}, timeMs);
		}
	}
	public static void noCancelDialogDelayShow(final Context context, final String msg, long timeMs) {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			// A non-null listener together with isCancel false keeps the cancel area hidden. The
			// listener itself only logs.
			loadingDialog = loadingDialog(context, TextUtils.isEmpty(msg) ? context.getString(R.string.working) : msg,new onCancelDialogListener() {				
				public void cancelDialog() {
					Log.d("noCancelDialogDelayShow", "关闭----打印异常");
					
				}
			},false);
			enableShow = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					if (enableShow)
						loadingDialog.show();
				}
			}, timeMs);
		}
	}
	
	
	/**
	 * Builds the dialog but does not show it. The cancel area's visibility first follows isCancel,
	 * then a null listener forces it visible. With a null listener, a tap cancels the shared
	 * dialog and the requests for context. Otherwise a tap only calls l.cancelDialog(), and the
	 * dialog stays open unless the listener closes it.
	 */
	private static HerilyAlertDialog loadingDialog(final Context context,CharSequence msg,final onCancelDialogListener l,boolean isCancel) {
		mContext = context;
		HerilyAlertDialog.Builder pd = new HerilyAlertDialog.Builder(context);		
		final View v = LayoutInflater.from(context).inflate(R.layout.herily_alertex_dialog_custom_frame_layout, null);
		ImageView customFrameLoadImg = (ImageView) v.findViewById(R.id.customFrameLoadImg);
		TextView tipTextView = (TextView) v.findViewById(R.id.customFrameMsg);
		RelativeLayout cancel = (RelativeLayout) v.findViewById(R.id.rl_cancel);
		if(isCancel){
			cancel.setVisibility(View.VISIBLE);
		}else{
			cancel.setVisibility(View.GONE);
		}
		if(l==null){
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					loadingDialog.cancel();
					RequestManager.cancelRequest(context);
				}
			});
		}else{
			cancel.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					l.cancelDialog();
					
				}
			});
		}
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		customFrameLoadImg.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);
		// Not cancelable, so only the cancel area, cancelDialog or a holder of the returned dialog
		// can close it.
		pd.setCancelable(false);
		pd.setView(v);
		pd.setOnKeyListener(keylistener);
		loadingDialog = pd.create();
		return loadingDialog ;
	}
	/**
	 * Closes the current loading dialog, which also clears enableShow. Then shows the operSuccess
	 * text in a new dialog built on mContext. The task posted for 2000 ms later cancels whatever
	 * loadingDialog holds at that moment.
	 */
	public static void displaySuccess(){
		DialogUtil.cancelDialog();
		HerilyAlertDialog.Builder pd = new HerilyAlertDialog.Builder(mContext);		
		final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_result_layout, null);
		ImageView view = (ImageView) v.findViewById(R.id.ic_fail);		
		TextView tipTextView = (TextView) v.findViewById(R.id.customFrameMsg);
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.rl_ic);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
		tipTextView.setText(mContext.getString(R.string.operSuccess));
		pd.setCancelable(false);
		pd.setView(v);
		pd.setOnKeyListener(keylistener);
		loadingDialog = pd.create();
		loadingDialog.show();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
			}
		}, 2000);
		
	}

	public static void dialogMsg(final Context context, final String msg) {
		AlertDialog.Builder builder = new HerilyAlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.show();
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument
	 * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	public static void dialogMsgWithTwoButton(final Context context, final String msg, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new HerilyAlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(context.getString(R.string.confirm), listener);
		builder.setNegativeButton(context.getString(R.string.cancel), listener);
		builder.show();
	}


	/**
	 * Clears enableShow first, so any delayed show still pending stays hidden. The dialog is then
	 * cancelled, which fires its cancel listener, and dismissed. If no dialog exists yet, only the
	 * flag changes.
	 */
	public static void cancelDialog() {
		enableShow = false;
		if (loadingDialog != null) {
			loadingDialog.cancel();
			loadingDialog.dismiss();
		}
	}


	// 对话框
	public static interface onCancelDialogListener {
		/**
		 * Called when the cancel area of a loading dialog built with this listener is tapped.
		 * Closing the dialog is left to the implementation, for example through
		 * DialogUtil.cancelDialog.
		 */
		public void cancelDialog();

	}


}
