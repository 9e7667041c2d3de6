/*
 * A dotted version number, compared component by component: components made only of digits compare
 * as numbers and any other component compares as text.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

/**
 * Represents a version number (of BS XML).
 * 
 *
 */
class BackupSetVersion implements Comparable<BackupSetVersion>
{
	private final String[] components;
	
	private BackupSetVersion (String... components)
	{
		Preconditions.checkNotNull(components);
		Preconditions.checkArgument(components.length > 0);
		this.components = components;
	}
	
	@Override
	public int compareTo (BackupSetVersion other)
	{
		int len1 = this.components.length;
		int len2 = other.components.length;
		int minLen = Math.min(len1, len2);
		for (int k = 0; k < minLen; ++k) {
			String e1 = this.components[k];
			String e2 = other.components[k];
			int compResult = compareComponents(e1, e2);
			if (compResult != 0) {
				return compResult;
			}
		}
		// When all shared components are equal, the version with fewer components is lower, so 8
		// sorts before 8.0.
		return len1 - len2;
	}

	private static int compareComponents (String a, String b)
	{
		if (a.matches("\\d+") && b.matches("\\d+")) {
			// Drops leading zeros but keeps the last digit, so 007 and 7 both become 7, and 000
			// becomes 0.
			String x = a.replaceFirst("^0+(?=.)", "");
			String y = b.replaceFirst("^0+(?=.)", "");
			// A longer digit string is larger, and equal-length ones compare correctly as text, so
			// 10 beats 9 without parsing and long components cannot overflow.
			if (x.length() != y.length()) {
				return x.length() - y.length();
			}
			return x.compareTo(y);
		}
		// Mixed components compare as text, so 8a ranks above 10 because 8 follows 1.
		return a.compareTo(b);
	}

	@Override
	public String toString()
	{
		return Joiner.on(".").join(this.components);
	}

	
	public static BackupSetVersion parse (String version)
	{
		if (version == null || version.isEmpty())
			return new BackupSetVersion("0");
		
		Splitter splitter = Splitter.on(".").omitEmptyStrings();
		String[] components = Iterables.toArray(splitter.split(version), String.class);
		// Input made only of dots splits into nothing and becomes version 0, as do null and empty
		// input.
		if (components.length == 0) {
			return new BackupSetVersion("0");
		}

		return new BackupSetVersion(components);
	}
}
