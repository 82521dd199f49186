/*
 * Drives the offline-download screen as alice under Robolectric, with StandInServer serving both
 * the cloud and the file the cloud fetches. Each test opens the screen from the main screen's tile
 * and keeps its ActivityController. poll() uses the controller to cycle the screen back to resume
 * and waits for the task counts to be written again. leaveTheScreen() uses it to destroy the
 * screen after the test. Clicks that reach the cloud are followed by a wait on a new toast or on
 * the lists' counts. The click, type, open and awaitToast helpers come from SignInJobsTest.
 */
package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.SignInJobsTest.awaitToast;
import static com.evvevex.cloudstorage.activities.SignInJobsTest.click;
import static com.evvevex.cloudstorage.activities.SignInJobsTest.open;
import static com.evvevex.cloudstorage.activities.SignInJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.ItemFileBean;
import com.evvevex.cloudstorage.bean.OfflineTaskBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.CommonUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Offline downloads from the main screen's offline tile: a link fetched by the cloud into a
 * chosen folder, a torrent sent, the tasks paused, resumed, deleted and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

	/**
	 * alice's account name, also the folder and the settings region that hold her data.
	 */
	private static final String ALICE = "alice@mail.example";

	@Rule
	public StandInServer stub = new StandInServer();

	/**
	 * Kept so poll() can drive the lifecycle and leaveTheScreen() can destroy the screen.
	 */
	private ActivityController<OfflineDownActivity> controller;
	private OfflineDownActivity screen;
	private File home;
	/**
	 * The bytes served as film.bin and compared with what the cloud wrote.
	 */
	private final byte[] film = "a short film, fetched by the cloud itself".getBytes();
	private String filmUrl;

	@Before
	public void signedInWithAFileToFetch() throws Exception {
		// taps closer than 800 ms count as one; the guard's clock outlives a test
		Field last = CommonUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		// -800 puts the last click 800 ms before the clock's zero, so a test's first tap is never
		// taken as a repeat.
		last.setLong(null, -800);
		assertEquals(-1, stub.signIn(ALICE, "alice-pass"));
		home = new File(stub.dataDir, "users/" + ALICE);
		// Put in the server's public area, so the cloud can fetch it through downloadPublicFile.
		Files.write(new File(stub.dataDir, "public/Public/film.bin").toPath(), film);
		filmUrl = stub.server.baseUrl() + "/downloadPublicFile?path=Public/film.bin";
	}

	@After
	public void leaveTheScreen() {
		if (controller != null) {
			controller.pause().stop().destroy(); // stops its polling timer
		}
	}

	/** The offline screen as the main screen's offline tile opens it. */
	private void openFromTheTile() {
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		Intent sent = click(main, R.id.ll_offlineDown);
		// The tile must start OfflineDownActivity.
		assertEquals(OfflineDownActivity.class.getName(), sent.getComponent().getClassName());
		controller = Robolectric.buildActivity(OfflineDownActivity.class, sent).setup();
		screen = controller.get();
	}

	/** The next poll of the task list: the screen polls on resume (then every 15 s on a timer thread). */
	private void poll() {
		final TextView count = (TextView) screen.findViewById(R.id.downNum);
		// Cleared first, so the wait only ends once the fresh answer has written the count again.
		count.setText("");
		controller.pause().stop().restart().start().resume();
		await(() -> count.getText().length() > 0);
	}

	private ListView list(int id) {
		return (ListView) screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private OfflineTaskBean row(int listId, int position) {
		return (OfflineTaskBean) list(listId).getItemAtPosition(position);
	}

	private void typeLinkAndStart(String url) {
		// http_down switches the screen to the link form.
		screen.findViewById(R.id.http_down).performClick();
		type(screen, R.id.address_http, url);
		clickAndAwaitToast(screen.findViewById(R.id.btn_startDown));
	}

	/** Clicks and waits for the toast the answer brings. */
	private static void clickAndAwaitToast(View v) {
		// Counts the toasts so far; the wait ends on the next one, not on one already shown.
		int toasts = ShadowToast.shownToastCount();
		v.performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
	}

	private static void await(Callable<Boolean> condition) {
		StandInServer.waitFor(condition);
	}

	@Test
	public void aLinkIsFetchedIntoTheChosenFolderAndListed() throws Exception {
		new File(home, "My downloads").mkdirs();
		openFromTheTile();

		// no address, no start; an address of blanks is refused by the cloud
		screen.findViewById(R.id.http_down).performClick();
		// With no address typed, start is disabled.
		assertFalse(screen.findViewById(R.id.btn_startDown).isEnabled());
		typeLinkAndStart("   ");
		assertEquals(screen.getString(R.string.createTaskFail), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.downPath).performClick();
		IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(4, ask.intent.getIntExtra("pass_status", 0));
		// Transfers.chooseFolder builds the chooser's answer for My downloads.
		shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, Transfers.chooseFolder(ask.intent, "My downloads"));
		assertEquals(screen.getString(R.string.myCloud) + "/My downloads",
				((TextView) screen.findViewById(R.id.downPath)).getText().toString());
		// The choice is stored per account as /My downloads, without the My cloud label.
		assertEquals("/My downloads", SysApp.getSp().getKvOfRegion(ALICE, "offlineDownloadPath"));

		typeLinkAndStart(filmUrl);
		assertEquals(screen.getString(R.string.startDown), ShadowToast.getTextOfLatestToast());
		final File fetched = new File(home, "My downloads/film.bin");
		// Waits until the whole file is there, by length, before comparing bytes.
		await(() -> fetched.isFile() && fetched.length() == film.length);
		assertArrayEquals(film, Files.readAllBytes(fetched.toPath()));

		poll();
		// Once finished, the task is in the finished list and not in the running one.
		assertEquals(0, list(R.id.downList).getCount());
		assertEquals(1, list(R.id.downOverList).getCount());
		assertEquals("film.bin", row(R.id.downOverList, 0).getTaskName());
		assertEquals("/My downloads/film.bin", row(R.id.downOverList, 0).getFilepath());

		// a link behind a password: the cloud fetches it with the name and password as typed
		final String[] sent = { null };
		// A local server on a free port that records the Authorization header and serves the film.
		HttpServer guarded = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		guarded.createContext("/", ex -> {
			sent[0] = ex.getRequestHeaders().getFirst("Authorization");
			ex.sendResponseHeaders(200, film.length);
			ex.getResponseBody().write(film);
			ex.close();
		});
		guarded.start();
		try {
			type(screen, R.id.bt_user, "bob");
			type(screen, R.id.bt_pwd, "p+ss&w=rd");
			typeLinkAndStart("http://127.0.0.1:" + guarded.getAddress().getPort() + "/guarded.bin");
			await(() -> sent[0] != null);
			// Basic auth: name and password joined by a colon and Base64 encoded, with the + & =
			// kept as typed.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:p+ss&w=rd".getBytes()), sent[0]);
		} finally {
			guarded.stop(0);
		}
	}

	@Test
	public void aTorrentIsSentAndListed() throws Exception {
		File torrent = new File(Environment.getExternalStorageDirectory(), "distro.torrent");
		torrent.getParentFile().mkdirs();
		// A small bencoded torrent whose info names distro.iso with a length of 4096.
		Files.write(torrent.toPath(), ("d8:announce21:http://tracker.example4:infod6:lengthi4096e"
				+ "4:name10:distro.iso12:piece lengthi262144e6:pieces20:01234567890123456789ee").getBytes());
		openFromTheTile();

		// no torrent chosen: the start stays off, and the screen's own check refuses it
		screen.findViewById(R.id.bt_down).performClick();
		assertFalse(screen.findViewById(R.id.btn_startDown).isEnabled());
		// performClick runs the click listener even on a disabled button, so the screen's own
		// check answers.
		screen.findViewById(R.id.btn_startDown).performClick();
		assertEquals(screen.getString(R.string.indownCloudPath), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.bt_down).performClick();
		screen.findViewById(R.id.address_bt).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		SelectBtActivity picker = open(SelectBtActivity.class, pick.intent);
		ListView files = (ListView) picker.findViewById(R.id.passdoc_listview);
		// populateItems lays out the rows, so getChildAt(i) has a view to click.
		shadowOf(files).populateItems();
		for (int i = 0; i < files.getCount(); i++) {
			// Finds the torrent's row by its full path.
			if (torrent.getPath().equals(((ItemFileBean) files.getItemAtPosition(i)).getFilepath())) {
				files.performItemClick(files.getChildAt(i), i, 0);
			}
		}
		picker.findViewById(R.id.btn_sure).performClick();
		// The picker's answer is handed back to the offline screen.
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("distro.torrent", ((TextView) screen.findViewById(R.id.address_bt)).getText().toString());

		screen.findViewById(R.id.btn_startDown).performClick();
		awaitToast(screen.getString(R.string.startDown));
		// the upload's end polls the list: the task is there (this cloud has no torrent engine: it fails)
		await(() -> list(R.id.downList).getCount() == 1);
		assertEquals("distro.iso", row(R.id.downList, 0).getTaskName());
		assertEquals("e", row(R.id.downList, 0).getStatus());
	}

	@Test
	public void tasksArePausedResumedDeletedAndCleared() throws Exception {
		// an address that accepts and never answers keeps a task running
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		try {
			String slow = "http://127.0.0.1:" + silent.getLocalPort();
			openFromTheTile();
			// no destination chosen: the root of my cloud
			assertEquals(screen.getString(R.string.myCloud),
					((TextView) screen.findViewById(R.id.downPath)).getText().toString());
			// Two silent tasks around one that finishes; with no folder chosen, film.bin lands in
			// alice's root.
			typeLinkAndStart(slow + "/first.iso");
			typeLinkAndStart(filmUrl);
			typeLinkAndStart(slow + "/second.iso");
			await(() -> new File(home, "film.bin").isFile());
			poll();
			// first.iso is listed first among the running tasks.
			assertEquals(2, list(R.id.downList).getCount());
			assertEquals("first.iso", row(R.id.downList, 0).getTaskName());
			assertEquals(1, list(R.id.downOverList).getCount());

			// a row tap pauses, the next resumes
			list(R.id.downList).performItemClick(null, 0, 0);
			await(() -> "p".equals(row(R.id.downList, 0).getStatus()));
			poll();
			assertEquals("p", row(R.id.downList, 0).getStatus());
			// A second on the main looper, so the 800 ms click guard lets the next tap through.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			list(R.id.downList).performItemClick(null, 0, 0);
			await(() -> "r".equals(row(R.id.downList, 0).getStatus()));
			poll();
			// Either status is accepted after the resume.
			assertTrue("rw".contains(row(R.id.downList, 0).getStatus()));

			// the menu pauses all, resumes all
			clickAndAwaitToast(menu(R.id.pause_all));
			assertEquals(screen.getString(R.string.operSuccess), ShadowToast.getTextOfLatestToast());
			poll();
			assertEquals("p", row(R.id.downList, 0).getStatus());
			assertEquals("p", row(R.id.downList, 1).getStatus());
			clickAndAwaitToast(menu(R.id.down_again));
			poll();
			assertTrue("rw".contains(row(R.id.downList, 1).getStatus()));

			// clearing the finished ones forgets them, the running ones and the file stay
			menu(R.id.clear_record).performClick();
			await(() -> list(R.id.downOverList).getCount() + list(R.id.downList).getCount() < 3); // the answer is in
			assertEquals(0, list(R.id.downOverList).getCount());
			assertEquals(2, list(R.id.downList).getCount());
			// The counters read the label, a colon and the count.
			assertEquals(screen.getString(R.string.downOverTask) + ":0", text(R.id.downOverNum));
			assertEquals(screen.getString(R.string.downTask) + ":2", text(R.id.downNum));
			poll();
			assertEquals(0, list(R.id.downOverList).getCount());
			assertEquals(2, list(R.id.downList).getCount());
			assertTrue(new File(home, "film.bin").isFile());

			// a row's delete, then the menu deletes all
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Lays out the rows, so the first row's delete button can be clicked.
			shadowOf(list(R.id.downList)).populateItems();
			list(R.id.downList).getChildAt(0).findViewById(R.id.iv_delete).performClick();
			await(() -> list(R.id.downList).getCount() == 1);
			poll();
			// The first task is gone and second.iso moves up.
			assertEquals("second.iso", row(R.id.downList, 0).getTaskName());
			menu(R.id.cancel_all).performClick();
			await(() -> list(R.id.downList).getCount() == 0);
			assertEquals(screen.getString(R.string.downTask) + ":0", text(R.id.downNum));
			poll();
			assertEquals(0, list(R.id.downList).getCount());

			// the cloud refuses the list (an expired token): the list says so instead of loading on
			SysApp.currentAccount.setToken("expired");
			// The restart cycle reloads the list, which is now asked for with the expired token.
			controller.pause().stop().restart().start().resume();
			final TextView state = (TextView) screen.findViewById(R.id.empty_message);
			await(() -> screen.getString(R.string.empty_layout_error).equals(state.getText().toString()));
		} finally {
			silent.close();
		}
	}

	/** An item of the screen's menu, opened. */
	private View menu(int item) {
		// img_opear opens the menu as a popup window; the item is found in the latest popup's
		// content.
		screen.findViewById(R.id.img_opear).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item);
	}
}
