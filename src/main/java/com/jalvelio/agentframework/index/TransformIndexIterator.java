package com.jalvelio.agentframework.index;

import com.jalvelio.util.invoke.constructs.Transform;

/**
 * Index iterator that converts each element of another index iterator.
 */
public class TransformIndexIterator<TIn, TOut> implements IndexIterator<TOut> {
    private final IndexIterator<TIn> source;
    private final Transform<TIn, TOut> transform;

    public TransformIndexIterator(IndexIterator<TIn> source, Transform<TIn, TOut> transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public TOut next() {
        return transform.transform(source.next());
    }

    @Override
    public void remove() {
        source.remove();
    }

    @Override
    public void close() throws IndexException {
        source.close();
    }
}
