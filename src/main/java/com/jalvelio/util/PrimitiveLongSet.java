package com.jalvelio.util;

import java.util.Arrays;
import java.util.Collection;

/** An immutable set of longs kept as a sorted array. */
public class PrimitiveLongSet {

	private final long[] values;

	public PrimitiveLongSet(Collection<Long> values) {
		long[] a = new long[values.size()];
		int i = 0;
		for (Long v : values) {
			a[i++] = v;
		}
		Arrays.sort(a);
		this.values = a;
	}

	public boolean contains(long value) {
		return Arrays.binarySearch(values, value) >= 0;
	}
}
