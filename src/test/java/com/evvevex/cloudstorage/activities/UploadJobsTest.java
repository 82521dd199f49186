/*
 * Drives uploads end to end under Robolectric. Each test picks files on an app screen (documents,
 * photos, videos, music, or another app's share), then polls with StandInServer.waitFor until the
 * bytes appear in alice's folder under stub.dataDir or the TaskManager lists reach an expected
 * state. The @Before method signs alice in, starts DownUpService through Transfers and points the
 * three upload paths at the cloud root, so a test that never picks a folder expects its file
 * directly in home. A chosen folder comes back from Transfers.chooseFolder and is fed to the
 * waiting screen with receiveResult. Tests that must catch a task mid-way hold AsyncTask work with
 * holdBackgroundWork and release it with runUntil.
 */
package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.Transfers.chooseFolder;
import static com.evvevex.cloudstorage.activities.Screens.click;
import static com.evvevex.cloudstorage.activities.Transfers.holdBackgroundWork;
import static com.evvevex.cloudstorage.activities.Transfers.localFile;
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

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.MediaStoreStandIn;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicShowBean;
import com.evvevex.cloudstorage.bean.VideoBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.utils.StringUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Uploads as a signed-in user runs them: picked on a screen, queued, sent by DownUpService. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

	/**
	 * One server and data folder per test; Transfers.signInAndStartTheTransferService also keeps
	 * the started DownUpService on it as stub.transfers.
	 */
	@Rule
	public StandInServer stub = new StandInServer();

	/**
	 * Alice's folder on the server side: every landing place is checked against it, e.g. home plus
	 * "Work/report.txt" for the document test.
	 */
	private File home;

	@Before
	public void signInAndStartTheService() {
		home = new File(stub.dataDir, "users/alice@mail.example");
		signInAndStartTheTransferService(stub);
		// The chained assignment sets the document, album and send-to-cloud targets all to "/", so
		// uploads land in home unless a test picks a folder through the path screen.
		SysApp.strDocUploadPath = SysApp.strAlbumUploadPath = SysApp.sendToCloudPath = "/";
	}

	@Test
	public void documentsPickedFromTheCloudPageLandInTheChosenFolderOneAfterTheOther() throws Exception {
		// The folder must exist on the server before the picker lists it, or waitForRow in
		// chooseFolder never sees its row.
		new File(home, "Work").mkdirs();
		localFile("Documents/2023/report.txt", "report 2023\n");
		// Same name as the 2023 file but different content and length, so the final byte
		// comparison only passes if the 2024 copy is the one written last to Work/report.txt.
		File latest = localFile("Documents/2024/report.txt", "report 2024, longer\n");

		CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
		// Screens.click returns the intent the tapped control started, and open asserts that
		// intent names the expected screen before building it.
		ActivitySelectUploadFileType kinds = open(ActivitySelectUploadFileType.class, click(cloud, R.id.fl_up));
		PassDocActivity docs = open(PassDocActivity.class, click(kinds, R.id.iv_doc));

		// The intent that starts the folder screen is both passed to chooseFolder and used as the
		// request matched by receiveResult.
		Intent move = click(docs, R.id.ll_upload_path_choose);
		shadowOf(docs).receiveResult(move, Activity.RESULT_OK, chooseFolder(move, "Work"));
		// The doc screen stores the choice per user under upDoclCloudPath, with the leading slash
		// added to the folder name.
		assertEquals("/Work", SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "upDoclCloudPath"));

		// two files of the same name from two folders: two tasks, sent in the order picked
		ListView list = (ListView) docs.findViewById(R.id.passdoc_listview);
		// Tapping a folder row opens it in the same list; passdoc_back climbs from 2023 back to
		// Documents so that 2024 can be entered, and each report.txt tap picks one file.
		tapRow(list, "Documents");
		tapRow(list, "2023");
		tapRow(list, "report.txt");
		docs.findViewById(R.id.passdoc_back).performClick();
		tapRow(list, "2024");
		tapRow(list, "report.txt");
		docs.findViewById(R.id.passdoc_sure).performClick();

		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both picks have been handled once the list TaskManager keeps under 1005 holds
				// two entries; only then are the uploaded bytes compared.
				return TaskManager.getTask(1005).size() == 2;
			}
		});
		File up = new File(home, "Work/report.txt");
		assertArrayEquals(Files.readAllBytes(latest.toPath()), Files.readAllBytes(up.toPath()));
	}

	@Test
	public void aPhotoFolderPickedFromTheCloudPageUploadsWithItsThumbnail() throws Exception {
		MediaStoreStandIn.install();
		// A 64 by 48 picture in DCIM/Camera: the only picture folder, so the folder list below
		// settles at exactly one row.
		File photo = MediaStoreStandIn.addPicture(new File(MediaStoreStandIn.folder("DCIM/Camera"), "beach.jpg"), 64, 48);

		CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
		ActivitySelectUploadFileType kinds = open(ActivitySelectUploadFileType.class, click(cloud, R.id.fl_up));
		SelectUpAlbumFolderActivity photos = open(SelectUpAlbumFolderActivity.class, click(kinds, R.id.iv_photo));
		final ListView folders = (ListView) photos.findViewById(R.id.listview);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return folders.getCount() == 1;
			}
		});
		// Robolectric lays out no list children until populateItems, so getChildAt(0) would be
		// null without it.
		shadowOf(folders).populateItems();
		folders.getChildAt(0).findViewById(R.id.checkBox).performClick();
		photos.findViewById(R.id.start_up).performClick();

		// The album target is "/", so the photo is expected directly in home.
		File up = new File(home, "beach.jpg");
		waitForFile(up, photo.length());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(up.toPath()));
		// The server keeps thumbnails under .thumbs, named by StringUtil.getFileSHA of the photo's
		// local path.
		final File thumb = new File(stub.dataDir, ".thumbs/" + StringUtil.getFileSHA(photo.getPath()));
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls for a non-empty file rather than its existence, so a thumbnail that is
				// created but not yet written does not pass.
				return thumb.length() > 0;
			}
		});
	}

	/** Ticks or unticks the grid's video of this file. */
	private static void tickVideo(GridView grid, File video) {
		// Cells are matched by path, not position, and the child index is taken to equal the item
		// position once every cell is populated.
		shadowOf(grid).populateItems();
		for (int i = 0; i < grid.getCount(); i++) {
			if (video.getPath().equals(((VideoBean) grid.getItemAtPosition(i)).getPath())) {
				grid.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no video " + video);
	}

	@Test
	public void videosPickedFromTheCloudPageLandOneConfirmAfterTheOtherButNoneUntilOneIsTicked() throws Exception {
		MediaStoreStandIn.install();
		File camera = MediaStoreStandIn.folder("DCIM/Camera");
		// Two videos with different bytes and durations, so each upload is checked against its own
		// content.
		File film = MediaStoreStandIn.addVideo(new File(camera, "film.mp4"), new byte[] {1, 2, 3}, 1000);
		File clip = MediaStoreStandIn.addVideo(new File(camera, "clip.mp4"), new byte[] {4, 5}, 2000);
		CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
		ActivitySelectUploadFileType kinds = open(ActivitySelectUploadFileType.class, click(cloud, R.id.fl_up));
		PassVideoActivity videos = open(PassVideoActivity.class, click(kinds, R.id.iv_video));
		final GridView grid = (GridView) videos.findViewById(R.id.gridView_video);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getCount() == 2;
			}
		});

		// Confirming with nothing ticked only shows the chooseFiletoUp toast and queues nothing in
		// the upload list (type 1).
		videos.findViewById(R.id.upload_sure).performClick();
		assertEquals(videos.getString(R.string.chooseFiletoUp), ShadowToast.getTextOfLatestToast());
		assertTrue(TaskManager.getTask(1).isEmpty());
		// Each round ticks one video, uploads it and unticks it again; without the second
		// tickVideo, film would still be ticked when clip is confirmed.
		for (File video : Arrays.asList(film, clip)) {
			tickVideo(grid, video);
			videos.findViewById(R.id.upload_sure).performClick();
			File up = new File(home, video.getName());
			waitForFile(up, video.length());
			assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(up.toPath()));
			tickVideo(grid, video);
		}
	}

	@Test
	public void aSongTickedInTheMusicPickerLandsWithItsBytes() throws Exception {
		MediaStoreStandIn.install();
		File song = MediaStoreStandIn.addSong(new File(MediaStoreStandIn.folder("Music"), "tune.mp3"), new byte[] {7, 8, 9}, "Ann", "First", 1000);
		PassMusicActivity music = Robolectric.buildActivity(PassMusicActivity.class).setup().get();
		final ListView songs = (ListView) music.findViewById(R.id.passmusic_nobackuplistview);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The main looper is idled on every poll so work the screen posts there can reach
				// the list's adapter before the count is read.
				shadowOf(Looper.getMainLooper()).idle();
				return songs.getCount() == 1;
			}
		});
		shadowOf(songs).populateItems();
		// Clicking the row ticks the song; upload_sure then sends it to home, the root target.
		songs.getChildAt(0).performClick();
		music.findViewById(R.id.upload_sure).performClick();
		File up = new File(home, "tune.mp3");
		waitForFile(up, song.length());
		assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(up.toPath()));
	}

	@Test
	public void aSongWithALongTitleAndNoExtensionIsListedByItsName() throws Exception {
		MediaStoreStandIn.install();
		// A name with no dot in it; the assertion below needs the row's filename to be exactly
		// this name.
		MediaStoreStandIn.addSong(new File(MediaStoreStandIn.folder("Music"), "a_long_recording_of_the_evening_talk"), new byte[] {1}, "Ann", "First", 1000);
		PassMusicActivity music = Robolectric.buildActivity(PassMusicActivity.class).setup().get();
		final ListView songs = (ListView) music.findViewById(R.id.passmusic_nobackuplistview);
		StandInServer.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return songs.getCount() == 1;
		});
		assertEquals("a_long_recording_of_the_evening_talk", ((MusicShowBean) songs.getItemAtPosition(0)).getFilename());
	}

	@Test
	public void nothingPickedOfflineOrTooLittleSpaceUploadsNothing() throws Exception {
		// the account is already past its quota on the terminal
		RandomAccessFile full = new RandomAccessFile(new File(home, "archive.bin"), "rw");
		// setLength makes a sparse file of 11 × 1024 × 1024 × 1024 = 11,811,160,064 bytes without
		// writing data; the long literal keeps the product from overflowing int.
		full.setLength(11L * 1024 * 1024 * 1024);
		full.close();
		localFile("big.txt", "does not fit\n");
		PassDocActivity docs = Robolectric.buildActivity(PassDocActivity.class).setup().get();

		// First press with nothing picked: only the chooseFiletoUp toast, before the network is
		// involved.
		docs.findViewById(R.id.passdoc_sure).performClick();
		assertEquals(docs.getString(R.string.chooseFiletoUp), ShadowToast.getTextOfLatestToast());

		tapRow((ListView) docs.findViewById(R.id.passdoc_listview), "big.txt");
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) docs.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The current network is kept so it can be restored after the offline attempt.
		NetworkInfo online = ((ConnectivityManager) docs.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the app must refuse the upload with net_cannot_use and queue
		// nothing.
		net.setActiveNetworkInfo(null);
		docs.findViewById(R.id.passdoc_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(docs.getString(R.string.net_cannot_use), ShadowToast.getTextOfLatestToast());
		assertTrue(TaskManager.getTask(1).isEmpty());

		net.setActiveNetworkInfo(online);
		docs.findViewById(R.id.passdoc_sure).performClick();
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<FileBean> queued = TaskManager.getTask(1);
				// With the network back, one task is queued but stays at status 1008, and the
				// check below shows the file never reaches home.
				return queued.size() == 1 && queued.get(0).getFileStatus() == 1008;
			}
		});
		assertFalse(new File(home, "big.txt").exists());
	}

	@Test
	public void theTransferListPausesAndResumesARunningUploadAndClearsItsRecord() throws Exception {
		// Background work is held before anything is queued, so the upload cannot run ahead of the
		// pause tap.
		PausedExecutorService background = holdBackgroundWork();
		File notes = localFile("notes.txt", "shopping list\n");
		PassDocActivity docs = Robolectric.buildActivity(PassDocActivity.class).setup().get();
		tapRow((ListView) docs.findViewById(R.id.passdoc_listview), "notes.txt");
		docs.findViewById(R.id.passdoc_sure).performClick();
		// The one queued notes.txt task sits at 1001 while no background work has run.
		StandInServer.waitFor(statusOfAll(1, 1001, 1));

		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		UpAndDownActivity transfers = open(UpAndDownActivity.class, click(main, R.id.ll_transmission));
		ListView uploads = (ListView) transfers.findViewById(R.id.uplistview);
		shadowOf(uploads).populateItems();
		// Tapping the row of the running upload pauses it; runUntil then releases held work until
		// the task reaches 1007, which the row shows as pauseing.
		uploads.getChildAt(0).performClick();
		runUntil(background, statusOfAll(1, 1007, 1));
		shadowOf(uploads).populateItems();
		assertEquals(transfers.getString(R.string.pauseing),
				((TextView) uploads.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
		File up = new File(home, "notes.txt");
		// Still absent because the held work never sent it.
		assertFalse(up.exists());

		uploads.getChildAt(0).performClick();
		// A second tap resumes; statusOfAll(1, 0, 0) holds once the upload list is empty, since
		// size 0 equals count 0 and the loop over statuses never runs.
		runUntil(background, statusOfAll(1, 0, 0));
		waitForFile(up, notes.length());
		assertEquals(transfers.getString(R.string.upOverTask) + "(1)",
				((TextView) transfers.findViewById(R.id.finish_uptext)).getText().toString());

		// opreta opens a popup window; clear_record is found in the latest popup's content, and
		// the finished count then drops from "(1)" to "(0)".
		transfers.findViewById(R.id.opreta).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.clear_record).performClick();
		final TextView done = (TextView) transfers.findViewById(R.id.finish_uptext);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.getText().toString().endsWith("(0)");
			}
		});
	}

	@Test
	public void passImageQueuesForTheServiceAndTheUploadDialogCancelsPausesRestartsAndCleans() throws Exception {
		// Held work lets each dialog action be applied before any upload completes.
		PausedExecutorService background = holdBackgroundWork();
		MediaStoreStandIn.install();
		File camera = MediaStoreStandIn.folder("DCIM/Camera");
		File cat = MediaStoreStandIn.addPicture(new File(camera, "cat.jpg"), 32, 32);
		File dog = MediaStoreStandIn.addPicture(new File(camera, "dog.jpg"), 32, 24);

		pickAllImages();
		// A fresh UpTopDialogActivity is built for each action; cancel empties the upload list
		// without sending cat.jpg.
		Robolectric.buildActivity(UpTopDialogActivity.class).setup().get().findViewById(R.id.up_cancel_layout)
				.performClick();
		runUntil(background, statusOfAll(1, 0, 0));
		assertFalse(new File(home, "cat.jpg").exists());

		pickAllImages();
		// Pause leaves both re-queued images at 1007 and nothing uploaded.
		Robolectric.buildActivity(UpTopDialogActivity.class).setup().get().findViewById(R.id.up_pause_layout)
				.performClick();
		runUntil(background, statusOfAll(1, 1007, 2));
		assertFalse(new File(home, "cat.jpg").exists());

		// Restart runs both paused tasks to completion, so the list empties and both pictures land
		// with their full lengths.
		Robolectric.buildActivity(UpTopDialogActivity.class).setup().get().findViewById(R.id.up_again_layout)
				.performClick();
		runUntil(background, statusOfAll(1, 0, 0));
		waitForFile(new File(home, "cat.jpg"), cat.length());
		waitForFile(new File(home, "dog.jpg"), dog.length());

		Robolectric.buildActivity(UpTopDialogActivity.class).setup().get().findViewById(R.id.up_clean_layout)
				.performClick();
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Clean is done once both entries in the 1005 list have backUpType -1.
				int cleaned = 0;
				for (FileBean f : TaskManager.getTask(1005)) {
					cleaned += f.getBackUpType() == -1 ? 1 : 0;
				}
				return cleaned == 2;
			}
		});
	}

	/** Another app's share, as the host resolves it to the screen declared for it. */
	static Intent shared(Intent send) {
		// Resolution goes through the manifest's declared filters, so the assertion also proves
		// SendActivity accepts this action and type.
		ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(SendActivity.class.getName(), to.activityInfo.name);
		// Making the intent explicit lets buildActivity start it as the host would after
		// resolving.
		return send.setClassName(to.activityInfo.packageName, to.activityInfo.name);
	}

	@Test
	public void filesSharedFromAnotherAppUploadToTheChosenFolderButTheAppsOwnAreDropped() throws Exception {
		new File(home, "Inbox").mkdirs();
		File ticket = localFile("Download/ticket.pdf", "%PDF-1.4 boarding pass\n");
		File menu = localFile("Download/menu.txt", "soup of the day\n");
		// A file inside the app's own files folder, shared between two outside files.
		File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.db");
		Files.write(own.toPath(), new byte[] { 1, 2, 3 });
		ArrayList<Uri> streams = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(ticket), Uri.fromFile(own), Uri.fromFile(menu)));
		SendActivity send = Robolectric.buildActivity(SendActivity.class, shared(new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams))).setup().get();
		// With three streams, the screen names the first one, ticket.pdf.
		assertEquals("ticket.pdf", ((TextView) send.findViewById(R.id.tv_select_file_name)).getText().toString());

		Intent move = click(send, R.id.ll_up_path);
		// The folder screen is started with pass_status 1.
		assertEquals(1, move.getIntExtra("pass_status", 0));
		shadowOf(send).receiveResult(move, Activity.RESULT_OK, chooseFolder(move, "Inbox"));
		send.findViewById(R.id.start_up).performClick();
		assertTrue(send.isFinishing());

		waitForFile(new File(home, "Inbox/ticket.pdf"), ticket.length());
		waitForFile(new File(home, "Inbox/menu.txt"), menu.length());
		assertArrayEquals(Files.readAllBytes(menu.toPath()), Files.readAllBytes(new File(home, "Inbox/menu.txt").toPath()));
		// The app's own file is dropped while the other two upload into Inbox.
		assertFalse(new File(home, "Inbox/settings.db").exists());

		// only the app's own file shared: nothing to upload, the screen closes
		streams = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(own)));
		// Only the app's own file shared: the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(SendActivity.class, shared(new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams))).setup().get().isFinishing());
	}

	@Test
	public void sharedTextUploadsAsATextFileAndSignedOutTheShareOpensTheLogin() throws Exception {
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "call the plumber");
		SendActivity send = Robolectric.buildActivity(SendActivity.class, shared(new Intent(text))).setup().get();
		String name = ((TextView) send.findViewById(R.id.tv_select_file_name)).getText().toString();
		// Shared text becomes a generated file named myfile_ plus digits and .txt.
		assertTrue(name, name.matches("myfile_\\d+\\.txt"));
		send.findViewById(R.id.start_up).performClick();
		File up = new File(home, name);
		// "call the plumber" is 16 ASCII characters, so the UTF-8 file is 16 bytes long.
		waitForFile(up, "call the plumber".length());
		assertEquals("call the plumber", new String(Files.readAllBytes(up.toPath()), "UTF-8"));
		StandInServer.waitFor(statusOfAll(1, 0, 0));

		// After sign-out the same share must not upload but start LoginMainActivity with from set
		// to 2.
		SysApp.exitApp(true);
		send = Robolectric.buildActivity(SendActivity.class, shared(new Intent(text))).setup().get();
		Intent login = shadowOf(send).getNextStartedActivity();
		assertEquals(LoginMainActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2, login.getIntExtra("from", 0));
	}

	/** PassImageActivity (no caller in the app), started as declared: all pictures checked, upload. */
	private static void pickAllImages() {
		// Nothing in the app starts this screen, so it is built directly.
		PassImageActivity images = Robolectric.buildActivity(PassImageActivity.class).setup().get();
		images.findViewById(R.id.btn_passimage_selectall).performClick();
		images.findViewById(R.id.upload_sure).performClick();
		// Both pictures the caller added must be queued in the upload list before any dialog
		// action is taken.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TaskManager.getTask(1).size() == 2;
			}
		});
	}
}
