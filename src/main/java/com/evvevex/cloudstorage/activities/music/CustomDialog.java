package com.evvevex.cloudstorage.activities.music;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;

/**
 * The app's own dialog for notes, music play lists and the password book: a title, then either
 * a caller's content view, a line of text, or (with neither) an input box, and up to two buttons.
 * The buttons don't close the dialog themselves: their listener decides, so a listener can refuse
 * an empty name and leave the dialog open.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private CharSequence title;
		private CharSequence textMessage;
		private View contentView;
		private CharSequence positiveButtonText;
		private CharSequence negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonListener;
		private DialogInterface.OnClickListener negativeButtonListener;
		private EditText message;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = context.getText(title);
			return this;
		}

		/** Shows a line of text in place of the input box. */
		public Builder setMessageForTextView(int message) {
			this.textMessage = context.getText(message);
			return this;
		}

		/** Shows the caller's view in place of the input box. */
		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getText(text);
			this.positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getText(text);
			this.negativeButtonListener = listener;
			return this;
		}

		/**
		 * The input box of the last dialog created, or null before create() and when the dialog
		 * shows a content view or text.
		 */
		public EditText getMessage() {
			return message;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			message = null;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);

			TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_title);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			TextView textView = (TextView) layout.findViewById(R.id.custom_dialog_text);
			EditText editText = (EditText) layout.findViewById(R.id.custom_dialog_edit);
			FrameLayout content = (FrameLayout) layout.findViewById(R.id.custom_dialog_content);
			if (contentView != null) {
				textView.setVisibility(View.GONE);
				editText.setVisibility(View.GONE);
				if (contentView.getParent() != null) {
					((ViewGroup) contentView.getParent()).removeView(contentView);
				}
				content.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
			} else if (textMessage != null) {
				content.setVisibility(View.GONE);
				editText.setVisibility(View.GONE);
				textView.setText(textMessage);
			} else {
				content.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				message = editText;
			}

			setUpButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_positive), positiveButtonText,
					positiveButtonListener, DialogInterface.BUTTON_POSITIVE);
			setUpButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_negative), negativeButtonText,
					negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
			if (positiveButtonText == null && negativeButtonText == null) {
				layout.findViewById(R.id.custom_dialog_buttons).setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}

		private void setUpButton(final CustomDialog dialog, Button button, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
