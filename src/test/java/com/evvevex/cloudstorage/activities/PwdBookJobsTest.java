/*
 * Drives the password book through its screens under Robolectric. The notes screen opens the PIN
 * lock from its side menu, and the lock's result goes back to the notes screen. Records are
 * written in the editor, shown in the browse screen and found through search. Shared NoteJobsTest
 * helpers start each activity from the intent that launched it, hand results back and poll for
 * background work. State that outlives a screen is checked where it is kept: the PIN and wrong-PIN
 * count in SysApp's key-value store, records in the local password store and on the server.
 */
package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.NoteJobsTest.answer;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.click;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.dialog;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.openNotes;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.settled;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.start;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.tapRow;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.text;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.toast;
import static com.evvevex.cloudstorage.activities.NoteJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.MediaStoreStandIn;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.NoteNativeDBHelper;
import com.evvevex.cloudstorage.db.PwdDBUtil;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.event.AlbumBrowseEvent;
import com.evvevex.cloudstorage.utils.DESUtil;
import com.evvevex.cloudstorage.utils.NoteCheckForServerUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The password book's jobs, from the password group in the notes' side menu: the PIN lock,
 * records with a password and pictures, viewing, deleting and searching them.
 */
@RunWith(RobolectricTestRunner.class)
public class PwdBookJobsTest {

	/**
	 * The sign-in account, and also the region key under which the PIN is stored in the key-value
	 * store.
	 */
	private static final String ALICE = "alice@mail.example";

	/**
	 * Per-test server rule that every screen here signs into and syncs against.
	 */
	@Rule
	public StandInServer stub = new StandInServer();

	@Before
	public void signIn() throws Exception {
		// Read from Robolectric's display metrics and set before any screen starts, so
		// SysApp.SCREEN_WIDTH matches the test display.
		SysApp.SCREEN_WIDTH = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		// Cleared before the notes screen opens; the one sync in these tests comes from tapping
		// the sync button.
		NoteMainActivity.isSyncToCloud = false;
		assertEquals(-1, stub.signIn(ALICE, "alice-pass"));
		// Installs the picture store, so a gallery pick of content id 1 resolves to the photo
		// added in the record test.
		MediaStoreStandIn.install();
	}

	/**
	 * Each digit character indexes keys by its offset from '0', so '7' - '0' = 7 presses
	 * R.id.btn7; only the characters 0 to 9 are valid input.
	 */
	private static void pin(Activity lock, String digits) {
		int[] keys = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
				R.id.btn8, R.id.btn9 };
		for (char c : digits.toCharArray()) {
			click(lock, keys[c - '0']);
		}
		// the lock answers a fourth digit after 200 to 300 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The password group tapped in the side menu: the lock it opens. */
	private static PwdManagerPwdLockActivity lock(NoteMainActivity notes) {
		// Side-menu row 1 is the password group; start builds the lock from the intent the notes
		// screen just fired.
		tapRow((ListView) notes.findViewById(R.id.note_main_slid_book), 1);
		return start(PwdManagerPwdLockActivity.class, shadowOf(notes).getNextStartedActivity());
	}

	private static String msg(Activity lock) {
		return ((TextView) lock.findViewById(R.id.msg)).getText().toString();
	}

	/** The records the notes screen lists (in password mode), without header and footer. */
	private static int listed(NoteMainActivity notes) {
		// Subtracts the header and footer rows, so an adapter count of 3 means one record.
		return ((ListView) notes.findViewById(R.id.note_listview)).getAdapter().getCount() - 2;
	}

	/** Opens the book with the PIN set earlier. */
	private static NoteMainActivity unlocked() {
		// Storing the PIN first skips the set-and-confirm steps, so the lock only checks the PIN.
		SysApp.getSp().putKv2Region(ALICE, "pwd_manager", "1234");
		NoteMainActivity notes = openNotes();
		PwdManagerPwdLockActivity lock = lock(notes);
		pin(lock, "1234");
		// Returns the lock's result to the notes screen as the answer to the intent that opened
		// the lock, which puts the notes screen into password mode.
		answer(notes, lock.getIntent(), lock);
		return notes;
	}

