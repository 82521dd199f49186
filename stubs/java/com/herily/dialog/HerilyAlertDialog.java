package com.herily.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the Herily dialog library's {@code com.herily.dialog.HerilyAlertDialog}, which no
 * registry serves under this name. It is a plain platform AlertDialog; its Builder takes what
 * DialogUtil and the screens give it (title, message and its gravity, two buttons, a list of
 * items, a custom view, cancelable, key listener) and its create() returns a HerilyAlertDialog,
 * which DialogUtil casts to.
 */
public class HerilyAlertDialog extends AlertDialog {

	private int messageGravity = Gravity.NO_GRAVITY;

	protected HerilyAlertDialog(Context context) {
		super(context);
	}

	void setMessageGravity(int gravity) {
		messageGravity = gravity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (messageGravity != Gravity.NO_GRAVITY) {
			View message = findViewById(android.R.id.message);
			if (message instanceof TextView) {
				((TextView) message).setGravity(messageGravity);
			}
		}
	}

	public static class Builder extends AlertDialog.Builder {

		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private int messageGravity = Gravity.NO_GRAVITY;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private CharSequence[] items;
		private DialogInterface.OnClickListener itemsListener;
		private View view;
		private boolean cancelable = true;
		private DialogInterface.OnKeyListener keyListener;

		public Builder(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		@Override
		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		@Override
		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		@Override
		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		/** Gravity of the message text, e.g. Gravity.CENTER. */
		public Builder setMessageGravity(int gravity) {
			messageGravity = gravity;
			return this;
		}

		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		@Override
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/** A tap on an item calls the listener with the item's index; the listener closes the dialog. */
		@Override
		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			itemsListener = listener;
			return this;
		}

		@Override
		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		@Override
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		@Override
		public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
			keyListener = onKeyListener;
			return this;
		}

		@Override
		public HerilyAlertDialog create() {
			final HerilyAlertDialog dialog = new HerilyAlertDialog(context);
			if (title != null) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			dialog.setMessageGravity(messageGravity);
			if (items != null) {
				ListView list = new ListView(context);
				list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						if (itemsListener != null) {
							itemsListener.onClick(dialog, position);
						}
					}
				});
				dialog.setView(list);
			} else if (view != null) {
				dialog.setView(view);
			}
			// A button without a listener just closes the dialog.
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(cancelable);
			dialog.setOnKeyListener(keyListener);
			return dialog;
		}
	}
}
