/*
 * Exercises FriendsManagerActivity and the screens it starts (friend search, group picker, group
 * manager, name editor) as alice. Her server data starts with an empty Ungrouped group and a
 * Family group holding Bob. Child screens are built by hand from the intents the parent fires, and
 * their results are passed back with answer as the system would. Failures are forced by replacing
 * the session cookie with "sid=gone" or by pointing http.proxyPort at a closed port. shown
 * flattens the expandable list into one string that awaitText polls.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.MyFriendGroupBean;
import com.evvevex.cloudstorage.bean.MyFriendMemberBean;
import com.evvevex.cloudstorage.comm.SysApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Alice's friends, from the main screen's friends tile: groups, search and add, move, delete, block. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

	@Rule
	public StandInServer stub = new StandInServer();

	private ActivityController<FriendsManagerActivity> controller;
	private FriendsManagerActivity manager;

	@Before
	public void signedIn() {
		// friendGroup is static, so it is emptied before each test; after the load it holds two
		// groups.
		SysApp.friendGroup = new ArrayList<MyFriendGroupBean>();
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
	}

	/** The friends screen as the main screen's tile opens it, once its list has come in. */
	private void openManager() {
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		Intent sent = click(main, R.id.ll_myFriends);
		assertEquals(FriendsManagerActivity.class.getName(), sent.getComponent().getClassName());
		controller = Robolectric.buildActivity(FriendsManagerActivity.class, sent).setup();
		manager = controller.get();
		// The manager's list loads asynchronously, so every test waits for this starting state.
		awaitText(manager, "Ungrouped=[], Family=[Bob]");
	}

	/** The groups as the list shows them: name=[nicknames], with "!" after a blocked friend. */
	static String shown(Activity screen) {
		ExpandableListAdapter a = ((ExpandableListView) screen.findViewById(R.id.ex_list)).getExpandableListAdapter();
		Map<String, List<String>> out = new LinkedHashMap<String, List<String>>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			List<String> names = new ArrayList<String>();
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				MyFriendMemberBean m = (MyFriendMemberBean) a.getChild(g, c);
				names.add(m.getNickname() + (m.getBlocked() ? "!" : ""));
			}
			out.put(((MyFriendGroupBean) a.getGroup(g)).getGroupName(), names);
		}
		String s = out.toString();
		return s.substring(1, s.length() - 1);
	}

	static void awaitText(final Activity screen, final String groups) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return groups.equals(shown(screen));
			}
		});
	}

	static void awaitToast(final Activity screen, final int text) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** A tap on a friend's row, opening its group first as the user does. */
	private void tapFriend(int group, int child) {
		ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.ex_list);
		if (!list.isGroupExpanded(group)) {
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		}
		list.performItemClick(null,
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen a result-started screen returns to gets its answer, as the system hands it back. */
	private static void answer(Activity caller, IntentForResult sent, Activity callee) {
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(sent.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/**
	 * Idles after the click so the posted start has happened before the started-for-result intent
	 * is taken.
	 */
	private static IntentForResult clickForResult(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** The group picker opened by a caller: taps the row of the named group and OK. */
	private static void pickGroup(Activity caller, IntentForResult sent, int row) {
		FriendsMoveGroupActivity picker = open(FriendsMoveGroupActivity.class, sent.intent);
		ListView rows = (ListView) picker.findViewById(R.id.listview);
		rows.getAdapter().getView(row, null, rows).performClick();
		picker.findViewById(R.id.btn_ok).performClick();
		answer(caller, sent, picker);
	}

	private static void nameIt(Activity caller, IntentForResult sent, String name) {
		CreateFolderActivity editor = open(CreateFolderActivity.class, sent.intent);
		((EditText) editor.findViewById(R.id.editText)).setText(name);
		editor.findViewById(R.id.btn_confirm).performClick();
		answer(caller, sent, editor);
	}

	private void resume() {
		controller.pause().resume();
	}

	@Test
	public void friendsAreListedByGroupAndAFailedLoadOffersRetry() {
		openManager();
		// Confirms both groups landed in the static list as well as in the view.
		assertEquals(2, SysApp.friendGroup.size());

		// the session has gone: the reload on resume shows the error layout with retry
		String cookie = SysApp.currentAccount.getCookie();
		SysApp.currentAccount.setCookie("sid=gone");
		resume();
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return manager.getString(R.string.empty_layout_error)
						.equals(((TextView) manager.findViewById(R.id.empty_message)).getText().toString());
			}
		});
		assertEquals("", shown(manager));
		SysApp.currentAccount.setCookie(cookie);
		manager.findViewById(R.id.empty_button).performClick();
		awaitText(manager, "Ungrouped=[], Family=[Bob]");
	}

	@Test
	public void aStrangerFoundByAccountIsAddedToTheChosenGroup() throws Exception {
		openManager();
		final SearchFriendActivity search = open(SearchFriendActivity.class, click(manager, R.id.btn_add));
		final ListView results = (ListView) search.findViewById(R.id.search_list);
		((EditText) search.findViewById(R.id.editText)).setText("carol");

		// no network: the search says it failed instead of "searching" for ever
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(deadPort()));
		search.findViewById(R.id.btn_add).performClick();
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return search.getString(R.string.empty_layout_error)
						.equals(((TextView) search.findViewById(R.id.empty_message)).getText().toString());
			}
		});
		System.setProperty("http.proxyPort", port);

		search.findViewById(R.id.btn_add).performClick();
		awaitCount(results, 1);
		assertEquals("Carol", ((MyFriendMemberBean) results.getAdapter().getItem(0)).getNickname());
		results.performItemClick(null, 0, 0);
		// the tab tapped again drops the results and the choice with them
		search.findViewById(R.id.otherCloudFriend).performClick();
		search.findViewById(R.id.btn_add).performClick();
		assertEquals(search.getString(R.string.select_friend), ShadowToast.getTextOfLatestToast());
		search.findViewById(R.id.editText).requestFocus();
		search.findViewById(R.id.btn_add).performClick();
		awaitCount(results, 1);
		results.performItemClick(null, 0, 0);
		// Row 1 is Family, so Carol joins Bob there on the manager's list.
		pickGroup(search, clickForResult(search, R.id.btn_add), 1);
		awaitToast(search, R.string.addFriendSuccess);
		awaitText(manager, "Ungrouped=[], Family=[Bob, Carol]");

		// on this cloud: bob shares alice's device; a refused add says so
		search.findViewById(R.id.localCloudFriend).performClick();
		awaitCount(results, 1);
		results.performItemClick(null, 0, 0);
		IntentForResult sent = clickForResult(search, R.id.btn_add);
		SysApp.currentAccount.setCookie("sid=gone");
		pickGroup(search, sent, 0);
		awaitToast(search, R.string.operFail);
	}

	@Test
	public void afterSigningOutTheNextUsersGroupPickerOffersTheirOwnGroups() {
		openManager();
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		open(AccountMenuActivity.class, click(main, R.id.ll_account)).findViewById(R.id.menu_logout).performClick();
		confirm();
		// After sign-out carol signs in; the static groups must not carry alice's Family into her
		// picker, which shows only Ungrouped.
		assertEquals(-1, stub.signIn("carol@mail.example", "carol-pass"));

		// carol adds bob from the search, as the share picker's add opens it
		SearchFriendActivity search = open(SearchFriendActivity.class, new Intent(manager, SearchFriendActivity.class));
		ListView results = (ListView) search.findViewById(R.id.search_list);
		((EditText) search.findViewById(R.id.editText)).setText("bob");
		search.findViewById(R.id.btn_add).performClick();
		awaitCount(results, 1);
		results.performItemClick(null, 0, 0);
		FriendsMoveGroupActivity picker = open(FriendsMoveGroupActivity.class, clickForResult(search, R.id.btn_add).intent);
		awaitRows((ListView) picker.findViewById(R.id.listview), "Ungrouped");
	}

	/**
	 * Binds port 0 for a free port and closes it at once, so nothing is listening there
	 * afterwards.
	 */
	static int deadPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	private static void awaitCount(final ListView list, final int n) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == n;
			}
		});
	}

	@Test
	public void groupsAreCreatedRenamedAndDeletedButNotUngrouped() {
		openManager();
		FriendsGroupManagerActivity groups = open(FriendsGroupManagerActivity.class, click(manager, R.id.fl_group));
		final ListView rows = (ListView) groups.findViewById(R.id.listview);
		// The new group appears third; selecting row 2 targets it for rename, and row 1 (Family)
		// for delete.
		nameIt(groups, clickForResult(groups, R.id.fl_create), "Work mates");
		awaitRows(rows, "Ungrouped, Family, Work mates");
		rows.getAdapter().getView(2, null, rows).performClick();
		nameIt(groups, clickForResult(groups, R.id.fl_rename), "Office");
		awaitRows(rows, "Ungrouped, Family, Office");
		rows.getAdapter().getView(1, null, rows).performClick();
		groups.findViewById(R.id.fl_del).performClick();
		confirm();
		awaitRows(rows, "Ungrouped, Office");

		// Ungrouped cannot be renamed or deleted; both are refused at once with toasts, so no wait
		// is needed.
		rows.getAdapter().getView(0, null, rows).performClick();
		groups.findViewById(R.id.fl_rename).performClick();
		assertEquals(groups.getString(R.string.noRename), ShadowToast.getTextOfLatestToast());
		groups.findViewById(R.id.fl_del).performClick();
		assertEquals(groups.getString(R.string.noDel), ShadowToast.getTextOfLatestToast());

		// back on the friends screen, the server's groups: bob's group is gone, so he is ungrouped
		groups.findViewById(R.id.btn_back).performClick();
		// Resume reloads groups from the server: with Family deleted, Bob is listed under
		// Ungrouped and Office is empty.
		resume();
		awaitText(manager, "Ungrouped=[Bob], Office=[]");
	}

	/**
	 * Joins group names with ", " in adapter order, for example "Ungrouped, Family, Work mates".
	 */
	private static void awaitRows(final ListView rows, final String names) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					sb.append(i == 0 ? "" : ", ").append(((MyFriendGroupBean) rows.getAdapter().getItem(i)).getGroupName());
				}
				return names.equals(sb.toString());
			}
		});
	}

	@Test
	public void aFriendMovesToAnotherGroup() {
		openManager();
		tapFriend(1, 0);
		// Group 1, child 0 is Bob in Family; picking row 0 moves him to Ungrouped.
		pickGroup(manager, clickForResult(manager, R.id.fl_move), 0);
		awaitText(manager, "Ungrouped=[Bob], Family=[]");
		awaitToast(manager, R.string.moveFriendSuccess);
	}

	@Test
	public void friendsAreBlockedUnblockedAndDeleted() {
		openManager();
		tapFriend(1, 0);
		// The same button blocks or unblocks: its confirmation text depends on the friend's state,
		// and a blocked friend is shown with "!".
		manager.findViewById(R.id.fl_block).performClick();
		assertEquals(manager.getString(R.string.confirmBlock),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		awaitText(manager, "Ungrouped=[], Family=[Bob!]");

		tapFriend(1, 0);
		manager.findViewById(R.id.fl_block).performClick();
		assertEquals(manager.getString(R.string.isCancelBlock),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		awaitText(manager, "Ungrouped=[], Family=[Bob]");

		tapFriend(1, 0);
		manager.findViewById(R.id.fl_del).performClick();
		confirm();
		awaitText(manager, "Ungrouped=[], Family=[]");
		awaitToast(manager, R.string.delSuccess);
	}

	@Test
	public void aRefusedOrFailedDeleteMoveOrBlockSaysSoAndLeavesNoProgressDialog() throws Exception {
		openManager();
		tapFriend(1, 0);
		String cookie = SysApp.currentAccount.getCookie();
		String port = System.getProperty("http.proxyPort");
		// Each row is {button, expected toast, cookie, proxy port}; the second delete keeps a
		// valid cookie but cannot connect, so a network failure is covered as well as a refusal.
		Object[][] jobs = { { R.id.fl_del, R.string.delFail, "sid=gone", port },
				{ R.id.fl_del, R.string.delFail, cookie, String.valueOf(deadPort()) },
				{ R.id.fl_block, R.string.operFail, "sid=gone", port },
				{ R.id.fl_move, R.string.moveFriendFail, "sid=gone", port } };
		for (Object[] job : jobs) {
			SysApp.currentAccount.setCookie((String) job[2]);
			System.setProperty("http.proxyPort", (String) job[3]);
			// Clears earlier toasts so a toast from a previous job cannot satisfy the wait.
			ShadowToast.reset();
			// Bob stays selected from the single tap before the loop, since every job fails; move
			// goes through the picker instead of a confirmation.
			if ((Integer) job[0] == R.id.fl_move) {
				pickGroup(manager, clickForResult(manager, R.id.fl_move), 0);
			} else {
				manager.findViewById((Integer) job[0]).performClick();
				confirm();
			}
			awaitToast(manager, (Integer) job[1]);
			// Idles a further second, so a progress dialog still queued or open after the failure
			// would be caught by the check below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Dialog shown = ShadowDialog.getLatestDialog();
			assertFalse(shown != null && shown.isShowing());
		}
		System.setProperty("http.proxyPort", port);
	}
}
