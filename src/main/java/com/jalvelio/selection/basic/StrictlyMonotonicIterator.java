package com.jalvelio.selection.basic;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**	Filtering iterator that only returns items in a strictly monotonic succession according to the used comparator.
 * <p>
 * Items that do not compare greater than the last returned item are skipped,
 * so no two returned items compare as equal.
 * <p>
 * For example:
 * 		{"cat", "Cat", "dog"} yields {"cat", "dog"} for a comparator that
 * 		treats "cat" and "Cat" as equal.
 * <p>
 * The iterator is lazy.
 * @param <T>		The type of objects being iterated.
 */
class StrictlyMonotonicIterator<T> implements Iterator<T> {

	/** the original iterator being filtered */
	private final Iterator<T> origin;
	/** the comparator used to order the elements from the origin sequentially */
	private final Comparator<T> comparator;

	/** most recently accepted item */
	private T seen;
	/** accepted item not yet returned */
	private T recent;


	public StrictlyMonotonicIterator(
			Iterator<T> origin,
			Comparator<T> comparator) {

		this.origin = origin;
		this.comparator = comparator;
	}

	@Override
	public boolean hasNext() {
		// Candidates that do not compare greater than the last accepted item are dropped. The loop
		// stops once one is buffered or origin runs out.
		while (this.recent == null && this.origin.hasNext()) {
			T candidate = this.origin.next();
			// Null seen means nothing has been accepted yet. Null recent marks an empty buffer, so
			// a null element is never returned.
			if (this.seen == null || this.comparator.compare(this.seen, candidate) < 0) {
				this.seen = candidate;
				this.recent = candidate;
			}
		}

		return this.recent != null;
	}

	@Override
	public T next() {
		// hasNext fills the buffer. Clearing recent lets the next call advance origin.
		if (this.hasNext()) {
			T result = this.recent;
			this.recent = null;
			return result;
		} else
			throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