	@Test
	public void aPinIsSetTwiceThenCheckedAndFiveWrongOnesAskForTheAccountPassword() {
		NoteMainActivity notes = openNotes();
		PwdManagerPwdLockActivity first = lock(notes);
		assertEquals(text(R.string.set_short_pwd), msg(first));
		pin(first, "1234");
		assertEquals(text(R.string.confirm_short_pwd), msg(first));
		// The mismatch sends the lock back to setting, which is why 1234 is then entered twice
		// more.
		pin(first, "9999");
		assertEquals(text(R.string.err_confirm_pwd), msg(first));
		pin(first, "1234");
		pin(first, "1234");
		assertTrue(first.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
		assertEquals("1234", SysApp.getSp().getKvOfRegion(ALICE, "pwd_manager"));

		// leaving the lock without the PIN shows the notes again, not the book
		PwdManagerPwdLockActivity left = lock(notes);
		// Cancelling starts no activity, so click returns null.
		assertEquals(null, click(left, R.id.btn_cancel));
		answer(notes, left.getIntent(), left);
		assertEquals(text(R.string.note_default_group), ((TextView) notes.findViewById(R.id.note_main_title)).getText().toString());
		assertEquals(NoteEditAndReadActivity.class.getName(),
				click(notes, R.id.note_book_add_skittle).getComponent().getClassName());

		// wrong PINs are counted, also across visits; the fifth asks for the account's password
		PwdManagerPwdLockActivity wrong = lock(notes);
		assertEquals(text(R.string.entry_short_pwd), msg(wrong));
		pin(wrong, "0000");
		// One wrong PIN leaves 4 tries. The count is kept in the store, so it carries over when
		// the lock is opened again.
		assertEquals(String.format(text(R.string.short_err), 4), toast());
		assertFalse(wrong.isFinishing());
		click(wrong, R.id.btn_cancel);
		PwdManagerPwdLockActivity again = lock(notes);
		for (int i = 0; i < 4; i++) {
			pin(again, "0000");
		}
		// This count uses the reverse layout, region "pwd_lock_err" keyed by the account: 1 + 4 =
		// 5 wrong PINs.
		assertEquals(5, SysApp.getSp().getKvOfRegion("pwd_lock_err", ALICE));
		assertEquals(text(R.string.entry_login_pwd), msg(again));
		EditText password = (EditText) again.findViewById(R.id.et_login_pwd);
		assertEquals(View.VISIBLE, again.findViewById(R.id.rl_login_pwd).getVisibility());
		// A too-short password is refused on the spot with a toast, while "wrong-pass" goes to the
		// server and comes back as err_login_pwd.
		password.setText("short");
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(text(R.string.pwdErr), toast());
		password.setText("wrong-pass");
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		waitFor(() -> text(R.string.err_login_pwd).equals(msg(again)));
		// a password with "+" and "&" reaches the account check whole
		final boolean[] changed = { false };
		Map<String, String> change = new HashMap<String, String>();
		change.put("oldpwd", "alice-pass");
		change.put("newpwd", "alice+pass&1");
		// The server changes the account password, and the success callback flips the flag that
		// waitFor polls; no error callback is passed.
		RequestManager.modyfyAccountPwd(change, again, r -> changed[0] = true, null);
		waitFor(() -> changed[0]);
		password.setText("alice+pass&1");
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		// The right account password clears the error count to 0 and restarts PIN setting, so 4321
		// entered twice replaces 1234.
		waitFor(() -> text(R.string.set_short_pwd).equals(msg(again)));
		assertEquals(0, SysApp.getSp().getKvOfRegion("pwd_lock_err", ALICE));
		pin(again, "4321");
		pin(again, "4321");
		assertTrue(again.isFinishing());
		assertEquals("4321", SysApp.getSp().getKvOfRegion(ALICE, "pwd_manager"));
	}

	@Test
	public void aRecordKeepsItsPasswordEncryptedAndAPictureIsViewedEditedAndDeletedFromTheCloud() throws Exception {
		// A 64 by 48 picture registered in the camera folder, the first the picture store holds.
		File photo = MediaStoreStandIn.addPicture(new File(MediaStoreStandIn.folder("DCIM/Camera"), "card.jpg"), 64, 48);
		NoteMainActivity notes = unlocked();
		Intent add = click(notes, R.id.note_book_add_skittle);
		PwdManagerEditorActivity editor = start(PwdManagerEditorActivity.class, add);
		EditText title = (EditText) editor.findViewById(R.id.title_pwd_record);
		EditText pwd = (EditText) editor.findViewById(R.id.pwd_pwd_record);
		// With an empty title the confirm button only sets a field error and saves nothing.
		click(editor, R.id.btn_confirm);
		assertEquals(text(R.string.title_null), title.getError().toString());
		title.setText("Bank");
		((EditText) editor.findViewById(R.id.account_pwd_record)).setText("alice");
		pwd.setText("密码12");
		click(editor, R.id.btn_confirm);
		// This password is refused with the pwd_no_zh field error, so the record is still unsaved.
		assertEquals(text(R.string.pwd_no_zh), pwd.getError().toString());
		pwd.setText("s3cret");
		((EditText) editor.findViewById(R.id.et_remark)).setText("card in the drawer");

		// a picture from the gallery, kept under the app's .notes folder
		click(editor, R.id.first_img);
		// Dialog row 1 starts an ACTION_PICK request, which is answered with content id 1.
		tapRow((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 1);
		Intent gallery = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
		TextView count = (TextView) editor.findViewById(R.id.add_img_remark);
		// The picture is copied in the background, so this polls until the count text reads 1.
		waitFor(() -> String.format(text(R.string.img_remark), 1).equals(count.getText().toString()));
		click(editor, R.id.btn_confirm);
		answer(notes, add, editor);
		waitFor(() -> listed(notes) == 1);

		ListView list = (ListView) notes.findViewById(R.id.note_listview);
		// Item 1 is the first record, because the header row sits at position 0.
		CloudNoteContentsBean record = (CloudNoteContentsBean) list.getAdapter().getItem(1);
		assertEquals("Bank", record.getTitle());
		JSONObject content = new JSONObject(record.getContentArrayStr());
		assertNotEquals("s3cret", content.getString("password"));
		// The stored password differs from what was typed, and DES decryption gives it back.
		assertEquals("s3cret", DESUtil.decrypt(content.getString("password")));
		String img = content.getString("img_1");
		assertTrue(new File(SysApp.LOCAL_ROOT_FLODER + "/.notes/" + img.substring(img.lastIndexOf('/') + 1)).isFile());
		// The source photo is still in place, so the file under .notes is a separate file.
		assertTrue(photo.isFile());

		// viewed: the password hidden until the eye is tapped, which is remembered
		tapRow(list, 1);
		Intent show = shadowOf(notes).getNextStartedActivity();
		BrowsePwdInfoActivity view = start(BrowsePwdInfoActivity.class, show);
		TextView shown = (TextView) view.findViewById(R.id.pwd);
		// Shown masked until the eye button is tapped.
		assertEquals(" ************ ", shown.getText().toString());
		click(view, R.id.btn_eye);
		assertEquals("s3cret", shown.getText().toString());
		// A fresh browse screen built from the same intent shows the password plainly, so the eye
		// choice outlives the screen.
		assertEquals("s3cret", ((TextView) start(BrowsePwdInfoActivity.class, show).findViewById(R.id.pwd)).getText().toString());
		Intent pictures = click(view, R.id.first_img);
		assertEquals(ViewPagerActivity.class.getName(), pictures.getComponent().getClassName());
		// The picture screen gets its single file from the sticky AlbumBrowseEvent.
		assertEquals(1, EventBus.getDefault().getStickyEvent(AlbumBrowseEvent.class).getFiles().size());

		// edited from the view
		Intent change = click(view, R.id.note_creat);
		PwdManagerEditorActivity edit = start(PwdManagerEditorActivity.class, change);
		assertEquals("s3cret", ((EditText) edit.findViewById(R.id.pwd_pwd_record)).getText().toString());
		((EditText) edit.findViewById(R.id.title_pwd_record)).setText("Bank card");
		click(edit, R.id.btn_confirm);
		// The editor's result closes the browse screen, and that screen's result then makes the
		// notes list reload.
		answer(view, change, edit);
		assertTrue(view.isFinishing());
		answer(notes, show, view);
		waitFor(() -> listed(notes) == 1
				&& "Bank card".equals(((CloudNoteContentsBean) list.getAdapter().getItem(1)).getTitle()));

		// synced, then deleted: the cloud forgets it too
		click(notes, R.id.note_main_async_notes);
		waitFor(() -> settled());
		NoteNativeDBHelper db = new NoteNativeDBHelper(notes);
		CloudNoteGroupBean book = new CloudNoteGroupBean();
		book.setUuid(db.getPwdManagerUUID());
		// The server lists one note in the book's group, found by the password book's UUID from
		// the local database (page 0, 20 per page).
		assertEquals(1, NoteCheckForServerUtil.getNotesByGroup(notes, book, 0, 20).size());
		// A sync version above 0 shows the list has reloaded with the synced copy of the record.
		waitFor(() -> listed(notes) == 1 && ((CloudNoteContentsBean) list.getAdapter().getItem(1)).getSnycVersion() > 0);
		tapRow(list, 1);
		Intent again = shadowOf(notes).getNextStartedActivity();
		BrowsePwdInfoActivity gone = start(BrowsePwdInfoActivity.class, again);
		click(gone, R.id.delete);
		// Confirms the delete in the custom dialog.
		dialog(null, R.id.custom_dialog_positive);
		waitFor(() -> gone.isFinishing());
		// After the delete the server's page for the group is empty.
		assertEquals(0, NoteCheckForServerUtil.getNotesByGroup(notes, book, 0, 20).size());
		answer(notes, again, gone);
		waitFor(() -> listed(notes) == 0);
	}

	@Test
	public void passwordsAreFoundByTheirTitle() {
		NoteMainActivity notes = unlocked();
		for (String t : new String[] { "Bank", "Mail" }) {
			CloudNoteContentsBean r = new CloudNoteContentsBean();
			r.setTitle(t);
			// Records go straight into the local store, with minimal content JSON and no editor
			// involved.
			r.setContentArrayStr("{\"account\":\"alice\",\"contents\":[]}");
			PwdDBUtil.getInstance().insertOrUpdateData(r);
		}
		Intent find = click(notes, R.id.note_main_search_notes);
		// The search screen is told to look in passwords, not notes.
		assertEquals("pwd", find.getStringExtra("search_type"));
		NoteSearchActivity search = start(NoteSearchActivity.class, find);
		EditText box = (EditText) search.findViewById(R.id.note_search_text);
		// "mai" matches "Mail" despite the capital M, so the match ignores case; "Bank" does not
		// match.
		box.setText("mai");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		ListView found = (ListView) search.findViewById(R.id.note_listview);
		waitFor(() -> found.getAdapter().getCount() == 1);
		assertEquals("Mail", ((CloudNoteContentsBean) found.getAdapter().getItem(0)).getTitle());
		tapRow(found, 0);
		// A found record opens in the browse screen, as it does from the list.
		assertEquals(BrowsePwdInfoActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}
}
