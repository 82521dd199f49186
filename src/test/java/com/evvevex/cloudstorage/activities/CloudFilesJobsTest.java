/*
 * Drives the first page of CloudMainActivity through alice's file jobs under Robolectric. Each
 * test seeds her folder in the StandInServer's data directory and then acts on the screen through
 * the CloudScreenJobs helpers. Results are checked twice, once in the page adapter's rows and once
 * in the files on disk. Steps that load from the server are followed by StandInServer.waitFor
 * polls, which idle the main looper or read a view until the expected state appears. Screens that
 * the page starts for a result are built from the page's own intent, and their answers are handed
 * back with receiveResult under the original request.
 */
package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.activities.music.MusicMediaPlayer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.player.OnLinePlayerActivity;
import com.evvevex.cloudstorage.utils.RequestErrorMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cloud screen's jobs on the user's own files, as alice runs them on CloudMainActivity's
 * private page against the stand-in: browse, search, create, rename, delete, move, open.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesJobsTest extends CloudScreenJobs {

	private File home;

	@Before
	public void aliceHasFiles() throws Exception {
		// The path matches the account openCloudScreen signs in with, so the server lists this
		// tree as her private cloud.
		home = new File(stub.dataDir, "users/alice@mail.example");
		// A single mkdirs call creates both Photos and Photos/2019, so Photos starts with one
		// subfolder and, after the next line, one file.
		new File(home, "Photos/2019").mkdirs();
		touch("Photos/sea.jpg");
		// Docs starts empty, so openCloud can wait for it as the sign that the root listing
		// arrived; tests add files to it when they need them.
		new File(home, "Docs").mkdirs();
	}

	/**
	 * Writes a file whose content is its own relative path, creating parent folders, so any two
	 * seeded files have different content and different MD5s.
	 */
	private File touch(String path) throws Exception {
		return touch(home, path);
	}

	/** Signs alice in and opens the cloud screen on its first page, my cloud. */
	private void openCloud() {
		openCloudScreen();
		showPage(0);
		// Once "/Docs" is listed, the root shows "/Docs" then "/Photos", the order later
		// waitForRows calls expect.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().contains("/Docs");
			}
		});
	}

	/**
	 * Polls until the adapter holds exactly n rows; the 20 ms idle on each check lets a
	 * scroll-triggered page request go out and its reply be drawn.
	 */
	private void waitForCount(final int n) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// lets the screen draw a frame (a scrolled list asks for more as it is laid out)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return page.listAdapter.getCount() == n;
			}
		});
	}

	/**
	 * Only even-indexed children of dir_content are read as crumb names, with the child between
	 * each pair skipped, so the root alone yields ["My cloud"].
	 */
	private List<String> crumbs() {
		LinearLayout dirs = (LinearLayout) main.findViewById(R.id.dir_content);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < dirs.getChildCount(); i += 2) {
			names.add(((TextView) dirs.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/**
	 * Presses the positive button of the latest AlertDialog, then drains the main looper so the
	 * click's handler has run before the caller waits.
	 */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the row of this file, and the screen that opened for it. */
	private Intent opened(String path) {
		tapRow(path);
		// getNextStartedActivity consumes the queued intent, so each call sees only what its own
		// tap started; a tap that starts nothing fails with the path as the message.
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertTrue(path, sent != null);
		return sent;
	}

	/** The hash the stand-in lists a file with (the MD5 of its content). */
	private static String md5(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(java.nio.file.Files.readAllBytes(f.toPath()));
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	@Test
	public void browseIntoAFolderPageByPageBackByTheCrumbAndRetryAFolderThatWasGone() throws Exception {
		// Zero-padded names sort from note-000 to note-104, so the first load shows 100 rows and
		// the scroll brings the last 5, ending at index 104.
		for (int i = 0; i < 105; i++) {
			touch(String.format("Docs/note-%03d.txt", i));
		}
		openCloud();
		assertEquals(Arrays.asList("My cloud"), crumbs());

		tapRow("/Docs");
		waitForCount(100);
		assertEquals("/Docs/note-000.txt", page.listAdapter.getItem(0).getSourcePath());
		assertEquals(Arrays.asList("My cloud", "Docs"), crumbs());
		// scrolling to the end asks for the next page
		ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		// Selecting the second-to-last position brings the end of the list into view, and that is
		// what makes the page request more rows.
		list.setSelection(list.getCount() - 2);
		waitForCount(105);
		assertEquals("/Docs/note-104.txt", page.listAdapter.getItem(104).getSourcePath());

		// a checked row does not outlive its folder: the operation bar closes with it
		check("/Docs/note-104.txt");
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_opeate_bar_bottom).getVisibility());
		((LinearLayout) main.findViewById(R.id.dir_content)).getChildAt(0).performClick();
		// The root crumb was tapped on the line above; the returning root listing must also clear
		// the check, hide the operation bar and leave select mode.
		waitForRows("/Docs", "/Photos");
		assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_opeate_bar_bottom).getVisibility());
		assertFalse(CloudFragmentModeEnums.isSelectMode());

		// a folder removed meanwhile answers "no such path": the list shows why, with a retry
		for (File f : new File(home, "Docs").listFiles()) {
			f.delete();
		}
		new File(home, "Docs").delete();
		tapRow("/Docs");
		// The empty view's retry button only becomes visible once the failed listing is shown, so
		// its visibility is polled.
		final View retry = page.getView().findViewById(R.id.empty_button);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return retry.getVisibility() == View.VISIBLE;
			}
		});
		// The shown message is RequestErrorMsg's text for 2007.
		assertEquals(RequestErrorMsg.getErrorMsg(2007),
				((TextView) page.getView().findViewById(R.id.empty_message)).getText().toString());
		// Docs is recreated holding one file, so a successful retry lists exactly that row.
		touch("Docs/back.txt");
		retry.performClick();
		waitForRows("/Docs/back.txt");
	}

	@Test
	public void createAFolderHereRefusingAnEmptyNameOrASlash() throws Exception {
		openCloud();
		tapRow("/Photos");
		waitForRows("/Photos/2019", "/Photos/sea.jpg");

		main.findViewById(R.id.fl_create).performClick();
		// Idling lets the click start the naming screen before its request is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		// The new-folder button asks with request code 1004; rename, further down, uses 1005.
		assertEquals(1004, ask.requestCode);
		// The naming screen is built from the exact intent the page sent, so it gets the same
		// extras.
		CreateFolderActivity name = Robolectric.buildActivity(CreateFolderActivity.class, ask.intent).setup().get();
		EditText edit = (EditText) name.findViewById(R.id.editText);
		// An empty name toasts in_null and "a/b" toasts in_err, and the screen must not be
		// finishing after either, so no result has been returned yet.
		name.findViewById(R.id.btn_confirm).performClick();
		assertEquals(name.getString(R.string.in_null), ShadowToast.getTextOfLatestToast());
		edit.setText("a/b");
		name.findViewById(R.id.btn_confirm).performClick();
		assertEquals(name.getString(R.string.in_err), ShadowToast.getTextOfLatestToast());
		assertFalse(name.isFinishing());

		edit.setText("Summer");
		name.findViewById(R.id.btn_confirm).performClick();
		assertTrue(name.isFinishing());
		// The naming screen's result is delivered to main under the original request, which sets
		// off the create.
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(name).getResultIntent());
		waitForRows("/Photos/2019", "/Photos/Summer", "/Photos/sea.jpg");
		// The folder must also exist in alice's folder on disk, not only appear as a row.
		assertTrue(new File(home, "Photos/Summer").isDirectory());
	}

	@Test
	public void searchFromTheFolderShownFindsItsFilesPageByPage() throws Exception {
		for (int i = 0; i < 60; i++) {
			touch(String.format("Docs/note-%03d.txt", i));
		}
		// This file matches "note" but lies outside the folder searched, so it must not show up in
		// the results.
		touch("Photos/note-elsewhere.txt");
		openCloud();
		tapRow("/Docs");
		waitForCount(60);

		Intent sent = click(R.id.fl_search);
		// The search screen is started from the folder shown, which it receives as the "path"
		// extra.
		assertEquals("/Docs", sent.getStringExtra("path"));
		DiskSearchActivity search = Robolectric.buildActivity(DiskSearchActivity.class, sent).setup().get();
		((EditText) search.findViewById(R.id.mydisk_searchedit)).setText("note");
		search.findViewById(R.id.btn_mydisk_search).performClick();
		final ListView results = (ListView) search.findViewById(R.id.search_listview);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The results list holds two more entries than matches, so counts are written n +
				// 2; the first load brings 50 matches.
				return results.getAdapter().getCount() == 50 + 2;
			}
		});
		// Scrolling near the end asks for the next page, bringing the total to 60 + 2.
		results.setSelection(results.getCount() - 2);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getAdapter().getCount() == 60 + 2;
			}
		});
		// Positions 1 to 60 hold the matches, and each must start with "/Docs/note-", which shows
		// the Photos note was not found.
		for (int i = 1; i <= 60; i++) {
			assertTrue(((FileBean) results.getItemAtPosition(i)).getSourcePath().startsWith("/Docs/note-"));
		}
	}

	@Test
	public void renameTheCheckedFileRefusingANameTaken() throws Exception {
		touch("Photos/beach.jpg");
		openCloud();
		tapRow("/Photos");
		waitForRows("/Photos/2019", "/Photos/beach.jpg", "/Photos/sea.jpg");

		// The checked file is the one renamed; the naming screen is opened with title "rename" and
		// the old name as "oldname".
		check("/Photos/sea.jpg");
		ShadowActivity.IntentForResult ask = clickForResult(R.id.fl_rename);
		assertEquals(1005, ask.requestCode);
		assertEquals("rename", ask.intent.getStringExtra("title"));
		assertEquals("sea.jpg", ask.intent.getStringExtra("oldname"));
		// beach.jpg already exists, so the server refuses with the message for 2010 and sea.jpg
		// stays on disk.
		name(ask, "beach.jpg");
		waitForToast(RequestErrorMsg.getErrorMsg(2010));
		assertTrue(new File(home, "Photos/sea.jpg").isFile());

		// still checked: a second try
		name(clickForResult(R.id.fl_rename), "ocean.jpg");
		// ocean.jpg sorts after beach.jpg, which puts it at index 2, after "2019" and beach.jpg.
		waitForRows("/Photos/2019", "/Photos/beach.jpg", "/Photos/ocean.jpg");
		assertEquals("ocean.jpg", page.listAdapter.getItem(2).getFileName());
		assertTrue(new File(home, "Photos/ocean.jpg").isFile());
		assertFalse(new File(home, "Photos/sea.jpg").exists());
	}

	@Test
	public void deleteTheCheckedFilesAfterTheConfirmAndKeepThoseTheCloudRefused() throws Exception {
		touch("Photos/beach.jpg");
		openCloud();
		tapRow("/Photos");
		waitForRows("/Photos/2019", "/Photos/beach.jpg", "/Photos/sea.jpg");

		// A folder and a file are checked together so that one confirm deletes both.
		check("/Photos/2019");
		check("/Photos/sea.jpg");
		click(R.id.fl_del);
		confirm();
		waitForRows("/Photos/beach.jpg");
		assertFalse(new File(home, "Photos/2019").exists());
		assertFalse(new File(home, "Photos/sea.jpg").exists());

		// gone from the cloud meanwhile: the cloud says so and the row stays as it was
		new File(home, "Photos/beach.jpg").delete();
		// beach.jpg was removed on disk after the listing, so its row is still there to check; the
		// delete is then answered with the message for 2007.
		check("/Photos/beach.jpg");
		click(R.id.fl_del);
		confirm();
		waitForToast(RequestErrorMsg.getErrorMsg(2007));
		assertEquals(Arrays.asList("/Photos/beach.jpg"), rows());
		// After the refusal the row keeps file status 0 and remains the only row.
		assertEquals(0, page.listAdapter.getItem(0).getFileStatus());
	}

	@Test
	public void moveTheCheckedFileIntoAFolderChosenOnTheMoveScreen() throws Exception {
		// A sea.jpg already in Docs makes the first move collide.
		touch("Docs/sea.jpg");
		openCloud();
		// a visit to the friends' shares first: the screen's results come back to the page shown
		click(R.id.tv_friends);
		click(R.id.tv_private);
		// Waiting for the root rows makes sure the private page has its listing again before the
		// test taps into it.
		waitForRows("/Docs", "/Photos");
		tapRow("/Photos");
		waitForRows("/Photos/2019", "/Photos/sea.jpg");

		check("/Photos/sea.jpg");
		ShadowActivity.IntentForResult ask = clickForResult(R.id.fl_move);
		// The move screen is started with pass_status 2 and is built from that same intent.
		assertEquals(2, ask.intent.getIntExtra("pass_status", 0));
		MoveToNetActivity chooser = Robolectric.buildActivity(MoveToNetActivity.class, ask.intent).setup().get();
		final ListView folders = (ListView) chooser.findViewById(R.id.passto_listview);
		// the root lists my cloud, then the public cloud once the volumes are in
		Transfers.waitForRow(folders, chooser.getString(R.string.publiccloud));
		folders.performItemClick(null, 0, 0); // "My cloud"
		// After a tap on "My cloud" the chooser lists only its two folders, Docs first.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return folders.getCount() == 2 && "/Docs".equals(((FileBean) folders.getItemAtPosition(0)).getSourcePath());
			}
		});
		folders.performItemClick(null, 0, 0); // "Docs"
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Docs holds sea.jpg but no folder, so a count of 0 marks its listing as loaded.
				return folders.getCount() == 0;
			}
		});
		// choose_ok returns the folder the chooser is in as "choose_path".
		chooser.findViewById(R.id.choose_ok).performClick();
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertEquals("/Docs", chosen.getStringExtra("choose_path"));

		// the same name is in Docs already: the cloud refuses and the file stays
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, chosen);
		waitForToast(RequestErrorMsg.getErrorMsg(2010));
		assertTrue(new File(home, "Photos/sea.jpg").isFile());

		// still checked, and free to move again
		new File(home, "Docs/sea.jpg").delete();
		// The file is still checked, so a fresh move request can take the same chosen intent.
		shadowOf(main).receiveResult(clickForResult(R.id.fl_move).intent, Activity.RESULT_OK, chosen);
		waitForRows("/Photos/2019");
		assertTrue(new File(home, "Docs/sea.jpg").isFile());
		assertFalse(new File(home, "Photos/sea.jpg").exists());
	}

	@Test
	public void theDrawersMediaModesListTheFoldersHoldingSuchFilesAndOpenThem() throws Exception {
		// Music gets two songs so that one can be removed later while the other stays.
		touch("Music/song.mp3");
		touch("Music/gone.mp3");
		touch("Videos/clip.mp4");
		openCloud();

		// The album mode lists only Photos, the one folder holding an image.
		click(R.id.ll_album);
		waitForRows("/Photos");
		tapRow("/Photos");
		Intent album = shadowOf(main).getNextStartedActivity();
		// In album mode a folder tap opens BrowseNetImageActivity with the folder path and type
		// "album", rather than browsing into the folder.
		assertEquals(BrowseNetImageActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("/Photos", album.getStringExtra("path"));
		assertEquals("album", album.getStringExtra("type"));

		click(R.id.ll_video);
		waitForRows("/Videos");
		tapRow("/Videos");
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(BrowseFilesActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("video", video.getStringExtra("type"));

		click(R.id.ll_music);
		waitForRows("/Music");
		tapRow("/Music");
		Intent music = shadowOf(main).getNextStartedActivity();
		assertEquals(BrowseFilesActivity.class.getName(), music.getComponent().getClassName());
		assertEquals("/Music", music.getStringExtra("path"));
		assertEquals("music", music.getStringExtra("type"));

		// the music folder's songs, and a delete there that the cloud refuses keeps the song
		BrowseFilesActivity songs = Robolectric.buildActivity(BrowseFilesActivity.class, music).setup().get();
		final ListView list = (ListView) songs.findViewById(R.id.list_view);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two songs plus the list's two extra rows.
				return list.getAdapter().getCount() == 2 + 2;
			}
		});
		// gone.mp3 is removed on disk after the songs are listed, so its delete is refused while
		// its row remains.
		new File(home, "Music/gone.mp3").delete();
		// The idle lays out the list's children, so getChildAt can reach the row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		list.getChildAt(1).findViewById(R.id.checkBox).performClick(); // gone.mp3
		songs.findViewById(R.id.fl_del).performClick();
		waitForToast(RequestErrorMsg.getErrorMsg(2007));
		// The count is unchanged after the refused delete.
		assertEquals(2 + 2, list.getAdapter().getCount());

		// back at the media root returns to the user's own files
		main.onBackPressed();
		waitForRows("/Docs", "/Music", "/Photos", "/Videos");
		// Back from the media root, the page is in private mode again.
		assertTrue(CloudFragmentModeEnums.isPrivate());
	}

	@Test
	public void aLongPressShowsWhereAFileIsAndATapOpensItByItsKind() throws Exception {
		// the player's engine plays a song as a short track
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		touch("Docs/clip.mp4");
		touch("Docs/manual.pdf");
		File readme = touch("Docs/readme.txt");
		touch("Docs/sea.jpg");
		touch("Docs/song.mp3");
		// readme.txt was downloaded before: the local record of its hash names the local copy
		File copy = new File(SysApp.getAppContext().getCacheDir(), "readme.txt");
		FileOutputStream out = new FileOutputStream(copy);
		// The copy holds the same bytes as Docs/readme.txt, so its content matches the hash in the
		// record.
		out.write("Docs/readme.txt".getBytes("UTF-8"));
		out.close();
		openCloud();
		// The record is inserted into the local database under readme.txt's MD5 with the copy's
		// path as target; tapping that row then opens the copy with ACTION_VIEW instead of
		// downloading it.
		FileBean record = new FileBean();
		record.setUserName("alice@mail.example");
		record.setFileName("readme.txt");
		record.setFileType(6);
		record.setFileStatus(1006);
		record.setTargetpath(copy.getPath());
		record.setStrHashcode(md5(readme));
		SysApp.getDbUtil().insertOperation(record);
		tapRow("/Docs");
		waitForRows("/Docs/clip.mp4", "/Docs/manual.pdf", "/Docs/readme.txt", "/Docs/sea.jpg", "/Docs/song.mp3");

		ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		// List position 4 is row index 3 because the header comes first; in the sorted rows that
		// is sea.jpg.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4);
		TextView where = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.path);
		// The dialog shows the crumb names joined with the file name by slashes.
		assertEquals("My cloud/Docs/sea.jpg", where.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Each kind opens its own screen: mp4 the online player, pdf DiskDownFileActivity, jpg
		// ViewPagerActivity and mp3 MusicMediaPlayer.
		assertEquals(OnLinePlayerActivity.class.getName(), opened("/Docs/clip.mp4").getComponent().getClassName());
		assertEquals(DiskDownFileActivity.class.getName(), opened("/Docs/manual.pdf").getComponent().getClassName());
		Intent local = opened("/Docs/readme.txt");
		assertEquals(Intent.ACTION_VIEW, local.getAction());
		assertEquals(copy.getPath(), local.getData().getPath());
		assertEquals(ViewPagerActivity.class.getName(), opened("/Docs/sea.jpg").getComponent().getClassName());
		assertEquals(MusicMediaPlayer.class.getName(), opened("/Docs/song.mp3").getComponent().getClassName());
		// Opening files leaves the page in Docs.
		assertEquals(Arrays.asList("My cloud", "Docs"), crumbs());
	}
}
