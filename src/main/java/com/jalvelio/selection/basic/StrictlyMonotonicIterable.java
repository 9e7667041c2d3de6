package com.jalvelio.selection.basic;

import java.util.Comparator;
import java.util.Iterator;

/**	Iterable view that only returns the items of another iterable in a strictly monotonic succession
 * according to the used comparator (see {@link StrictlyMonotonicIterator}).
 * @param <T>		The type of objects being iterated.
 */
class StrictlyMonotonicIterable<T> implements Iterable<T> {

	private final Iterable<T> origin;
	private final Comparator<T> comparator;

	public StrictlyMonotonicIterable(Iterable<T> origin, Comparator<T> comparator) {
		this.origin = origin;
		this.comparator = comparator;
	}

	@Override
	public Iterator<T> iterator() {
		return new StrictlyMonotonicIterator<T>(this.origin.iterator(), this.comparator);
	}
}
