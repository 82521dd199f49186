/*
 * Checks SpUtil on the cloud.sp preferences: plain keys, regions that keep a separate key space
 * under a name such as an account's email or a setting, and conversion of stored values to
 * booleans.
 */
package com.evvevex.cloudstorage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpUtilTest {

	private SpUtil sp() {
		return SpUtil.getInstance(RuntimeEnvironment.getApplication(), "cloud.sp");
	}

	@Test
	public void eachRegionKeepsItsOwnValuesApartFromThePlainKeys() {
		SpUtil sp = sp();
		sp.putKv("login.user", "a@x.com");
		sp.putKv2Region("a@x.com", "pwdcookie", "cookie-a");
		sp.putKv2Region("b@x.com", "pwdcookie", "cookie-b");
		// SysApp reads the notify switch with an Integer user id, the settings write it with an int
		sp.putKv2Region("msg_notify", 7, true);
		sp.putKv2Region("updata_msg", "a@x.com", 253);

		// A value stored in a region is not visible as a plain key.
		assertNull(sp.get("pwdcookie"));
		assertEquals("a@x.com", sp.get("login.user"));
		assertEquals("cookie-a", sp.getKvOfRegion("a@x.com", "pwdcookie"));
		assertEquals("cookie-b", sp.getKvOfRegion("b@x.com", "pwdcookie"));
		assertEquals(Boolean.TRUE, sp.getKvOfRegion("msg_notify", Integer.valueOf(7)));
		assertEquals(Integer.valueOf(253), sp.getKvOfRegion("updata_msg", "a@x.com"));
		// The three-argument form returns the default when the key is missing from the region.
		assertEquals("false", sp.getKvOfRegion("a@x.com", "lockScreenSet_display", "false"));

		// Removing a key from one region leaves the same key in other regions untouched.
		sp.remove("a@x.com", "pwdcookie");
		assertNull(sp.getKvOfRegion("a@x.com", "pwdcookie"));
		assertEquals("cookie-b", sp.getKvOfRegion("b@x.com", "pwdcookie"));
	}

	@Test
	public void aUsersRegionGivesBackItsBackupFoldersAndSwitches() {
		SpUtil sp = sp();
		// Each inner pair is a key and its value, both stored in the given region.
		sp.putMultiKv2Region("u@x.com", new String[][] { { "Camera", "photo:/sdcard/DCIM/Camera" },
				{ "Movies", "video:/sdcard/Movies" } });
		sp.putKv2Region("u@x.com", "isAutoUpImg", "true");

		assertEquals(new HashSet<String>(Arrays.asList("photo:/sdcard/DCIM/Camera", "video:/sdcard/Movies", "true")),
				new HashSet<String>(sp.Map2List(sp.geMultiKvOfRegion("u@x.com"))));
		// Object2boolean accepts a Boolean true or the string true; a missing value and other
		// strings such as yes give false.
		assertTrue(sp.Object2boolean(sp.getKvOfRegion("u@x.com", "isAutoUpImg")));
		assertTrue(sp.Object2boolean(Boolean.TRUE));
		assertFalse(sp.Object2boolean(sp.getKvOfRegion("u@x.com", "isAutoUpVideo")));
		assertFalse(sp.Object2boolean("yes"));
	}
}
