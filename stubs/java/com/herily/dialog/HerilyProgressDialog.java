package com.herily.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the Herily dialog library's {@code com.herily.dialog.HerilyProgressDialog}, which
 * no registry serves under this name: the working dialog of DialogUtil.loadProgress, a spinning
 * progress wheel beside the message.
 */
public class HerilyProgressDialog extends HerilyAlertDialog {

	private final TextView messageView;

	public HerilyProgressDialog(Context context) {
		super(context);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		layout.addView(progress);
		messageView = new TextView(context);
		messageView.setPadding(pad, 0, 0, 0);
		layout.addView(messageView);
		setView(layout);
	}

	@Override
	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}
}
