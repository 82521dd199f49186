package com.evvevex.cloudstorage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.evvevex.cloudstorage.R;
import com.evvevex.cloudstorage.StandInServer;
import com.evvevex.cloudstorage.bean.FileBean;
import com.evvevex.cloudstorage.bean.ItemFileBean;
import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.db.DBUtil;
import com.evvevex.cloudstorage.managers.TaskManager;
import com.evvevex.cloudstorage.services.DownUpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** The host's and the user's part of the transfer job tests (UploadJobsTest, DownloadJobsTest). */
final class Transfers {

	/**
	 * Signs alice in and runs the DownUpService her sign-in starts (SysApp.appInit), as the host
	 * runs a started service; the stand-in's rule stops it with the test. The task records and
	 * lists live as long as the process, so they start empty.
	 */
	static void signInAndStartTheTransferService(StandInServer stub) {
		// a phone's shared storage is mounted: the app's folders (SysApp.LOCAL_ROOT_FLODER) go there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// alice used the app before (a test that signed out must not leave SysApp signed out:
		// SysApp.getCurrentUser() then marks LOGIN_STATE -10 while the sign-in is running)
		SysApp.getSp().putKv("login.user", "alice@mail.example");
		assertEquals(-1, stub.signIn("alice@mail.example", "alice-pass"));
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
			}
		});
		stub.transfers = Robolectric.buildService(DownUpService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		DBUtil.db.delete("file_operation_record", null, null);
		TaskManager.taskInit(SysApp.getCurrentUser());
	}

	static File localFile(String relative, String content) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), relative);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/**
	 * The screen sent, set up but not yet run on the main looper (Screens.open runs it and wants it
	 * still open), so a screen that finishes by itself can still be watched.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent sent) {
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	/** Taps the row of a list whose item (a FileBean or ItemFileBean) carries this name. */
	static void tapRow(ListView list, String name) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			String n = item instanceof FileBean ? ((FileBean) item).getFileName() : ((ItemFileBean) item).getFilename();
			if (name.equals(n)) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static void waitForFile(final File f, final long length) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return f.isFile() && f.length() == length;
			}
		});
	}

	static void waitForRow(final ListView list, final String name) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getCount(); i++) {
					if (name.equals(((FileBean) list.getItemAtPosition(i)).getFileName())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Picks the target folder in MoveToNetActivity as the user does: my cloud, the folder, OK. */
	static Intent chooseFolder(Intent sent, final String folder) {
		final MoveToNetActivity move = open(MoveToNetActivity.class, sent);
		final ListView list = (ListView) move.findViewById(R.id.passto_listview);
		// the root lists my cloud, then the public cloud once the volumes are in
		waitForRow(list, move.getString(R.string.publiccloud));
		tapRow(list, move.getString(R.string.myCloud));
		waitForRow(list, folder);
		tapRow(list, folder);
		move.findViewById(R.id.choose_ok).performClick();
		assertTrue(move.isFinishing());
		return shadowOf(move).getResultIntent();
	}

	/** Runs the queued background work of AsyncTasks until the condition holds. */
	static void runUntil(final PausedExecutorService background, final Callable<Boolean> done) {
		StandInServer.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idle();
				background.runAll();
				return done.call();
			}
		});
	}

	/** Holds every AsyncTask's background work until runUntil runs it. */
	static PausedExecutorService holdBackgroundWork() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Whether the task list of this type (1 uploads, 2 downloads) holds count tasks, all at status. */
	static Callable<Boolean> statusOfAll(final int taskType, final int status, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<FileBean> queued = TaskManager.getTask(taskType);
				boolean all = queued.size() == count;
				for (FileBean f : queued) {
					all &= f.getFileStatus() == status;
				}
				return all;
			}
		};
	}
}
