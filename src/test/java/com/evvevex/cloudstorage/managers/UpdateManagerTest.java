/*
 * Checks UpdateManager.isNewVersion, whose arguments are the server's version code and name
 * followed by the installed code and name.
 */
package com.evvevex.cloudstorage.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateManagerTest {

	@Test
	public void versionCodeDecidesWhenTheServerGivesOne() {
		assertTrue(UpdateManager.isNewVersion(2, "1.0", 1, "1.0"));
		assertFalse(UpdateManager.isNewVersion(1, "9.9", 1, "1.0"));
		// A lower server code loses even with a higher name.
		assertFalse(UpdateManager.isNewVersion(1, "2.0", 3, "1.0"));
	}

	@Test
	public void versionNamesCompareNumericallyPartByPart() {
		// A server code of 0 falls back to comparing names, numerically per part: 10 beats 9,
		// 1.0.0 equals 1.0, and an empty name is not newer.
		assertTrue(UpdateManager.isNewVersion(0, "1.10", 5, "1.9"));
		assertTrue(UpdateManager.isNewVersion(0, "1.0.1", 5, "1.0"));
		assertFalse(UpdateManager.isNewVersion(0, "1.0.0", 5, "1.0"));
		assertFalse(UpdateManager.isNewVersion(0, "1.2", 5, "1.10"));
		assertFalse(UpdateManager.isNewVersion(0, "", 5, "1.0"));
	}
}
