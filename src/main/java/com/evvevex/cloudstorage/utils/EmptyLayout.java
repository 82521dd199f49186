package com.evvevex.cloudstorage.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;

/**
 * The state shown in place of a list while it has no rows: loading, empty, error, or a plain
 * message. The view is the list's empty view, so it shows only while the list's adapter is empty
 * and steps aside as soon as rows arrive; each set* call only chooses what it says. A state with
 * a click listener shows a button (retry, refresh, or the caller's own text); a null listener
 * hides the button.
 */
public class EmptyLayout {

	private Context mContext;
	private AbsListView mListView;
	private View mLayout;
	private ImageView mIcon;
	private ProgressBar mProgress;
	private TextView mMessage;
	private Button mButton;
	private boolean isAttached = false;

	public EmptyLayout(Context context, AbsListView listView) {
		this.mContext = context;
		this.mListView = listView;
		mLayout = LayoutInflater.from(context).inflate(R.layout.empty_layout, null);
		mIcon = (ImageView) mLayout.findViewById(R.id.empty_icon);
		mProgress = (ProgressBar) mLayout.findViewById(R.id.empty_progress);
		mMessage = (TextView) mLayout.findViewById(R.id.empty_message);
		mButton = (Button) mLayout.findViewById(R.id.empty_button);
		attach();
	}

	/**
	 * Puts the state view beside the list, in the list's place in its parent, and makes it the
	 * list's empty view. A list not yet in a layout is attached on the first state change.
	 */
	private void attach() {
		if (isAttached) {
			return;
		}
		ViewGroup parent = (ViewGroup) mListView.getParent();
		if (parent == null) {
			return;
		}
		int index = parent.indexOfChild(mListView);
		parent.addView(mLayout, index + 1, mListView.getLayoutParams());
		mListView.setEmptyView(mLayout);
		isAttached = true;
	}

	/** A spinner with the loading text. */
	public void setLoadLayout() {
		show(0, true, mContext.getString(R.string.empty_layout_loading), null, null);
	}

	/** The default "nothing here" text; the listener, if any, gets a refresh button. */
	public void setEmptyLayout(View.OnClickListener listener) {
		setEmptyLayout(mContext.getString(R.string.empty_layout_empty), listener);
	}

	public void setEmptyLayout(int messageResId, View.OnClickListener listener) {
		setEmptyLayout(mContext.getString(messageResId), listener);
	}

	public void setEmptyLayout(String message, View.OnClickListener listener) {
		show(R.drawable.ic_empty, false, message, mContext.getString(R.string.empty_layout_refresh), listener);
	}

	/** The default load failure text; the listener, if any, gets a retry button. */
	public void setErrorLayout(View.OnClickListener listener) {
		setErrorLayout(mContext.getString(R.string.empty_layout_error), listener);
	}

	public void setErrorLayout(String message, View.OnClickListener listener) {
		show(R.drawable.ic_error, false, message, mContext.getString(R.string.empty_layout_retry), listener);
	}

	/** Only a line of text, for the search hints and progress of a search screen. */
	public void setSearchEmptyLayout(String message) {
		show(0, false, message, null, null);
	}

	/**
	 * Any message, with an optional button text and image (0 for none). The button shows only
	 * with a listener, and says the default retry text when buttonText is null.
	 */
	public void setLayout(String message, String buttonText, int imageResId, View.OnClickListener listener) {
		show(imageResId, false, message,
				buttonText != null ? buttonText : mContext.getString(R.string.empty_layout_retry), listener);
	}

	private void show(int imageResId, boolean loading, String message, String buttonText,
			View.OnClickListener listener) {
		attach();
		if (imageResId != 0) {
			mIcon.setImageResource(imageResId);
			mIcon.setVisibility(View.VISIBLE);
		} else {
			mIcon.setVisibility(View.GONE);
		}
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mMessage.setText(message);
		if (listener != null) {
			mButton.setText(buttonText);
			mButton.setOnClickListener(listener);
			mButton.setVisibility(View.VISIBLE);
		} else {
			mButton.setOnClickListener(null);
			mButton.setVisibility(View.GONE);
		}
	}
}
