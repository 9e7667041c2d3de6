package com.jalvelio.agentframework.index.shared;

/**
 * An {@link IndexIteratorI} without elements.
 */
public class EmptyIndexIterator<T> extends com.jalvelio.agentframework.index.EmptyIndexIterator<T>
        implements IndexIteratorI<T> {
}
