/*
 * Tests signing in and staying signed in against the StandInServer rule. Before each test,
 * SysApp's static account state is reset to act like a new process, while its store of saved
 * settings carries over between tests. A test follows the app by taking the next started intent
 * from the Robolectric shadow and opening it, and waits through StandInServer.waitFor wherever the
 * answer comes from the app's threads. SysApp.LOGIN_STATE is read as the outcome: -10 for
 * untouched, -1 for signed in and -5 for refused by the server, as the assertions here use them.
 */
package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.CloudAccountBean;
import com.evvevex.cloudstorage.comm.SysApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Signing in and staying signed in, each job from the screen the user starts it on. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	private static final String ALICE = "alice@mail.example";

	@Rule
	public StandInServer stub = new StandInServer();

	/** Nobody signed in and no saved user, whatever earlier tests left. */
	@Before
	public void noSavedUser() {
		newProcess();
		SysApp.getSp().remove("login.user");
	}

	/** The saved settings outlive a test (SysApp keeps its store): leave no user and no first run behind. */
	@After
	public void forgetSavedUser() {
		SysApp.getSp().remove("login.user");
		SysApp.getSp().remove("isFirstRun");
	}

	/** What a new process starts with; the saved settings stay. */
	static void newProcess() {
		SysApp.currentAccount = new CloudAccountBean();
		// -10 is the value the refused-input checks expect to stay unchanged, so a test can tell
		// that no login was sent.
		SysApp.LOGIN_STATE = -10;
		SysApp.isWithoutAccount = false;
	}

	/**
	 * Checks only the target class. Unlike Screens.open, it neither idles the looper nor asserts
	 * that the screen is still open.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent sent) {
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	/**
	 * Gives back the screen the tap started, or null if it started none.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for the screen to start its next one (the app's threads answering) and returns it. */
	static Intent awaitStarted(final Activity a) {
		// peek leaves the intent queued, so the getNextStartedActivity below takes that same
		// intent.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	static void awaitToast(final String text) {
		// Only the latest toast is compared, so the text must be the newest one shown.
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private Intent startApp() {
		// Starts the app with the package's launch intent, the same way the launcher would.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class, launcher).setup().get();
		// Advances the looper one second so that delayed work the start screen posts can run
		// before the wait for the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return awaitStarted(start);
	}

	private LoginMainActivity signInScreen(String user, String pwd) {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		type(login, R.id.login_user, user);
		type(login, R.id.login_password, pwd);
		return login;
	}

	@Test
	public void firstRunGoesThroughTheIntroAndTheChoiceToTheLoginScreen() {
		// With no isFirstRun key, the start screen goes to the intro.
		SysApp.getSp().remove("isFirstRun");
		ProductsIntroduceActivity intro = open(ProductsIntroduceActivity.class, startApp());
		ViewPager pages = (ViewPager) intro.findViewById(R.id.whatsnew_viewpager);
		// The intro has three pages, and its start button is tapped after the move to index 2, the
		// last page.
		assertEquals(3, pages.getAdapter().getCount());
		pages.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		LoginChooseActivity choose = open(LoginChooseActivity.class, click(intro, R.id.start));
		open(LoginMainActivity.class, click(choose, R.id.login_choose_login));
	}

	@Test
	public void signingInOpensTheMainScreenAndKeepsTheAccount() {
		LoginMainActivity login = signInScreen(ALICE, "alice-pass");
		login.findViewById(R.id.login_login_btn).performClick();
		Intent main = awaitStarted(login);

		assertEquals(AppMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("start", main.getStringExtra("from"));
		CloudAccountBean account = SysApp.currentAccount;
		assertEquals(ALICE, account.getUserAccount());
		assertEquals("Alice", account.getUsernick());
		// The account keeps the test server's base URL as its cloud address.
		assertEquals(stub.server.baseUrl(), account.getCloudTerminalURL());
		// The total space is 10737418240 bytes, which is 10 × 1024³, that is 10 GiB.
		assertEquals("10737418240", account.getCloudTerminalTotalSpace());
		assertFalse(account.getToken().isEmpty());
		// The name is saved as login.user and the cookie under the account's own "pwdcookie" key.
		// A later start and the login screen read these again.
		assertEquals(ALICE, SysApp.getSp().get("login.user"));
		assertEquals(account.getCookie(), SysApp.getSp().getKvOfRegion(ALICE, "pwdcookie"));
		assertTrue(Arrays.asList(SysApp.getDbUtil().queryAllUserName()).contains(ALICE));
	}

	@Test
	public void theLoginScreenChecksItsInputInOrderThenTheServerThenTheNetwork() {
		LoginMainActivity login = signInScreen("", "");
		// Each row holds a name, a password and the toast expected. The order shows the checks run
		// as empty name, name without a mail domain, empty password, then a password the screen
		// refuses.
		Object[][] refused = { { "", "", R.string.usernameNull }, { "alice", "alice-pass", R.string.usernameErr },
				{ ALICE, "", R.string.pwdNull }, { ALICE, "abc", R.string.pwdErr } };
		for (Object[] c : refused) {
			type(login, R.id.login_user, (String) c[0]);
			type(login, R.id.login_password, (String) c[1]);
			login.findViewById(R.id.login_login_btn).performClick();
			assertEquals(login.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
			// LOGIN_STATE stays at -10, so none of these attempts reached the server.
			assertEquals(-10, SysApp.LOGIN_STATE);
		}

		// a wrong password, tapped twice while the first login runs: the server's refusal is shown
		type(login, R.id.login_password, "wrong-pass");
		login.findViewById(R.id.login_login_btn).performClick();
		login.findViewById(R.id.login_login_btn).performClick();
		awaitToast(login.getString(R.string.loginFail));
		// the second tap's answer may still be on its way
		StandInServer.waitFor(() -> SysApp.LOGIN_STATE == -5);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		// no network: the settings prompt, and no login is sent
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		type(login, R.id.login_password, "alice-pass");
		login.findViewById(R.id.login_login_btn).performClick();
		assertEquals(login.getString(R.string.isSetNet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The -5 left by the earlier refusal is unchanged, so no new login ran.
		assertEquals(-5, SysApp.LOGIN_STATE);
	}

	@Test
	public void aLaterStartSignsInWithTheSavedCookieAndARefusedOneOpensTheLoginScreen() {
		// One sign-in saves alice's cookie and name. Setting isFirstRun to false makes startApp
		// skip the intro.
		assertEquals(-1, stub.signIn(ALICE, "alice-pass"));
		SysApp.getSp().putKv("isFirstRun", false);

		newProcess();
		Intent main = startApp();
		assertEquals(AppMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("start", main.getStringExtra("from"));
		// -1 comes from the saved cookie alone, with no password typed.
		assertEquals(-1, SysApp.LOGIN_STATE);
		assertEquals(stub.server.baseUrl(), SysApp.currentAccount.getCloudTerminalURL());

		// alice's saved cookie is replaced with one the server refuses.
		SysApp.getSp().putKv2Region(ALICE, "pwdcookie", "sid=stale");
		newProcess();
		Intent login = startApp();
		assertEquals(LoginMainActivity.class.getName(), login.getComponent().getClassName());
		// The refusal reaches the login screen as errCode -5, and on opening the screen shows
		// loginFail.
		assertEquals(-5, login.getIntExtra("errCode", 0));
		open(LoginMainActivity.class, login);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginFail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSavedUsersDropDownFillsTheNameAndDeletesAUser() {
		// bob signs in first and alice last, so the login screen fills in alice's name.
		assertEquals(-1, stub.signIn("bob@mail.example", "bob-pass"));
		assertEquals(-1, stub.signIn(ALICE, "alice-pass"));
		newProcess();

		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		assertEquals(ALICE, ((EditText) login.findViewById(R.id.login_user)).getText().toString());
		type(login, R.id.login_password, "typed");
		assertEquals(View.VISIBLE, login.findViewById(R.id.user_before).getVisibility());
		login.findViewById(R.id.user_before).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView users = (ListView) popup.getContentView();
		// The row for bob is found by his index in the database's user list, which the test takes
		// to be the popup's order.
		String[] saved = SysApp.getDbUtil().queryAllUserName();
		int bob = Arrays.asList(saved).indexOf("bob@mail.example");

		// Picking bob fills in his name, clears the typed password and closes the popup.
		users.getAdapter().getView(bob, null, users).findViewById(R.id.item_user).performClick();
		assertEquals("bob@mail.example", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
		assertFalse(popup.isShowing());

		// The delete button on bob's row removes him from both the popup's adapter and the
		// database.
		users.getAdapter().getView(bob, null, users).findViewById(R.id.btn_del).performClick();
		assertEquals(saved.length - 1, users.getAdapter().getCount());
		assertFalse(Arrays.asList(SysApp.getDbUtil().queryAllUserName()).contains("bob@mail.example"));
	}

	@Test
	public void forgotPasswordSendsTheMailWhenNameAndNicknameMatchAndCanBeRetriedWithoutNetwork() {
		// The name typed on the login screen is carried into the forgot-password screen.
		LoginMainActivity login = signInScreen(ALICE, "");
		LoginForgetPassActivity forget = open(LoginForgetPassActivity.class, click(login, R.id.forget_passwd));
		assertEquals(ALICE, ((EditText) forget.findViewById(R.id.forget_email)).getText().toString());

		// A nickname that does not match alice's is refused with usernickerr.
		type(forget, R.id.forget_nick, "Bob");
		forget.findViewById(R.id.forget_send).performClick();
		awaitToast(forget.getString(R.string.usernickerr));

		type(forget, R.id.forget_nick, "Alice");
		forget.findViewById(R.id.forget_send).performClick();
		awaitToast(forget.getString(R.string.sendpwdend));
		// Send is enabled again after the mail goes, so it can be used a second time.
		assertTrue(forget.findViewById(R.id.forget_send).isEnabled());

		// no network: the settings prompt, and Send can be tapped again
		shadowOf((ConnectivityManager) forget.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		forget.findViewById(R.id.forget_send).performClick();
		StandInServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(forget.getString(R.string.isSetNet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(forget.findViewById(R.id.forget_send).isEnabled());
	}

	@Test
	public void withoutAnAccountTheMainScreenOpensAndSigningInLaterClearsIt() {
		// The credentials typed here stay on the login screen and are used when the user comes
		// back to sign in.
		LoginMainActivity login = signInScreen(ALICE, "alice-pass");
		LoginWithNotAccountActivity entry = open(LoginWithNotAccountActivity.class, click(login, R.id.login_no_account));
		Intent main = click(entry, R.id.btn_enter);
		// isWithoutAccount is already set by the tap on enter, before the main screen opens.
		assertTrue(SysApp.isWithoutAccount);
		AppMainActivity home = open(AppMainActivity.class, main);
		// With no account, the main screen shows an empty nickname.
		assertEquals("", ((TextView) home.findViewById(R.id.usernick)).getText().toString());
		open(CloudMainActivity.class, click(home, R.id.bn_cloud));

		// back on the login screen underneath, the user signs in after all
		login.findViewById(R.id.login_login_btn).performClick();
		assertEquals(AppMainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
		// Signing in afterwards clears isWithoutAccount and leaves LOGIN_STATE at -1.
		assertFalse(SysApp.isWithoutAccount);
		assertEquals(-1, SysApp.LOGIN_STATE);
		assertNotNull(SysApp.currentAccount.getToken());
	}
}
