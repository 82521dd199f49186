/*
 * Runs downloads end to end as alice: files are written into her server directory, listed on
 * CloudMainActivity's private page, ticked and downloaded. The tests then check the bytes under
 * SysApp.downloadPath, the task lists in TaskManager and the database records. Where a test has to
 * see statuses in between, holdBackgroundWork pauses background work, and runUntil advances it
 * until a condition holds. Every helper builds a fresh cloud screen, and cloudPage waits for its
 * listing before rows are read.
 */
package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.Screens.click;
import static com.evvevex.cloudstorage.activities.Transfers.holdBackgroundWork;
import static com.evvevex.cloudstorage.activities.Transfers.open;
import static com.evvevex.cloudstorage.activities.Transfers.runUntil;
import static com.evvevex.cloudstorage.activities.Transfers.signInAndStartTheTransferService;
import static com.evvevex.cloudstorage.activities.Transfers.statusOfAll;
import static com.evvevex.cloudstorage.activities.Transfers.tapRow;
import static com.evvevex.cloudstorage.activities.Transfers.waitForFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.fragment.CloudFragment;
import com.evvevex.cloudstorage.managers.TaskManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** Downloads as a signed-in user runs them: picked on the cloud page, fetched by DownUpService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	@Rule
	public StandInServer stub = new StandInServer();

	private File home;

	@Before
	public void signInAndStartTheService() {
		home = new File(stub.dataDir, "users/alice@mail.example");
		signInAndStartTheTransferService(stub);
		// downloadPath is a static that the settings test changes, so it is reset here before
		// every test.
		SysApp.downloadPath = SysApp.LOCAL_ROOT_FLODER + "/download";
	}

	/**
	 * Overwrites any existing file, and returns it so tests can compare lengths and bytes with the
	 * copy that arrives.
	 */
	private File onServer(String name, String content) throws Exception {
		File f = new File(home, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** The private page of the cloud screen, once it lists all these names. */
	private static CloudFragment cloudPage(CloudMainActivity cloud, final String... names) {
		// "android:switcher:<pager id>:0" is the tag a FragmentPagerAdapter gives its first page;
		// polling waits only until the last requested name is listed.
		final CloudFragment page = (CloudFragment) cloud.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vp_album + ":0");
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(page, names[names.length - 1]) >= 0;
			}
		});
		return page;
	}

	/**
	 * Linear search of the page's adapter by file name; -1 when the name is not listed.
	 */
	private static int row(CloudFragment page, String name) {
		for (int i = 0; i < page.listAdapter.getCount(); i++) {
			if (name.equals(page.listAdapter.getItem(i).getFileName())) {
				return i;
			}
		}
		return -1;
	}

	/** Ticks these files on the cloud page and taps download. */
	private static void download(String... names) {
		// Returns nothing; the fresh cloud screen that tick builds is used only for the download
		// tap.
		click(tick(names), R.id.fl_down);
	}

	/** Opens the cloud screen and ticks these files on its private page. */
	private static CloudMainActivity tick(String... names) {
		CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
		CloudFragment page = cloudPage(cloud, names);
		ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		for (String name : names) {
			// Re-lays out the list for each name, then only the row views currently laid out are
			// searched for a checkbox whose tag equals the row index.
			shadowOf(list).populateItems();
			int r = row(page, name);
			for (int i = 0; i < list.getChildCount(); i++) {
				View box = list.getChildAt(i).findViewById(R.id.checkBox);
				if (box != null && Integer.valueOf(r).equals(box.getTag())) {
					box.performClick();
				}
			}
		}
		return cloud;
	}

	@Test
	public void theDownloadPathChosenInSettingsReceivesTheFilesPickedOnTheCloudPage() throws Exception {
		File menu = onServer("menu.pdf", "%PDF-1.4 lunch menu\n");
		new File(Environment.getExternalStorageDirectory(), "Saved").mkdirs();

		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		// Walks the same screens a user does: main, settings, current download path, then the
		// folder picker.
		DiskSettingActivity settings = open(DiskSettingActivity.class, click(main, R.id.ll_set));
		Intent look = click(settings, R.id.bn_down_path);
		ActivityController<LookDownPathActivity> shown = Robolectric.buildActivity(LookDownPathActivity.class, look).setup();
		SelectDownPathActivity select = open(SelectDownPathActivity.class, click(shown.get(), R.id.btn_set));
		tapRow((ListView) select.findViewById(R.id.passdoc_listview), "Saved");
		select.findViewById(R.id.btn_ok).performClick();
		assertTrue(select.isFinishing());
		String saved = new File(Environment.getExternalStorageDirectory(), "Saved").getPath();
		assertEquals(saved, SysApp.downloadPath);
		// The choice is stored both in the static path and in the signed-in user's preference
		// region under "downloadPath".
		assertEquals(saved, SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "downloadPath"));
		// Pausing and resuming makes the path screen reread the setting, so its label now ends
		// with "/Saved".
		shown.pause().resume();
		assertTrue(((TextView) shown.get().findViewById(R.id.down_path)).getText().toString().endsWith("/Saved"));

		download("menu.pdf");
		File got = new File(saved, "menu.pdf");
		waitForFile(got, menu.length());
		assertArrayEquals(Files.readAllBytes(menu.toPath()), Files.readAllBytes(got.toPath()));
		// No partial file is left behind; while downloading, the partial copy is the name plus "z"
		// (see the draft.txt case below).
		assertFalse(new File(saved, "menu.pdfz").exists());
		StandInServer.waitFor(statusOfAll(1006, 1006, 1));
	}

	@Test
	public void aFileGoneFromTheServerFailsAsDeletedAndStaysListed() throws Exception {
		File gone = onServer("gone.txt", "soon deleted\n");
		// Ticked while the file still exists so it is listed, then deleted before the download
		// starts.
		CloudMainActivity cloud = tick("gone.txt");
		gone.delete();
		click(cloud, R.id.fl_down);

		StandInServer.waitFor(statusOfAll(2, 1011, 1));
		assertFalse(new File(SysApp.downloadPath, "gone.txt").exists());
		UpAndDownActivity transfers = open(UpAndDownActivity.class, click(
				Robolectric.buildActivity(AppMainActivity.class).setup().get(), R.id.ll_transmission));
		ListView downs = (ListView) transfers.findViewById(R.id.downlistview);
		shadowOf(downs).populateItems();
		// The first row of the unfinished downloads carries the deleted-file failure text.
		assertEquals(transfers.getString(R.string.downFailDelFile),
				((TextView) downs.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
	}

	/**
	 * Scans TaskManager list 2 and returns 0 when the name is absent, so a wait for 0 means the
	 * task has left that list.
	 */
	private static int statusOf(String name) {
		for (FileBean f : TaskManager.getTask(2)) {
			if (name.equals(f.getFileName())) {
				return f.getFileStatus();
			}
		}
		return 0;
	}

	@Test
	public void openingAFileDownloadsItWithProgressRecordsAndShowsItAndCancelLeavesNothing() throws Exception {
		File letter = onServer("letter.txt", "Dear Bob, see you soon.\n");
		onServer("draft.txt", "not finished\n");
		CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
		CloudFragment page = cloudPage(cloud, "draft.txt", "letter.txt");
		ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		// Adapter row plus one is the list position, because of the extra position before the file
		// rows.
		shadowOf(list).performItemClick(row(page, "letter.txt") + 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent single = shadowOf(cloud).getNextStartedActivity();
		final DiskDownFileActivity down = open(DiskDownFileActivity.class, single);

		File got = new File(SysApp.downloadPath, "letter.txt");
		waitForFile(got, letter.length());
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return down.isFinishing();
			}
		});
		// After a single-file download the screen finishes with a full progress bar and the end
		// text, records one status-1006 entry whose target is the downloaded file, and asks to
		// view that file.
		assertEquals(100, ((ProgressBar) down.findViewById(R.id.progressBar)).getProgress());
		assertEquals(down.getString(R.string.downEnd), ((TextView) down.findViewById(R.id.sudu)).getText().toString());
		assertArrayEquals(Files.readAllBytes(letter.toPath()), Files.readAllBytes(got.toPath()));
		List<FileBean> records = SysApp.getDbUtil().queryFileByStatus(1006);
		assertEquals(1, records.size());
		assertEquals(got.getPath(), records.get(0).getTargetPath());
		Intent view = shadowOf(down).getNextStartedActivity();
		assertEquals(Uri.fromFile(got), view.getData());

		// cancelled before the task reports back, the partial file goes too
		PausedExecutorService background = holdBackgroundWork();
		shadowOf(list).performItemClick(row(page, "draft.txt") + 1);
		shadowOf(Looper.getMainLooper()).idle();
		DiskDownFileActivity cancelled = open(DiskDownFileActivity.class, shadowOf(cloud).getNextStartedActivity());
		background.runAll();
		assertTrue(new File(SysApp.downloadPath, "draft.txtz").exists());
		cancelled.findViewById(R.id.down_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(SysApp.downloadPath, "draft.txtz").exists());
		assertFalse(new File(SysApp.downloadPath, "draft.txt").exists());
	}

	@Test
	public void theTransferListPausesAndResumesADownloadThenOpensAndDeletesWhatFinished() throws Exception {
		PausedExecutorService background = holdBackgroundWork();
		File first = onServer("first.txt", "first\n");
		File second = onServer("second.txt", "second, a little longer\n");
		download("first.txt", "second.txt");
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for these statuses before any UI step.
				return statusOf("first.txt") == 1002 && statusOf("second.txt") == 1012;
			}
		});

		// the album and video lists open the transfers on their download side
		UpAndDownActivity transfers = Robolectric.buildActivity(UpAndDownActivity.class,
				new Intent(SysApp.getAppContext(), UpAndDownActivity.class).putExtra("isFromAlbum", false)
						.putExtra("upOrDown", 1026)).setup().get();
		// Built with isFromAlbum false and upOrDown 1026, as the album and video lists start it,
		// so the download pager is visible.
		assertEquals(View.VISIBLE, transfers.findViewById(R.id.downpager).getVisibility());
		ListView downs = (ListView) transfers.findViewById(R.id.downlistview);
		shadowOf(downs).populateItems();
		// Child 1 is second.txt; after the tap first.txt finishes and leaves list 2 while
		// second.txt sits at 1009 with no file written.
		downs.getChildAt(1).performClick();
		runUntil(background, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return statusOf("first.txt") == 0 && statusOf("second.txt") == 1009;
			}
		});
		waitForFile(new File(SysApp.downloadPath, "first.txt"), first.length());
		assertFalse(new File(SysApp.downloadPath, "second.txt").exists());

		shadowOf(downs).populateItems();
		// Only second.txt remains, now at child 0; tapping it lets it run to completion.
		downs.getChildAt(0).performClick();
		runUntil(background, statusOfAll(2, 0, 0));
		File got = new File(SysApp.downloadPath, "second.txt");
		waitForFile(got, second.length());

		ListView finished = (ListView) transfers.findViewById(R.id.finish_downlistview);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(finished).populateItems();
		assertEquals(2, finished.getChildCount());
		// The first finished row is second.txt; tapping it opens a view intent on that file.
		finished.getChildAt(0).performClick();
		assertEquals(Uri.fromFile(got), shadowOf(transfers).getNextStartedActivity().getData());
		finished.getChildAt(0).findViewById(R.id.iv_delete).performClick();
		// Ticking the delete-file box makes the confirmation remove the file as well as the entry,
		// leaving one finished task.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cb_del_file).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(got.exists());
		assertEquals(1, TaskManager.getTask(1006).size());
	}

	@Test
	public void theDownloadDialogCancelsPausesRestartsAndCleans() throws Exception {
		PausedExecutorService background = holdBackgroundWork();
		onServer("a.txt", "a\n");
		File b = onServer("b.txt", "bb\n");
		download("a.txt", "b.txt");
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TaskManager.getTask(2).size() == 2;
			}
		});
		// Each action opens a fresh DownTopDialogActivity over the two queued downloads: cancel
		// empties list 2 without writing a.txt.
		Robolectric.buildActivity(DownTopDialogActivity.class).setup().get().findViewById(R.id.down_cancel_layout)
				.performClick();
		runUntil(background, statusOfAll(2, 0, 0));
		assertFalse(new File(SysApp.downloadPath, "a.txt").exists());

		download("a.txt", "b.txt");
		Robolectric.buildActivity(DownTopDialogActivity.class).setup().get().findViewById(R.id.down_pause_layout)
				.performClick();
		// Pause leaves both tasks listed (the 2) rather than removing them, and again nothing is
		// written.
		runUntil(background, statusOfAll(2, 1009, 2));
		assertFalse(new File(SysApp.downloadPath, "a.txt").exists());

		// Restart runs both to completion, so two finished tasks exist.
		Robolectric.buildActivity(DownTopDialogActivity.class).setup().get().findViewById(R.id.down_again_layout)
				.performClick();
		runUntil(background, statusOfAll(2, 0, 0));
		waitForFile(new File(SysApp.downloadPath, "b.txt"), b.length());
		assertEquals(2, TaskManager.getTask(1006).size());

		Robolectric.buildActivity(DownTopDialogActivity.class).setup().get().findViewById(R.id.down_clean_layout)
				.performClick();
		// Clean empties the finished list, and the database query for status 1006 then returns
		// null rather than an empty list.
		assertTrue(TaskManager.getTask(1006).isEmpty());
		assertEquals(null, SysApp.getDbUtil().queryFileByStatus(1006));
	}
}
