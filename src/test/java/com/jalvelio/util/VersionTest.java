/*
 * Versions compare part by part as numbers, and the name takes no part in the order. toString
 * gives the name, then the dotted parts.
 */
package com.jalvelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void versionsCompareNumberByNumberIgnoringTheName() {
		VersionI v5200 = Version.valueOf("Agent", 5, 2, 0, 0);

		// 2 is less than 10 as a number, though "2" sorts after "10" as text.
		assertTrue(v5200.compareTo(Version.valueOf("Agent", 5, 10, 0, 0)) < 0);
		assertTrue(v5200.compareTo(Version.valueOf("Agent", 5, 1, 9, 99)) > 0);
		assertTrue(v5200.compareTo(Version.valueOf("Agent", 5, 2, 0, 1)) < 0);
		assertEquals(0, v5200.compareTo(Version.valueOf("Other", 5, 2, 0, 0)));
		assertEquals("Agent 5.2.0.0", v5200.toString());
	}
}
