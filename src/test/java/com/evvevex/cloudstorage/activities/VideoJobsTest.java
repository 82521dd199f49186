/*
 * Exercises the video screens against StandInServer: cloud videos are files written under alice's
 * folder in stub.dataDir, local ones are added through MediaStoreStandIn. Each test drives a
 * screen and checks the outcome through started intents, files on either side, MediaStore rows or
 * the URL the player loads. Tests that upload or download start DownUpService through
 * Transfers.signInAndStartTheTransferService; the others only sign in. Lists fill from server
 * replies after setup, so checks poll with StandInServer.waitFor.
 */
package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvevex.cloudstorage.MediaStoreStandIn;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.fragment.CloudFragment;
import com.evvevex.cloudstorage.player.OnLinePlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The video jobs against the stand-in server: the hub, cloud and local videos, the upload folder. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

	@Rule
	public StandInServer stub = new StandInServer();

	private File cloudVideo(String path, String content) throws Exception {
		File f = new File(stub.dataDir, "users/alice@mail.example" + path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private void signIn() {
		// A sign-in that succeeds returns -1.
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
	}

	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// InputStream.read returns -1 at the end, which ends the loop; the body is decoded as
		// UTF-8 because the videos here are written as text.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** The URL the player plays, and that the stand-in answers with the video's bytes. */
	private static String played(OnLinePlayerActivity player) throws Exception {
		// Fetching the player's video path returns the cloud file's content, so the test can
		// compare strings.
		return fetch(shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
	}

	@Test
	public void theHubCountsVideosAndItsCloudListPlaysOnlineOrTheDownloadedCopy() throws Exception {
		MediaStoreStandIn.install();
		File camera = MediaStoreStandIn.folder("DCIM/Camera");
		MediaStoreStandIn.addVideo(new File(camera, "v1.mp4"), new byte[] {1, 2, 3}, 61000);
		MediaStoreStandIn.addVideo(new File(camera, "v2.mp4"), new byte[] {4, 5}, 3000);
		cloudVideo("/Movies/trip.mp4", "trip video").setLastModified(1500000000000L);
		// fun.mp4 is newer than trip.mp4 (1.6e12 against 1.5e12 ms), and the list below puts
		// fun.mp4 at position 1 and trip.mp4 at 2.
		cloudVideo("/Movies/fun.mp4", "fun video").setLastModified(1600000000000L);
		Transfers.signInAndStartTheTransferService(stub);

		final VideoChooseActivity hub = Robolectric.buildActivity(VideoChooseActivity.class).setup().get();
		final TextView cloudNum = (TextView) hub.findViewById(R.id.tv_cloud_video_num);
		// The count labels are the string resource followed by the number, e.g. the cloudVideoNum
		// text plus "2".
		StandInServer.waitFor(() -> cloudNum.getText().toString().equals(hub.getString(R.string.cloudVideoNum) + 2));
		assertEquals(hub.getString(R.string.localVideoNum) + 2, ((TextView) hub.findViewById(R.id.tv_local_video_num)).getText().toString());
		assertEquals(VideoLocalActivity.class.getName(), Screens.click(hub, R.id.disk_video).getComponent().getClassName());
		assertEquals(VideoSettingActivity.class.getName(), Screens.click(hub, R.id.ll_album_setting).getComponent().getClassName());
		assertEquals(UpAndDownActivity.class.getName(), Screens.click(hub, R.id.ll_album_upload).getComponent().getClassName());

		hub.findViewById(R.id.disk_albums).performClick();
		StandInServer.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
		VideoCloudActivity cloud = Screens.open(VideoCloudActivity.class, shadowOf(hub).getNextStartedActivity());
		final ListView list = (ListView) cloud.findViewById(R.id.list_view);
		// Four rows in all: the two cloud videos plus two others.
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 2 + 2);
		assertEquals("fun.mp4", ((FileBean) list.getAdapter().getItem(1)).getFileName());
		// Position 2 is trip.mp4, with no local copy, so it opens the online player.
		list.performItemClick(null, 2, 2);
		OnLinePlayerActivity player = Screens.open(OnLinePlayerActivity.class, shadowOf(cloud).getNextStartedActivity());
		assertEquals("trip video", played(player));

		// A copy at the same relative path under LOCAL_ROOT_FLODER makes fun.mp4 open with
		// ACTION_VIEW on the local file instead of the player.
		File copy = new File(SysApp.LOCAL_ROOT_FLODER + "/Movies/fun.mp4");
		copy.getParentFile().mkdirs();
		new FileOutputStream(copy).write("fun video".getBytes("UTF-8"));
		list.performItemClick(null, 1, 1);
		Intent local = shadowOf(cloud).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, local.getAction());
		assertEquals(copy.getPath(), local.getData().getPath());

		// the row's bar downloads the other one
		shadowOf(list).populateItems();
		// Child views are indexed from the first visible position, so the list position is offset
		// by getFirstVisiblePosition.
		list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.img).performClick();
		shadowOf(list).populateItems();
		list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.mydisk_down).performClick();
		// The download lands in SysApp.downloadPath with the full content length.
		Transfers.waitForFile(new File(SysApp.downloadPath, "trip.mp4"), "trip video".length());
		StandInServer.waitFor(Transfers.statusOfAll(1006, 1006, 1));
	}

	@Test
	public void inTheCloudScreensVideoModeAFoldersVideoPlaysOnline() throws Exception {
		cloudVideo("/Clips/dance.mp4", "dance video");
		// A second folder, so the video mode's list must show /Clips at position 1 among three
		// rows.
		new File(stub.dataDir, "users/alice@mail.example/Docs").mkdirs();
		signIn();
		ActivityController<CloudMainActivity> screen = Robolectric.buildActivity(CloudMainActivity.class).setup();
		CloudMainActivity main = screen.get();
		ViewPager pages = (ViewPager) main.findViewById(R.id.vp_album);
		CloudFragment cloud = (CloudFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(0);
		final ListView folders = (ListView) cloud.getView().findViewById(R.id.list_view);
		// ll_video switches the cloud screen to video mode before the folder list is read.
		main.findViewById(R.id.ll_video).performClick();
		StandInServer.waitFor(() -> folders.getAdapter().getCount() == 3
				&& "/Clips".equals(((FileBean) folders.getAdapter().getItem(1)).getSourcePath()));
		folders.performItemClick(null, 1, 1);
		BrowseFilesActivity browse = Screens.open(BrowseFilesActivity.class, shadowOf(main).getNextStartedActivity());
		final ListView videos = (ListView) browse.findViewById(R.id.list_view);
		StandInServer.waitFor(() -> videos.getAdapter().getCount() == 3);
		videos.performItemClick(null, 1, 1);
		OnLinePlayerActivity player = Screens.open(OnLinePlayerActivity.class, shadowOf(browse).getNextStartedActivity());
		assertEquals("dance video", played(player));
		// closed, so its fragments' status timers stop
		screen.pause().stop().destroy();
	}

	@Test
	public void localVideosAreListedPlayedUploadedAndDeleted() throws Exception {
		MediaStoreStandIn.install();
		File camera = MediaStoreStandIn.folder("DCIM/Camera");
		File first = MediaStoreStandIn.addVideo(new File(camera, "v1.mp4"), new byte[] {1, 2, 3}, 61000);
		File second = MediaStoreStandIn.addVideo(new File(camera, "v2.mp4"), new byte[] {4, 5}, 3000);
		Transfers.signInAndStartTheTransferService(stub);

		final VideoLocalActivity local = Robolectric.buildActivity(VideoLocalActivity.class).setup().get();
		// The mask is hidden once the local videos have loaded.
		StandInServer.waitFor(() -> local.findViewById(R.id.ll_mask_layout).getVisibility() == View.GONE);
		GridView grid = (GridView) local.findViewById(R.id.gv_show_photo);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent play = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(first.getPath(), play.getData().getPath());
		// Robolectric now only starts activities that resolve; with no viewer installed, the same
		// tap shows the doNotOpenWay toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(local.getString(R.string.doNotOpenWay), ShadowToast.getTextOfLatestToast());

		// btn_album_opeate switches the grid to selection, so the next two taps select both videos
		// for the upload.
		local.findViewById(R.id.btn_album_opeate).performClick();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		local.findViewById(R.id.iv_up_image).performClick();
		for (File video : new File[] {first, second}) {
			// The upload target is the cloud root, so each video is expected directly in alice's
			// folder.
			File up = new File(stub.dataDir, "users/alice@mail.example/" + video.getName());
			Transfers.waitForFile(up, video.length());
			assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(up.toPath()));
		}

		// The assertions below show v2.mp4 is the one deleted, leaving v1.mp4 in the grid and in
		// MediaStore.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		local.findViewById(R.id.iv_delete_image).performClick();
		// Idling shows the confirm dialog; the second idle lets the grid's adapter take the
		// deletion.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getAdapter().getCount());
		// The deletion is checked in MediaStore as well as in the grid.
		Cursor left = local.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(1, left.getCount());
		assertTrue(left.moveToFirst());
		assertEquals(first.getPath(), left.getString(left.getColumnIndex(MediaStore.Video.Media.DATA)));
	}

	@Test
	public void theVideoUploadFolderIsPickedInTheCloudAndKept() throws Exception {
		new File(stub.dataDir, "users/alice@mail.example/Videos").mkdirs();
		signIn();
		// The album path is set beforehand so the test can show that picking a video folder leaves
		// it unchanged.
		SysApp.strAlbumUploadPath = "/Pictures";
		VideoSettingActivity setting = Robolectric.buildActivity(VideoSettingActivity.class).setup().get();
		Intent pick = Screens.click(setting, R.id.ll_video_setting_choosepath);
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, Transfers.chooseFolder(pick, "Videos"));

		// The choice is kept in SysApp, in the user's region under upVideolCloudPath, and on the
		// label.
		assertEquals("/Videos", SysApp.strVideoUploadPath);
		assertEquals("/Videos", SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "upVideolCloudPath"));
		assertEquals("/Videos", ((TextView) setting.findViewById(R.id.tv_folder_name)).getText().toString());

		// A result naming "Photos", which this test never creates on the server, sets the video
		// path back to "/" and the label to myCloud, while the album path stays "/Pictures".
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("choose_path", "Photos"));
		assertEquals("/", SysApp.strVideoUploadPath);
		assertEquals(setting.getString(R.string.myCloud), ((TextView) setting.findViewById(R.id.tv_folder_name)).getText().toString());
		assertEquals("/Pictures", SysApp.strAlbumUploadPath);
	}
}
