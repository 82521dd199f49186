package com.evvevex.cloudstorage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvevex.cloudstorage.comm.SysApp;
import com.evvevex.cloudstorage.core.ILoginListener;
import com.evvevex.cloudstorage.core.LoginCallback;
import com.evvevex.cloudstorage.services.DownUpService;
import com.evvevex.cloudstorage.tasks.LoginRequest;
import com.evvevex.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The host's part of a job test: starts the stand-in server on a fresh data folder, points the
 * JVM's proxy setting at it (so the app's fixed hosts reach it), and stops it afterwards.
 */
public class StandInServer extends ExternalResource {

	public StubServer server;
	public File dataDir;
	/** The transfer service the test started (Transfers), stopped with the test, also when it failed. */
	public ServiceController<DownUpService> transfers;

	@Override
	protected void before() throws Throwable {
		dataDir = Files.createTempDirectory("stand-in").toFile();
		server = StubServer.start(new File("stubs/server/seed.json"), dataDir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@Override
	protected void after() {
		if (transfers != null) {
			transfers.destroy();
		}
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Signs in through the app's own login (LoginRequest, as LoginMainActivity does); returns the code. */
	public int signIn(String user, String password) {
		SysApp.isWithoutAccount = false;
		final int[] code = { -2 };
		// -10 (no saved cookie) answers only a cookie login, such as a re-login an earlier screen's
		// timer started: the name-and-password login's own answer is awaited then
		while (code[0] == -2 || code[0] == -10) {
			code[0] = -2;
			LoginCallback.registerLoginListener(this, new ILoginListener() {
				@Override
				public void onLoginLisrener(int loginResult) {
					code[0] = loginResult;
				}
			});
			new LoginRequest().doLogin(user, password);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return code[0] != -2;
				}
			});
		}
		return code[0];
	}

	/** Runs the main looper until the condition holds (30 s at most), as the app's threads report back. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
