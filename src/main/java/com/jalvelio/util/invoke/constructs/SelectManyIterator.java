/*
 * Flattens nested sequences: for each source value the transform gives an iterator, and all of its
 * items are returned before the next source value is taken. Source values are pulled only when the
 * current inner iterator runs dry.
 */
package com.jalvelio.util.invoke.constructs;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates over the items of the iterators that a transform gives for each source value, one after the other. */
public class SelectManyIterator<TInput, TOutput> implements Iterator<TOutput> {

	private final Iterator<? extends TInput> source;
	private final Transform<? super TInput, ? extends Iterator<? extends TOutput>> transform;
	private Iterator<? extends TOutput> current = Collections.emptyIterator();

	public SelectManyIterator(Iterator<? extends TInput> source,
			Transform<? super TInput, ? extends Iterator<? extends TOutput>> transform) {
		this.source = source;
		this.transform = transform;
	}

	@Override
	public boolean hasNext() {
		// Loops because an inner iterator may be empty. A null from the transform is skipped: the
		// used-up current iterator stays in place, so the loop moves on to the next source value.
		while (!current.hasNext()) {
			if (!source.hasNext()) {
				return false;
			}
			Iterator<? extends TOutput> next = transform.transform(source.next());
			if (next != null) {
				current = next;
			}
		}
		return true;
	}

	@Override
	public TOutput next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return current.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
