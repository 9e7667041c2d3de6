/*
 * Base for read-only iterators: subclasses supply hasNext and next, and remove always throws
 * UnsupportedOperationException.
 */
package com.jalvelio.util.invoke.itql;

import java.util.Iterator;

/** Base of read-only iterators. */
public abstract class NoRemoveIterator<T> implements Iterator<T> {

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
}
