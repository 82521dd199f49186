/*
 * Checks that BadgeView wraps its target in a frame placed where the target was, starts hidden,
 * and that a second badge on the same target reuses that frame.
 */
package com.evvevex.cloudstorage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BadgeViewTest {

	@Test
	public void badgeSitsOverItsTargetAndANewOneReplacesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout row = new LinearLayout(activity);
		ImageView icon = new ImageView(activity);
		row.addView(new View(activity));
		row.addView(icon);

		BadgeView first = new BadgeView(activity, icon);
		// The icon's parent is now the frame, which sits at index 1 where the icon used to be.
		ViewGroup frame = (ViewGroup) icon.getParent();
		assertSame(frame, row.getChildAt(1));
		// A new badge stays GONE until show() is called.
		assertEquals(View.GONE, first.getVisibility());
		first.setText("1");
		first.show();
		assertEquals(View.VISIBLE, first.getVisibility());

		BadgeView second = new BadgeView(activity, icon);
		assertSame(frame, icon.getParent());
		// The frame holds only the icon and the newest badge, so the first badge is no longer in
		// it.
		assertEquals(2, frame.getChildCount());
		assertSame(second, frame.getChildAt(1));
		second.hide();
		assertEquals(View.GONE, second.getVisibility());
	}
}
