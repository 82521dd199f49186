/*
 * Drives DiskMainActivity through Robolectric against the StandInServer rule. Each test seeds
 * alice's folder under the server's data directory, signs in and builds the screen. It then taps
 * rows, operation-bar buttons and dialogs, and checks both the listed rows and the files on disk.
 * Background results are awaited by polling StandInServer.waitFor while the main looper is idled.
 * The row helpers all read the disk and list fields that showDisk sets, so openDisk or showDisk
 * must run before any of them.
 */
package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The older disk screen's jobs (DiskMainActivity with its folder tasks on the terminal's older
 * calls): browse, create, rename, delete, move, search.
 */
@RunWith(RobolectricTestRunner.class)
public class DiskMainJobsTest {

	/**
	 * Supplies dataDir and signIn to every test; each test expects signIn to return -1 for a good
	 * account.
	 */
	@Rule
	public StandInServer stub = new StandInServer();

	/**
	 * Alice's directory on the server side; whatever is created here is what the disk screen
	 * lists.
	 */
	private File home;
	private DiskMainActivity disk;
	private ListView list;

	@Before
	public void aliceHasFiles() throws Exception {
		home = new File(stub.dataDir, "users/alice@mail.example");
		new File(home, "Docs").mkdirs();
		touch("Photos/sea.jpg");
		touch("Photos/beach.jpg");
		touch("todo.txt");
	}

