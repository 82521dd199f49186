package com.evvevex.cloudstorage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evvevex.cloudstorage.activities.AppStartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example (README: "Start"). It does the host's part only: starts the stand-in server,
 * lets Robolectric create SysApp from the manifest and launch AppStartActivity as the launcher
 * does, follows each activity the app itself starts next, prints a line per screen and writes a
 * screenshot of each to target/screens/. It starts the app three times: a first run (the intro),
 * a later run (the login choice), and, after one sign-in with the seeded user, a run with the
 * saved login (the main screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Rule
	public StandInServer stub = new StandInServer();

	private int shot;

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server at " + stub.server.baseUrl());
		launch("first run");
		launch("later run");
		System.out.println("signing in as alice@mail.example: code "
				+ stub.signIn("alice@mail.example", "alice-pass"));
		launch("run with the saved login");
	}

	private void launch(String run) throws Exception {
		System.out.println("== " + run);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> screen = AppStartActivity.class;
		// At most a few hops: each screen the app opens by itself is followed.
		for (int hop = 0; hop < 4 && intent != null; hop++) {
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			save(activity);
			intent = null;
			long end = System.currentTimeMillis() + 5000;
			while (intent == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				intent = shadowOf(activity).getNextStartedActivity();
				Thread.sleep(20);
			}
			if (intent != null) {
				screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			}
		}
	}

	private void save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("screen " + activity.getClass().getName() + " -> " + file);
	}
}
