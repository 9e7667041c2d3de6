/*
 * Returns its one item, which may be null, on the first next. After that it reports no more items
 * and throws NoSuchElementException.
 */
package com.jalvelio.util.invoke.itql;

import java.util.NoSuchElementException;

/** Iterates over one item. */
public class SingleItemIterator<T> extends NoRemoveIterator<T> {

	private final T item;
	private boolean done;

	public SingleItemIterator(T item) {
		this.item = item;
	}

	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public T next() {
		if (done) {
			throw new NoSuchElementException();
		}
		done = true;
		return item;
	}
}
