/*
 * Drives the note screens end to end under Robolectric against the StandInServer rule: each test
 * signs alice in, opens the note list from the main screen's tile and acts as the user would. The
 * static helpers are the user's hands. Each click, row tap or dialog button is followed by idle(),
 * so posted work runs before the next step. Results that take longer are awaited with waitFor on a
 * condition. Notes can also be seeded straight into the local database with written().
 * cloudGroups() and cloudNotes() read back what the server holds through NoteCheckForServerUtil,
 * so the asserts can compare the phone with the cloud.
 */
package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.MediaStoreStandIn;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.bean.MyImageSpan;
import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.utils.NoteCheckForServerUtil;
import com.evvevex.cloudstorage.utils.NoteJsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The note jobs as a signed-in user runs them from the main screen's note tile, against the
 * stand-in server: notebooks, writing, reading, moving and deleting, searching and syncing.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

	/**
	 * A fresh StandInServer for each test; signIn, dataDir and the server's files come from it.
	 */
	@Rule
	public StandInServer stub = new StandInServer();

	/**
	 * Opened after the sign-in; written(), localGroup() and the asserts read and write notes
	 * through it.
	 */
	private NoteNativeDBHelper db;

	@Before
	public void signIn() {
		// SysApp.SCREEN_WIDTH is static, so it is set from the emulated display before any screen
		// starts.
		SysApp.SCREEN_WIDTH = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		// isSyncToCloud is static and would carry over from an earlier test; openNotes() waits for
		// it to read false, so it starts false here.
		NoteMainActivity.isSyncToCloud = false;
		// Setup goes on only when signIn returns -1; any other answer fails before a screen opens.
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		db = new NoteNativeDBHelper(RuntimeEnvironment.getApplication());
		// Installed before picture() or addVideo put media into it.
		MediaStoreStandIn.install();
	}

	// ------------------------------------------------------------------ the user's hands

	static void idle() {
		// Runs the paused main looper 100 ms ahead, so messages and delayed runnables due within
		// that time execute.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Polls through StandInServer.waitFor, for results that arrive later than one idle step.
	 */
	static void waitFor(Callable<Boolean> condition) {
		StandInServer.waitFor(condition);
	}

	static <T extends Activity> T start(Class<T> screen, Intent sent) {
		// The intent must name the expected screen, so a wrong target fails here instead of
		// starting the wrong activity.
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		// setup() runs create, start, post-create, resume and visible; window focus is given as
		// well, and idle() then lets work posted in those callbacks run.
		T shown = Robolectric.buildActivity(screen, sent).setup().windowFocusChanged(true).get();
		idle();
		return shown;
	}

	/**
	 * Taps the view, lets it settle and returns the next activity it started, or null when it
	 * started none; each call takes that intent off the shadow's queue.
	 */
	static Intent click(Activity caller, int id) {
		caller.findViewById(id).performClick();
		idle();
		return shadowOf(caller).getNextStartedActivity();
	}

	/** The screen started for a result has finished: its answer goes back to the caller. */
	static void answer(Activity caller, Intent sent, final Activity called) {
		// Waits until the called screen finishes, then hands its result code and intent to the
		// caller for the request that was sent, as onActivityResult would receive them.
		waitFor(() -> called.isFinishing());
		shadowOf(caller).receiveResult(sent, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
		idle();
	}

	/**
	 * Builds a fresh row view from the adapter and passes it to performItemClick, which calls the
	 * list's item click listener with that position; the list need not be laid out.
	 */
	static void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	/**
	 * Reads the title from a freshly built row view, so it works on lists that were never laid
	 * out.
	 */
	static String rowTitle(ListView list, int position, int titleId) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(titleId)).getText().toString();
	}

	/** The latest CustomDialog: its edit box typed in (when given) and one of its buttons tapped. */
	static void dialog(String typed, int button) {
		// The latest dialog Robolectric saw; when typed is given it must have a custom_dialog_edit
		// box.
		Dialog d = ShadowDialog.getLatestDialog();
		// null skips typing, for dialogs that only confirm.
		if (typed != null) {
			((EditText) d.findViewById(R.id.custom_dialog_edit)).setText(typed);
		}
		d.findViewById(button).performClick();
		idle();
	}

	/** The list inside the latest CustomDialog (notebook menu, move targets). */
	static ListView dialogList() {
		// The dialog's content container holds the list as its first child.
		return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_content)).getChildAt(0);
	}

	/** A notebook row's more button, then its menu's choice: 0 rename, 1 delete. */
	static void bookMenu(ListView menu, int row, int choice) {
		// The more button opens a new dialog with the menu, which dialogList() then finds as the
		// latest.
		menu.getAdapter().getView(row, null, menu).findViewById(R.id.note_book_item_more).performClick();
		tapRow(dialogList(), choice);
	}

	/**
	 * The network taken away by offline(true), kept so that offline(false) can put it back.
	 */
	private static NetworkInfo network;

	/** The phone loses its network (true) or gets it back. */
	static void offline(boolean off) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (off) {
			network = cm.getActiveNetworkInfo();
		}
		// A null active network is how ConnectivityManager reports no connection; false restores
		// the saved one.
		shadowOf(cm).setActiveNetworkInfo(off ? null : network);
	}

	static void stroke(View pad) {
		// One stroke: down at (10,10), a move to (40,30) and up at (60,50), 20 ms apart, so the
		// pad gets a line and not a single tap.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 50, 0));
	}

	/**
	 * The editor's more menu, one of its pickers, and the file that picker hands back (the picker's
	 * own screen is left out: the attachment browser starts at the phone's /sdcard, which this host
	 * has not got). Returns the intent the editor sent.
	 */
	static Intent fromMoreMenu(NoteEditAndReadActivity edit, int item, File picked) {
		edit.findViewById(R.id.note_edit_more).performClick();
		// The more menu is a popup window, found through the application shadow as the latest one
		// shown.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		Intent sent = shadowOf(edit).getNextStartedActivity();
		// The intent the editor sent is answered at once with RESULT_OK and a CHECK_MEDIA list
		// holding the one path.
		shadowOf(edit).receiveResult(sent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("CHECK_MEDIA", new ArrayList<String>(Arrays.asList(picked.getPath()))));
		return sent;
	}

	static String toast() {
		// Only the latest toast is read; toasts shown before it are not checked.
		return ShadowToast.getTextOfLatestToast().toString();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * A new main screen each time; its note tile must start NoteMainActivity.
	 */
	static NoteMainActivity openNotes() {
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		NoteMainActivity notes = start(NoteMainActivity.class, click(main, R.id.ll_note));
		ListView menu = (ListView) notes.findViewById(R.id.note_main_slid_book);
		// Waits for the side menu to hold at least the two notebooks an account starts with, and
		// for the startup sync to end.
		waitFor(() -> menu.getAdapter().getCount() >= 2 && !NoteMainActivity.isSyncToCloud);
		return notes;
	}

	/** The notes of the list on screen, without its header and footer rows. */
	private static List<CloudNoteContentsBean> listed(NoteMainActivity notes) {
		ListView list = (ListView) notes.findViewById(R.id.note_listview);
		List<CloudNoteContentsBean> out = new ArrayList<CloudNoteContentsBean>();
		// Row 0 is the header and row count-1 the footer: with an adapter count of 12 the loop
		// reads positions 1 to 10, ten notes.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			out.add((CloudNoteContentsBean) list.getAdapter().getItem(i));
		}
		return out;
	}

	/** A note written earlier on this phone: a text and, when given, a picture. */
	private CloudNoteContentsBean written(String group, String title, String text, File picture) {
		// The bean as the editor's save builds it: the text as a type 1 piece and, when given, the
		// picture path as a type 2 piece.
		CloudNoteContentsBean bean = new CloudNoteContentsBean();
		bean.setGroupUUID(group);
		bean.setTitle(title);
		bean.setContentText(text);
		bean.setUpdateByName(db.getInfo());
		bean.setUserId(db.getCurrentUserId());
		// State 1: written here but not yet on the cloud; after a sync the move test waits for
		// state 0.
		bean.setState(1);
		// Times in seconds, hence the millisecond clock divided by 1000.
		bean.setClientCreateTime(System.currentTimeMillis() / 1000);
		bean.setClientUpdateTime(System.currentTimeMillis() / 1000);
		List<NoteContentType> pieces = new ArrayList<NoteContentType>();
		pieces.add(piece(1, text));
		if (picture != null) {
			pieces.add(piece(2, picture.getPath()));
		}
		bean.setContentList(pieces);
		// The pieces are turned into JSON on the bean before it is stored; a false answer fails
		// the test.
		assertTrue(NoteJsonUtil.getNoteContentTypeJson(bean));
		// stored as the editor stores it, the notebook marked as waiting for a sync
		db.updateNotesAndGroupState(1, group);
		// A result of 0 or below fails the test.
		assertTrue(db.addOneNoteContents(bean) > 0);
		return bean;
	}

	/**
	 * Types used in this file: 1 text and 2 picture; the writing test's saved note also shows 0, 3
	 * and 4.
	 */
	private static NoteContentType piece(int type, String content) {
		NoteContentType p = new NoteContentType();
		p.setContentType(type);
		p.setContent(content);
		return p;
	}

	private static File picture(String name) throws Exception {
		// A 64 by 48 picture in the media store's DCIM/Camera folder.
		return MediaStoreStandIn.addPicture(new File(MediaStoreStandIn.folder("DCIM/Camera"), name), 64, 48);
	}

	/** What the stand-in holds: the names of alice's note groups. */
	private static List<String> cloudGroups() {
		List<String> names = new ArrayList<String>();
		// Asks the server directly and not the screens, so the list shows what reached the cloud.
		for (CloudNoteGroupBean g : NoteCheckForServerUtil.getNoteGroupsInfo(RuntimeEnvironment.getApplication())) {
			names.add(g.getGroupName());
		}
		return names;
	}

	/** What the stand-in holds: the titles of the notes of a group. */
	private static List<String> cloudNotes(String groupUUID) {
		CloudNoteGroupBean g = new CloudNoteGroupBean();
		g.setUuid(groupUUID);
		List<String> titles = new ArrayList<String>();
		// Only the first page, offset 0 and 20 at most; no group in these tests holds more than
		// two notes.
		for (CloudNoteContentsBean n : NoteCheckForServerUtil.getNotesByGroup(RuntimeEnvironment.getApplication(), g, 0, 20)) {
			titles.add(n.getTitle());
		}
		return titles;
	}

	private CloudNoteGroupBean localGroup(String name) {
		for (CloudNoteGroupBean g : db.queryNotesGroupList(true)) {
			if (name.equals(g.getGroupName())) {
				return g;
			}
		}
		// null when no local notebook has that name, which the delete in the last test waits for.
		return null;
	}

	/** No loading mask shows: the screen's tasks have reported back. */
	static boolean settled() {
		// The loading mask is an AlertDialog: with none shown, or the latest one dismissed, the
		// screen counts as settled.
		AlertDialog mask = ShadowAlertDialog.getLatestAlertDialog();
		return mask == null || !mask.isShowing();
	}

	/** The side menu's add button: a new notebook of that name, synced when the cloud is there. */
	private void addNotebook(NoteMainActivity notes, String name) {
		click(notes, R.id.note_main_slid_add_book);
		dialog(name, R.id.custom_dialog_positive);
		waitFor(() -> settled());
	}

	/** The sync button, until the sync has reported back. */
	private void sync(NoteMainActivity notes) {
		click(notes, R.id.note_main_async_notes);
		waitFor(() -> settled());
	}

	// ------------------------------------------------------------------ the jobs

	@Test
	public void theMenuHoldsTheNotebooksAndANotebookPagesItsNotesAndOpensOne() {
		// Checks the side menu's default notebooks, paging by tens in a notebook and opening a
		// note for reading.
		NoteMainActivity notes = openNotes();
		ListView menu = (ListView) notes.findViewById(R.id.note_main_slid_book);
		// Before any notebook is added, the menu holds two.
		assertEquals(2, menu.getAdapter().getCount());
		assertEquals("My notes", rowTitle(menu, 0, R.id.note_book_item_title));
		assertEquals("Password book", rowTitle(menu, 1, R.id.note_book_item_title));

		// Twelve notes, more than one page of ten, so a second page has to be fetched.
		for (int i = 0; i < 12; i++) {
			written(db.queryDefaultGroupInfo().getUuid(), "note " + i, "text " + i, null);
		}
		tapRow(menu, 0);
		waitFor(() -> listed(notes).size() == 10);
		// Newest first: note 11, written last, heads the first page.
		assertEquals("note 11", listed(notes).get(0).getTitle());
		// scrolled to the end, the next page comes: the two left, none twice
		ListView list = (ListView) notes.findViewById(R.id.note_listview);
		// Selecting the last note row (count minus 2, before the footer) and laying the list out
		// again brings the end into view, which loads the next page.
		list.setSelection(list.getAdapter().getCount() - 2);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		idle();
		waitFor(() -> listed(notes).size() == 12);
		// The second page appends the two left in order, so note 0 ends up last at index 11.
		assertEquals("note 0", listed(notes).get(11).getTitle());

		// Row 1 is the first note, since row 0 is the header.
		tapRow(list, 1);
		Intent read = shadowOf(notes).getNextStartedActivity();
		assertEquals(NoteReadActivity.class.getName(), read.getComponent().getClassName());
		// The note travels in EDIT_NOTE_BEAN as a Serializable.
		assertEquals("note 11", ((CloudNoteContentsBean) read.getSerializableExtra("EDIT_NOTE_BEAN")).getTitle());
	}

	@Test
	public void aNotebookIsMadeRenamedAndDeletedOnTheCloudAndAnUnsyncedOneOnlyHere() {
		NoteMainActivity notes = openNotes();
		ListView menu = (ListView) notes.findViewById(R.id.note_main_slid_book);
		click(notes, R.id.note_main_slid_add_book);
		// An empty name only brings the error toast.
		dialog("", R.id.custom_dialog_positive);
		assertEquals(text(R.string.note_book_input_error_null), toast());
		dialog("Work", R.id.custom_dialog_positive);
		// The new notebook shows as a third row and reaches the cloud.
		waitFor(() -> menu.getAdapter().getCount() == 3 && cloudGroups().contains("Work"));
		// A second Work is refused as a duplicate.
		addNotebook(notes, "Work");
		assertEquals(text(R.string.note_book_already_exist), toast());

		// the row's more button: rename, then delete with the cloud copy
		bookMenu(menu, 2, 0);
		dialog("Trips", R.id.custom_dialog_positive);
		waitFor(() -> cloudGroups().contains("Trips") && "Trips".equals(rowTitle(menu, 2, R.id.note_book_item_title)));
		bookMenu(menu, 2, 1);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.note_book_delete_check)).setChecked(true);
		dialog(null, R.id.custom_dialog_positive);
		waitFor(() -> !cloudGroups().contains("Trips") && menu.getAdapter().getCount() == 2);

		// without a network the new notebook stays on the phone, and so do its changes
		offline(true);
		addNotebook(notes, "Offline");
		waitFor(() -> menu.getAdapter().getCount() == 3);
		bookMenu(menu, 2, 0);
		dialog("Later", R.id.custom_dialog_positive);
		// State 1 marks the renamed notebook as waiting for a sync.
		assertEquals(1, localGroup("Later").getState());
		offline(false);
		// The network is back before the server is asked, and neither the first nor the new name
		// is there.
		assertFalse(cloudGroups().contains("Later") || cloudGroups().contains("Offline"));
	}

	@Test
	public void aNoteIsWrittenWithEveryKindOfPieceAndListedAndUnsavedEditsAskFirst() throws Exception {
		// Two pictures, a video and a text file, the media the pickers hand over.
		File a = picture("a.jpg");
		picture("b.jpg");
		File film = MediaStoreStandIn.addVideo(new File(MediaStoreStandIn.folder("DCIM/Camera"), "film.mp4"), new byte[] {1, 2, 3}, 1000);
		File doc = new File(MediaStoreStandIn.folder("Documents"), "plan.txt");
		Files.write(doc.toPath(), "plan".getBytes());
		NoteMainActivity notes = openNotes();

		Intent write = click(notes, R.id.note_book_add_skittle);
		NoteEditAndReadActivity edit = start(NoteEditAndReadActivity.class, write);
		((EditText) edit.findViewById(R.id.note_add_title)).setText("Trip");
		EditText body = (EditText) edit.findViewById(R.id.note_add_content_edit);
		body.setText("Pack the bags");
		body.setSelection(body.length());

		// two pictures picked together: the folder, each picture, then the confirm button
		Intent pick = click(edit, R.id.note_edit_image);
		NoteCheckImageActivity picker = start(NoteCheckImageActivity.class, pick);
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.select_folder_gv);
		// The grid first lists folders, here only DCIM/Camera.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		tapRow(grid, 0);
		// Tapping the folder swaps the grid to its two pictures.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		tapRow(grid, 0);
		tapRow(grid, 1);
		// Tapping pictures only selects them; the picker stays open until confirmed.
		assertFalse(picker.isFinishing());
		assertEquals("2 selected", ((TextView) picker.findViewById(R.id.note_check_count)).getText().toString());
		picker.findViewById(R.id.note_sure_all_check).performClick();
		answer(edit, pick, picker);
		// Each inserted piece shows as a MyImageSpan in the body, so the count grows by one per
		// piece: 2 after the pictures, then 3, 4, 5 and 6.
		waitFor(() -> body.getText().getSpans(0, body.length(), MyImageSpan.class).length == 2);

		// a video and an attachment from the more menu
		assertEquals(2, fromMoreMenu(edit, R.id.pop_new_note_vedio, film).getIntExtra("CHECK_TYPE", 0));
		waitFor(() -> body.getText().getSpans(0, body.length(), MyImageSpan.class).length == 3);
		assertEquals(CheckAnnexActivity.class.getName(),
				fromMoreMenu(edit, R.id.pop_new_note_attachment, doc).getComponent().getClassName());
		waitFor(() -> body.getText().getSpans(0, body.length(), MyImageSpan.class).length == 4);

		// a doodle, and one handwritten character
		Intent doodle = click(edit, R.id.note_edit_doodle);
		NoteDoodleActivity pad = start(NoteDoodleActivity.class, doodle);
		// The drawing view is the first child of doodle_canvas.
		stroke(((ViewGroup) pad.findViewById(R.id.doodle_canvas)).getChildAt(0));
		pad.findViewById(R.id.btn_save).performClick();
		answer(edit, doodle, pad);
		waitFor(() -> body.getText().getSpans(0, body.length(), MyImageSpan.class).length == 5);
		click(edit, R.id.note_edit_handwriting);
		stroke(edit.findViewById(R.id.note_add_signature_pad));
		// After the stroke, handwrite_blank puts the handwriting into the body as the sixth span.
		click(edit, R.id.handwrite_blank);
		assertEquals(6, body.getText().getSpans(0, body.length(), MyImageSpan.class).length);
		click(edit, R.id.handwrite_image);

		// the recorder records, pauses, goes on and stops (this host's recorder writes no sound)
		click(edit, R.id.note_edit_record);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.record_relatvie).getVisibility());
		click(edit, R.id.audio_record);
		click(edit, R.id.audio_pause);
		click(edit, R.id.audio_record);
		click(edit, R.id.audio_stop);
		// Stopping hides the panel again; no sound piece is expected in the saved list below.
		assertEquals(View.GONE, edit.findViewById(R.id.record_relatvie).getVisibility());

		edit.findViewById(R.id.note_save_btn).performClick();
		answer(notes, write, edit);
		waitFor(() -> listed(notes).size() == 1);
		// Read back from the database by the listed row's id, so the stored pieces are checked and
		// not the list's copy.
		CloudNoteContentsBean saved = db.queryNoteContentById(listed(notes).get(0).getId());
		assertEquals("Trip", saved.getTitle());
		List<Integer> files = new ArrayList<Integer>();
		List<String> paths = new ArrayList<String>();
		for (NoteContentType p : saved.getContentList()) {
			// Type 1 pieces are text; every other type is a file, kept with its path.
			if (p.getContentType() != 1) {
				files.add(p.getContentType());
				paths.add(p.getContent());
			}
		}
		// Sorted, so the check ignores the order in which the pieces were inserted.
		Collections.sort(files);
		// the attachment (0), two pictures and the doodle (2), the video (3), the handwriting (4)
		assertEquals(Arrays.asList(0, 2, 2, 2, 3, 4), files);
		assertTrue(saved.getContentText().contains("Pack the bags"));
		assertTrue(paths.contains(a.getPath()) && paths.contains(film.getPath()) && paths.contains(doc.getPath()));
		assertNotNull(saved.getUuid());

		// leaving with unsaved edits asks first; discarding keeps the list as it was
		Intent again = click(notes, R.id.note_book_add_skittle);
		NoteEditAndReadActivity second = start(NoteEditAndReadActivity.class, again);
		((EditText) second.findViewById(R.id.note_add_title)).setText("Draft");
		// The title was changed, so back does not close the editor yet.
		second.findViewById(R.id.main_back).performClick();
		assertFalse(second.isFinishing());
		assertEquals(text(R.string.note_edit_discard_changed),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_text)).getText().toString());
		dialog(null, R.id.custom_dialog_negative);
		assertTrue(second.isFinishing());
		// Still one note in the default notebook: the draft was not stored.
		assertEquals(1, db.queryNoteContentsList(db.queryDefaultGroupInfo(), 0, false, null).size());
	}

	@Test
	public void aNoteIsReadWithItsPictureVideoAndAttachmentAndComesBackChangedFromTheEditor() throws Exception {
		File a = picture("a.jpg");
		File film = MediaStoreStandIn.addVideo(new File(MediaStoreStandIn.folder("DCIM/Camera"), "film.mp4"), new byte[] {1, 2, 3}, 1000);
		File doc = new File(MediaStoreStandIn.folder("Documents"), "plan.txt");
		Files.write(doc.toPath(), "plan".getBytes());
		NoteMainActivity notes = openNotes();
		Intent write = click(notes, R.id.note_book_add_skittle);
		NoteEditAndReadActivity writer = start(NoteEditAndReadActivity.class, write);
		((EditText) writer.findViewById(R.id.note_add_title)).setText("Trip");
		EditText text = (EditText) writer.findViewById(R.id.note_add_content_edit);
		text.setText("Pack the bags");
		text.setSelection(text.length());
		Intent pick = click(writer, R.id.note_edit_image);
		// The image picker's answer is handed in directly, skipping its screen, which the writing
		// test goes through.
		shadowOf(writer).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("CHECK_MEDIA", new ArrayList<String>(Arrays.asList(a.getPath()))));
		waitFor(() -> text.getText().getSpans(0, text.length(), MyImageSpan.class).length == 1);
		fromMoreMenu(writer, R.id.pop_new_note_vedio, film);
		waitFor(() -> text.getText().getSpans(0, text.length(), MyImageSpan.class).length == 2);
		fromMoreMenu(writer, R.id.pop_new_note_attachment, doc);
		waitFor(() -> text.getText().getSpans(0, text.length(), MyImageSpan.class).length == 3);
		writer.findViewById(R.id.note_save_btn).performClick();
		answer(notes, write, writer);
		waitFor(() -> listed(notes).size() == 1);

		// read: the text, the picture and the cards of the video and the attachment
		tapRow((ListView) notes.findViewById(R.id.note_listview), 1);
		NoteReadActivity reader = start(NoteReadActivity.class, shadowOf(notes).getNextStartedActivity());
		EditText content = (EditText) reader.findViewById(R.id.note_read_content);
		// Three spans in the read view: the picture, the video card and the attachment card.
		waitFor(() -> content.getText().getSpans(0, content.length(), MyImageSpan.class).length == 3);
		assertTrue(content.getText().toString().startsWith("Pack the bags"));
		assertEquals("My notes", ((TextView) reader.findViewById(R.id.note_read_current_group_name)).getText().toString());

		// a tap on the picture shows it full screen
		content.getText().getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
		Intent full = shadowOf(reader).getNextStartedActivity();
		// pathes carries the note's pictures, here only a.jpg.
		assertEquals(Arrays.asList(a.getPath()), full.getStringArrayListExtra("pathes"));
		ImageSwitcherActivity shown = start(ImageSwitcherActivity.class, full);
		assertEquals(1, ((android.support.v4.view.ViewPager) shown.findViewById(R.id.image_pager)).getAdapter().getCount());

		// edited, the note comes back changed
		Intent change = click(reader, R.id.note_update_skittle);
		NoteEditAndReadActivity edit = start(NoteEditAndReadActivity.class, change);
		EditText body = (EditText) edit.findViewById(R.id.note_add_content_edit);
		waitFor(() -> body.getText().getSpans(0, body.length(), MyImageSpan.class).length == 3);
		((EditText) edit.findViewById(R.id.note_add_title)).setText("Trip to Rome");
		// Inserted before the text, so the saved body starts with "Maps. ".
		body.getText().insert(0, "Maps. ");
		edit.findViewById(R.id.note_save_btn).performClick();
		answer(reader, change, edit);
		// The reader takes the edit result and redraws: it waits for the new title with the three
		// spans still there.
		waitFor(() -> "Trip to Rome".equals(((TextView) reader.findViewById(R.id.note_read_title)).getText().toString())
				&& content.getText().getSpans(0, content.length(), MyImageSpan.class).length == 3);
		assertTrue(content.getText().toString().startsWith("Maps. Pack the bags"));
		// Still one note: the edit replaced it instead of adding a copy.
		assertEquals(1, db.queryNoteContentsList(db.queryDefaultGroupInfo(), 0, false, null).size());

		// emptied, it is kept open with a message, and given a title it saves
		Intent empty = click(reader, R.id.note_update_skittle);
		NoteEditAndReadActivity emptied = start(NoteEditAndReadActivity.class, empty);
		EditText cleared = (EditText) emptied.findViewById(R.id.note_add_content_edit);
		waitFor(() -> cleared.getText().getSpans(0, cleared.length(), MyImageSpan.class).length == 3);
		((EditText) emptied.findViewById(R.id.note_add_title)).setText("");
		cleared.setText("");
		emptied.findViewById(R.id.note_save_btn).performClick();
		// With title and text empty, the save is refused with a toast.
		assertEquals(text(R.string.note_book_no_title_msg), toast());
		((EditText) emptied.findViewById(R.id.note_add_title)).setText("Rome");
		// A title alone is enough to save.
		emptied.findViewById(R.id.note_save_btn).performClick();
		answer(reader, empty, emptied);
		waitFor(() -> "Rome".equals(((TextView) reader.findViewById(R.id.note_read_title)).getText().toString()));
	}

	@Test
	public void aSyncedNoteMovesToASyncedNotebookAndIsDeletedOnTheCloudEvenWhenOffline() {
		NoteMainActivity notes = openNotes();
		ListView menu = (ListView) notes.findViewById(R.id.note_main_slid_book);
		// The default notebook's uuid, where both notes are seeded.
		String mine = db.queryDefaultGroupInfo().getUuid();
		CloudNoteContentsBean rome = written(mine, "Rome", "visit", null);
		written(mine, "Paris", "visit", null);
		// the first notebook made syncs everything: the notebook and both notes go to the cloud
		addNotebook(notes, "Work");
		String work = localGroup("Work").getUuid();
		// Both seeded notes are on the cloud after that sync.
		assertEquals(2, cloudNotes(mine).size());
		offline(true);
		// Later is made offline, so the cloud does not know it.
		addNotebook(notes, "Later");
		offline(false);
		tapRow(menu, 0);
		// State 0 on the first row shows that the notes were marked as synced.
		waitFor(() -> listed(notes).size() == 2 && listed(notes).get(0).getState() == 0);
		// Row 1 is the newest note, Paris.
		tapRow((ListView) notes.findViewById(R.id.note_listview), 1);
		NoteReadActivity reader = start(NoteReadActivity.class, shadowOf(notes).getNextStartedActivity());
		TextView group = (TextView) reader.findViewById(R.id.note_read_current_group_name);

		// moving needs the network, and a notebook the cloud knows
		offline(true);
		click(reader, R.id.note_read_check_group);
		assertEquals(text(R.string.net_cannot_use), toast());
		offline(false);
		click(reader, R.id.note_read_check_group);
		ListView books = dialogList();
		// Row 2 is Later, known only to this phone; choosing it fails with a toast.
		assertEquals("Later", rowTitle(books, 2, R.id.note_book_item_title));
		tapRow(books, 2);
		assertEquals(text(R.string.note_move_failed), toast());
		click(reader, R.id.note_read_check_group);
		// Row 1 is Work, which the cloud knows.
		tapRow(dialogList(), 1);
		// The move is done once Paris is in Work on the cloud and the mask is gone.
		waitFor(() -> cloudNotes(work).contains("Paris") && settled());
		assertEquals("Work", group.getText().toString());
		// Locally the note's group is now Work, found by its cloud id.
		assertEquals(work, db.queryOneNoteByCloudId(listed(notes).get(0).getUuid()).getGroupUUID());

		click(reader, R.id.note_delete);
		dialog(null, R.id.custom_dialog_positive);
		waitFor(() -> reader.isFinishing());
		// Deleted while online, it is gone from the cloud at once.
		assertFalse(cloudNotes(work).contains("Paris"));

		// deleted without a network: the screen still closes, the note waits marked deleted and
		// the next sync takes it off the cloud
		tapRow(menu, 0);
		waitFor(() -> listed(notes).size() == 1);
		tapRow((ListView) notes.findViewById(R.id.note_listview), 1);
		NoteReadActivity second = start(NoteReadActivity.class, shadowOf(notes).getNextStartedActivity());
		offline(true);
		click(second, R.id.note_delete);
		dialog(null, R.id.custom_dialog_positive);
		waitFor(() -> second.isFinishing());
		// State -1: marked deleted and kept until a sync.
		assertEquals(-1, db.queryNoteContentById(rome.getId()).getState());
		offline(false);
		// Still on the cloud until the sync.
		assertTrue(cloudNotes(mine).contains("Rome"));
		sync(notes);
		assertFalse(cloudNotes(mine).contains("Rome"));
		// After the sync the local row is gone too.
		assertNull(db.queryNoteContentById(rome.getId()));
	}

	@Test
	public void notesAreFoundByAWordOfTheirTitleOrText() {
		NoteMainActivity notes = openNotes();
		written(db.queryDefaultGroupInfo().getUuid(), "Trip to Rome", "pack", null);
		written(db.queryDefaultGroupInfo().getUuid(), "Shopping", "bread and milk", null);
		Intent find = click(notes, R.id.note_main_search_notes);
		// The main screen opens the search with search_type note.
		assertEquals("note", find.getStringExtra("search_type"));
		NoteSearchActivity search = start(NoteSearchActivity.class, find);
		EditText box = (EditText) search.findViewById(R.id.note_search_text);
		// Sending with an empty box only brings a toast.
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(text(R.string.note_search_text_null_msg), toast());

		box.setText("milk");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		ListView found = (ListView) search.findViewById(R.id.note_listview);
		// milk is only in Shopping's text, so the search finds that one note by its text.
		waitFor(() -> found.getAdapter().getCount() == 1);
		assertEquals("Shopping", ((CloudNoteContentsBean) found.getAdapter().getItem(0)).getTitle());
		tapRow(found, 0);
		assertEquals(NoteReadActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		box.setText("Paris");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// No note has Paris, so the no-result view shows.
		waitFor(() -> search.findViewById(R.id.note_search_no_result).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aNoteAndItsPictureGoToTheCloudAndComeBackAfterItsNotebookWasDeletedHere() throws Exception {
		NoteMainActivity notes = openNotes();
		ListView menu = (ListView) notes.findViewById(R.id.note_main_slid_book);
		addNotebook(notes, "Work");
		String work = localGroup("Work").getUuid();
		File a = picture("a.jpg");
		// A note in Work with the picture as its second piece.
		written(work, "Trip", "Pack the bags", a);

		// without a network the sync says so and changes nothing
		offline(true);
		sync(notes);
		// Offline, the sync only brings the connection toast.
		assertEquals(text(R.string.cloudconnecterr), toast());
		offline(false);
		sync(notes);
		assertEquals(text(R.string.note_is_sync_success), toast());
		assertEquals(Arrays.asList("Trip"), cloudNotes(work));
		// The picture's upload lands in alice's .notes folder on the server: one file, byte for
		// byte the picture.
		File[] uploaded = new File(stub.dataDir, "users/alice@mail.example/.notes").listFiles();
		assertEquals(1, uploaded.length);
		assertTrue(Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(uploaded[0].toPath())));
		// After the sync the local main version equals the server's.
		assertEquals(NoteCheckForServerUtil.getNotesVersion(notes).getMainVersion(), db.queryNotesVersion().getMainVersion());

		// the notebook deleted on this phone only (its box left unticked), its picture gone too
		bookMenu(menu, 2, 1);
		dialog(null, R.id.custom_dialog_positive);
		waitFor(() -> menu.getAdapter().getCount() == 2 && localGroup("Work") == null);
		// The phone's copy of the picture, under the uploaded name; deleting it shows that the
		// next sync fetches it again.
		File copy = new File(SysApp.LOCAL_ROOT_FLODER, "/.notes/" + uploaded[0].getName());
		assertTrue(copy.delete());

		sync(notes);
		// The sync brings Work back as the third row.
		waitFor(() -> menu.getAdapter().getCount() == 3);
		tapRow(menu, 2);
		waitFor(() -> listed(notes).size() == 1);
		tapRow((ListView) notes.findViewById(R.id.note_listview), 1);
		NoteReadActivity reader = start(NoteReadActivity.class, shadowOf(notes).getNextStartedActivity());
		EditText content = (EditText) reader.findViewById(R.id.note_read_content);
		waitFor(() -> content.getText().getSpans(0, content.length(), MyImageSpan.class).length == 1);
		assertTrue(content.getText().toString().startsWith("Pack the bags"));
		// The copy is back, with the same bytes as the original.
		assertTrue(Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(copy.toPath())));
	}
}
