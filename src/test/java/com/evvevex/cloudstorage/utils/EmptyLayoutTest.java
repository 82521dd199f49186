/*
 * Checks EmptyLayout, which installs a state view as the list's empty view and fills it for the
 * loading, error, empty or a custom state. The list starts with an empty adapter, so the state
 * view shows; setting an adapter with rows must hide it and show the list again. The helpers read
 * the state view's message and button through their ids.
 */
package com.evvevex.cloudstorage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmptyLayoutTest {

	private Activity activity;
	private ListView list;
	private EmptyLayout layout;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		list = new ListView(activity);
		root.addView(list);
		activity.setContentView(root);
		// An empty adapter is set first so the list counts as empty and its empty view is
		// displayed from the start.
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()));
		layout = new EmptyLayout(activity, list);
	}

	private View state() {
		return list.getEmptyView();
	}

	private Button button() {
		return (Button) state().findViewById(R.id.empty_button);
	}

	private String message() {
		return ((TextView) state().findViewById(R.id.empty_message)).getText().toString();
	}

	@Test
	public void statesShowInPlaceOfAnEmptyListAndGiveWayToRows() {
		layout.setLoadLayout();
		assertEquals(View.VISIBLE, state().getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, state().findViewById(R.id.empty_progress).getVisibility());
		assertEquals(activity.getString(R.string.empty_layout_loading), message());
		assertEquals(View.GONE, button().getVisibility());

		ArrayAdapter<String> rows = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		rows.add("a file");
		// ListView switches between itself and its empty view when the adapter changes, so a row
		// hides the state view.
		list.setAdapter(rows);
		assertEquals(View.GONE, state().getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void aListenerGetsAButtonAndNullHidesIt() {
		final int[] clicks = { 0 };
		View.OnClickListener retry = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicks[0]++;
			}
		};
		// The error state hides the progress view and gives the listener a button labelled with
		// the empty_layout_retry string.
		layout.setErrorLayout(retry);
		assertEquals(View.GONE, state().findViewById(R.id.empty_progress).getVisibility());
		assertEquals(activity.getString(R.string.empty_layout_retry), button().getText().toString());
		assertTrue(button().performClick());
		assertEquals(1, clicks[0]);

		// A null listener hides the button.
		layout.setEmptyLayout("No links", null);
		assertEquals("No links", message());
		assertEquals(View.GONE, button().getVisibility());

		// An icon of 0 hides the icon view, and the given text labels the button.
		layout.setLayout("Blocked", "Unblock", 0, retry);
		assertEquals("Unblock", button().getText().toString());
		assertEquals(View.GONE, state().findViewById(R.id.empty_icon).getVisibility());
		// The state view sits in the list's own parent, so it takes the list's place in the
		// layout.
		assertSame(list.getParent(), state().getParent());
	}
}
