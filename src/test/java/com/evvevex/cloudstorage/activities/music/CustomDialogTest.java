/*
 * Checks CustomDialog.Builder under Robolectric. The first test shows that the positive button's
 * listener decides when the dialog closes: it reads the builder's EditText through getMessage and
 * dismisses only on non-empty text. The second test shows that message text set with
 * setMessageForTextView takes the place of that input box, so getMessage then returns null.
 */
package com.evvevex.cloudstorage.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomDialogTest {

	@Test
	public void nameDialogKeepsOpenUntilItsListenerClosesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-slot array lets the anonymous listener pass back the text it read, because a
		// captured local has to be effectively final.
		final String[] typed = new String[1];
		final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(R.string.empty_layout_retry);
		builder.setPositiveButton(R.string.empty_layout_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The input is read through the builder on each click, so the check sees whatever
				// the test typed since the last click.
				typed[0] = builder.getMessage().getText().toString();
				if (typed[0].length() > 0) {
					dialog.dismiss();
				}
			}
		});
		CustomDialog dialog = builder.create();
		dialog.show();
		EditText input = builder.getMessage();
		assertNotNull(input);

		// On the first click the box is empty, so typed[0] is "" with length 0, dismiss is skipped
		// and the dialog must still be showing.
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		assertEquals("", typed[0]);
		assertTrue(dialog.isShowing());

		// "Road trip" has length 9, which is above 0, so the next click dismisses the dialog.
		input.setText("Road trip");
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		assertEquals("Road trip", typed[0]);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void textOrContentTakesThePlaceOfTheInputBox() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setMessageForTextView(R.string.empty_layout_error);
		CustomDialog dialog = builder.create();
		dialog.show();
		// When text goes through setMessageForTextView, getMessage comes back null, which shows
		// the dialog holds no EditText.
		assertNull(builder.getMessage());
		assertEquals(activity.getString(R.string.empty_layout_error),
				((TextView) dialog.findViewById(R.id.custom_dialog_text)).getText().toString());
	}
}
