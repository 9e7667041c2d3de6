/*
 * Hands out shared immutable empty collections from Collections, typed by the caller's type
 * arguments; adding to them throws UnsupportedOperationException.
 */
package com.jalvelio.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable empty collections. */
public final class Empty {

	private Empty() {
	}

	public static <T> List<T> getList() {
		return Collections.emptyList();
	}

	public static <T> Set<T> getSet() {
		return Collections.emptySet();
	}

	public static <K, V> Map<K, V> getMap() {
		return Collections.emptyMap();
	}
}
