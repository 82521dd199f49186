/*
 * Drives the app's sharing screens from start to finish against the StandInServer rule, whose data
 * directory keeps each account's cloud files under users/<account>/. Each test signs an account
 * in, builds a screen, taps its views and then waits, through the main looper and
 * StandInServer.waitFor, until the server's answer reaches an adapter, a toast or the empty
 * message. Screens that start other screens are followed by taking the started intent from the
 * Robolectric shadow and opening it, and results go back by hand with receiveResult. Helpers such
 * as share, feed and part let a test set up state as one user and check it as another.
 */
package com.evvevex.cloudstorage.activities;

import static com.evvevex.cloudstorage.activities.Screens.click;
import static com.evvevex.cloudstorage.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.ShareFilesBean;
import com.evvevex.cloudstorage.bean.ShareLinkBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.fragment.CloudFragment;
import com.evvevex.cloudstorage.fragment.ShareFriendsFragment;
import com.evvevex.cloudstorage.managers.RequestManager;
import com.evvevex.cloudstorage.services.DownUpService;
import com.mellelia.xlistview.library.XListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sharing between alice and her friend bob (and the stranger carol): files shared to friends and
 * seen in their feed, links, comments and likes, notification settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

	@Rule
	public StandInServer stub = new StandInServer();

	/**
	 * Each test starts with one file in alice's cloud and with bob's user directory already
	 * created, even though he owns no files yet.
	 */
	@Before
	public void filesOnTheCloud() throws Exception {
		put("alice@mail.example", "holiday.txt", "sand and sea");
		new File(stub.dataDir, "users/bob@mail.example").mkdirs();
	}

	/**
	 * Writes the text as UTF-8 at users/<account>/<path> under the server's data directory and
	 * creates parent folders, so a path like "Trip/beach.txt" also puts a folder Trip in alice's
	 * listing.
	 */
	private File put(String account, String path, String text) throws Exception {
		File f = new File(stub.dataDir, "users/" + account + "/" + path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private void signIn(String account) {
		assertEquals(-1, stub.signIn(account, account.substring(0, account.indexOf('@')) + "-pass"));
	}

	/**
	 * The conditions passed in read views and adapters that the app's threads fill in, so they are
	 * polled rather than checked once.
	 */
	static void await(Callable<Boolean> c) {
		StandInServer.waitFor(c);
	}

	static void awaitToast(final Activity a, final int text) {
		// Only the latest toast is compared, so a matching toast that a newer one has replaced no
		// longer counts.
		await(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The cloud screen from the main screen's cloud button, its private page listing the file. */
	private CloudFragment cloud(String file) {
		// The cloud screen is reached through the main screen's button, so the intent it gets is
		// the one the app builds.
		AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		return page(open(CloudMainActivity.class, click(home, R.id.bn_cloud)), file);
	}

	private static CloudFragment page(CloudMainActivity main, final String file) {
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages, so position 0 of vp_album is the private cloud page. The wait holds until the
		// file shows in it.
		final CloudFragment page = (CloudFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vp_album + ":0");
		await(() -> row(page, file) >= 0);
		return page;
	}

	/**
	 * Gives the adapter position of the first item with this file name, or -1 while it is not
	 * listed, which is what page() waits on.
	 */
	private static int row(CloudFragment page, String file) {
		for (int i = 0; i < page.listAdapter.getCount(); i++) {
			if (file.equals(page.listAdapter.getItem(i).getFileName())) {
				return i;
			}
		}
		return -1;
	}

	/** Ticks a file in the cloud list and taps share: the share chooser it opens. */
	private static SelectShareModeActivity shareFromCloud(CloudFragment page, String file) {
		ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		// Advances the main looper 20 ms before a row's child view is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// getChildAt counts visible children, so the adapter position is moved one on for the row
		// ahead of the items and back by the first visible position. For a file at position 0 with
		// nothing scrolled, this is child 1.
		list.getChildAt(row(page, file) + 1 - list.getFirstVisiblePosition()).findViewById(R.id.checkBox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The ticked file is what the share button passes to the share chooser.
		return open(SelectShareModeActivity.class, click(page.getActivity(), R.id.fl_share));
	}

	/** The description screen as the friend picker opens it, for the account's file to these friends. */
	private void share(String account, String file, String friendIds, String description) {
		signIn(account);
		// Builds the cloud screen directly and reads the file's id from its listing. The
		// description screen then gets the same extras the friend picker sends, as the first test
		// checks for "friendsIds" and "from".
		CloudMainActivity main = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
		CloudFragment page = page(main, file);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(page.listAdapter.getItem(row(page, file)).getFileId());
		Intent sent = new Intent(main, WriteShareDescriptionActivity.class).putExtra("title", "description")
				.putExtra("friendsIds", friendIds).putExtra("filesIds", ids).putExtra("from", "0");
		WriteShareDescriptionActivity write = open(WriteShareDescriptionActivity.class, sent);
		((EditText) write.findViewById(R.id.et_description)).setText(description);
		write.findViewById(R.id.btn_share).performClick();
		// The share is taken as made only once the success toast shows, so later steps can rely on
		// the server holding it.
		awaitToast(write, R.string.shareSuccess);
	}

	/** The friends-and-shares screen from the main screen's share tile, once the friends' feed is in. */
	private static FriendsShareActivity feed(final int shares) {
		AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		FriendsShareActivity screen = open(FriendsShareActivity.class, click(home, R.id.ll_share));
		awaitFeed(screen, shares);
		return screen;
	}

	private static void awaitFeed(final Activity screen, final int shares) {
		// With shares at 0 the size test already holds before anything has loaded, so the second
		// clause also waits for the empty message to leave its loading text. Above 0, the size
		// alone decides.
		await(() -> feedOf(screen).allShareListAdapter.getData().size() == shares
				&& (shares > 0 || !message(screen).equals(screen.getString(R.string.empty_layout_loading))));
	}

	static ShareFriendsFragment feedOf(Activity screen) {
		android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) screen)
				.getSupportFragmentManager();
		// FriendsShareActivity holds the feed fragment in share_container. The cloud screen holds
		// it as page 2 of vp_album.
		return (ShareFriendsFragment) (screen instanceof FriendsShareActivity ? fm.findFragmentById(R.id.share_container)
				: fm.findFragmentByTag("android:switcher:" + R.id.vp_album + ":2"));
	}

	static String message(Activity screen) {
		return ((TextView) screen.findViewById(R.id.empty_message)).getText().toString();
	}

	static void awaitMessage(final Activity screen, final int text) {
		await(() -> screen.getString(text).equals(message(screen)));
	}

	/** A feed row's view (row 0 is the account header) and the part of it with this action tag. */
	static View part(Activity screen, int share, int tag) {
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		// Builds a fresh row view from the adapter instead of reading the list's children, so the
		// row is found whether or not it has been laid out. Taps then reach whatever handlers
		// getView attached to it.
		View row = feedOf(screen).allShareListAdapter.getView(share + 1, null, list);
		return tagged(row, tag);
	}

	/**
	 * Searches depth first, starting with v itself, for the first view whose tag equals this
	 * Integer. It returns null when no view in the tree carries the tag.
	 */
	private static View tagged(View v, int tag) {
		if (Integer.valueOf(tag).equals(v.getTag())) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = tagged(((android.view.ViewGroup) v).getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Integer tags on the action views of a feed row, found through tagged().
	 */
	private static final int DEL = 0, COMMENTS = 1, LIKES = 2, AVATAR = 3;

	/**
	 * Presses the positive button of the most recent AlertDialog and runs what it posts, so the
	 * action confirmed is whichever opened a dialog last.
	 */
	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aFolderSharedToAFriendIsInHisFeedAndItsFileSavedToHisCloud() throws Exception {
		put("alice@mail.example", "Trip/beach.txt", "waves");
		signIn("alice@mail.example");
		SelectShareModeActivity mode = shareFromCloud(cloud("Trip"), "Trip");
		SelectShare2FriendsActivity pick = open(SelectShare2FriendsActivity.class, click(mode, R.id.share_friends));
		final ExpandableListView friends = (ExpandableListView) pick.findViewById(R.id.ex_list);
		// Waits for both friend groups to load before rows are tapped.
		await(() -> friends.getExpandableListAdapter().getGroupCount() == 2);
		friends.performItemClick(null, 1, 0);
		friends.performItemClick(null, 2, 0);
		pick.findViewById(R.id.btn_share).performClick();
		IntentForResult sent = shadowOf(pick).getNextStartedActivityForResult();
		// Two rows were tapped, yet only "[102]" reaches the description screen. 102 is also the
		// id that bob's like carries in the comments test.
		assertEquals("[102]", sent.intent.getStringExtra("friendsIds"));
		assertEquals("0", sent.intent.getStringExtra("from"));
		WriteShareDescriptionActivity write = open(WriteShareDescriptionActivity.class, sent.intent);
		((EditText) write.findViewById(R.id.et_description)).setText("From the beach");
		write.findViewById(R.id.btn_share).performClick();
		awaitToast(write, R.string.shareSuccess);
		assertTrue(write.isFinishing());
		// The description screen's result is handed to the picker by hand. Getting it is what
		// makes the picker finish as well.
		shadowOf(pick).receiveResult(sent.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		assertTrue(pick.isFinishing());

		// bob's feed holds it; he opens the folder, takes its file to the phone and to his cloud
		signIn("bob@mail.example");
		FriendsShareActivity bobs = feed(1);
		ShareFilesBean share = feedOf(bobs).allShareListAdapter.getItem(0);
		assertEquals("Alice", share.getFromUser());
		assertEquals("From the beach", share.getDescription());
		((ListView) bobs.findViewById(R.id.list_view)).performItemClick(null, 2, 0);
		BrowseShareFilesActivity browse = open(BrowseShareFilesActivity.class, shadowOf(bobs).getNextStartedActivity());
		final ListView files = (ListView) browse.findViewById(R.id.list_view);
		// The list wraps its adapter with header rows. Items are read from the wrapped adapter at
		// their own positions, while clicks use list positions.
		final ListAdapter shown = ((HeaderViewListAdapter) files.getAdapter()).getWrappedAdapter();
		assertEquals("Trip", ((FileBean) shown.getItem(0)).getFileName());
		// List position 2 opens the Trip folder, and the wait holds until the listing shows its
		// file.
		files.performItemClick(null, 2, 0);
		await(() -> "beach.txt".equals(((FileBean) shown.getItem(0)).getFileName()));
		shown.getView(1, null, files).findViewById(R.id.checkBox).performClick();
		browse.findViewById(R.id.btn_down).performClick();
		// The toast is read at once with no wait, so the download is queued before btn_down's
		// click returns.
		assertEquals(browse.getString(R.string.filehadadd), ShadowToast.getTextOfLatestToast());
		browse.findViewById(R.id.btn_offline_down).performClick();
		// Saving to the cloud first asks for a target folder through a screen started for a
		// result.
		IntentForResult choose = shadowOf(browse).getNextStartedActivityForResult();
		MoveToNetActivity folders = open(MoveToNetActivity.class, choose.intent);
		ListView places = (ListView) folders.findViewById(R.id.passto_listview);
		shadowOf(places).populateItems();
		// populateItems lays out the folder list so that its first place can be tapped.
		places.performItemClick(null, 0, 0);
		folders.findViewById(R.id.choose_ok).performClick();
		shadowOf(browse).receiveResult(choose.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
		// The copy is expected at the root of bob's directory, the place that the first row of the
		// list stands for.
		final File saved = new File(stub.dataDir, "users/bob@mail.example/beach.txt");
		await(() -> saved.isFile());
		awaitToast(browse, R.string.operSuccess);
	}

	@Test
	public void aLinkIsCopiedListedAndDeleted() throws Exception {
		// A share to bob comes first, so the feed opened later holds one share and feed(1) can
		// finish.
		share("alice@mail.example", "holiday.txt", "[102]", "");
		SelectShareModeActivity mode = shareFromCloud(cloud("holiday.txt"), "holiday.txt");
		// copy_address opens the description screen to create a link instead of a friend share.
		WriteShareDescriptionActivity write = open(WriteShareDescriptionActivity.class, click(mode, R.id.copy_address));
		((EditText) write.findViewById(R.id.et_description)).setText("For everyone");
		write.findViewById(R.id.btn_share).performClick();
		awaitToast(write, R.string.createLinkSuccess);
		ClipboardManager clip = (ClipboardManager) write.getSystemService(Context.CLIPBOARD_SERVICE);
		String url = clip.getText().toString();
		// The copied link must start with the account's server address followed by "/s/".
		assertTrue(url, url.startsWith(SysApp.currentAccount.getCloudTerminalURL() + "/s/"));

		// the links page lists it; a failed load there shows the error even with the feed loaded
		FriendsShareActivity links = feed(1);
		// The cookie is swapped for one the server refuses, then restored before the retry button
		// is tapped, so only the first links request fails.
		String cookie = SysApp.currentAccount.getCookie();
		SysApp.currentAccount.setCookie("sid=gone");
		links.findViewById(R.id.link_share).performClick();
		awaitMessage(links, R.string.empty_layout_error);
		SysApp.currentAccount.setCookie(cookie);
		links.findViewById(R.id.empty_button).performClick();
		final ListView list = (ListView) links.findViewById(R.id.list_view);
		// Position 0 is a header row, so the wait holds until position 1 is a ShareLinkBean.
		await(() -> list.getAdapter().getCount() > 0 && list.getItemAtPosition(1) instanceof ShareLinkBean);
		ShareLinkBean link = (ShareLinkBean) list.getItemAtPosition(1);
		assertEquals(url, link.getUrl());
		assertEquals("holiday.txt", link.getFileName());
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Deleting the only link must leave the wrapped adapter empty and show noLinkShare.
		rows.getView(0, null, list).findViewById(R.id.link_delete).performClick();
		awaitMessage(links, R.string.noLinkShare);
		assertEquals(0, rows.getCount());
	}

	@Test
	public void theOwnerDeletesHerSharesFromTheFeed() throws Exception {
		put("alice@mail.example", "notes.txt", "lists");
		share("alice@mail.example", "holiday.txt", "[102]", "Sea");
		share("alice@mail.example", "notes.txt", "[102]", "Lists");
		// Two shares are made so the first delete leaves one, and the empty message must not
		// appear yet.
		FriendsShareActivity mine = feed(2);
		// The delete control shows because alice is the owner of the shares in her feed.
		assertEquals(View.VISIBLE, part(mine, 0, DEL).getVisibility());
		part(mine, 0, DEL).performClick();
		confirm();
		awaitFeed(mine, 1);
		assertFalse(message(mine).equals(mine.getString(R.string.empty_layout_empty)));
		// part rebuilds row 0 each time, so this second delete hits whichever share is left.
		part(mine, 0, DEL).performClick();
		confirm();
		awaitFeed(mine, 0);
		awaitMessage(mine, R.string.empty_layout_empty);

		// bob's friends page on the cloud screen has nothing left
		signIn("bob@mail.example");
		CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class).setup().get();
		// tv_friends switches the cloud screen to its friends page, which feedOf finds at pager
		// position 2.
		cloud.findViewById(R.id.tv_friends).performClick();
		final TextView none = (TextView) feedOf(cloud).getView().findViewById(R.id.empty_message);
		await(() -> cloud.getString(R.string.friendShareNull).equals(none.getText().toString()));
	}

	@Test
	public void strangersSharesComeApartAndAreBlockedWithTheirSender() throws Exception {
		put("carol@mail.example", "recipe.txt", "flour");
		signIn("alice@mail.example");
		// Before any share, carol's page (user id 103) shows no_relation for alice.
		BrowseFriendShareFilesActivity carol = open(BrowseFriendShareFilesActivity.class,
				new Intent(SysApp.getAppContext(), BrowseFriendShareFilesActivity.class).putExtra("userid", 103));
		awaitMessage(carol, R.string.no_relation);

		// carol shares to alice's id 101. Because they are not friends, the share stays out of
		// alice's friends feed, which feed(0) expects empty.
		share("carol@mail.example", "recipe.txt", "[101]", "Try this");
		signIn("alice@mail.example");
		FriendsShareActivity feed = feed(0);
		feed.findViewById(R.id.stranger_share).performClick();
		awaitFeed(feed, 1);
		assertEquals("Carol", feedOf(feed).allShareListAdapter.getItem(0).getFromUser());
		// The same button turns from block to cancelBlock. The second tap below undoes the block,
		// so her share comes back.
		TextView block = (TextView) feed.findViewById(R.id.btn_add);
		assertEquals(feed.getString(R.string.block), block.getText().toString());
		block.performClick();
		awaitMessage(feed, R.string.hadBlockStranger);
		assertEquals(feed.getString(R.string.cancelBlock), block.getText().toString());
		block.performClick();
		awaitFeed(feed, 1);

		// her avatar opens her shares; blocking her there hides them (the page asks for the shares
		// made before now, in whole seconds: a person opens it after the second of the share)
		Thread.sleep(1000);
		part(feed, 0, AVATAR).performClick();
		carol = open(BrowseFriendShareFilesActivity.class, shadowOf(feed).getNextStartedActivity());
		final ListView shares = (ListView) carol.findViewById(R.id.list_view);
		await(() -> shares.getAdapter().getCount() > 2);
		// The add-friend bar shows on carol's page, since she is a stranger to alice.
		assertEquals(View.VISIBLE, carol.findViewById(R.id.ll_add_friend).getVisibility());
		carol.findViewById(R.id.btn_block).performClick();
		awaitMessage(carol, R.string.hadBlockHisShare);
		// After carol is blocked from her own page, the stranger list has nothing left to show.
		feed.findViewById(R.id.stranger_share).performClick();
		awaitMessage(feed, R.string.strangerShareNull);
	}

	@Test
	public void commentsRepliesAndLikesGoBothWaysAndTheFeedCountsFollow() throws Exception {
		share("alice@mail.example", "holiday.txt", "[102]", "Sea");
		signIn("bob@mail.example");
		FriendsShareActivity bobs = feed(1);
		// COMMENTS opens the message screen for that share.
		part(bobs, 0, COMMENTS).performClick();
		final ShareFileMsgActivity his = open(ShareFileMsgActivity.class, shadowOf(bobs).getNextStartedActivity());
		awaitMessage(his, R.string.no_comment);
		his.findViewById(R.id.rl_comment).performClick();
		write(his, "Lovely");
		his.findViewById(R.id.rl_like).performClick();
		final TextView likes = (TextView) his.findViewById(R.id.tv_like);
		// The like label is the like string, a space and the count, so after one like it ends in "
		// 1".
		await(() -> likes.getText().toString().equals(his.getString(R.string.like) + " 1"));
		// The feed's share item carries the new comment and like counts without the feed being
		// reopened.
		assertEquals(1, feedOf(bobs).allShareListAdapter.getItem(0).getCommentCount());
		assertEquals(1, feedOf(bobs).allShareListAdapter.getItem(0).getLikeCount());

		// alice sees both, opens the liker, replies to the comment and takes her reply back
		signIn("alice@mail.example");
		FriendsShareActivity hers = feed(1);
		assertEquals(1, feedOf(hers).allShareListAdapter.getItem(0).getLikeCount());
		part(hers, 0, LIKES).performClick();
		final ShareFileMsgActivity msgs = open(ShareFileMsgActivity.class, shadowOf(hers).getNextStartedActivity());
		final XListView list = (XListView) msgs.findViewById(R.id.listview);
		// Waits for the like list to load. Position 1 is bob's like, and the page it opens gets
		// his id 102.
		await(() -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, 1, 0);
		assertEquals(102, shadowOf(msgs).getNextStartedActivity().getIntExtra("userid", 0));
		// tv_comment switches the list to comments, which again shows a count of 3 with bob's
		// single comment.
		msgs.findViewById(R.id.tv_comment).performClick();
		await(() -> list.getAdapter().getCount() == 3);
		// Tapping bob's comment opens a reply screen for alice.
		list.performItemClick(null, 1, 0);
		write(msgs, "Thanks");
		assertEquals(2, feedOf(hers).allShareListAdapter.getItem(0).getCommentCount());
		// Tapping position 1 again, now her reply, asks to delete it. Confirming brings the label
		// and the feed count back to 1.
		list.performItemClick(null, 1, 0);
		confirm();
		final TextView comments = (TextView) msgs.findViewById(R.id.tv_comment);
		await(() -> comments.getText().toString().equals(msgs.getString(R.string.comment) + " 1"));
		assertEquals(1, feedOf(hers).allShareListAdapter.getItem(0).getCommentCount());

		// a page holds ten comments; the feed counts them all
		final int[] answered = { 0 };
		for (int i = 0; i < 11; i++) {
			Map<String, String> note = new HashMap<String, String>();
			note.put("share_id", String.valueOf(feedOf(hers).allShareListAdapter.getItem(0).getShareId()));
			note.put("to_user", "0");
			note.put("comment", "Note " + i);
			// Each comment goes straight through RequestManager with no error listener, so only
			// answers that succeed are counted.
			RequestManager.createCommentRequest(note, msgs, r -> answered[0]++, null);
		}
		await(() -> answered[0] == 11);
		msgs.findViewById(R.id.tv_comment).performClick();
		// One comment left plus 11 new makes 12. A count of 3 meant one comment, so 12 is a page
		// of ten comments plus the same two extra rows.
		await(() -> list.getAdapter().getCount() == 12);
		// The feed's count covers all 12 comments, more than the page shows.
		assertEquals(12, feedOf(hers).allShareListAdapter.getItem(0).getCommentCount());
	}

	/** The comment screen the message screen opened: typed, sent, and its result handed back. */
	private static void write(ShareFileMsgActivity msgs, String text) {
		// The message screen started the comment screen for a result, so the intent is taken from
		// that queue.
		IntentForResult sent = shadowOf(msgs).getNextStartedActivityForResult();
		WriteShareDescriptionActivity w = open(WriteShareDescriptionActivity.class, sent.intent);
		((EditText) w.findViewById(R.id.et_description)).setText(text);
		w.findViewById(R.id.btn_share).performClick();
		// Each poll advances the looper 100 ms so the screen's delayed steps run until it
		// finishes.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return w.isFinishing();
		});
		// Handing the result back is what lets the message screen refresh its list and the feed's
		// counts.
		shadowOf(msgs).receiveResult(sent.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
	}

	@Test
	public void notificationSwitchesAreKeptPerUserAndShapeTheServicesNotification() throws Exception {
		put("bob@mail.example", "song.txt", "la la");
		// bob shares to alice (101), so there is share news for alice's service notification.
		share("bob@mail.example", "song.txt", "[101]", "");
		signIn("alice@mail.example");
		ShareMsgNotifySetActivity set = settings();
		// Both switches start checked, and one tap turns each off.
		for (int box : new int[] { R.id.cb_voice_notify, R.id.cb_shack_notify }) {
			assertTrue(((CheckBox) set.findViewById(box)).isChecked());
			set.findViewById(box).performClick();
		}
		// bob's switches are still on after alice turned hers off, which shows the settings are
		// kept for each account.
		signIn("bob@mail.example");
		set = settings();
		assertTrue(((CheckBox) set.findViewById(R.id.cb_voice_notify)).isChecked());
		assertTrue(((CheckBox) set.findViewById(R.id.cb_shack_notify)).isChecked());

		signIn("alice@mail.example");
		// Settings are reopened after signing in again, and alice's voice switch is still off.
		assertFalse(((CheckBox) settings().findViewById(R.id.cb_voice_notify)).isChecked());
		// The service is started with start id 1 and destroyed in finally, so it does not outlive
		// a failing assertion.
		ServiceController<DownUpService> service = Robolectric.buildService(DownUpService.class).create()
				.startCommand(0, 1);
		try {
			final NotificationManager nm = (NotificationManager) SysApp.getAppContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The service's notification is waited for under id 0.
			await(() -> shadowOf(nm).getNotification(0) != null);
			Notification note = shadowOf(nm).getNotification(0);
			// With alice's switches off, the notification has no sound, and its defaults have
			// neither the sound nor the vibrate bit set.
			assertEquals(null, note.sound);
			assertEquals(0, note.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
		} finally {
			service.destroy();
		}
	}

	/**
	 * The settings screen is opened fresh each time, so the switches are read for whoever is
	 * signed in at that moment.
	 */
	private static ShareMsgNotifySetActivity settings() {
		DiskSettingActivity set = Robolectric.buildActivity(DiskSettingActivity.class).setup().get();
		return open(ShareMsgNotifySetActivity.class, click(set, R.id.bn_share_msg_notify));
	}
}
