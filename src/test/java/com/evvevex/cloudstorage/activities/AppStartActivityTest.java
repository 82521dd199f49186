package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvevex.cloudstorage.comm.SysApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start as the launcher runs it: the intro on a first run, the login choice afterwards. */
@RunWith(RobolectricTestRunner.class)
public class AppStartActivityTest {

	private Intent launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launcher);
		Activity start = Robolectric.buildActivity(AppStartActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTheIntroThenLaterRunsTheLoginChoice() {
		assertEquals(ProductsIntroduceActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(Boolean.FALSE, SysApp.getSp().get("isFirstRun"));
		assertEquals(LoginChooseActivity.class.getName(), launch().getComponent().getClassName());
	}
}
