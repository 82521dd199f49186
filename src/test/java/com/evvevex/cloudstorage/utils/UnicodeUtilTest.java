/*
 * Checks that note text with Chinese characters, a backslash and quotes comes back unchanged after
 * UnicodeUtil's escaping, JSON encoding and unescaping.
 */
package com.evvevex.cloudstorage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnicodeUtilTest {

	@Test
	public void noteTextSurvivesEscapingAndJson() throws Exception {
		String text = "日记 a\\b \"quoted\"";

		// a note's content is stored escaped and read back with unicode2String
		JSONObject note = new JSONObject();
		note.put("content", UnicodeUtil.toUnicode(text));
		String sent = UnicodeUtil.chinaToUnicode(note.toString());

		// After chinaToUnicode, the whole JSON string is plain ASCII.
		assertTrue(sent.matches("\\p{ASCII}*"));
		assertEquals(text, UnicodeUtil.unicode2String(new JSONObject(sent).getString("content")));
		assertEquals("x\\u12 y", UnicodeUtil.unicode2String("x\\u12 y"));
	}
}
