/*
 * Runs NoteNativeDBHelper against Robolectric's SQLite as signed-in user 42, covering groups,
 * notes with text and file pieces, paging, soft deletion and sync state. Each test first sets
 * SysApp.currentAccount, because switching its user id hides every group, as the first test shows.
 * A note's pieces are serialised into the bean by NoteJsonUtil before it is stored, and queries
 * rebuild them into a content list. The version row and default groups are created before any
 * group or note is added.
 */
package com.evvevex.cloudstorage.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.bean.CloudNoteContentsBean;
import com.evvevex.cloudstorage.bean.CloudNoteGroupBean;
import com.evvevex.cloudstorage.bean.NoteContentType;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.utils.NoteJsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteNativeDBHelperTest {

	private NoteNativeDBHelper db;

	@Before
	public void signIn() {
		SysApp.currentAccount = new CloudAccountBean();
		SysApp.currentAccount.setUserId(42);
		db = new NoteNativeDBHelper(RuntimeEnvironment.getApplication());
		db.createNotesVersionAndDefault();
		// Called twice on purpose: the group test expects exactly two default groups, so the
		// second call must add nothing.
		db.createNotesVersionAndDefault();
	}

	private static CloudNoteGroupBean group(String name) {
		CloudNoteGroupBean bean = new CloudNoteGroupBean();
		// Starts at -1; addUnAsyncNoteGroup must replace it with the new row id, which the group
		// test checks.
		bean.setId(-1);
		bean.setUuid("uuid-" + name);
		bean.setGroupName(name);
		return bean;
	}

	private static CloudNoteContentsBean note(String groupUUID, String title, String text, String image) {
		CloudNoteContentsBean bean = new CloudNoteContentsBean();
		bean.setGroupUUID(groupUUID);
		bean.setTitle(title);
		bean.setUserId(42);
		bean.setState(1);
		List<NoteContentType> pieces = new ArrayList<NoteContentType>();
		NoteContentType piece = new NoteContentType();
		// Type 1 carries the text; the optional second piece is type 2 with size 123, which
		// getContentFileType later gives back.
		piece.setContentType(1);
		piece.setContent(text);
		pieces.add(piece);
		if (image != null) {
			piece = new NoteContentType();
			piece.setContentType(2);
			piece.setContent(image);
			piece.setTotalSize(123);
			pieces.add(piece);
		}
		bean.setContentList(pieces);
		bean.setContentText(text);
		// The pieces must be serialised before the note is stored; a false result fails the test
		// here rather than at a later read.
		assertTrue(NoteJsonUtil.getNoteContentTypeJson(bean));
		return bean;
	}

	@Test
	public void groupsAreTheTwoDefaultsOnceThenTheUsersWithTheirNoteCounts() {
		CloudNoteGroupBean work = group("work");
		int id = db.addUnAsyncNoteGroup(work, 42);
		assertTrue(id > 0);
		assertEquals(id, work.getId());
		CloudNoteGroupBean other = group("work");
		other.setUuid("uuid-other");
		// The same name under a different uuid returns true, while the group checked against its
		// own row returns false.
		assertTrue(db.checkRenameGroupName(other));
		assertFalse(db.checkRenameGroupName(work));
		db.addOneNoteContents(note(work.getUuid(), "a", "x", null));

		// With true the list is the user's default group, whose uuid is the user id as text, then
		// the password-manager group, then the user's own group carrying its note count of one;
		// passing false gives two entries here.
		List<CloudNoteGroupBean> groups = db.queryNotesGroupList(true);
		assertEquals(3, groups.size());
		assertEquals("42", groups.get(0).getUuid());
		assertEquals(db.getPwdManagerUUID(), groups.get(1).getUuid());
		assertTrue(groups.get(0).isDefault() && groups.get(1).isDefault());
		assertEquals("work", groups.get(2).getGroupName());
		assertEquals(1, groups.get(2).getNoteCount());
		assertEquals(2, db.queryNotesGroupList(false).size());
		assertEquals("42", db.queryDefaultGroupInfo().getUuid());

		// Another user sees none of these.
		SysApp.currentAccount.setUserId(7);
		assertNull(db.queryDefaultGroupInfo());
		assertTrue(db.queryNotesGroupList(true).isEmpty());
	}

	@Test
	public void noteIsWrittenAndReadBackWithItsPiecesAndGroup() {
		CloudNoteGroupBean work = group("work");
		db.addUnAsyncNoteGroup(work, 42);
		CloudNoteContentsBean written = note(work.getUuid(), "trip", "pack bags", "/sdcard/a.jpg");
		int id = db.addOneNoteContents(written);
		assertTrue(id > 0);
		assertEquals(id, written.getId());
		assertNotNull(written.getUuid());

		// Offset 0 starts at the newest note; false leaves out notes in state -1.
		CloudNoteContentsBean read = db.queryNoteContentsList(work, 0, false, work.getUuid()).get(0);
		assertEquals(id, read.getId());
		assertEquals(written.getUuid(), read.getUuid());
		assertEquals("trip", read.getTitle());
		assertEquals("work", read.getGroupName());
		assertEquals("pack bags", read.getContentText());
		assertEquals(2, read.getContentList().size());
		assertEquals("/sdcard/a.jpg", read.getContentList().get(1).getContent());
		assertEquals(2, read.getContentFileType().getContentType());
		assertEquals(123, read.getContentFileType().getTotalSize());

		// updateNote answers the note's id, updateNoteByUUID 0 for done and -1 for no such note.
		read.setTitle("trip 2");
		assertEquals(id, db.updateNote(read));
		assertEquals("trip 2", db.queryNoteContentById(id).getTitle());
		assertEquals(0, db.updateNoteByUUID(read));
		read.setUuid("gone");
		assertEquals(-1, db.updateNoteByUUID(read));
		read.setId(9999);
		assertEquals(-1, db.updateNote(read));

		// A local copy of a note gets a uuid of its own.
		CloudNoteContentsBean copy = db.queryNoteContentById(id);
		// Storing an already stored note inserts a new row, so the id is higher than the
		// original's.
		assertTrue(db.addOneNoteContents(copy) > id);
		assertFalse(written.getUuid().equals(copy.getUuid()));
	}

	@Test
	public void pagesHideDeletedNotesThatASyncStillSeesUntilTheGroupGoes() {
		CloudNoteGroupBean work = group("work");
		db.addUnAsyncNoteGroup(work, 42);
		for (int i = 0; i < 12; i++) {
			CloudNoteContentsBean n = note(work.getUuid(), "n" + i, "t", null);
			n.setClientUpdateTime(i);
			db.addOneNoteContents(n);
		}
		// Offset -1 also starts at the newest note. Pages hold ten notes ordered by client update
		// time, newest first, so offset 10 leaves the last two, n1 and n0.
		List<CloudNoteContentsBean> first = db.queryNoteContentsList(work, -1, false, work.getUuid());
		assertEquals(10, first.size());
		assertEquals("n11", first.get(0).getTitle());
		assertEquals(2, db.queryNoteContentsList(work, 10, false, work.getUuid()).size());

		// State -1 drops the note from normal pages, so n10 becomes the newest shown, while
		// passing true still lists all twelve.
		assertEquals(1, db.updateNoteState(first.get(0).getId(), -1));
		assertEquals("n10", db.queryNoteContentsList(work, 0, false, work.getUuid()).get(0).getTitle());
		assertEquals(12, db.queryNoteContentsList(work, -1, true, work.getUuid()).size());

		// The version row's state follows each call; after both calls the live notes read state 0
		// while the note set to -1 keeps it.
		db.updateNotesAndGroupState(1, work.getUuid());
		assertEquals(1, db.queryNotesVersion().getState());
		db.updateNotesAndGroupState(0, null);
		assertEquals(0, db.queryNotesVersion().getState());
		assertEquals(-1, db.queryNoteContentsList(work, -1, true, work.getUuid()).get(0).getState());
		assertEquals(0, db.queryNoteContentsList(work, -1, true, work.getUuid()).get(1).getState());

		// Deleting the group also takes its notes, including the deleted one that the true flag
		// still listed.
		assertEquals(1, db.deleteOneGroup(work));
		assertTrue(db.queryNoteContentsList(work, -1, true, work.getUuid()).isEmpty());
	}
}
