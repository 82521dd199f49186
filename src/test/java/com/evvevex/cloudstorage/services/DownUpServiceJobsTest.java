/*
 * Drives the background DownUpService end to end. One user shares a file with another through
 * RequestManager, the recipient signs in through the stub rule, and the service that sign-in
 * started is run as Android runs it. The first test checks that the service's poll sets
 * SysApp.isMsgFromFriends, badges the main screen's share icon and posts a notification that opens
 * FriendsShareActivity. The second switches share notifications off through the settings screens
 * first and expects no notification. Work finishing on other threads is awaited with waitFor until
 * a condition holds.
 */
package com.evvevex.cloudstorage.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.activities.AppMainActivity;
import com.evvevex.cloudstorage.activities.DiskSettingActivity;
import com.evvevex.cloudstorage.activities.FriendsShareActivity;
import com.evvevex.cloudstorage.activities.ShareMsgNotifySetActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.view.BadgeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The background service that sign-in starts, its poll of the share flags. */
@RunWith(RobolectricTestRunner.class)
public class DownUpServiceJobsTest {

	@Rule
	public StandInServer stub = new StandInServer();

	private Application app;
	private ServiceController<DownUpService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These flags are static on SysApp and outlive a test; left true, the second test's wait
		// on isMsgFromFriends would return at once.
		SysApp.isMsgFromFriends = false;
		SysApp.isMsgFromStrangers = false;
	}

	@After
	public void tearDown() {
		// Only set once a test has started the service, so a test that failed earlier skips the
		// destroy.
		if (service != null) {
			service.destroy();
		}
	}

	/** Bob shares a file with his friend Alice through the app's request. */
	private void bobSharesWithAlice() {
		assertEquals(-1, stub.signIn("bob@mail.example", "bob-pass"));
		Map<String, String> share = new HashMap<String, String>();
		// Recipients go as a JSON array of user ids, and files as a JSON array of objects with
		// path and size.
		share.put("users", "[101]");
		share.put("description", "Holiday");
		share.put("files", "[{\"path\":\"/beach.jpg\",\"size\":1}]");
		// A one-slot array lets the anonymous listener hand the response back to this method.
		final JSONObject[] answer = new JSONObject[1];
		RequestManager.addShare2ServerRequest(share, app, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				answer[0] = response;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				throw new AssertionError(error);
			}
		});
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] != null;
			}
		});
		// Code 0 in the JSON answer is what the test accepts as a stored share.
		assertEquals(0, answer[0].optInt("code", -1));
	}

	/** The DownUpService that Alice's sign-in (SysApp.appInit) started, run as Android runs it. */
	private void startTheServiceAliceSignInStarted() {
		Intent started = null;
		// Drains every queued service intent and keeps the last, which must be the DownUpService
		// that sign-in started.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			started = i;
		}
		assertEquals(DownUpService.class.getName(), started.getComponent().getClassName());
		// create then startCommand runs onCreate and then onStartCommand with flags 0 and start id
		// 1.
		service = Robolectric.buildService(DownUpService.class, started).create().startCommand(0, 1);
	}

	private static <T extends Activity> T open(Class<T> screen, Intent sent) {
		T shown = Robolectric.buildActivity(screen, sent).setup().get();
		// Idling the main looper lets work posted during setup run before the test inspects the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	@Test
	public void thePollBadgesTheMainScreenAndNotifiesAShareThatOpensFriendsShares() throws Exception {
		bobSharesWithAlice();
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		AppMainActivity main = open(AppMainActivity.class,
				new Intent(app, AppMainActivity.class).putExtra("from", "start"));
		startTheServiceAliceSignInStarted();
		// A nonzero id shows that the service called startForeground.
		assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());

		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The poll runs off the test thread, so the test waits until notification 0 has been
		// posted.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(nm).getNotification(0) != null;
			}
		});
		assertTrue(SysApp.isMsgFromFriends);
		// The badge is a BadgeView among the share icon's siblings, so the parent's children are
		// scanned for a visible one.
		ViewGroup box = (ViewGroup) main.findViewById(R.id.iv_share).getParent();
		boolean badged = false;
		for (int i = 0; i < box.getChildCount(); i++) {
			badged |= box.getChildAt(i) instanceof BadgeView && box.getChildAt(i).getVisibility() == View.VISIBLE;
		}
		assertTrue(badged);
		Notification note = shadowOf(nm).getNotification(0);
		// The notification text is the receive_msg string, and its content intent opens
		// FriendsShareActivity.
		assertEquals(app.getString(R.string.receive_msg), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(FriendsShareActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void withShareNotificationsSwitchedOffThePollPostsNoNotification() {
		bobSharesWithAlice();
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		DiskSettingActivity set = open(DiskSettingActivity.class, new Intent(app, DiskSettingActivity.class));
		// The switch is reached through the screens a user would take, so the setting is stored
		// the way the app stores it.
		set.findViewById(R.id.bn_share_msg_notify).performClick();
		ShareMsgNotifySetActivity notify = open(ShareMsgNotifySetActivity.class, shadowOf(set).getNextStartedActivity());
		CheckBox receive = (CheckBox) notify.findViewById(R.id.cb_receive_notify);
		assertTrue(receive.isChecked());
		// The switch starts on, and one click turns it off.
		receive.performClick();
		assertFalse(receive.isChecked());

		startTheServiceAliceSignInStarted();
		// Waiting on the flag shows the poll has run and seen the share, so the missing
		// notification comes from the switch and not from timing.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SysApp.isMsgFromFriends;
			}
		});
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(0));
	}
}
