/*
 * Keeps excluded paths in a sorted set; the array form joins names with '/', so {"C:", "Users"} is
 * looked up as "C:/Users" and must match that string when it was added.
 */
package com.jalvelio.agentservice.collector;

import java.util.Set;
import java.util.TreeSet;

import com.google.common.base.Joiner;

/**
 * The paths that a backup set excludes, as '/'-separated paths.
 */
public class SelectionPaths {

	private final Set<String> exclusions = new TreeSet<String>();

	public void addExclusion(String path) {
		exclusions.add(path);
	}

	public boolean containsExclusion(String path) {
		return exclusions.contains(path);
	}

	public boolean containsExclusion(String[] path) {
		return containsExclusion(Joiner.on('/').join(path));
	}
}
