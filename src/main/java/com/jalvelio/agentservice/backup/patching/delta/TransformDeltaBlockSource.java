/*
 * Wraps a block source so each element is converted on demand: hasNext passes straight through,
 * and next pulls one input and runs the transform on it.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.constructs.Transform;

import java.io.IOException;

public class TransformDeltaBlockSource<TInput, TOutput> implements DeltaBlockSource<TOutput> {
	private final DeltaBlockSource<TInput> source;
	private final Transform<TInput, TOutput> transform;

	public TransformDeltaBlockSource(DeltaBlockSource<TInput> source, Transform<TInput, TOutput> transform) {
		if (null == source) {
			throw new ArgumentNullException("source");
		}
		if (null == transform) {
			throw new ArgumentNullException("transform");
		}
		this.source = source;
		this.transform = transform;
	}

	@Override
	public boolean hasNext() throws IOException {
		return source.hasNext();
	}

	@Override
	public TOutput next() throws IOException {
		// Nothing is buffered, so the transform runs once per next call and any IOException from
		// the source propagates unchanged.
		return transform.transform(source.next());
	}

}
