/*
 * Maps each item of another iterator through the transform as it is taken, one call per next.
 * hasNext and remove go to the source, so remove drops the source item behind the last returned
 * value.
 */
package com.jalvelio.util.invoke.constructs;

import java.util.Iterator;

/** Iterates over the transformed values of another iterator. */
public class TransformIterator<TInput, TOutput> implements Iterator<TOutput> {

	private final Iterator<? extends TInput> source;
	private final Transform<? super TInput, ? extends TOutput> transform;

	public TransformIterator(Iterator<? extends TInput> source, Transform<? super TInput, ? extends TOutput> transform) {
		this.source = source;
		this.transform = transform;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public TOutput next() {
		return transform.transform(source.next());
	}

	@Override
	public void remove() {
		source.remove();
	}
}
