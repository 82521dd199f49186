package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.fragment.CloudFragment;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the cloud screen's job tests share: alice on CloudMainActivity against the stand-in, one
 * of its pages, and her taps on its rows and buttons.
 */
abstract class CloudScreenJobs {

	@Rule
	public StandInServer stub = new StandInServer();

	ActivityController<CloudMainActivity> cloudScreen;
	CloudMainActivity main;
	CloudFragment page;

	/** The screen is left (its status poll stops with it), so no poll outlives the test. */
	@After
	public void leave() {
		if (cloudScreen != null) {
			cloudScreen.pause().stop();
			shadowOf(Looper.getMainLooper()).idle();
			cloudScreen.destroy();
		}
	}

	/** A file under root at path, holding its own path. */
	static File touch(File root, String path) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(path.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Signs alice in and opens the cloud screen as the main screen's cloud button does. */
	void openCloudScreen() {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		cloudScreen = Robolectric.buildActivity(CloudMainActivity.class,
				new Intent(SysApp.getAppContext(), CloudMainActivity.class)).setup();
		main = cloudScreen.get();
	}

	/** The page of the tab at index (0 my cloud, 1 the public cloud). */
	void showPage(int index) {
		page = (CloudFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vp_album + ":" + index);
	}

	List<String> rows() {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < page.listAdapter.getCount(); i++) {
			paths.add(page.listAdapter.getItem(i).getSourcePath());
		}
		return paths;
	}

	void waitForRows(final String... paths) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return rows().equals(Arrays.asList(paths));
			}
		});
	}

	/** A tap on the row that shows this path (the list's header row comes first). */
	void tapRow(String path) {
		int i = rows().indexOf(path);
		assertTrue(path + " in " + rows(), i >= 0);
		((ListView) page.getView().findViewById(R.id.list_view)).performItemClick(null, i + 1, i + 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the check box of the row that shows this path, scrolled into sight. */
	void check(String path) {
		int i = rows().indexOf(path);
		assertTrue(path + " in " + rows(), i >= 0);
		ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		list.setSelection(i + 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		list.getChildAt(i + 1 - list.getFirstVisiblePosition()).findViewById(R.id.checkBox).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	Intent click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	ShadowActivity.IntentForResult clickForResult(int id) {
		assertTrue(main.findViewById(id).isClickable());
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Types a name into the naming screen the cloud screen opened and hands its answer back. */
	void name(ShadowActivity.IntentForResult ask, String typed) {
		CreateFolderActivity screen = Robolectric.buildActivity(CreateFolderActivity.class, ask.intent).setup().get();
		((EditText) screen.findViewById(R.id.editText)).setText(typed);
		screen.findViewById(R.id.btn_confirm).performClick();
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
	}

	static void waitForToast(final String text) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
