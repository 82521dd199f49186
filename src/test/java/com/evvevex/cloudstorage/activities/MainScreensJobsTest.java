/*
 * Robolectric tests that sign in against the StandInServer rule, open the main screens from the
 * intents their taps start, and check what each screen shows and which screen it starts next. The
 * helpers do the driving: open checks that an intent targets the expected class before building
 * that activity, click taps a view and returns whatever activity it started, and the update tests
 * poll with StandInServer.waitFor until background work has landed. Several behaviours are checked
 * through shared static state in SysApp, CloudFragmentModeEnums and ShareListEnum, so setUp clears
 * the SysApp fields the tests depend on.
 */
package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.activities.music.MusicMainActivity;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.enums.CloudFragmentModeEnums;
import com.evvevex.cloudstorage.enums.ShareListEnum;
import com.evvevex.cloudstorage.floatview.FloatWindowBigView;
import com.evvevex.cloudstorage.floatview.FloatWindowService;
import com.evvevex.cloudstorage.floatview.FloatWindowSmallView;
import com.evvevex.cloudstorage.fragment.CloudFragment;
import com.evvevex.cloudstorage.fragment.ShareFriendsFragment;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.evvevex.cloudstorage.view.BadgeView;
import com.evvevex.cloudstorage.view.HackyViewPager;
import com.evvevex.cloudstorage.view.adapter.CloudContentPagerAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The main screens, settings, the update check, the older main menu with its float window, help. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensJobsTest {

	/**
	 * Each test gets its own server instance from this rule; the tests below use its dataDir, its
	 * server and its signIn.
	 */
	@Rule
	public StandInServer stub = new StandInServer();

	private Application app;

	@Before
	public void setUp() {
		// SysApp keeps these switches and event bits in static fields, so each test starts from
		// cleared values instead of whatever an earlier test in the same JVM left behind.
		app = RuntimeEnvironment.getApplication();
		SysApp.allEventFlag = 0;
		SysApp.isMsgFromFriends = false;
		SysApp.isMsgFromStrangers = false;
		SysApp.isBackUpPhoto = false;
		SysApp.isBackUpVideo = false;
	}

	/**
	 * Fails early when a tap started a different screen than expected, then builds the activity
	 * through its whole setup lifecycle. It drains the main looper so work the screen posted
	 * during creation has already run when the caller inspects it.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent sent) {
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		T shown = Robolectric.buildActivity(screen, sent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/**
	 * Returns null when the tap started no activity, which the tests use to assert that a refused
	 * action opened nothing.
	 */
	private static Intent click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * A badge is found as a visible BadgeView sibling of the target inside the target's parent,
	 * not as a child of the target itself; any visible BadgeView in that parent counts.
	 */
	private static boolean badgeShownOn(View target) {
		ViewGroup box = (ViewGroup) target.getParent();
		for (int i = 0; i < box.getChildCount(); i++) {
			if (box.getChildAt(i) instanceof BadgeView && box.getChildAt(i).getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	private AppMainActivity openMain() {
		return open(AppMainActivity.class, new Intent(app, AppMainActivity.class).putExtra("from", "start"));
	}

	/** Space and nickname from the account, each tile's screen, back twice exits. */
	@Test
	public void mainScreenShowsTheAccountOpensEachTileAndExitsOnTheSecondBack() throws Exception {
		// setLength gives the file a size of 3 GiB without writing its bytes, so the account shows
		// 3 GiB used without the test spending time or disk on real data.
		File big = new File(stub.dataDir, "users/alice@mail.example/film.mkv");
		big.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(3L << 30);
		}
		// Every sign-in here must return -1, the same value SysApp.LOGIN_STATE has to reach after
		// the float window's re-sign-in in the float-window test.
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		AppMainActivity main = openMain();

		assertEquals("Alice", ((TextView) main.findViewById(R.id.usernick)).getText().toString());
		assertEquals("alice@mail.example", ((TextView) main.findViewById(R.id.useraccount)).getText().toString());
		// With 3 GiB used and 7 GiB free, the quota is 10 GiB, which matches the total the older
		// menu shows. The progress bar should therefore read 3/10 = 30.
		assertEquals(main.getString(R.string.remainSpace) + StringUtil.getSuitByteUnit(3L << 30) + "   "
				+ main.getString(R.string.freeSpace) + StringUtil.getSuitByteUnit(7L << 30),
				((TextView) main.findViewById(R.id.cloudinfo)).getText().toString());
		assertEquals(30, ((ProgressBar) main.findViewById(R.id.progress)).getProgress());

		// tiles and screens are parallel arrays: a tile at index i must start the screen at index
		// i, so adding a tile means adding its screen at the same position.
		int[] tiles = { R.id.bn_cloud, R.id.user_img, R.id.ll_account, R.id.ll_note, R.id.ll_music,
				R.id.ll_contact, R.id.ll_myFriends, R.id.ll_offlineDown, R.id.ll_transmission, R.id.ll_set,
				R.id.ll_share };
		Class<?>[] screens = { CloudMainActivity.class, AccountInfoActivity.class, AccountMenuActivity.class,
				NoteMainActivity.class, MusicMainActivity.class, ContactOperaActivity.class,
				FriendsManagerActivity.class, OfflineDownActivity.class, UpAndDownActivity.class,
				DiskSettingActivity.class, FriendsShareActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(screens[i].getName(), click(main, tiles[i]).getComponent().getClassName());
		}

		// The first back press only toasts and keeps the screen. The second finishes it and sends
		// the user to the launcher with a CATEGORY_HOME intent instead of leaving them on an
		// earlier activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.backAgainExit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	/** The pager's three pages, the tabs, the drawer's modes and the head image. */
	@Test
	public void cloudScreenPagesTabsAndDrawerModes() {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		// The cloud screen is reached through the main screen's tile, so the intent it is built
		// from is the one the app really sends.
		CloudMainActivity cloud = open(CloudMainActivity.class, click(openMain(), R.id.bn_cloud));
		HackyViewPager pager = (HackyViewPager) cloud.findViewById(R.id.vp_album);
		CloudContentPagerAdapter pages = (CloudContentPagerAdapter) pager.getAdapter();
		assertEquals(3, pages.getCount());
		assertTrue(pages.getItem(0) instanceof CloudFragment && pages.getItem(1) instanceof CloudFragment);
		assertTrue(pages.getItem(2) instanceof ShareFriendsFragment);

		// Each tab moves the pager and also sets static mode state: the public tab sets page 1 and
		// public mode, and the friends tab sets page 2 and makes the share list visible.
		click(cloud, R.id.tv_public);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(CloudFragmentModeEnums.isPublic());
		click(cloud, R.id.tv_friends);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(ShareListEnum.isVisible());

		int[] drawer = { R.id.btn_album, R.id.btn_music, R.id.btn_video, R.id.btn_cloud };
		CloudFragmentModeEnums[] modes = { CloudFragmentModeEnums.ALBUM_BROWSE_MODE, CloudFragmentModeEnums.MUSIC_BROWSE_MODE,
				CloudFragmentModeEnums.VIDEO_BROWSE_MODE, CloudFragmentModeEnums.PRIVATE_BROWSE_MODE };
		// Every drawer button must set its own browse mode, return the pager to page 0 and hide
		// the share list the friends tab had shown.
		for (int i = 0; i < drawer.length; i++) {
			click(cloud, drawer[i]);
			assertEquals(modes[i], CloudFragmentModeEnums.getCurrentOperMode());
			assertEquals(0, pager.getCurrentItem());
			assertFalse(ShareListEnum.isVisible());
		}
		assertFalse(cloud.isFinishing());
		assertEquals(AccountInfoActivity.class.getName(),
				click(cloud, R.id.user_img).getComponent().getClassName());
	}

	/** The per-user switches are saved and read back at the next sign-in; the screens it opens. */
	@Test
	public void settingsSwitchesSurviveTheNextSignInAndItsRowsOpenTheirScreens() {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		DiskSettingActivity set = open(DiskSettingActivity.class, click(openMain(), R.id.ll_set));
		// no backup on: the folder choice is refused
		assertNull(click(set, R.id.bn_select_folder));
		// The refusal is shown only as this toast; click returned null just above because no
		// screen was started.
		assertEquals(set.getString(R.string.openBackUp), ShadowToast.getTextOfLatestToast());
		int[] boxes = { R.id.cb_upload_with_wifi, R.id.cb_backup_photo, R.id.cb_backup_video, R.id.cb_lockscreen };
		for (int box : boxes) {
			click(set, box);
		}

		// Signing in again reloads the per-user switches into SysApp, so this checks that the four
		// taps were saved and not just kept in memory.
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		assertTrue(SysApp.isUploadWithWifi && SysApp.isBackUpPhoto && SysApp.isBackUpVideo);
		set = open(DiskSettingActivity.class, new Intent(app, DiskSettingActivity.class));
		for (int box : boxes) {
			assertTrue(((CheckBox) set.findViewById(box)).isChecked());
		}
		// Another set of parallel arrays, one row per screen at the same index.
		int[] rows = { R.id.bn_select_folder, R.id.bn_down_path, R.id.bn_share_msg_notify, R.id.ll_contact_us,
				R.id.ll_updata };
		Class<?>[] screens = { SelectAutoBackUpFolderActivity.class, LookDownPathActivity.class,
				ShareMsgNotifySetActivity.class, DiskSettingContactUsActivity.class, AppUpdataActivity.class };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(screens[i].getName(), click(set, rows[i]).getComponent().getClassName());
		}
	}

	/**
	 * The update screen hides its progress bar once its check has finished, whether or not the
	 * check succeeded.
	 */
	private static void waitForCheck(final Activity screen) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.findViewById(R.id.progressBar).getVisibility() == View.GONE;
			}
		});
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Polls for one bit of SysApp.allEventFlag. A bit that is set stays set until a test clears
	 * the field, so a stale bit would satisfy a later wait.
	 */
	private static Callable<Boolean> checked(final int flag) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (SysApp.allEventFlag & flag) != 0;
			}
		};
	}

	/** The update check: "no update"; then a newer release: badged until settings opens, shown, downloaded. */
	@Test
	public void updateCheckShowsNoUpdateThenTheNewReleaseItsBadgeAndItsDownload() throws Exception {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		AppMainActivity main = openMain();
		// Bit 2 is set while no newer package is on the server; bit 4 is awaited further down once
		// one is.
		StandInServer.waitFor(checked(2));
		assertFalse(badgeShownOn(main.findViewById(R.id.iv_set)));
		DiskSettingActivity set = open(DiskSettingActivity.class, new Intent(app, DiskSettingActivity.class));
		AppUpdataActivity up = open(AppUpdataActivity.class, click(set, R.id.ll_updata));
		waitForCheck(up);
		assertEquals(up.getString(R.string.hightVersion), text(up, R.id.textView));
		assertEquals(View.INVISIBLE, up.findViewById(R.id.updata_app).getVisibility());

		// an older app is installed and the server holds the 1.0 package
		PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// Lowering the installed versionCode to 0 makes any package the server offers count as
		// newer.
		installed.versionCode = 0;
		shadowOf(app.getPackageManager()).installPackage(installed);
		File pkg = new File(stub.dataDir, "packages/update.apk");
		pkg.getParentFile().mkdirs();
		// The 20000 zero bytes stand only for a size: after the download, the file handed to the
		// installer must have exactly this length.
		java.nio.file.Files.write(pkg.toPath(), new byte[20000]);

		main = openMain();
		StandInServer.waitFor(checked(4));
		assertTrue(badgeShownOn(main.findViewById(R.id.iv_set)));
		set = open(DiskSettingActivity.class, click(main, R.id.ll_set));
		// After settings has been opened, the flag is cleared so that the next wait for bit 4
		// reflects a fresh check. A fresh check now leaves the badge hidden.
		SysApp.allEventFlag = 0;
		main = openMain();
		StandInServer.waitFor(checked(4));
		assertFalse(badgeShownOn(main.findViewById(R.id.iv_set)));

		// The screen is opened from the settings screen that was reached through the badged tile.
		final AppUpdataActivity shown = open(AppUpdataActivity.class, click(set, R.id.ll_updata));
		waitForCheck(shown);
		assertEquals(shown.getString(R.string.dialog_update_msg) + "1.0", text(shown, R.id.textView));
		shown.findViewById(R.id.updata_app).performClick();
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(shown, R.id.textView).equals(shown.getString(R.string.dialog_down_success_msg));
			}
		});
		// The finished download is handed on as an ACTION_VIEW intent whose data path is the
		// downloaded file.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(20000, new File(install.getData().getPath()).length());
	}

	/** The update check's error path: the account server can't be reached. */
	@Test
	public void updateCheckWithoutTheServerSaysTheNetworkIsPoor() {
		// With the server stopped the check fails, and the screen is expected to report a poor
		// network instead of a version.
		stub.server.stop();
		AppUpdataActivity up = open(AppUpdataActivity.class, new Intent(app, AppUpdataActivity.class));
		waitForCheck(up);
		assertEquals(up.getString(R.string.net_bad), text(up, R.id.textView));
	}

	/** The older main menu's buttons, the float window it starts, and the float's home button. */
	@Test
	public void oldMainMenuOpensItsScreensAndStartsTheFloatWindow() {
		// Cleared so that the menu still starts the float service. If an earlier test left this
		// set, the service intent searched for below would never be sent.
		SysApp.isFloatServiceStart = false;
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		Activity menu = open(AppMainMenuActivity.class, new Intent(app, AppMainMenuActivity.class));
		assertEquals("0B / " + StringUtil.getSuitByteUnit(10L << 30), text(menu, R.id.all));
		assertEquals("Alice", text(menu, R.id.user_nick));
		int[] buttons = { R.id.layout_album, R.id.layout_video, R.id.layout_set, R.id.main_menu_setting };
		Class<?>[] screens = { AlbumsChooseActivity.class, VideoChooseActivity.class, DiskSettingActivity.class,
				DiskSettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(screens[i].getName(), click(menu, buttons[i]).getComponent().getClassName());
		}
		// The cloud button starts its screen from background work, so the test polls for the
		// started activity instead of reading it right after the click.
		menu.findViewById(R.id.layout_cloud).performClick();
		final Intent[] disk = new Intent[1];
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				disk[0] = shadowOf(app).getNextStartedActivity();
				return disk[0] != null;
			}
		});
		assertEquals(DiskMainActivity.class.getName(), disk[0].getComponent().getClassName());

		// two seconds on, the menu starts the float service, which Android finds by its action
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent sent = null;
		// Keeps the last started service whose action matches, because other services may also
		// have been started.
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			sent = "com.evvevex.floatview.START_SERVICE".equals(started.getAction()) ? started : sent;
		}
		assertEquals(FloatWindowService.class.getName(),
				app.getPackageManager().resolveService(sent, 0).serviceInfo.name);
		// Robolectric records started services without running them, so the service is built and
		// started here by hand with the intent the menu sent.
		ServiceController<FloatWindowService> floating = Robolectric.buildService(FloatWindowService.class, sent)
				.create().startCommand(0, 1);
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The float views are added to the window manager, and the newest one is the last in its
		// list.
		View small = windows.getViews().get(windows.getViews().size() - 1);
		assertTrue(small instanceof FloatWindowSmallView);
		// A down and an up at the same point, with no move between them, count as a tap. The tap
		// replaces the small view with the big one, which becomes the newest window view.
		small.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
		small.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		View big = windows.getViews().get(windows.getViews().size() - 1);
		assertTrue(big instanceof FloatWindowBigView);
		// the session has lapsed: the float's home button signs in again with the stored cookie
		SysApp.LOGIN_STATE = -10;
		big.findViewById(R.id.iv_app_main).performClick();
		final Activity again = open(AppMainMenuActivity.class, shadowOf(app).getNextStartedActivity());
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The re-sign-in is finished once the login state reaches -1 and the menu has
				// hidden its root layout.
				return SysApp.LOGIN_STATE == -1 && again.findViewById(R.id.root_layout).getVisibility() == View.GONE;
			}
		});
		// Destroying the service must remove the big view from the window manager.
		floating.destroy();
		assertFalse(windows.getViews().contains(big));
	}

	/** Contact us and how to use open their web link, or toast when nothing can. */
	@Test
	public void helpLinksOpenTheirPageOrToastWhenNothingCan() {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		DiskSettingActivity set = open(DiskSettingActivity.class, new Intent(app, DiskSettingActivity.class));
		DiskSettingContactUsActivity contact = open(DiskSettingContactUsActivity.class, click(set, R.id.ll_contact_us));
		AppHowToUseActivity howTo = open(AppHowToUseActivity.class, new Intent(app, AppHowToUseActivity.class));

		Intent web = click(contact, R.id.tv_website);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The link target is built from the visible text of the website row.
		assertEquals(Uri.parse("http://" + text(contact, R.id.tv_website)), web.getData());
		web = click(howTo, R.id.iv_faq);
		assertEquals(Uri.parse(howTo.getString(R.string.stlinkWeb)), web.getData());

		// From here on, startActivity throws when no activity resolves the intent, as on a device
		// with no browser. Each screen must catch that and toast instead.
		shadowOf(app).checkActivities(true);
		assertNull(click(contact, R.id.tv_website));
		assertEquals(app.getString(R.string.doNotOpenWay), ShadowToast.getTextOfLatestToast());
		// Cleared so that the second assertion cannot pass on the toast left by the first link.
		ShadowToast.reset();
		assertNull(click(howTo, R.id.iv_faq));
		assertEquals(app.getString(R.string.doNotOpenWay), ShadowToast.getTextOfLatestToast());
	}
}
