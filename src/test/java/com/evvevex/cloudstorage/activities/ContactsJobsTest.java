/*
 * Runs ContactOperaActivity's backup and restore end to end. Contacts are written to and read from
 * ContactsProviderStandIn through plain ContentResolver calls, and the screen is built lazily on
 * the first tap. Outcomes are read from its status line, its toasts and its dialogs. @Before signs
 * alice in on the StandInServer and installs the contacts provider before any test touches
 * contacts. A backup is judged by result.db under SysApp.LOCAL_ROOT_FLODER matching byte for byte
 * the copy in alice's .phonebook folder on the server. A restore is judged by reading the phone
 * book back per contact name and data kind.
 */
package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.evvevex.cloudstorage.ContactsProviderStandIn;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.comm.SysApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The contacts jobs as a signed-in user runs them from the main screen's contacts tile, against
 * the stand-in server and the stand-in contacts provider: back up, restore, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	/**
	 * The rule supplies the server and its data directory that the backup's upload is checked
	 * against.
	 */
	@Rule
	public StandInServer stub = new StandInServer();

	/**
	 * Content resolvers and system services all come from Robolectric's application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until the first tap, then reused, so later taps in the same test act on the same screen
	 * and its shown state.
	 */
	private ContactOperaActivity screen;

	@Before
	public void signIn() {
		// The sign-in must return -1 before any screen is opened.
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		ContactsProviderStandIn.install();
	}

	/** Taps view id of the screen, opened first as the main screen's contacts tile opens it. */
	private void tap(int id) {
		if (screen == null) {
			screen = Robolectric.buildActivity(ContactOperaActivity.class, new Intent(app, ContactOperaActivity.class))
					.setup().get();
		}
		// performClick returns true only when a click listener ran, so a view without a handler
		// fails here.
		assertTrue(screen.findViewById(id).performClick());
	}

	/** Waits until the screen's result line reads ok or fail. */
	private void awaitResult(final int ok, final int fail) {
		// Both outcome strings end the wait, so a failure does not run until the timeout; callers
		// then assert which outcome was shown.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String shown = text(R.id.isBackup);
				return shown.equals(screen.getString(ok)) || shown.equals(screen.getString(fail));
			}
		});
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Adds a contact as the phone's own contacts app does; returns its raw contact id. */
	private long addContact(String name, String nickname, String[] phones, String[] emails) {
		ContentResolver cr = app.getContentResolver();
		// An empty raw contact is inserted first, and parseId takes the new id from the returned
		// URI.
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		row(raw, StructuredName.CONTENT_ITEM_TYPE, name, null);
		if (nickname != null) {
			row(raw, Nickname.CONTENT_ITEM_TYPE, nickname, Nickname.TYPE_DEFAULT);
		}
		for (String p : phones) {
			row(raw, Phone.CONTENT_ITEM_TYPE, p, Phone.TYPE_MOBILE);
		}
		for (String e : emails) {
			row(raw, Email.CONTENT_ITEM_TYPE, e, Email.TYPE_HOME);
		}
		return raw;
	}

	/**
	 * DATA1 holds the value and DATA2 the type; for the name row the type is null, so DATA2 is
	 * written as null.
	 */
	private void row(long raw, String mime, String data1, Integer type) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mime);
		v.put(Data.DATA1, data1);
		v.put(Data.DATA2, type);
		app.getContentResolver().insert(Data.CONTENT_URI, v);
	}

	/** The data1 values of kind mime of every contact named name, sorted: what the phone book shows. */
	private List<String> rows(String name, String mime) {
		ContentResolver cr = app.getContentResolver();
		List<String> out = new ArrayList<String>();
		// Matches contacts by display name, then reads each one's rows of the given kind sorted by
		// DATA1; a value held twice, or a name held by two contacts, appears twice in the list.
		Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, Contacts.DISPLAY_NAME + "=?",
				new String[] { name }, null);
		while (c.moveToNext()) {
			Cursor d = cr.query(Data.CONTENT_URI, new String[] { Data.DATA1 }, Data.CONTACT_ID + "=? AND "
					+ Data.MIMETYPE + "=?", new String[] { c.getString(0), mime }, Data.DATA1);
			while (d.moveToNext()) {
				out.add(d.getString(0));
			}
			d.close();
		}
		c.close();
		return out;
	}

	/** Jobs 1 and 2: back up, the user removes contacts, restore brings them back once each. */
	@Test
	public void backedUpContactsRemovedFromThePhoneComeBackWithoutDuplicates() throws Exception {
		// Ann has two phones, a nickname and an email, and Bo has two emails, so restore is tested
		// across several values and kinds per contact.
		long ann = addContact("Ann Lee", "Annie", new String[] { "+1 555 0100", "+1 555 0101" },
				new String[] { "ann@mail.example" });
		addContact("Bo Chen", null, new String[] { "+1 555 0200" }, new String[] { "bo@mail.example", "bo@work.example" });
		long cy = addContact("Cy Park", null, new String[] { "+1 555 0300" }, new String[] { "cy@mail.example" });

		tap(R.id.back_layout);
		awaitResult(R.string.backupSucc, R.string.backupErr);
		assertEquals(screen.getString(R.string.backupSucc), text(R.id.isBackup));
		assertEquals(screen.getString(R.string.backUpSuccess), ShadowToast.getTextOfLatestToast());
		// The local backup file must equal, byte for byte, the copy uploaded to alice's folder.
		byte[] local = Files.readAllBytes(new File(SysApp.LOCAL_ROOT_FLODER, "result.db").toPath());
		assertArrayEquals(local, Files.readAllBytes(new File(stub.dataDir, "users/alice@mail.example/.phonebook/result.db").toPath()));
		assertNotNull(SysApp.getSp().getKvOfRegion("alice@mail.example", "backup_time"));
		assertTrue(text(R.id.backupTime).startsWith(screen.getString(R.string.backuptime)));

		// the user removes Ann, Cy and one of Bo's addresses in the phone's contacts app
		ContentResolver cr = app.getContentResolver();
		// Ann and Cy are removed whole, and Bo loses one email row.
		cr.delete(RawContacts.CONTENT_URI, RawContacts._ID + " IN (?, ?)", new String[] { "" + ann, "" + cy });
		cr.delete(Data.CONTENT_URI, Data.DATA1 + "=?", new String[] { "bo@work.example" });
		assertEquals(Arrays.asList(), rows("Ann Lee", Phone.CONTENT_ITEM_TYPE));

		tap(R.id.re_layout);
		awaitResult(R.string.restoreSucc, R.string.restoreErr);
		assertEquals(screen.getString(R.string.restoreSucc), text(R.id.isBackup));
		// The exact lists show each value restored once, with Bo's remaining email not doubled.
		assertEquals(Arrays.asList("+1 555 0100", "+1 555 0101"), rows("Ann Lee", Phone.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("ann@mail.example"), rows("Ann Lee", Email.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("Annie"), rows("Ann Lee", Nickname.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("+1 555 0300"), rows("Cy Park", Phone.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("cy@mail.example"), rows("Cy Park", Email.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("+1 555 0200"), rows("Bo Chen", Phone.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("bo@mail.example", "bo@work.example"), rows("Bo Chen", Email.CONTENT_ITEM_TYPE));
	}

	/**
	 * Error paths: an empty phone book has nothing to back up; a restore over it is warned about
	 * first and, with nothing backed up, fails; a backup without a network fails before uploading.
	 */
	@Test
	public void emptyPhoneBookNothingBackedUpAndNoNetwork() {
		// With an empty phone book, the backup ends in the nodata toast.
		tap(R.id.back_layout);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.getString(R.string.nodata).equals(ShadowToast.getTextOfLatestToast());
			}
		});

		tap(R.id.re_layout);
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog;
			}
		});
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.contactRestoreWarn),
				((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		// After the negative button, the status line ends at restoreErr with the restoreFail
		// toast, since nothing was backed up.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitResult(R.string.restoreSucc, R.string.restoreErr);
		assertEquals(screen.getString(R.string.restoreErr), text(R.id.isBackup));
		assertEquals(screen.getString(R.string.restoreFail), ShadowToast.getTextOfLatestToast());

		// One contact gives the next backup some data, so its failure comes from the missing
		// network.
		addContact("Ann Lee", null, new String[] { "+1 555 0100" }, new String[0]);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(R.id.back_layout);
		awaitResult(R.string.backupSucc, R.string.backupErr);
		assertEquals(screen.getString(R.string.backupErr), text(R.id.isBackup));
		// No result.db reaches alice's server folder.
		assertFalse(new File(stub.dataDir, "users/alice@mail.example/.phonebook/result.db").exists());
	}
}
