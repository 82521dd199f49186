/*
 * Checks, under Robolectric with a plain Application, that every live BaseActivity finishes when
 * the app's exit broadcast arrives, and that any other action leaves it open.
 */
package com.evvevex.cloudstorage.comm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

	@Test
	public void theExitBroadcastClosesEveryOpenScreenAndOnlyThatOne() {
		ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
		ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).setup();
		ActivityController<BaseActivity> closed = Robolectric.buildActivity(BaseActivity.class).setup();
		// This screen is destroyed before any broadcast is sent, so its receiver should already be
		// unregistered when the exit action goes out.
		closed.pause().stop().destroy();

		// An unrelated action must not close the screen.
		first.get().sendBroadcast(new Intent("some.other.action"));
		// Broadcasts are delivered on the main looper, so it has to be idled before isFinishing
		// can reflect them.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.get().isFinishing());

		first.get().sendBroadcast(new Intent(CommConst.INTENT_ACTION_EXIT_APP));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.get().isFinishing());
		assertTrue(second.get().isFinishing());
	}
}
