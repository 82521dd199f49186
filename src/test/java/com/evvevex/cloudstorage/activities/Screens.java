package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/** A user's tap on a caller, and the screen it started opened with the very intent it sent. */
final class Screens {

	static Intent click(Activity caller, int id) {
		caller.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(caller).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> screen, Intent sent) {
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		T shown = Robolectric.buildActivity(screen, sent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown.isFinishing());
		return shown;
	}
}
