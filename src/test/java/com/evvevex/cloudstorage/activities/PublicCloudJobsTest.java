package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The public cloud's jobs: its page on CloudMainActivity (volumes, a volume's files, create,
 * rename, delete with the status poll, move within it and to the user's own files) and the
 * stand-alone PublicCloudActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCloudJobsTest extends CloudScreenJobs {

	private File media;

	@Before
	public void thePublicCloudHoldsFiles() throws Exception {
		media = new File(stub.dataDir, "public/Media");
		touch("Album/cover.jpg");
		touch("song.mp3");
		touch("notes.txt");
		new File(stub.dataDir, "users/alice@mail.example/Docs").mkdirs();
	}

	private File touch(String path) throws Exception {
		return touch(media, path);
	}

	/** Alice opens the cloud screen and taps the public tab, then the volume Media. */
	private void openMedia() {
		openPublic("", "Media", "Public");
		tapRow("Media");
		waitForRows("Media/Album", "Media/notes.txt", "Media/song.mp3");
	}

	/** Alice opens the cloud screen and taps the public tab: a header row, then the volumes. */
	private void openPublic(String... rows) {
		openCloudScreen();
		click(R.id.tv_public);
		showPage(1);
		waitForRows(rows);
		assertTrue(CloudFragmentModeEnums.isPublic());
	}

	/** On the move screen: a tap on each row named, in turn, then "choose". */
	private Intent choose(ShadowActivity.IntentForResult ask, String... names) {
		MoveToNetActivity chooser = Robolectric.buildActivity(MoveToNetActivity.class, ask.intent).setup().get();
		final ListView folders = (ListView) chooser.findViewById(R.id.passto_listview);
		// the root lists my cloud, then the public cloud once the volumes are in
		Transfers.waitForRow(folders, chooser.getString(R.string.publiccloud));
		for (final String name : names) {
			StandInServer.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (int i = 0; i < folders.getCount(); i++) {
						if (name.equals(((FileBean) folders.getItemAtPosition(i)).getFileName())) {
							folders.performItemClick(null, i, i);
							return true;
						}
					}
					return false;
				}
			});
		}
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chooser.findViewById(R.id.choose_ok).isEnabled();
			}
		});
		chooser.findViewById(R.id.choose_ok).performClick();
		return shadowOf(chooser).getResultIntent();
	}

	@Test
	public void browseTheVolumesCreateAFolderInOneAndRenameAFile() throws Exception {
		openPublic("", "Media", "Public");
		// no folder is made among the volumes
		assertFalse(main.findViewById(R.id.fl_create).isClickable());
		click(R.id.fl_create);
		assertEquals(main.getString(R.string.cannot_create_folder), ShadowToast.getTextOfLatestToast());

		tapRow("Media");
		waitForRows("Media/Album", "Media/notes.txt", "Media/song.mp3");
		LinearLayout dirs = (LinearLayout) main.findViewById(R.id.dir_content);
		assertEquals("Public cloud", ((TextView) dirs.getChildAt(0)).getText().toString());
		assertEquals("Media", ((TextView) dirs.getChildAt(2)).getText().toString());

		name(clickForResult(R.id.fl_create), "Trips");
		waitForRows("Media/Album", "Media/Trips", "Media/notes.txt", "Media/song.mp3");
		assertTrue(new File(media, "Trips").isDirectory());

		check("Media/notes.txt");
		name(clickForResult(R.id.fl_rename), "todo.txt");
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().contains("Media/todo.txt");
			}
		});
		assertTrue(new File(media, "todo.txt").isFile());
		assertFalse(new File(media, "notes.txt").exists());

		// a name taken is refused, the file keeps its name
		check("Media/song.mp3");
		name(clickForResult(R.id.fl_rename), "todo.txt");
		waitForToast(main.getString(R.string.operFail));
		assertTrue(new File(media, "song.mp3").isFile());
		assertTrue(rows().contains("Media/song.mp3"));

		// back from the volume shows the volumes again, where no folder is made either
		main.onBackPressed();
		waitForRows("", "Media", "Public");
		assertFalse(main.findViewById(R.id.fl_create).isClickable());
	}

	@Test
	public void theEndOfTheVolumeListLoadsTheNextVolumes() throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("", "Media", "Public"));
		for (int i = 10; i < 34; i++) {
			new File(stub.dataDir, "public/Volume" + i).mkdirs();
			all.add("Volume" + i);
		}
		// a page holds 20 volumes; scrolled to its end, the list adds the other 6, each once
		openPublic(all.subList(0, 21).toArray(new String[0]));
		ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		list.setSelection(rows().size()); // the last row, past the list's own header row
		waitForRows(all.toArray(new String[0]));
	}

	@Test
	public void deleteAFileAtOnceAndAFolderInTheBackgroundUntilTheStatusPollEndsIt() throws Exception {
		openMedia();
		check("Media/song.mp3");
		click(R.id.fl_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRows("Media/Album", "Media/notes.txt");
		assertFalse(new File(media, "song.mp3").exists());

		ShadowToast.reset();
		check("Media/Album");
		click(R.id.fl_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the folder's delete runs in the background: its row says so until the poll finds it done
		waitForToast(main.getString(R.string.operSuccess));
		assertEquals(Arrays.asList("Media/Album", "Media/notes.txt"), rows());
		assertEquals(1015, page.listAdapter.getItem(0).getFileStatus());
		assertFalse(new File(media, "Album").exists());
		waitForRows("Media/notes.txt");
	}

	@Test
	public void moveAFileToAnotherVolumeAndOneToTheUsersOwnFiles() throws Exception {
		openMedia();
		check("Media/song.mp3");
		ShadowActivity.IntentForResult ask = clickForResult(R.id.fl_move);
		Intent toPublic = choose(ask, "Public cloud", "Public");
		assertEquals("Public", toPublic.getStringExtra("choose_path"));
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, toPublic);
		waitForRows("Media/Album", "Media/notes.txt");
		assertTrue(new File(stub.dataDir, "public/Public/song.mp3").isFile());

		check("Media/notes.txt");
		ask = clickForResult(R.id.fl_move);
		Intent toOwn = choose(ask, "My cloud", "Docs");
		assertEquals("/Docs", toOwn.getStringExtra("choose_path"));
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, toOwn);
		waitForRows("Media/Album");
		assertTrue(new File(stub.dataDir, "users/alice@mail.example/Docs/notes.txt").isFile());
		assertFalse(new File(media, "notes.txt").exists());
	}

	@Test
	public void thePublicCloudScreenSaysHelloListsTheVolumesBrowsesAndLeavesForTheLogin() throws Exception {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		PublicCloudActivity screen = Robolectric.buildActivity(PublicCloudActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.list_view);
		final List<String> shown = new ArrayList<String>();
		Callable<List<String>> rows = () -> {
			shown.clear();
			for (int i = 0; i < screen.listAdapter.getCount(); i++) {
				shown.add(screen.listAdapter.getItem(i).getSourcePath());
			}
			return shown;
		};
		StandInServer.waitFor(() -> rows.call().equals(Arrays.asList("", "Media", "Public")));
		list.performItemClick(null, 2, 2);
		StandInServer.waitFor(() -> rows.call().equals(Arrays.asList("Media/Album", "Media/notes.txt", "Media/song.mp3")));
		list.performItemClick(null, 1, 1);
		StandInServer.waitFor(() -> rows.call().equals(Arrays.asList("Media/Album/cover.jpg")));

		screen.findViewById(R.id.btn_back).performClick();
		StandInServer.waitFor(() -> rows.call().equals(Arrays.asList("Media/Album", "Media/notes.txt", "Media/song.mp3")));
		screen.onBackPressed();
		StandInServer.waitFor(() -> rows.call().equals(Arrays.asList("", "Media", "Public")));
		// at the volumes a first back only warns, a second one goes to the login
		screen.onBackPressed();
		assertEquals(screen.getString(R.string.backAgainExit), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(LoginMainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
