package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.SignInJobsTest.awaitStarted;
import static com.evvevex.cloudstorage.activities.SignInJobsTest.awaitToast;
import static com.evvevex.cloudstorage.activities.SignInJobsTest.click;
import static com.evvevex.cloudstorage.activities.SignInJobsTest.open;
import static com.evvevex.cloudstorage.activities.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.comm.SysApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The signed-in account: signing out, its details, its password; from the account menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static final String ALICE = "alice@mail.example";

	@Rule
	public StandInServer stub = new StandInServer();

	/**
	 * Set by each info-screen test before edit runs, because edit clicks on this screen and feeds
	 * results back into it.
	 */
	private AccountInfoActivity info;

	@Before
	public void signedIn() {
		SysApp.isWithoutAccount = false;
		// Every test starts signed in, and -1 is the code these credentials give here; later
		// sign-ins in the tests are compared against it.
		assertEquals(-1, stub.signIn(ALICE, "alice-pass"));
	}

	/** The saved user outlives a test (SysApp keeps its store). */
	@After
	public void forgetSavedUser() {
		SysApp.getSp().remove("login.user");
	}

	private AccountMenuActivity menu() {
		return Robolectric.buildActivity(AccountMenuActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls isFinishing through waitFor, so the main looper keeps running the screen's callbacks
	 * until the screen closes itself or 30 s pass and an AssertionError is thrown.
	 */
	private static void awaitFinished(final Activity a) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** The editor the info screen opens for a row, with text typed and OK tapped; its answer goes back. */
	private void edit(int row, String typed) {
		// The editor is built from the intent info sent, and its result code and intent are passed
		// back by hand, because no real activity stack returns them.
		IntentForResult sent = clickForResult(info, row);
		AccountModifyInfoActivity editor = open(AccountModifyInfoActivity.class, sent.intent);
		type(editor, R.id.et_info, typed);
		editor.findViewById(R.id.btn_ok).performClick();
		awaitFinished(editor);
		shadowOf(info).receiveResult(sent.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	private static IntentForResult clickForResult(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling first lets a click handler that posts its startActivityForResult run before the
		// started intent is read; the read returns null if nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void signingOutForgetsTheAccountAndAnotherCanSignIn() {
		AccountMenuActivity menu = menu();
		assertEquals(ALICE, text(menu, R.id.useraccount));
		menu.findViewById(R.id.menu_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.confirmLogout), shadowOf(confirm).getMessage());
		// Only the positive button of the confirm dialog goes on; idling afterwards lets the
		// posted sign-out work finish before the started login intent is read.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent login = shadowOf(menu).getNextStartedActivity();
		assertEquals(LoginMainActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("clearPass", false));
		// Sign-out must clear the saved user, the cookie kept under the user's region and the
		// current user, and it must leave LOGIN_STATE at -10.
		assertNull(SysApp.getSp().get("login.user"));
		assertNull(SysApp.getSp().getKvOfRegion(ALICE, "pwdcookie"));
		assertNull(SysApp.getCurrentUser());
		assertEquals(-10, SysApp.LOGIN_STATE);

		// the next account signs in on the login screen that opened
		LoginMainActivity screen = open(LoginMainActivity.class, login);
		type(screen, R.id.login_user, "bob@mail.example");
		type(screen, R.id.login_password, "bob-pass");
		screen.findViewById(R.id.login_login_btn).performClick();
		assertEquals(AppMainActivity.class.getName(),
				awaitStarted(screen).getComponent().getClassName());
		assertEquals("bob@mail.example", SysApp.getCurrentUser());
	}

	@Test
	public void accountInfoEditsNicknameAndSignatureOnTheServer() {
		info = open(AccountInfoActivity.class, click(menu(), R.id.menu_account_info));
		assertEquals(ALICE, text(info, R.id.username));
		assertEquals("Alice", text(info, R.id.usernick));
		assertEquals("Holiday photos and notes", text(info, R.id.signature));

		IntentForResult sent = clickForResult(info, R.id.ll_nick);
		AccountModifyInfoActivity editor = open(AccountModifyInfoActivity.class, sent.intent);
		assertEquals("Alice", text(editor, R.id.et_info));
		// An empty nickname is refused with the inInfoNull toast and the editor stays open; this
		// editor is then left behind, and edit opens fresh ones from new clicks.
		type(editor, R.id.et_info, "");
		editor.findViewById(R.id.btn_ok).performClick();
		assertEquals(editor.getString(R.string.inInfoNull), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		edit(R.id.ll_nick, "Alice B");
		edit(R.id.ll_signature, "Off to the hills");
		assertEquals("Alice B", text(info, R.id.usernick));
		assertEquals("Off to the hills", text(info, R.id.signature));

		// the server keeps them: the next sign-in brings them back
		assertEquals(-1, stub.signIn(ALICE, "alice-pass"));
		// These values come from the fresh sign-in's account, so they show the edits reached the
		// server and were not only kept on screen.
		assertEquals("Alice B", SysApp.currentAccount.getUsernick());
		assertEquals("Off to the hills", SysApp.currentAccount.getSignature());
	}

	@Test
	public void aHeadImageFromTheGalleryIsCroppedAndSetOnTheAccount() throws Exception {
		info = open(AccountInfoActivity.class, click(menu(), R.id.menu_account_info));
		info.findViewById(R.id.rl_head).performClick();
		ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Item 1 of the chooser dialog's list leads to the gallery, as the ACTION_PICK check below
		// confirms.
		choices.performItemClick(null, 1, 1);
		IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		File photo = File.createTempFile("photo", ".png");
		// A 320 by 240 PNG written to a temp file is returned as the pick result; its file Uri
		// makes the info screen start the crop screen next.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		IntentForResult clip = shadowOf(info).getNextStartedActivityForResult();
		ClipActivity clipper = open(ClipActivity.class, clip.intent);
		clipper.findViewById(R.id.btn_ok).performClick();
		awaitFinished(clipper);
		assertEquals(Activity.RESULT_OK, shadowOf(clipper).getResultCode());
		shadowOf(info).receiveResult(clip.intent, Activity.RESULT_OK, shadowOf(clipper).getResultIntent());

		// Pic type 1 is checked on the live account and again after a new sign-in, so the change
		// must have been stored on the server.
		assertEquals(1, SysApp.currentAccount.getFigure().getPicType());
		assertEquals(-1, stub.signIn(ALICE, "alice-pass"));
		assertEquals(1, SysApp.currentAccount.getFigure().getPicType());
		// the head's address serves the cropped picture
		assertNotNull(ImageIO.read(new java.net.URL(SysApp.currentAccount.getFigure().getPic())));
	}

	@Test
	public void changingThePasswordChecksInOrderAndKeepsTheNewCookie() {
		info = open(AccountInfoActivity.class, click(menu(), R.id.menu_account_info));
		AccountModifyPwdActivity pwd = open(AccountModifyPwdActivity.class, click(info, R.id.btn_modify_pwd));
		// Each row holds the old password, the new one, the repeat and the toast it must raise,
		// and every row must leave the screen open; only the last row passes the checks the
		// earlier rows trip, so its refusal comes after them.
		Object[][] refused = { { "", "new-pass1", "new-pass1", R.string.inoldPwd },
				{ "alice-pass", "new-pass1", "new-pass2", R.string.pwddifferent },
				{ "alice-pass", "", "", R.string.innewPwd }, { "alice-pass", "abc", "abc", R.string.pwdErr },
				{ "wrong-pass", "new-pass1", "new-pass1", R.string.modifyFail } };
		for (Object[] c : refused) {
			type(pwd, R.id.et_old_pwd, (String) c[0]);
			type(pwd, R.id.et_new_pwd_1, (String) c[1]);
			type(pwd, R.id.et_new_pwd_2, (String) c[2]);
			pwd.findViewById(R.id.btn_ok).performClick();
			awaitToast(pwd.getString((Integer) c[3]));
			assertFalse(pwd.isFinishing());
		}

		String oldCookie = SysApp.currentAccount.getCookie();
		type(pwd, R.id.et_old_pwd, "alice-pass");
		type(pwd, R.id.et_new_pwd_1, "new-pass1");
		type(pwd, R.id.et_new_pwd_2, "new-pass1");
		pwd.findViewById(R.id.btn_ok).performClick();
		awaitFinished(pwd);
		assertEquals(pwd.getString(R.string.modifyPwdSuccess), ShadowToast.getTextOfLatestToast());
		// The change gives the account a new cookie and saves it under the user's region; after
		// that the old password signs in with -5 and the new one with -1.
		assertNotEquals(oldCookie, SysApp.currentAccount.getCookie());
		assertEquals(SysApp.currentAccount.getCookie(), SysApp.getSp().getKvOfRegion(ALICE, "pwdcookie"));
		assertEquals(-5, stub.signIn(ALICE, "alice-pass"));
		assertEquals(-1, stub.signIn(ALICE, "new-pass1"));
	}
}
