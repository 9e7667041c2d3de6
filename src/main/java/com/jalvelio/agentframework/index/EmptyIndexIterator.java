/*
 * Iterator that yields nothing and holds nothing to release, so close does no work.
 */
package com.jalvelio.agentframework.index;

import java.util.NoSuchElementException;

/**
 * An index iterator without elements.
 */
public class EmptyIndexIterator<T> implements IndexIterator<T> {

    public static <T> IndexIterator<T> empty() {
        return new EmptyIndexIterator<>();
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }

    /**
     * Throws because next never returns an element, so there is never a current one to remove.
     */
    @Override
    public void remove() {
        throw new IllegalStateException("No element to remove");
    }

    @Override
    public void close() {
        // holds no resources
    }
}
