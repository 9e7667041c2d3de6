/*
 * Presents an Iterable of one element type as an Iterable of another by wrapping each of its
 * iterators in a CastIterator.
 */
package com.jalvelio.selection.basic;

import java.util.Iterator;

class CastIterable<I, O> implements Iterable<O> {
	public CastIterable( final Iterable<I> iterable ){
		this.iterable = iterable;
	}
	/**
	 * Each call asks the source for a fresh iterator, so this view can be iterated more than once.
	 */
	@Override
	public Iterator<O> iterator() {
		return new CastIterator<I, O>( this.iterable.iterator() );
	}

	private final Iterable<I> iterable;
}
