package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevex.cloudstorage.MediaStoreStandIn;
import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.event.AlbumBrowseEvent;
import com.evvevex.cloudstorage.fragment.CloudFragment;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.services.DownUpService;
import com.evvevex.cloudstorage.tasks.AutoBackUpTask;
import com.evvevex.cloudstorage.utils.DeviceUtil;
import com.evvevex.cloudstorage.utils.MultiFileObserver;
import com.evvevex.cloudstorage.utils.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The album jobs against the stand-in server: cloud albums, the image viewer, local photos and backup. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

	@Rule
	public StandInServer stub = new StandInServer();

	/** A picture in alice's cloud space, dated time (ms). */
	private File cloudPicture(String path, long time) throws Exception {
		// Width 16 is the value the first test's thumbnail wait looks for.
		return cloudPicture(path, time, 16);
	}

	/** A picture width pixels wide in alice's cloud space, dated time (ms). */
	private File cloudPicture(String path, long time, int width) throws Exception {
		// The file is written straight into the server's storage for the seeded user, and every
		// picture is 12 pixels high. Its last-modified time is what the grid's date headers come
		// from, so two distinct times give two headers.
		File f = new File(stub.dataDir, "users/alice@mail.example" + path);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 12, BufferedImage.TYPE_INT_RGB), "jpg", f);
		f.setLastModified(time);
		return f;
	}

	private void signIn() {
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
	}

	/** The picture tiles the grid shows, in order. */
	private static List<View> tiles(StickyGridHeadersGridView grid) {
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only children tagged with the adapter's ViewHolder are picture tiles; header rows in
			// the same grid are skipped, so index 0 is always the first picture, whatever headers
			// come before it.
			if (grid.getChildAt(i).getTag() instanceof BrowseNetImageActivity.SortAdapter.ViewHolder) {
				out.add(grid.getChildAt(i));
			}
		}
		return out;
	}

	/** The uploads queued (task list 1, or 1005 as well once done) for files in folder. */
	private static List<FileBean> uploadsFrom(File folder, boolean withDone) {
		List<FileBean> all = new ArrayList<FileBean>(TaskManager.getTask(1));
		if (withDone) {
			all.addAll(TaskManager.getTask(1005));
		}
		List<FileBean> out = new ArrayList<FileBean>();
		for (FileBean f : all) {
			// Appending "/" stops a sibling folder whose name starts the same from matching:
			// DCIM/Camera2/x.jpg does not count for DCIM/Camera.
			if (f.getSourcePath().startsWith(folder.getPath() + "/")) {
				out.add(f);
			}
		}
		return out;
	}

	/** Whether a download of the cloud file at path is queued. */
	private static boolean downloadQueued(String path) {
		for (FileBean f : TaskManager.getTask(2)) {
			// A download counts only in task list 2 with status 1012; an entry for the same path
			// with any other status returns false.
			if (f.getSourcePath().equals(path) && f.getFileStatus() == 1012) {
				return true;
			}
		}
		return false;
	}

	private static StickyGridHeadersGridView grid(BrowseNetImageActivity browse) {
		return ((PullToRefreshGridView) browse.findViewById(R.id.list_view)).getRefreshableView();
	}

	private static void confirm() {
		// Idling before reading the latest dialog makes sure a dialog posted by the click is
		// showing; idling after the positive button runs the work that button starts.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aCloudAlbumIsShownByDateAndItsPicturesShareDownloadAndDelete() throws Exception {
		File older = cloudPicture("/Photos/a.jpg", 1500000000000L);
		File newer = cloudPicture("/Photos/b.jpg", 1600000000000L);
		// With Photos and an empty Docs folder on the server, the wait below expects a three-row
		// list with /Photos at position 1.
		new File(stub.dataDir, "users/alice@mail.example/Docs").mkdirs();
		signIn();

		ActivityController<CloudMainActivity> screen = Robolectric.buildActivity(CloudMainActivity.class).setup();
		CloudMainActivity main = screen.get();
		ViewPager pages = (ViewPager) main.findViewById(R.id.vp_album);
		CloudFragment cloud = (CloudFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(0);
		final ListView albums = (ListView) cloud.getView().findViewById(R.id.list_view);
		main.findViewById(R.id.ll_album).performClick();
		// The count and the row at position 1 are checked together, so the tap below lands on the
		// Photos album.
		StandInServer.waitFor(() -> albums.getAdapter().getCount() == 3
				&& "/Photos".equals(((FileBean) albums.getAdapter().getItem(1)).getSourcePath()));
		albums.performItemClick(null, 1, 1);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("/Photos", sent.getStringExtra("path"));

		BrowseNetImageActivity browse = Robolectric.buildActivity(BrowseNetImageActivity.class, sent).setup().get();
		final StickyGridHeadersGridView grid = grid(browse);
		StandInServer.waitFor(() -> tiles(grid).size() == 2);
		List<String> headers = new ArrayList<String>();
		// Headers are gathered from any child that has a header view, in on-screen order, so the
		// older picture's group comes first.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View h = grid.getChildAt(i).findViewById(R.id.header);
			if (h != null) {
				headers.add(((TextView) h).getText().toString());
			}
		}
		assertEquals(Arrays.asList("Jul 14, 2017", "Sep 13, 2020"), headers);
		final ImageView thumb = (ImageView) tiles(grid).get(0).findViewById(R.id.grid_item);
		// Waiting for a bitmap exactly 16 wide ties the first tile to the picture the server
		// served.
		StandInServer.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 16);

		// A long click selects only this tile, the older picture, so share, download and delete
		// all act on it: one file id, a queued download of a.jpg, and a.jpg removed on the server
		// while b.jpg stays.
		tiles(grid).get(0).performLongClick();
		browse.findViewById(R.id.fl_share).performClick();
		Intent share = shadowOf(browse).getNextStartedActivity();
		assertEquals(SelectShareModeActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(1, share.getIntegerArrayListExtra("filesIds").size());

		browse.findViewById(R.id.fl_down).performClick();
		assertTrue(downloadQueued("/Photos/a.jpg"));

		browse.findViewById(R.id.fl_del).performClick();
		confirm();
		StandInServer.waitFor(() -> tiles(grid).size() == 1);
		assertFalse(older.exists());
		assertTrue(newer.exists());
		// closed, so its fragments' status timers stop
		screen.pause().stop().destroy();
	}

	@Test
	public void aMissingThenEmptyAlbumShowsErrorThenEmptyAndRetryLoadsIt() throws Exception {
		signIn();
		Intent sent = new Intent(SysApp.getAppContext(), BrowseNetImageActivity.class).putExtra("path", "/Trip");
		BrowseNetImageActivity browse = Robolectric.buildActivity(BrowseNetImageActivity.class, sent).setup().get();
		// With no /Trip folder the load fails and the error button appears; findViewById returns
		// null once a state's button has been removed.
		StandInServer.waitFor(() -> browse.findViewById(R.id.buttonError) != null);

		// Creating the empty folder and retrying switches the screen to the empty view; adding a
		// picture and pressing its button then shows one tile.
		new File(stub.dataDir, "users/alice@mail.example/Trip").mkdirs();
		browse.findViewById(R.id.buttonError).performClick();
		StandInServer.waitFor(() -> browse.findViewById(R.id.buttonEmpty) != null);
		assertEquals(null, browse.findViewById(R.id.buttonError));

		cloudPicture("/Trip/c.jpg", 1600000000000L);
		browse.findViewById(R.id.buttonEmpty).performClick();
		final StickyGridHeadersGridView grid = grid(browse);
		StandInServer.waitFor(() -> tiles(grid).size() == 1);
		assertEquals(null, browse.findViewById(R.id.buttonEmpty));
		assertTrue(grid.isShown());
	}

	/** The bitmap widths the viewer's pages show. */
	private static List<Integer> shownWidths(ViewGroup pager) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView iv = (ImageView) pager.getChildAt(i).findViewById(R.id.iv_show);
			// Only pages whose image has finished loading as a BitmapDrawable are counted;
			// ViewPager keeps just the pages near the current one as children, so the list covers
			// those.
			if (iv.getDrawable() instanceof BitmapDrawable) {
				out.add(((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
			}
		}
		return out;
	}

	@Test
	public void theViewerShowsTheTappedPictureLoadsTheRestNearTheEndAndDeletes() throws Exception {
		// Picture i is 20 + i pixels wide, so each page can be identified by width; for example
		// p50.jpg is 70 wide, and the two-digit names run from p00 to p51.
		for (int i = 0; i < 52; i++) {
			cloudPicture(String.format("/Roll/p%02d.jpg", i), 1600000000000L, 20 + i);
		}
		signIn();
		Intent sent = new Intent(SysApp.getAppContext(), BrowseNetImageActivity.class).putExtra("path", "/Roll");
		BrowseNetImageActivity browse = Robolectric.buildActivity(BrowseNetImageActivity.class, sent).setup().get();
		final StickyGridHeadersGridView grid = grid(browse);
		StandInServer.waitFor(() -> tiles(grid).size() > 1);
		// The second tile is p01, so the viewer must open at item 1 with that title.
		tiles(grid).get(1).performClick();

		ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, shadowOf(browse).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("p01.jpg", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		StandInServer.waitFor(() -> shownWidths(pager).contains(20 + 1));
		// The viewer starts with 51 of the 52 pictures; moving to item 49, near the end, makes it
		// fetch more until all 52 are in, so item 50 can then be shown.
		assertEquals(51, pager.getAdapter().getCount());
		pager.setCurrentItem(49, false);
		StandInServer.waitFor(() -> pager.getAdapter().getCount() == 52);
		pager.setCurrentItem(50, false);
		assertEquals("p50.jpg", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		StandInServer.waitFor(() -> shownWidths(pager).contains(20 + 50));

		viewer.findViewById(R.id.fl_share).performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(SelectShareModeActivity.class.getName(), share.getComponent().getClassName());
		viewer.findViewById(R.id.fl_down).performClick();
		assertTrue(downloadQueued("/Roll/p50.jpg"));
		viewer.findViewById(R.id.fl_del).performClick();
		confirm();
		// Deleting the picture that is showing brings the count back to 51 and removes p50.jpg
		// from the server's folder.
		StandInServer.waitFor(() -> pager.getAdapter().getCount() == 51);
		assertFalse(new File(stub.dataDir, "users/alice@mail.example/Roll/p50.jpg").exists());
	}

	@Test
	public void backupFoldersAreChosenFromTheMediaStoreSavedAndBackedUp() throws Exception {
		MediaStoreStandIn.install();
		// Two pictures in separate buckets; the backup task's static instance is cleared and the
		// task lists reloaded for the signed-in user before the settings screen opens.
		File camera = MediaStoreStandIn.addPicture(new File(MediaStoreStandIn.folder("DCIM/Camera"), "c1.jpg"), 40, 30);
		File shot = MediaStoreStandIn.addPicture(new File(MediaStoreStandIn.folder("Pictures/Screenshots"), "s1.jpg"), 40, 30);
		signIn();
		ReflectionHelpers.setStaticField(AutoBackUpTask.class, "backUptask", null);
		TaskManager.taskInit(SysApp.getCurrentUser());

		DiskSettingActivity settings = Robolectric.buildActivity(DiskSettingActivity.class).setup().get();
		settings.findViewById(R.id.cb_backup_photo).performClick();
		SelectAutoBackUpFolderActivity select = Screens.open(SelectAutoBackUpFolderActivity.class, Screens.click(settings, R.id.bn_select_folder));
		final GridView folders = (GridView) select.findViewById(R.id.select_folder_gv);
		StandInServer.waitFor(() -> folders.getAdapter() != null);
		// Both buckets are offered, but only the camera bucket starts out chosen, keyed as
		// "photo:" plus its folder path.
		assertEquals(2, folders.getAdapter().getCount());
		String cameraKey = "photo:" + camera.getParent();
		String shotKey = "photo:" + shot.getParent();
		assertEquals(Arrays.asList(cameraKey), SysApp.autoBackUpFolderPath);

		// Tapping item 1 chooses the screenshot bucket and tapping item 0 drops the camera bucket;
		// the store keeps each key under the folder's name in the user's region, and null once it
		// is dropped.
		folders.performItemClick(null, 1, 1);
		folders.performItemClick(null, 0, 0);
		assertEquals(shotKey, SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "Screenshots"));
		assertEquals(null, SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "Camera"));

		// The first OK shows the backUping toast and queues the screenshot but not the camera
		// picture; a second OK shows backUpSuccess and does not queue the screenshot again.
		select.findViewById(R.id.select_ok).performClick();
		StandInServer.waitFor(() -> select.getString(R.string.backUping).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, uploadsFrom(camera.getParentFile(), false).size());
		assertEquals(shot.getPath(), uploadsFrom(shot.getParentFile(), false).get(0).getSourcePath());
		select.findViewById(R.id.select_ok).performClick();
		StandInServer.waitFor(() -> select.getString(R.string.backUpSuccess).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, uploadsFrom(shot.getParentFile(), false).size());

		// appInit reloads the chosen folders from the store, so the choice must have been saved;
		// the last click turns photo backup off.
		SysApp.appInit(SysApp.getCurrentUser());
		assertEquals(Arrays.asList(shotKey), SysApp.autoBackUpFolderPath);
		settings.findViewById(R.id.cb_backup_photo).performClick();
		assertFalse(SysApp.isBackUpPhoto);
	}

	@Test
	public void aNewPhotoInAWatchedFolderIsQueuedOnceAndUploaded() throws Exception {
		MediaStoreStandIn.install();
		File camera = MediaStoreStandIn.folder("DCIM/Camera");
		signIn();
		ReflectionHelpers.setStaticField(AutoBackUpTask.class, "backUptask", null);
		TaskManager.taskInit(SysApp.getCurrentUser());
		// Wi-Fi-only upload is switched off and the transfer service is created so the queued
		// upload really runs; the rule destroys the service after the test.
		SysApp.isUploadWithWifi = false;
		stub.transfers = Robolectric.buildService(DownUpService.class).create();

		DiskSettingActivity settings = Robolectric.buildActivity(DiskSettingActivity.class).setup().get();
		settings.findViewById(R.id.cb_backup_photo).performClick();
		// Watching has begun once the task holds at least one file observer; a 200 ms pause
		// follows before the photo is written.
		StandInServer.waitFor(() -> !ReflectionHelpers.<List<?>>getField(AutoBackUpTask.getInstance(settings), "fileObservers").isEmpty());
		Thread.sleep(200);
		File photo = new File(camera, "new.jpg");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The writer closing the file, which Robolectric's watcher does not report, sends it.
		List<MultiFileObserver> watchers = ReflectionHelpers.getField(AutoBackUpTask.getInstance(settings), "fileObservers");
		// The observer must already list the new path before the close event is sent by hand.
		StandInServer.waitFor(() -> ReflectionHelpers.<List<?>>getField(watchers.get(0), "autoBackUpFilePath").contains(photo.getPath()));
		watchers.get(0).onEvent(FileObserver.CLOSE_WRITE, photo.getPath());
		StandInServer.waitFor(() -> uploadsFrom(camera, true).size() == 1);
		// A later media scan of the same file must not queue it again: the count across the
		// pending and done lists stays at 1.
		MediaStoreStandIn.scanPicture(photo);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, uploadsFrom(camera, true).size());

		// The server copy lands under the from string plus the device name, then the bucket's
		// name; once nothing is pending and one upload is done, its size must equal the photo's.
		final File uploaded = new File(stub.dataDir, "users/alice@mail.example/" + settings.getString(R.string.from)
				+ DeviceUtil.getDeviceName() + "/Camera/new.jpg");
		StandInServer.waitFor(() -> uploadsFrom(camera, false).isEmpty() && uploadsFrom(camera, true).size() == 1);
		assertEquals(photo.length(), uploaded.length());
		settings.findViewById(R.id.cb_backup_photo).performClick();
	}

	@Test
	public void aBucketsPicturesNotYetUploadedAreListedHashedAndQueued() throws Exception {
		MediaStoreStandIn.install();
		File camera = MediaStoreStandIn.folder("DCIM/Camera");
		// a.jpg is recorded in the database as a status-1005 upload for the current user and the
		// tasks are reloaded, so only b.jpg should be offered in the bucket's grid.
		File done = MediaStoreStandIn.addPicture(new File(camera, "a.jpg"), 40, 30);
		File fresh = MediaStoreStandIn.addPicture(new File(camera, "b.jpg"), 50, 30);
		signIn();
		FileBean uploaded = new FileBean();
		uploaded.setSourcePath(done.getPath());
		uploaded.setFileName(done.getName());
		uploaded.setFileType(4);
		uploaded.setFileStatus(1005);
		uploaded.setUserName(SysApp.getCurrentUser());
		SysApp.getDbUtil().insertOperation(uploaded);
		TaskManager.taskInit(SysApp.getCurrentUser());

		SelectUpAlbumFolderActivity buckets = Robolectric.buildActivity(SelectUpAlbumFolderActivity.class).setup().get();
		final ListView list = (ListView) buckets.findViewById(R.id.listview);
		// One bucket, one picture in its grid: b.jpg is chosen and queued, and the wait ends on
		// the addUpTask toast.
		StandInServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		SelectUpAlbumFilesActivity files = Screens.open(SelectUpAlbumFilesActivity.class, shadowOf(buckets).getNextStartedActivity());
		final GridView grid = (GridView) files.findViewById(R.id.gv_show_photo);
		StandInServer.waitFor(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).performClick();
		files.findViewById(R.id.start_up).performClick();
		StandInServer.waitFor(() -> files.getString(R.string.addUpTask).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(1, uploadsFrom(camera, false).size());
		FileBean queued = uploadsFrom(camera, false).get(0);
		assertEquals(fresh.getPath(), queued.getSourcePath());
		// The queued upload carries StringUtil's SHA of the file in lower case and targets
		// SysApp's album upload path.
		assertEquals(StringUtil.getFileSHA(fresh.getPath()).toLowerCase(), queued.getStrHashcode());
		assertEquals(SysApp.strAlbumUploadPath, queued.getTargetPath());

		// a picture chosen, then a swipe to all pictures and back: nothing stays chosen
		StandInServer.waitFor(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).performClick();
		ViewPager pages = (ViewPager) files.findViewById(R.id.vp_album);
		pages.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		pages.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// After the swipe away and back, pressing upload with nothing chosen shows chooseFiletoUp
		// instead of queuing anything.
		files.findViewById(R.id.start_up).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(files.getString(R.string.chooseFiletoUp), ShadowToast.getTextOfLatestToast());

		// the screen rebuilt by the system (a rotation) still shows the bucket's picture
		ActivityController<SelectUpAlbumFilesActivity> again = Robolectric.buildActivity(SelectUpAlbumFilesActivity.class,
				files.getIntent()).setup().recreate();
		final GridView regrid = (GridView) again.get().findViewById(R.id.gv_show_photo);
		StandInServer.waitFor(() -> regrid.getChildCount() == 1);
	}

	@Test
	public void theAlbumHubCountsBothSidesListsCloudAlbumsAndUploadsOrDeletesLocalPhotos() throws Exception {
		MediaStoreStandIn.install();
		File camera = MediaStoreStandIn.folder("DCIM/Camera");
		// Two local pictures; 21 cloud albums, with Album00 holding a second picture, make 22
		// cloud pictures. Transfers signs in and starts the transfer service.
		File first = MediaStoreStandIn.addPicture(new File(camera, "h1.jpg"), 44, 30);
		File second = MediaStoreStandIn.addPicture(new File(camera, "h2.jpg"), 46, 30);
		for (int i = 0; i < 21; i++) {
			cloudPicture(String.format("/Album%02d/p.jpg", i), 1600000000000L);
		}
		cloudPicture("/Album00/q.jpg", 1600000000000L);
		File trip = new File(stub.dataDir, "users/alice@mail.example/Pictures/Trip");
		trip.mkdirs();
		Transfers.signInAndStartTheTransferService(stub);

		final AlbumsChooseActivity hub = Robolectric.buildActivity(AlbumsChooseActivity.class).setup().get();
		final TextView cloudNum = (TextView) hub.findViewById(R.id.tv_cloud_num);
		// The cloud count is awaited by its ending, 22; the local count text is photoNum followed
		// by 2.
		StandInServer.waitFor(() -> cloudNum.getText().toString().endsWith("22"));
		assertEquals(hub.getString(R.string.photoNum) + 2, ((TextView) hub.findViewById(R.id.tv_local_num)).getText().toString());

		hub.findViewById(R.id.disk_albums).performClick();
		StandInServer.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
		Intent sent = shadowOf(hub).getNextStartedActivity();
		assertEquals(22, sent.getIntExtra("size", 0));
		AlbumCloudActivity albums = Screens.open(AlbumCloudActivity.class, sent);
		final ListView list = (ListView) albums.findViewById(R.id.list_view);
		// the first page is in before the list is scrolled to its end
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 20 + 2);
		list.setSelection(20);
		StandInServer.waitFor(() -> list.getAdapter().getCount() == 21 + 2);
		assertEquals("Album20", ((FileBean) list.getAdapter().getItem(21)).getFileName());
		assertEquals(View.GONE, albums.findViewById(R.id.root_layout).getVisibility());

		AlbumSettingActivity setting = Screens.open(AlbumSettingActivity.class, Screens.click(hub, R.id.ll_album_setting));
		Intent pick = Screens.click(setting, R.id.ll_album_setting_choosepath);
		assertEquals(MoveToNetActivity.class.getName(), pick.getComponent().getClassName());
		// The folder picker's answer becomes the album upload path both in SysApp and in the
		// store, so the uploads below go to /Pictures/Trip.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("choose_path", "/Pictures/Trip"));
		assertEquals("/Pictures/Trip", SysApp.strAlbumUploadPath);
		assertEquals("/Pictures/Trip", SysApp.getSp().getKvOfRegion(SysApp.getCurrentUser(), "upImglCloudPath"));

		AlbumsLocalActivity local = Screens.open(AlbumsLocalActivity.class, Screens.click(hub, R.id.phone_albums));
		GridView grid = (GridView) local.findViewById(R.id.gv_show_photo);
		assertEquals(2, grid.getAdapter().getCount());
		// After the operate button is pressed, tapping both tiles chooses them; uploading them
		// must leave byte-for-byte copies in the Trip folder on the server.
		local.findViewById(R.id.btn_album_opeate).performClick();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		local.findViewById(R.id.iv_up_image).performClick();
		for (File picture : new File[] {first, second}) {
			File up = new File(trip, picture.getName());
			Transfers.waitForFile(up, picture.length());
			assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(up.toPath()));
		}

		// Deleting the chosen first picture removes it from the grid and from the media store,
		// leaving only h2.jpg.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		local.findViewById(R.id.iv_delete_image).performClick();
		confirm();
		assertEquals(1, grid.getAdapter().getCount());
		Cursor left = local.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(left.moveToFirst());
		assertEquals(second.getPath(), left.getString(left.getColumnIndex(MediaStore.Images.Media.DATA)));
		assertEquals(1, left.getCount());

		// After another press of the operate button, a tap opens the image viewer, which must show
		// the remaining picture, 46 pixels wide.
		local.findViewById(R.id.btn_album_opeate).performClick();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ImageSwitcherActivity viewer = Screens.open(ImageSwitcherActivity.class, shadowOf(local).getNextStartedActivity());
		final ViewGroup pages = (ViewGroup) viewer.findViewById(R.id.image_pager);
		StandInServer.waitFor(() -> ((ImageView) pages.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 46);
	}

	@Test
	public void thePasswordBookViewerDeletesAPictureAndHandsBackTheRest() {
		FileBean kept = new FileBean();
		kept.setCloudType(2005);
		kept.setSourcePath("/storage/emulated/0/Cloud/Cloud_album/kept.jpg");
		FileBean dropped = new FileBean();
		dropped.setCloudType(2005);
		dropped.setSourcePath("/storage/emulated/0/Cloud/Cloud_album/dropped.jpg");
		// The viewer gets its pictures from a sticky event rather than the intent, and isOper
		// enables deleting; the delete removes dropped.jpg, and pressing back returns the
		// remaining path under imgs.
		EventBus.getDefault().postSticky(new AlbumBrowseEvent(new ArrayList<FileBean>(Arrays.asList(kept, dropped)), 1, false));
		Intent sent = new Intent(SysApp.getAppContext(), ViewPagerActivity.class).putExtra("isOper", true);
		ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, sent).setup().get();

		viewer.findViewById(R.id.fl_delete).performClick();
		confirm();
		viewer.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(Arrays.asList(kept.getSourcePath()), shadowOf(viewer).getResultIntent().getStringArrayListExtra("imgs"));
	}

	@Test
	public void aCloudPictureOpensAtFullSizeOrSaysItFailed() throws Exception {
		cloudPicture("/Photos/full.jpg", 1600000000000L, 33);
		signIn();
		FileBean picture = new FileBean();
		picture.setCloudType(2001);
		picture.setFileName("full.jpg");
		picture.setSourcePath("/Photos/full.jpg");
		// The full-size viewer takes the cloud FileBean from the intent; a width of 33 shows the
		// served picture arrived, and a path with no file on the server ends in the error toast.
		Intent sent = new Intent(SysApp.getAppContext(), NetImageDisplayActivity.class).putExtra("cloud", picture);
		NetImageDisplayActivity shown = Robolectric.buildActivity(NetImageDisplayActivity.class, sent).setup().get();
		final ImageView full = (ImageView) shown.findViewById(R.id.iv_show);
		StandInServer.waitFor(() -> full.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 33);

		picture.setSourcePath("/Photos/gone.jpg");
		NetImageDisplayActivity missing = Robolectric.buildActivity(NetImageDisplayActivity.class,
				new Intent(sent).putExtra("cloud", picture)).setup().get();
		StandInServer.waitFor(() -> missing.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
	}
}
