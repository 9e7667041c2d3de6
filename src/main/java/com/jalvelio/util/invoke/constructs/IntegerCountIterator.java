/*
 * Passes another iterator's items, hasNext answers and removals straight through, counting each
 * item that next returns.
 */
package com.jalvelio.util.invoke.constructs;

import java.util.Iterator;

/** Passes the items of another iterator through and counts them. */
public class IntegerCountIterator<T> implements Iterator<T> {

	private final Iterator<T> source;
	private int count;

	public IntegerCountIterator(Iterator<T> source) {
		this.source = source;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public T next() {
		T item = source.next();
		// Counted only after source.next() returns, so a next that throws NoSuchElementException
		// leaves the count unchanged.
		count++;
		return item;
	}

	@Override
	public void remove() {
		source.remove();
	}

	public int getCount() {
		return count;
	}
}
