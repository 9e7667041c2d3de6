/*
 * Wraps an index iterator so that each element passes through a transform, while the inherited
 * transform iterator does the stepping.
 */
package com.jalvelio.agentframework.index;

import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.constructs.TransformIterator;

/**
 * Index iterator that converts each element of another index iterator.
 */
public class TransformIndexIterator<TIn, TOut> extends TransformIterator<TIn, TOut> implements IndexIterator<TOut> {
    /**
     * The source is kept here as well so that closing this iterator closes the wrapped index
     * iterator.
     */
    private final IndexIterator<TIn> source;

    public TransformIndexIterator(IndexIterator<TIn> source, Transform<TIn, TOut> transform) {
        super(source, transform);
        this.source = source;
    }

    @Override
    public void close() throws IndexException {
        source.close();
    }
}
