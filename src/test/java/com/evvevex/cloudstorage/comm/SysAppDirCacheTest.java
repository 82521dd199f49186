/*
 * Exercises SysApp's static folder-listing cache, which holds pages of JSON entries keyed by
 * folder path with a total size recorded beside them, and edits single entries by index. clearMap
 * runs after each test because the cache is static and would otherwise carry entries into the next
 * test.
 */
package com.evvevex.cloudstorage.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evvevex.cloudstorage.bean.FileBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SysAppDirCacheTest {

	private static JSONArray page(String... paths) throws Exception {
		JSONArray page = new JSONArray();
		for (String path : paths) {
			page.put(new JSONObject().put("path", path));
		}
		return page;
	}

	@After
	public void clear() {
		SysApp.clearMap();
	}

	@Test
	public void pagesAddUpAndAListingReadFromTheCacheIsNotAddedTwice() throws Exception {
		SysApp.inertMap("/docs", page("/docs/a", "/docs/b"), 3);
		SysApp.inertMap("/docs", page("/docs/c"), 3);
		// Feeding the cached array back in, and then re-adding a page already held, must add
		// nothing: the listing stays at three entries.
		SysApp.inertMap("/docs", SysApp.getDir("/docs"), 3);
		SysApp.inertMap("/docs", page("/docs/c"), 3);

		assertEquals(3, SysApp.getDir("/docs").length());
		// getSize returns the size passed to inertMap, here 3, and falls to 0 once the folder is
		// removed.
		assertEquals(3, SysApp.getSize("/docs"));

		SysApp.removeDir("/docs");
		assertNull(SysApp.getDir("/docs"));
		assertEquals(0, SysApp.getSize("/docs"));
	}

	@Test
	public void deletingAndRenamingChangeTheCachedEntry() throws Exception {
		SysApp.inertMap("/", page("/a", "/b"), 2);

		FileBean renamed = new FileBean();
		renamed.setAbsPath("/b2");
		SysApp.renameJsonElement("/", 1, renamed);
		SysApp.removeJsonElement("/", 0);
		// Index 5 is past the single remaining entry, and the call must leave the listing as it
		// is.
		SysApp.removeJsonElement("/", 5);

		assertEquals(1, SysApp.getDir("/").length());
		assertEquals("/b2", SysApp.getDir("/").getJSONObject(0).getString("path"));
		assertEquals(1, SysApp.getSize("/"));
	}
}
