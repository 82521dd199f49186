/*
 * A list footer built on LinearLayout that inflates a progress bar and a label into itself, then
 * switches the pair between hidden, loading and end looks by an integer code, or sets the label
 * text directly. Both constructors call init, so progress and tv are set before any setter can
 * run.
 */
package com.galvovik.gridview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.R;

public class LoadingView extends LinearLayout {

	private ProgressBar progress;

	private TextView tv;

	public LoadingView(Context context) {
		super(context);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Inflating with this as the root attaches the layout's children here, so the lookups
		// below search those children.
		View v = inflate(getContext(), R.layout.loading_view, this);
		progress = (ProgressBar) v.findViewById(R.id.video_item_image);
		tv = (TextView) v.findViewById(R.id.video_item_label);
	}

	public void setFooterText(CharSequence text) {
		// Null or empty text hides the label with GONE, so it takes no space.
		if (TextUtils.isEmpty(text)) {
			tv.setVisibility(GONE);
		} else {
			tv.setVisibility(VISIBLE);
			tv.setText(text);
		}
	}

	/**
	 * Unlike the CharSequence overload, this one never hides the label.
	 */
	public void setFooterText(int textId) {
		tv.setVisibility(VISIBLE);
		tv.setText(textId);
	}

	/**
	 * Set the state of the footer
	 * 
	 * @param state
	 *            -1 hides the progress and the text, 0 shows loading, 1 and 2
	 *            show the end text, 3 hides everything
	 */
	public void setState(int state) {
		switch (state) {
		case -1:
			progress.setVisibility(GONE);
			// INVISIBLE keeps the label's space, so the footer keeps its height, unlike state 3
			// where both views are GONE.
			tv.setVisibility(INVISIBLE);
			break;

		case 0:
			progress.setVisibility(VISIBLE);
			tv.setVisibility(VISIBLE);
			tv.setText(R.string.pull_to_refresh_from_bottom_loading);
			break;

		case 1:
			progress.setVisibility(GONE);
			tv.setVisibility(VISIBLE);
			tv.setText(R.string.load_more_end);
			break;

		// Same result as state 1.
		case 2:
			progress.setVisibility(GONE);
			tv.setVisibility(VISIBLE);
			tv.setText(R.string.load_more_end);
			break;

		case 3:
			progress.setVisibility(GONE);
			tv.setVisibility(GONE);
			break;

		// Any other code leaves both views as they were.
		default:
			break;
		}
	}
}
