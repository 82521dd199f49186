/*
 * Robolectric tests that each start on a caller screen, tap or select an item, take the intent
 * that screen started and open the target with Screens.open to check what it shows. They cover the
 * doodle saved back into a note, a searched video played in the online player, and a gallery
 * picture opened at its position. Gallery answers MediaStore queries with two picture paths, and
 * reset restores the SysApp statics that the tests change.
 */
package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.Screens.click;
import static com.evvevex.cloudstorage.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.MyImageSpan;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.player.OnLinePlayerActivity;
import com.evvevex.cloudstorage.view.adapter.SearchResultAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

/** The note doodle, the online player and the image viewer, each opened from a caller's tap. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

	/** The phone's gallery: two pictures, as MediaStore lists them. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Only the DATA column is returned. Its two rows give the image viewer a pager of two
			// pages.
			MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			rows.addRow(new Object[] {"/sdcard/DCIM/a.jpg"});
			rows.addRow(new Object[] {"/sdcard/DCIM/b.jpg"});
			return rows;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@After
	public void reset() {
		// These statics outlive the test, so they go back to an empty cache path and a fresh
		// account.
		SysApp.LOCAL_NOTE_CACHE = "";
		SysApp.currentAccount = new CloudAccountBean();
	}

	@Test
	public void aSavedDoodleGoesIntoTheNoteBeingEdited() {
		// The app's cache directory gives the doodle a writable place for its PNG.
		SysApp.LOCAL_NOTE_CACHE = SysApp.getAppContext().getCacheDir().getPath();
		// The editor is given an empty group bean under the key it reads.
		Intent edit = new Intent(SysApp.getAppContext(), NoteEditAndReadActivity.class).putExtra("GROUP_BEAN", new CloudNoteGroupBean());
		NoteEditAndReadActivity editor = Robolectric.buildActivity(NoteEditAndReadActivity.class, edit).setup().get();
		Intent sent = click(editor, R.id.note_edit_doodle);
		NoteDoodleActivity doodle = open(NoteDoodleActivity.class, sent);
		View canvas = ((ViewGroup) doodle.findViewById(R.id.doodle_canvas)).getChildAt(0);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// The constants make the x values 20, 80 and 50: DOWN is 0, MOVE is 2 and UP is 1 in
			// 20 + 30 * action. That traces a short stroke, so the saved PNG is not empty.
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + 30 * action, 40, 0));
		}
		click(doodle, R.id.btn_save);
		assertEquals(Activity.RESULT_OK, shadowOf(doodle).getResultCode());
		String png = shadowOf(doodle).getResultIntent().getStringExtra("DOODLE_IMAGE_FILE");
		assertTrue(new File(png).length() > 0);

		// AsyncTasks now run inline, so the editor's handling of the result has finished once the
		// looper below goes idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The doodle's result is delivered to the editor as if the editor had started it with the
		// sent intent.
		shadowOf(editor).receiveResult(sent, Activity.RESULT_OK, shadowOf(doodle).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		Spanned note = ((EditText) editor.findViewById(R.id.note_add_content_edit)).getText();
		// The first image span in the note must point at the saved PNG.
		assertEquals(png, note.getSpans(0, note.length(), MyImageSpan.class)[0].getFilePath());
	}

	@Test
	public void aVideoFoundBySearchPlaysInTheOnlinePlayer() {
		// The player builds the video URL from this terminal URL, as the startsWith check below
		// requires.
		SysApp.currentAccount.setCloudTerminalURL("http://terminal.example");
		FileBean video = new FileBean();
		video.setFileName("trip.mp4");
		video.setSourcePath("/videos/trip.mp4");
		video.setFileType(3);
		DiskSearchActivity search = Robolectric.buildActivity(DiskSearchActivity.class).setup().get();
		ListView results = (ListView) search.findViewById(R.id.search_listview);
		((SearchResultAdapter) ((HeaderViewListAdapter) results.getAdapter()).getWrappedAdapter()).setData(Arrays.asList(video), 0);
		// The results list is wrapped in a HeaderViewListAdapter. With one data row, position 1
		// lands on the video only when a single header view sits at position 0.
		results.performItemClick(null, 1, 1);

		OnLinePlayerActivity player = open(OnLinePlayerActivity.class, shadowOf(search).getNextStartedActivity());
		assertEquals("trip.mp4", ((TextView) player.findViewById(R.id.title)).getText().toString());
		assertTrue(shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath().startsWith("http://terminal.example/downloadFile?"));
	}

	@Test
	public void aTappedAlbumPictureOpensFullScreenAtItsPlace() {
		// Registering Gallery under the MediaStore authority makes the album screen's image query
		// read these two rows.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		AlbumsLocalActivity album = Robolectric.buildActivity(AlbumsLocalActivity.class).setup().get();
		((GridView) album.findViewById(R.id.gv_show_photo)).performItemClick(null, 1, 1);

		ImageSwitcherActivity viewer = open(ImageSwitcherActivity.class, shadowOf(album).getNextStartedActivity());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The tap at position 1 selected the second picture, so the viewer must open on page 1.
		assertEquals(1, pager.getCurrentItem());
	}
}
