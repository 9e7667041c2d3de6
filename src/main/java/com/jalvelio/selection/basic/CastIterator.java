package com.jalvelio.selection.basic;

import java.util.Iterator;

/**
 * Iterator presenting the elements of another iterator as a (known) subtype.
 */
class CastIterator<I, O> implements Iterator<O> {

	private final Iterator<I> iterator;

	public CastIterator(final Iterator<I> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return this.iterator.hasNext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public O next() {
		return (O) this.iterator.next();
	}

	@Override
	public void remove() {
		this.iterator.remove();
	}
}
