/*
 * Checks StringUtil's helpers under Robolectric: byte counts turned into unit strings,
 * percent-encoding of paths and file names, result codes for folder names, and the spelled-out
 * letters of Chinese names.
 */
package com.evvevex.cloudstorage.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilTest {

	@Test
	public void sizesShowInTheLargestUnitThatKeepsThemAtOneOrMore() {
		assertEquals("0B", StringUtil.getSuitByteUnit(0));
		// Zero and negative sizes both print as 0B, with no decimals.
		assertEquals("0B", StringUtil.getSuitByteUnit(-5));
		assertEquals("1023B", StringUtil.getSuitByteUnit(1023));
		// At 1024 the value moves up to KB and gains two decimals; 1536 / 1024 = 1.5 gives 1.50KB.
		assertEquals("1.00KB", StringUtil.getSuitByteUnit(1024));
		assertEquals("1.50KB", StringUtil.getSuitByteUnit(1536));
		assertEquals("5.00MB", StringUtil.getSuitByteUnit(5L * 1024 * 1024));
		// 3 * 512 MiB is 1.5 GiB, so the result is 1.50GB.
		assertEquals("1.50GB", StringUtil.getSuitByteUnit(3L * 512 * 1024 * 1024));
		// TB is the largest unit, so 2048 TB stays in TB rather than moving to a larger unit.
		assertEquals("2048.00TB", StringUtil.getSuitByteUnit(2048L * 1024 * 1024 * 1024 * 1024));
	}

	@Test
	public void pathsAreEncodedButKeepTheirSlashes() {
		assertEquals("/my%20docs/%E6%97%A5%E8%AE%B0.txt", StringUtil.getEncodeStr("/my docs/日记.txt"));
		// The scheme, host and port separators stay as written while & in the path is escaped;
		// getFileNameEncodeStr below escapes the slash too.
		assertEquals("http://127.0.0.1:8080/a%26b", StringUtil.getEncodeStr("http://127.0.0.1:8080/a&b"));
		assertEquals("a%2Fb%20c", StringUtil.getFileNameEncodeStr("a/b c"));
	}

	@Test
	public void folderNamesAreCheckedForLengthAndForbiddenCharacters() {
		// 0 means accepted, -1 a forbidden character or name such as "..", and -2 a name that is
		// too long, as 256 characters is.
		assertEquals(0, StringUtil.isSuitFolderName("Photos 2024"));
		assertEquals(-1, StringUtil.isSuitFolderName("a/b"));
		assertEquals(-1, StringUtil.isSuitFolderName("what?"));
		assertEquals(-1, StringUtil.isSuitFolderName(".."));
		assertEquals(-2, StringUtil.isSuitFolderName(new String(new char[256]).replace('\0', 'x')));
	}

	@Test
	public void chineseNamesSortByTheirSpelling() {
		// ASCII letters are kept, and each Chinese character is replaced by the first letter of
		// its spelling.
		assertEquals("zsabc", StringUtil.cn2FirstSpell("张三abc"));
		assertEquals("zhangsan", StringUtil.cn2Spell("张三"));
	}
}