	/**
	 * Writes the path itself as the content, so every seeded file is non-empty and its length is
	 * known for download checks; parents are created first because Photos does not exist yet.
	 */
	private void touch(String path) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(path.getBytes("UTF-8"));
		out.close();
	}

	/** Alice signs in and opens the disk screen (the main menu's disk entry starts it plainly). */
	private void openDisk() {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		showDisk();
	}

	/**
	 * Always waits for exactly the three seeded root rows, so a test must not change the root
	 * before calling this.
	 */
	private void showDisk() {
		disk = Robolectric.buildActivity(DiskMainActivity.class,
				new Intent(SysApp.getAppContext(), DiskMainActivity.class)).setup().get();
		list = (ListView) disk.findViewById(R.id.list_view);
		waitForRows("/Docs", "/Photos", "/todo.txt");
	}

	/**
	 * The adapter is a HeaderViewListAdapter, so only positions 1 to count-2 hold file rows; with
	 * three files and a count of 5, positions 1, 2 and 3 are read. Rows with a null absolute path
	 * are dropped.
	 */
	private List<String> rows() {
		List<String> paths = new ArrayList<String>();
		for (int i = 1; i < list.getCount() - 1; i++) {
			String p = ((FileBean) list.getItemAtPosition(i)).getAbsPath();
			if (p != null) {
				paths.add(p);
			}
		}
		return paths;
	}

	/**
	 * Compares the whole list in order, so calling it with no paths waits for an empty folder;
	 * each poll first idles the main looper for 20 ms so queued UI updates land.
	 */
	private void waitForRows(final String... paths) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return rows().equals(Arrays.asList(paths));
			}
		});
	}

	private void tapRow(String path) {
		// Adding one turns an index in rows() into an adapter position past the first position;
		// getChildAt then needs it relative to the first visible child.
		int i = rows().indexOf(path) + 1;
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
	}

	/** Opens the row's operation bar (its arrows) and taps one of the bar's buttons. */
	private void operate(String path, int button) {
		int i = rows().indexOf(path) + 1;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.img).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		list.getChildAt(i + 1 - list.getFirstVisiblePosition()).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Passing null leaves the dialog's view untouched, for confirmations such as delete that take
	 * no input.
	 */
	private void typeAndConfirm(String typed) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (typed != null) {
			((EditText) shadowOf(dialog).getView()).setText(typed);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForToast(final int text) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return disk.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Old and clip.mp4 are added before opening, so Photos lists four rows: Old at position 1,
	 * beach at 2, clip at 3, sea at 4.
	 */
	@Test
	public void browseIntoAFolderAndBackAndSearchTheWholeDisk() throws Exception {
		new File(home, "Photos/Old").mkdirs();
		touch("Photos/clip.mp4");
		openDisk();
		tapRow("/Photos");
		waitForRows("/Photos/Old", "/Photos/beach.jpg", "/Photos/clip.mp4", "/Photos/sea.jpg");
		assertEquals("Photos", ((TextView) disk.findViewById(R.id.tv_now_path)).getText().toString());

		// a row reused for beach.jpg while sea.jpg's thumbnail still loads keeps beach.jpg's
		final FileBean beach = (FileBean) list.getItemAtPosition(2), sea = (FileBean) list.getItemAtPosition(4);
		// Thumbnails are cached as the bean's hash code plus ".zpng"; deleting sea's after both
		// tasks finish forces a new load when its row is built again.
		final File seaThumb = new File(SysApp.LOCAL_THUMB_DIR, sea.getStrHashcode() + ".zpng");
		StandInServer.waitFor(() -> !beach.isThumbTaskRun() && !sea.isThumbTaskRun() && seaThumb.isFile());
		seaThumb.delete();
		ListAdapter rowsAdapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Builds a row for wrapped index 3 (sea), which starts its thumbnail load, then reuses
		// that same view for index 1 (beach); once sea's load ends, the icon must still hold
		// beach's drawable.
		View row = rowsAdapter.getView(3, null, list);
		ImageView icon = (ImageView) rowsAdapter.getView(1, row, list).findViewById(R.id.folder);
		Drawable beachThumb = icon.getDrawable();
		StandInServer.waitFor(() -> !sea.isThumbTaskRun());
		assertSame(beachThumb, icon.getDrawable());

		// a video tapped while the network is up but not available asks to open the settings
		ConnectivityManager net = (ConnectivityManager) disk.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = net.getActiveNetworkInfo();
		// The fourth argument marks the network as not available while its state stays CONNECTED;
		// the original info is restored afterwards so later steps see a normal network.
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
		tapRow("/Photos/clip.mp4");
		StandInServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(disk.getString(R.string.isSetNet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(net).setActiveNetworkInfo(up);

		// a folder two levels down gone meanwhile: the screen stays in its parent, and back leads home
		new File(home, "Photos/Old").delete();
		tapRow("/Photos/Old");
		waitForToast(R.string.fileNotExist);
		disk.onBackPressed();
		waitForRows("/Docs", "/Photos", "/todo.txt");

		// a folder gone meanwhile is not there to open
		new File(home, "Docs").delete();
		tapRow("/Docs");
		waitForToast(R.string.fileNotExist);

		// the search from here looks through the whole disk
		disk.findViewById(R.id.img_search).performClick();
		// The search screen is built by hand from the intent the disk screen fired; "ea" matches
		// beach.jpg and sea.jpg only.
		Intent sent = shadowOf(disk).getNextStartedActivity();
		DiskSearchActivity search = Robolectric.buildActivity(DiskSearchActivity.class, sent).setup().get();
		((EditText) search.findViewById(R.id.mydisk_searchedit)).setText("ea");
		search.findViewById(R.id.btn_mydisk_search).performClick();
		final ListView results = (ListView) search.findViewById(R.id.search_listview);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two matches plus the two extra positions the results list carries; positions 1
				// and 2 are the matches, and their order is not asserted.
				return results.getAdapter().getCount() == 2 + 2;
			}
		});
		List<String> found = new ArrayList<String>();
		for (int i = 1; i <= 2; i++) {
			found.add(((FileBean) results.getItemAtPosition(i)).getSourcePath());
		}
		assertTrue(found.containsAll(Arrays.asList("/Photos/beach.jpg", "/Photos/sea.jpg")));
	}

	@Test
	public void createAFolderRefusingAnEmptyName() throws Exception {
		openDisk();
		tapRow("/Photos");
		waitForRows("/Photos/beach.jpg", "/Photos/sea.jpg");
		disk.findViewById(R.id.new_builder).performClick();
		typeAndConfirm("");
		// The empty name is refused at once, so the toast is checked without waiting and no folder
		// is created.
		assertEquals(disk.getString(R.string.no_new_foldername), ShadowToast.getTextOfLatestToast());

		disk.findViewById(R.id.new_builder).performClick();
		typeAndConfirm("Summer");
		waitForRows("/Photos/Summer", "/Photos/beach.jpg", "/Photos/sea.jpg");
		assertTrue(new File(home, "Photos/Summer").isDirectory());
	}

	@Test
	public void renameDeleteAndMoveFromARowsOperationBar() throws Exception {
		new File(home, "Photos/Old").mkdirs();
		touch("Photos/wave.jpg");
		openDisk();
		tapRow("/Photos");
		waitForRows("/Photos/Old", "/Photos/beach.jpg", "/Photos/sea.jpg", "/Photos/wave.jpg");

		// Renaming, deleting and moving all go through operate plus the dialog, then wait for the
		// toast before checking rows and disk.
		operate("/Photos/sea.jpg", R.id.mydisk_rename);
		typeAndConfirm("ocean.jpg");
		waitForToast(R.string.rename_file_success);
		assertEquals(Arrays.asList("/Photos/Old", "/Photos/beach.jpg", "/Photos/ocean.jpg", "/Photos/wave.jpg"), rows());
		assertTrue(new File(home, "Photos/ocean.jpg").isFile());
		// a name taken: the cloud refuses
		operate("/Photos/ocean.jpg", R.id.mydisk_rename);
		typeAndConfirm("beach.jpg");
		waitForToast(R.string.rename_file_fail);
		assertTrue(new File(home, "Photos/ocean.jpg").isFile());

		operate("/Photos/beach.jpg", R.id.mydisk_de);
		typeAndConfirm(null);
		waitForToast(R.string.delete_file_success);
		waitForRows("/Photos/Old", "/Photos/ocean.jpg", "/Photos/wave.jpg");
		assertFalse(new File(home, "Photos/beach.jpg").exists());
		// the last row too; the folder shown again from its cached listing lacks both
		operate("/Photos/wave.jpg", R.id.mydisk_de);
		typeAndConfirm(null);
		// Checked straight after confirming the delete of the last row, while that row is being
		// removed, so the list's count has to agree with its adapter's count.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		waitForToast(R.string.delete_file_success);
		waitForRows("/Photos/Old", "/Photos/ocean.jpg");
		// Opening the empty Old folder and going back reshows Photos from its cached listing,
		// which must already lack beach and wave.
		tapRow("/Photos/Old");
		waitForRows();
		disk.onBackPressed();
		waitForRows("/Photos/Old", "/Photos/ocean.jpg");

		operate("/Photos/ocean.jpg", R.id.mydisk_move);
		ShadowActivity.IntentForResult ask = shadowOf(disk).getNextStartedActivityForResult();
		assertEquals(1001, ask.requestCode);
		// Transfers.chooseFolder builds the result intent for choosing Docs, and it is handed back
		// under request code 1001.
		shadowOf(disk).receiveResult(ask.intent, android.app.Activity.RESULT_OK, Transfers.chooseFolder(ask.intent, "Docs"));
		waitForToast(R.string.move_file_success);
		assertTrue(new File(home, "Docs/ocean.jpg").isFile());
		assertFalse(new File(home, "Photos/ocean.jpg").exists());
		waitForRows("/Photos/Old");
	}

	@Test
	public void aFileDownloadsFromItsRowsOperationBar() throws Exception {
		// Needs the transfer service running, so it signs in through Transfers rather than
		// openDisk.
		Transfers.signInAndStartTheTransferService(stub);
		showDisk();
		operate("/todo.txt", R.id.mydisk_down);
		Intent transfers = shadowOf(disk).getNextStartedActivity();
		assertEquals(UpAndDownActivity.class.getName(), transfers.getComponent().getClassName());
		assertEquals(1026, transfers.getIntExtra("upOrDown", 0));
		File got = new File(SysApp.downloadPath, "todo.txt");
		// Waits until the downloaded copy reaches the server file's length before comparing bytes.
		Transfers.waitForFile(got, new File(home, "todo.txt").length());
		assertArrayEquals(Files.readAllBytes(new File(home, "todo.txt").toPath()), Files.readAllBytes(got.toPath()));
		StandInServer.waitFor(Transfers.statusOfAll(1006, 1006, 1));
	}
}
