/*
 * Runs the music screens end to end under Robolectric, against the StandInServer rule and
 * MediaStoreStandIn. Each test builds activities with Robolectric.buildActivity, taps their views,
 * and then checks player state, toasts, broadcasts and the song-list and recently-played
 * databases. setUp signs in and installs a media info provider that records each data source the
 * MediaPlayer opens. Some results arrive later, so checks poll with StandInServer.waitFor, while
 * idle moves the main looper's clock forward so that end-of-track and timeout callbacks fire. The
 * player read through MediaPlayerManager.getInstance is checked by assertPlaying in every playback
 * test.
 */
package com.evvevex.cloudstorage.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.MediaStoreStandIn;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.activities.AppMainActivity;
import com.evvevex.cloudstorage.activities.DiskSettingActivity;
import com.evvevex.cloudstorage.activities.SelectShare2FriendsActivity;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MusicPlayListBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.MusicCloudDBHelper;
import com.evvevex.cloudstorage.db.MusicRecentlyDBHelper;
import com.evvevex.cloudstorage.managers.MediaPlayerManager;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.player.PlayerCommConst;
import com.evvevex.cloudstorage.player.libUtil.VLCInstance;
import com.evvevex.cloudstorage.utils.StringUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The music jobs as a user runs them from the music tile, against the stand-in server: songs on the
 * phone come from the media store stand-in, and the player stand-in plays them on Robolectric's
 * MediaPlayer, where every track lasts 10 s (unless the test makes one unplayable).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

	/**
	 * The rule serves each test; its dataDir holds the account's cloud files, so tests create and
	 * inspect them directly on disk.
	 */
	@Rule
	public StandInServer stub = new StandInServer();

	/** How long each song lasts, in ms. */
	private static final int TRACK = 10000;

	/**
	 * Every data source the MediaPlayer asked about, in order. Tests count plays by comparing its
	 * size before and after, and read its last entry to see what was opened.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	/**
	 * The one source the provider returns no media info for; while it is null, every source plays.
	 */
	private DataSource unplayable;
	private MediaPlayerManager player;
	/**
	 * Set by addSongs; they stay null in tests that never call it.
	 */
	private File alpha, beta, gamma;

	@Before
	public void setUp() throws Exception {
		player = MediaPlayerManager.getInstance();
		MediaStoreStandIn.install();
		// Robolectric asks this provider about each source the player prepares. Returning null for
		// unplayable makes that source fail; any other source lasts TRACK ms with no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return source.equals(unplayable) ? null : new ShadowMediaPlayer.MediaInfo(TRACK, 0);
		});
		// Every test needs this sign-in to return -1 before it starts; all later checks run on
		// that account.
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
	}

	@Test
	public void homeCountsTheLibrariesAndRefusesAnEmptyLocalOne() throws Exception {
		// A single cloud file under Music, so the cloud row counts one song while the phone has
		// none.
		cloudSong("Music/cloud.mp3", 0);
		AppMainActivity app = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		app.findViewById(R.id.ll_music).performClick();
		MusicMainActivity home = openHome(shadowOf(app).getNextStartedActivity());
		ListView rows = (ListView) home.findViewById(R.id.music_main_list_item);
		// The rows are read from the adapter's "countInfo" values: row 0 is the local library, row
		// 1 the cloud and row 2 recently played.
		assertEquals(Arrays.asList("0 songs", "1 songs", "0 songs"), Arrays.asList(row(rows, 0), row(rows, 1), row(rows, 2)));
		assertEquals("(0)", text(home, R.id.music_main_song_count));

		shadowOf(rows).performItemClick(0);
		// With no local songs, the tap starts no activity and shows only the toast.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.music_no_local_music_msg), ShadowToast.getTextOfLatestToast());

		// songs reach the phone and the media scanner says so: the local list opens
		addSongs();
		// The broadcast carries the songs' folder; idle(0) lets the home handle it before the next
		// tap opens the local list.
		home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(alpha.getParentFile())));
		idle(0);
		shadowOf(rows).performItemClick(0);
		assertEquals(MusicLocalActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void localTabsOpenTheSongsOfASingerAnAlbumOrAFolder() throws Exception {
		addSongs();
		MusicLocalActivity local = openLocal();
		// The first singer row is Ann, who sings Alpha and Beta.
		Intent singer = tab(local, R.id.common_tab_music_singer);
		assertEquals(2006, singer.getIntExtra("LIST_FLAG", 0));
		assertEquals("Ann", singer.getStringExtra("LIST_TYPE"));
		assertEquals(2, songsIn(singer));
		Intent album = tab(local, R.id.common_tab_music_album);
		assertEquals(2004, album.getIntExtra("LIST_FLAG", 0));
		assertEquals("First", album.getStringExtra("LIST_TYPE"));
		assertEquals(2, songsIn(album));
		Intent folder = tab(local, R.id.common_tab_music_dir);
		// The first folder row may be either Music or Podcasts, so the count follows whichever it
		// is: two songs in Music, one in Podcasts.
		assertEquals(2002, folder.getIntExtra("LIST_FLAG", 0));
		String path = folder.getStringExtra("LIST_TYPE");
		assertTrue(path, path.equals(alpha.getParent()) || path.equals(gamma.getParent()));
		assertEquals(path.equals(alpha.getParent()) ? 2 : 1, songsIn(folder));
	}

	@Test
	public void localSelectionIsSavedUploadedAndDeleted() throws Exception {
		addSongs();
		MusicLocalActivity local = openLocal();
		ListView list = (ListView) local.findViewById(R.id.music_local_listview);
		// a tick starts selecting; a tap on another row then ticks that row
		tick(list, 0);
		shadowOf(list).performItemClick(1);
		assertEquals("2 selected", text(local, R.id.muliti_textCount));
		local.findViewById(R.id.muliti_save).performClick();
		saveToNewList("Mix");
		waitForToast(R.string.music_song_save_success);
		// The new list Mix holds both songs, and the selection is cleared after the save.
		assertEquals("Mix:2", songLists(local));
		assertEquals("Nothing selected", text(local, R.id.muliti_textCount));

		tick(list, 0);
		local.findViewById(R.id.muliti_up).performClick();
		waitForToast(R.string.addUpTask);
		// Uploading Alpha adds its path as the first entry of TaskManager.getTask(1), and the app
		// broadcasts status 1011.
		assertEquals(alpha.getPath(), TaskManager.getTask(1).get(0).getSourcePath());
		assertEquals(1011, lastBroadcast("com.evvevex.homedisk.DOWN_UP_RECEIVER").getIntExtra("status", 0));

		tick(list, 1);
		local.findViewById(R.id.muliti_del).performClick();
		confirm();
		// Deleting Beta shrinks the list from 3 to 2, removes the file, and drops the media store
		// count to 2.
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 2);
		assertFalse(beta.exists());
		assertEquals(2, mediaStoreSongs());

		// a song whose file is already gone is not deleted
		assertTrue(gamma.delete());
		tick(list, 1);
		local.findViewById(R.id.muliti_del).performClick();
		confirm();
		waitForToast(R.string.music_manage_music_delete_failed);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aTappedSongPlaysWithTheMiniAndTheFullPlayerControls() throws Exception {
		addSongs();
		MusicLocalActivity local = openLocal();
		shadowOf((ListView) local.findViewById(R.id.music_local_listview)).performItemClick(0);
		assertPlaying("Alpha");
		local.findViewById(R.id.nextBtn).performClick();
		assertPlaying("Beta");
		local.findViewById(R.id.preBtn).performClick();
		assertPlaying("Alpha");
		local.findViewById(R.id.pausebtn).performClick();
		// After a pause, 1500 ms of looper time lets the manager reach PAUSE before it is checked.
		idle(1500);
		assertEquals(player.PAUSE, player.getCurrentStatus());
		assertFalse(VLCInstance.get().isPlaying());
		local.findViewById(R.id.pausebtn).performClick();
		assertPlaying("Alpha");

		local.findViewById(R.id.mini_player_panel).performClick();
		MusicMediaPlayer full = Robolectric.buildActivity(MusicMediaPlayer.class, shadowOf(local).getNextStartedActivity()).setup().get();
		SeekBar bar = (SeekBar) full.findViewById(R.id.seekbar);
		// The seek is applied on release: progress 2000 followed by onStopTrackingTouch puts the
		// player at 2000 ms.
		bar.setProgress(2000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(0);
		assertEquals(2000, VLCInstance.get().getTime());
		// After stop, the plays Alpha, Beta, Alpha leave a recently-played list of just Alpha and
		// Beta, so a replayed song moves up instead of adding a row.
		full.findViewById(R.id.stop_button).performClick();
		assertEquals(player.STOP, player.getCurrentStatus());
		assertFalse(VLCInstance.get().isPlaying());
		// each play is kept, newest first
		assertEquals(Arrays.asList("Alpha", "Beta"), recentlyPlayed());
	}

	@Test
	public void theEndOfATrackMovesOnByTheModeAndAnUnplayableSongIsSkipped() throws Exception {
		addSongs();
		MusicLocalActivity local = openLocal();
		ListView list = (ListView) local.findViewById(R.id.music_local_listview);
		shadowOf(list).performItemClick(0);
		assertPlaying("Alpha");
		local.findViewById(R.id.mini_player_panel).performClick();
		MusicMediaPlayer full = Robolectric.buildActivity(MusicMediaPlayer.class, shadowOf(local).getNextStartedActivity()).setup().get();
		// Running one full TRACK of 10 000 ms ends Alpha, and in the starting mode Beta follows.
		idle(TRACK);
		assertPlaying("Beta");
		// One press stores 1001 under PLAY_MUSIC_MODIFY. At the next track end Beta plays again,
		// and played grows by exactly one, the replay.
		full.findViewById(R.id.f_musicplayer_btnMode).performClick();
		assertEquals("1001", String.valueOf(SysApp.getSp().get("PLAY_MUSIC_MODIFY", 0)));
		int plays = played.size();
		idle(TRACK);
		assertPlaying("Beta");
		assertEquals(plays + 1, played.size());
		// After a second press, the end of the track leads to some song other than Beta.
		full.findViewById(R.id.f_musicplayer_btnMode).performClick();
		idle(TRACK);
		assertNotEquals("Beta", player.getMusicName());
		// A third press stores 1000, so three presses bring the mode round to this value.
		full.findViewById(R.id.f_musicplayer_btnMode).performClick();
		assertEquals("1000", String.valueOf(SysApp.getSp().get("PLAY_MUSIC_MODIFY", 0)));

		// Alpha can't be played: after the watchdog's check the next song plays, with a word
		unplayable = DataSource.toDataSource(alpha.getPath());
		shadowOf(list).performItemClick(0);
		idle(10500);
		StandInServer.waitFor(() -> "Beta".equals(player.getMusicName()));
		assertEquals(full.getString(R.string.music_do_not_play_next), ShadowToast.getTextOfLatestToast());
		assertPlaying("Beta");
	}

	@Test
	public void thePlayQueueShowsTheQueueOrElseTheRecentlyPlayed() throws Exception {
		addSongs();
		MusicLocalActivity local = openLocal();
		shadowOf((ListView) local.findViewById(R.id.music_local_listview)).performItemClick(0);
		assertPlaying("Alpha");
		local.findViewById(R.id.nextBtn).performClick();
		assertPlaying("Beta");
		// The queue holds Alpha, Beta and Gamma; the test treats the adapter count as songs plus
		// 2.
		assertEquals(3, queueRows().getAdapter().getCount() - 2);

		// a full player not opened from the mini player empties the queue when it closes
		Robolectric.buildActivity(MusicMediaPlayer.class).setup().destroy();
		ListView rows = queueRows();
		assertEquals(2, rows.getAdapter().getCount() - 2);
		shadowOf(rows).populateItems();
		// Child 1 holds Beta, the newest play, and tapping item 2 plays Alpha.
		assertEquals("Beta", ((TextView) rows.getChildAt(1).findViewById(R.id.music_local_item_title)).getText().toString());
		shadowOf(rows).performItemClick(2);
		assertPlaying("Alpha");
	}

	@Test
	public void recentlyPlayedListsNewestFirstAndDeletesOrSaves() throws Exception {
		addSongs();
		MusicLocalActivity local = openLocal();
		shadowOf((ListView) local.findViewById(R.id.music_local_listview)).performItemClick(0);
		assertPlaying("Alpha");
		local.findViewById(R.id.nextBtn).performClick();
		assertPlaying("Beta");
		// With no intent, the home opens directly; row 2 then counts the two plays.
		MusicMainActivity home = openHome(null);
		ListView rows = (ListView) home.findViewById(R.id.music_main_list_item);
		assertEquals("2 songs", row(rows, 2));
		shadowOf(rows).performItemClick(2);
		Intent intent = shadowOf(home).getNextStartedActivity();
		ListView list = recentRows(intent);
		// Beta is newest at row 0. Tapping row 1 plays Alpha, which heads the list when recentRows
		// builds a new activity from the same intent.
		assertEquals("Beta", title(list, 0));
		shadowOf(list).performItemClick(1);
		assertPlaying("Alpha");

		list = recentRows(intent);
		assertEquals("Alpha", title(list, 0));
		MusicRecentlyActivity recent = (MusicRecentlyActivity) list.getContext();
		// a tick starts selecting; taps on another row then tick and untick it
		tick(list, 1);
		shadowOf(list).performItemClick(0);
		assertEquals("2 selected", text(recent, R.id.muliti_textCount));
		shadowOf(list).performItemClick(0);
		recent.findViewById(R.id.muliti_save).performClick();
		saveToNewList("Old");
		waitForToast(R.string.music_song_save_success);
		assertEquals("Old:1", songLists(recent));
		// Beta is still ticked: under the same name again
		recent.findViewById(R.id.muliti_save).performClick();
		saveToNewList("Old");
		waitForToast(R.string.music_song_list_already_exist);
		recent.findViewById(R.id.muliti_del).performClick();
		confirm();
		// Deleting the ticked Beta removes it from recently played only; the list Old keeps its
		// one song.
		assertEquals(Arrays.asList("Alpha"), recentlyPlayed());
		assertEquals("Old:1", songLists(recent));
	}

	@Test
	public void songListsAreCreatedFilledOpenedEmptiedAndDeleted() throws Exception {
		addSongs();
		MusicMainActivity home = openHome(null);
		createList(home, "Road trip");
		waitForToast(R.string.music_song_list_add_success);
		// The same name a second time is refused, so the count stays at (1).
		createList(home, "Road trip");
		waitForToast(R.string.music_song_list_already_exist);
		assertEquals("(1)", text(home, R.id.music_main_song_count));

		MusicLocalActivity local = openLocal();
		ListView songs = (ListView) local.findViewById(R.id.music_local_listview);
		tick(songs, 0);
		tick(songs, 1);
		local.findViewById(R.id.muliti_save).performClick();
		// Picker item 0 is "create", so item 1 is the existing Road trip, which receives both
		// ticked songs.
		shadowOf(pickerList()).performItemClick(1);
		waitForToast(R.string.music_song_save_success);
		assertEquals("Road trip:2", songLists(local));

		((AdapterView<?>) home.findViewById(R.id.music_main_song_listview)).performItemClick(null, 0, 0);
		SongListMusicActivity open = Robolectric.buildActivity(SongListMusicActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) open.findViewById(R.id.list_view);
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 2);
		// Tapping position 1 of the opened list plays Beta.
		shadowOf(list).performItemClick(1);
		assertPlaying("Beta");
		tick(list, 0);
		// Deleting the ticked row 0 removes that song from the list only, leaving one row and a
		// count of 1.
		open.findViewById(R.id.muliti_del).performClick();
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Road trip:1", songLists(open));

		menu(home, R.id.music_main_song_menu_manage);
		SongListManageActivity manage = Robolectric.buildActivity(SongListManageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView lists = (ListView) manage.findViewById(R.id.music_song_list_item);
		StandInServer.waitFor(() -> lists.getAdapter() != null);
		// Pressing delete with nothing selected gives only the not-selected toast.
		manage.findViewById(R.id.music_song_delete_btn).performClick();
		assertEquals(manage.getString(R.string.music_song_manage_not_seleted), ShadowToast.getTextOfLatestToast());
		shadowOf(lists).performItemClick(0);
		manage.findViewById(R.id.music_song_delete_btn).performClick();
		// The deletion is confirmed in the custom dialog; the manage screen finishes once the
		// delete is done, and no list is left.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		StandInServer.waitFor(manage::isFinishing);
		assertEquals("", songLists(manage));

		// with no list left, select all has nothing to tick
		menu(home, R.id.music_main_song_menu_manage);
		SongListManageActivity none = Robolectric.buildActivity(SongListManageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// With no rows, select all changes nothing, and the button still reads chooseAll.
		none.findViewById(R.id.select_all).performClick();
		assertEquals(none.getString(R.string.chooseAll), ((TextView) none.findViewById(R.id.select_all)).getText().toString());
	}

	@Test
	public void songListsAreBackedUpToTheCloudAndRestored() throws Exception {
		MusicMainActivity home = openHome(null);
		// nothing backed up yet: the restore finds no file and keeps the lists as they are
		menu(home, R.id.music_main_song_menu_sycan_from_web);
		waitForToast(R.string.restoreSuccess);
		createList(home, "Road trip");
		waitForToast(R.string.music_song_list_add_success);
		menu(home, R.id.music_main_song_menu_sycan_to_web);
		waitForToast(R.string.backUpSuccess);
		int uid = SysApp.currentAccount.getUserId();
		// The backup lands in the account's .musicinfo folder on the server, named after the user
		// id, for example 7_music.db for id 7.
		File backup = new File(stub.dataDir, "users/alice@mail.example/.musicinfo/" + uid + "_music.db");
		assertTrue(backup.isFile());

		// a new phone: no lists here until they are restored
		assertTrue(home.getDatabasePath(uid + "_music.db").delete());
		menu(home, R.id.music_main_song_menu_sycan_from_web);
		waitForToast(R.string.restoreSuccess);
		assertEquals("(1)", text(home, R.id.music_main_song_count));
		// The restored list comes back with its name and its 0 songs.
		assertEquals("Road trip:0", songLists(home));
	}

	@Test
	public void cloudMusicPagesAndItsSelectionIsSharedDownloadedSavedAndDeleted() throws Exception {
		// This creates 51 files, c100 to c150, with ages 0 to 50, so c150 is the newest.
		for (int i = 0; i <= 50; i++) {
			cloudSong("Music/c" + (100 + i) + ".mp3", i);
		}
		MusicMainActivity home = openHome(null);
		ListView rows = (ListView) home.findViewById(R.id.music_main_list_item);
		assertEquals("51 songs", row(rows, 1));
		shadowOf(rows).performItemClick(1);
		MusicSongListActivity cloud = Robolectric.buildActivity(MusicSongListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) cloud.findViewById(R.id.list_view);
		// the newest 50 first; the rest when the list is scrolled to its end
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 50 + 2);
		// Thirty scrolls of 250 px reach the end of the first page of 50 and load the 51st song.
		// setSelection(0) and idle then return to the top, so that child indexes match positions.
		for (int i = 0; i < 30; i++) {
			list.scrollListBy(250);
		}
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 51 + 2);
		list.setSelection(0);
		idle(100);

		// tick on child 1 (c150) starts selecting, and the tap on child 2 (c149) adds it. Sharing
		// passes both file ids, and downloading queues both in TaskManager.getTask(2).
		tick(list, 1);
		shadowOf(list).performItemClick(2);
		assertEquals("2 selected", text(cloud, R.id.muliti_textCount));
		cloud.findViewById(R.id.muliti_share).performClick();
		Intent share = shadowOf(cloud).getNextStartedActivity();
		assertEquals(SelectShare2FriendsActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(2, share.getIntegerArrayListExtra("filesIds").size());
		cloud.findViewById(R.id.muliti_down).performClick();
		assertEquals(2, TaskManager.getTask(2).size());
		assertEquals(1001, lastBroadcast("com.evvevex.homedisk.DOWN_UP_RECEIVER").getIntExtra("status", 0));
		// After the download, ticking children 1 and 2 selects both songs, which are saved as
		// Cloud.
		tick(list, 1);
		tick(list, 2);
		cloud.findViewById(R.id.muliti_save).performClick();
		saveToNewList("Cloud");
		waitForToast(R.string.music_song_save_success);
		assertEquals("Cloud:2", songLists(cloud));
		// Only the newest song is ticked now; saving it under the existing name Cloud is refused,
		// and it stays selected for the delete.
		tick(list, 1);
		cloud.findViewById(R.id.muliti_save).performClick();
		saveToNewList("Cloud");
		waitForToast(R.string.music_song_list_already_exist);

		// still ticked: the newest song
		cloud.findViewById(R.id.muliti_del).performClick();
		confirm();
		// The list is back to 50 songs plus 2, and c150's file is gone from the server.
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 50 + 2);
		assertFalse(new File(stub.dataDir, "users/alice@mail.example/Music/c150.mp3").exists());

		// a cloud song plays from its address on the terminal
		shadowOf(list).performItemClick(1);
		// After the delete, c149 is the first song in the player's list. getPlayUrl hands back its
		// address through the callback, and the last source played must equal that address.
		FileBean song = player.getMediaList().get(0);
		String[] url = new String[1];
		StringUtil.getPlayUrl(song, u -> url[0] = u);
		assertPlaying("c149.mp3");
		assertEquals(DataSource.toDataSource(url[0]), played.get(played.size() - 1));
		// paused and played again, the stream stalls: after 30 s the next song plays
		cloud.findViewById(R.id.pausebtn).performClick();
		cloud.findViewById(R.id.pausebtn).performClick();
		VLCInstance.get().pause();
		idle(31000);
		assertPlaying("c148.mp3");
	}

	@Test
	public void theLockScreenShowsOnScreenOffWhilePlayingOnceSwitchedOn() throws Exception {
		addSongs();
		DiskSettingActivity settings = Robolectric.buildActivity(DiskSettingActivity.class).setup().get();
		// Tapping the checkbox stores "true" for lockScreenSet_display in the signed-in account's
		// region.
		settings.findViewById(R.id.cb_lockscreen).performClick();
		assertEquals("true", SysApp.getSp().getKvOfRegion("alice@mail.example", "lockScreenSet_display"));
		// a re-login restores the switch on top of it: still one lock screen a screen-off
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		MusicLocalActivity local = openLocal();
		ListView list = (ListView) local.findViewById(R.id.music_local_listview);
		shadowOf(list).performItemClick(0);
		assertPlaying("Alpha");
		// The screen going off while music plays starts MusicLockActivity, and the null from the
		// next read proves it was started only once.
		Intent lock = screenOff();
		assertEquals(MusicLockActivity.class.getName(), lock.getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		MusicLockActivity screen = Robolectric.buildActivity(MusicLockActivity.class, lock).setup().get();
		screen.findViewById(R.id.lock_next).performClick();
		assertPlaying("Beta");
		screen.findViewById(R.id.lock_pre).performClick();
		assertPlaying("Alpha");
		// Once lock_play pauses, the screen going off starts nothing.
		screen.findViewById(R.id.lock_play).performClick();
		assertFalse(VLCInstance.get().isPlaying());
		assertNull(screenOff());

		// signing out stops the music; signing in brings the lock screen back
		screen.findViewById(R.id.lock_play).performClick();
		assertPlaying("Alpha");
		// exitApp(false) stops playback. After signing in again and playing Beta, the screen going
		// off opens the lock screen once more.
		SysApp.exitApp(false);
		assertFalse(VLCInstance.get().isPlaying());
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		local = openLocal();
		shadowOf((ListView) local.findViewById(R.id.music_local_listview)).performItemClick(1);
		assertPlaying("Beta");
		assertEquals(MusicLockActivity.class.getName(), screenOff().getComponent().getClassName());
	}

	@Test
	public void aCallPausesPlaybackUntilThePhoneIsIdleAgain() throws Exception {
		addSongs();
		MusicLocalActivity local = openLocal();
		shadowOf((ListView) local.findViewById(R.id.music_local_listview)).performItemClick(0);
		assertPlaying("Alpha");
		// Ringing makes the app broadcast INCOMING_CALL_INTENT and pause. Off-hook keeps it
		// paused, and idle resumes Alpha.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(PlayerCommConst.INCOMING_CALL_INTENT, lastBroadcast(PlayerCommConst.INCOMING_CALL_INTENT).getAction());
		assertFalse(VLCInstance.get().isPlaying());
		call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertFalse(VLCInstance.get().isPlaying());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertPlaying("Alpha");
		// a song paused by the user stays paused after a call
		local.findViewById(R.id.pausebtn).performClick();
		call(TelephonyManager.EXTRA_STATE_RINGING);
		call(TelephonyManager.EXTRA_STATE_IDLE);
		idle(1500);
		assertFalse(VLCInstance.get().isPlaying());
	}

	// ------------------------------------------------------------------------------ the user's part

	/** Alpha and Beta (Ann: albums First, Second) in Music, Gamma (Bob: First) in Podcasts. */
	private void addSongs() throws Exception {
		// Each file gets a TRACK-long duration. The byte contents vary from file to file, and no
		// two songs share both artist and album.
		File music = MediaStoreStandIn.folder("Music");
		alpha = MediaStoreStandIn.addSong(new File(music, "Alpha.mp3"), new byte[] {1, 2}, "Ann", "First", TRACK);
		beta = MediaStoreStandIn.addSong(new File(music, "Beta.mp3"), new byte[] {3, 4}, "Ann", "Second", TRACK);
		gamma = MediaStoreStandIn.addSong(new File(MediaStoreStandIn.folder("Podcasts"), "Gamma.mp3"), new byte[] {5}, "Bob", "First", TRACK);
	}

	private void cloudSong(String path, int age) throws Exception {
		// The file is placed under the account's folder on the server, creating any parent folders
		// it needs.
		File f = new File(stub.dataDir, "users/alice@mail.example/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {(byte) age, 1, 2});
		// The modification time is a fixed base plus age seconds, so a larger age means a newer
		// file; for example, age 50 gives base plus 50 000 ms, the newest of 51.
		f.setLastModified(1500000000000L + age * 1000L);
	}

	private MusicMainActivity openHome(Intent intent) {
		MusicMainActivity home = Robolectric.buildActivity(MusicMainActivity.class, intent).setup().get();
		// This polls the home's private isloading field until loading has finished.
		StandInServer.waitFor(() -> !(Boolean) field(home, "isloading"));
		return home;
	}

	private MusicLocalActivity openLocal() {
		MusicLocalActivity local = Robolectric.buildActivity(MusicLocalActivity.class).setup().get();
		ListView list = (ListView) local.findViewById(R.id.music_local_listview);
		// It waits for exactly three rows, so callers must have run addSongs first.
		StandInServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return local;
	}

	/** Taps a tab of the local list, then its first row: the intent that opens that row's songs. */
	private Intent tab(MusicLocalActivity local, int tab) {
		local.findViewById(tab).performClick();
		ListView list = (ListView) local.findViewById(R.id.music_local_listview);
		// The tab has loaded once the private loadProgress field is null; every tab in these tests
		// shows two rows.
		StandInServer.waitFor(() -> field(local, "loadProgress") == null);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		return shadowOf(local).getNextStartedActivity();
	}

	private int songsIn(Intent intent) {
		MusicSongListActivity songs = Robolectric.buildActivity(MusicSongListActivity.class, intent).setup().get();
		// It waits until songs appear beyond the 2 extra rows, then returns the song count alone.
		StandInServer.waitFor(() -> ((ListView) songs.findViewById(R.id.list_view)).getAdapter().getCount() > 2);
		return ((ListView) songs.findViewById(R.id.list_view)).getAdapter().getCount() - 2;
	}

	private static void tick(ListView list, int position) {
		// populateItems lays out the child views so getChildAt works. The position is a child
		// index, which equals the adapter position only while the list is at its top.
		shadowOf(list).populateItems();
		list.getChildAt(position).findViewById(R.id.my_all_check).performClick();
	}

	private static void confirm() {
		// The positive button of the latest AlertDialog is pressed, then idle(0) runs the work it
		// posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static ListView pickerList() {
		// The picker's list is the first child of the latest dialog's content area.
		return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_content)).getChildAt(0);
	}

	/** In the song-list picker: "create", a name, confirm. */
	private static void saveToNewList(String name) {
		shadowOf(pickerList()).performItemClick(0);
		// Item 0 opens a name dialog, so getLatestDialog is read after the click in order to get
		// that new dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.custom_dialog_edit)).setText(name);
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
	}

	private static void createList(MusicMainActivity home, String name) {
		// The create item opens a name dialog; the caller waits for the toast that reports the
		// result.
		menu(home, R.id.music_main_song_menu_create);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.custom_dialog_edit)).setText(name);
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
	}

	/** The song-list menu of the music home, and one of its items. */
	private static void menu(MusicMainActivity home, int item) {
		home.findViewById(R.id.music_main_song_menu_btn).performClick();
		// The button opens a popup, and its items are found in the content of the latest popup
		// window.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		content.findViewById(item).performClick();
	}

	private static ListView recentRows(Intent intent) {
		// A new activity is built on each call, so the rows reflect the database at that moment.
		MusicRecentlyActivity recent = Robolectric.buildActivity(MusicRecentlyActivity.class, intent).setup().get();
		ListView list = (ListView) recent.findViewById(R.id.list_view);
		shadowOf(list).populateItems();
		return list;
	}

	private static String title(ListView list, int child) {
		return ((TextView) list.getChildAt(child).findViewById(R.id.my_all_item_title)).getText().toString();
	}

	private ListView queueRows() {
		// Built with no intent, it shows the play queue, or recently played when the queue is
		// empty.
		MusicPlayListActivity queue = Robolectric.buildActivity(MusicPlayListActivity.class).setup().get();
		return (ListView) queue.findViewById(R.id.list_view);
	}

	/** The screen goes off: the activity the app starts then, if any. */
	private static Intent screenOff() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// idle(0) lets the receivers run before the next started activity is read; this is null if
		// none was started.
		idle(0);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void call(String state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		// Each state change gets 1500 ms of looper time to pause or resume the player.
		idle(1500);
	}

	// --------------------------------------------------------------------------------- what it shows

	private void assertPlaying(String name) {
		// Waiting 1500 ms first lets a started or changed song settle. The check then requires the
		// name, PLAYING status and VLCInstance to agree.
		idle(1500);
		assertEquals(name, player.getMusicName());
		assertEquals(player.PLAYING, player.getCurrentStatus());
		assertTrue(VLCInstance.get().isPlaying());
	}

	private List<String> recentlyPlayed() {
		List<String> names = new ArrayList<String>();
		// The names come in the order the recently-played database returns them.
		for (FileBean f : new MusicRecentlyDBHelper(RuntimeEnvironment.getApplication()).getAllMusicPlayList()) {
			names.add(f.getMediaBean().getMusicName());
		}
		return names;
	}

	/** The account's song lists as "name:count", comma separated. */
	private static String songLists(Activity activity) {
		// The helper is opened with a null second argument and closed with cleanUp. It returns ""
		// when there are no lists and, for example, "Mix:2" for one list of two songs.
		MusicCloudDBHelper db = new MusicCloudDBHelper(activity, null);
		StringBuilder sb = new StringBuilder();
		for (MusicPlayListBean l : db.getAllPlayList(SysApp.currentAccount.getUserId())) {
			sb.append(sb.length() > 0 ? "," : "").append(l.getPlayListName()).append(':').append(l.getMusicCount());
		}
		db.cleanUp();
		return sb.toString();
	}

	private static int mediaStoreSongs() {
		// This counts every row in the external audio table, each song the media store knows of.
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String row(ListView rows, int position) {
		// Home rows are Maps; String.valueOf turns a missing "countInfo" into "null", which fails
		// the comparisons.
		return String.valueOf(((Map<?, ?>) rows.getAdapter().getItem(position)).get("countInfo"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The search runs from the newest broadcast back to the oldest, so a repeated action
		// returns its latest intent with its latest extras.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		// With no such broadcast the test fails here, instead of getting null.
		throw new AssertionError("no broadcast " + action);
	}

	private static void waitForToast(int text) {
		// The resource is resolved first, then the latest toast is polled until its text matches.
		String expected = RuntimeEnvironment.getApplication().getString(text);
		StandInServer.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void idle(long ms) {
		// This moves the main looper's clock ahead by ms and runs every task due by then; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared on the object's own runtime class, and
			// every reflection failure becomes an AssertionError.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
