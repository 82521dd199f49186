/*
 * Checks that DESUtil.decrypt restores what encrypt produced, and that text it cannot decrypt
 * comes back unchanged.
 */
package com.evvevex.cloudstorage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DESUtilTest {

	@Test
	public void aPasswordComesBackFromItsEncryptedForm() throws Exception {
		// Accented and Chinese characters check that the text encoding survives the round trip.
		String plain = "pässwörd 密码 123";
		String encrypted = DESUtil.encrypt(plain);

		assertFalse(encrypted.contains("123"));
		assertEquals(plain, DESUtil.decrypt(encrypted));
	}

	@Test
	public void textThatWasNeverEncryptedIsShownAsItIs() throws Exception {
		assertEquals("plain pwd!", DESUtil.decrypt("plain pwd!"));
		// Valid Base64 that was never encrypted still comes back exactly as given.
		assertEquals("YWJjZA==", DESUtil.decrypt("YWJjZA=="));
	}
}
