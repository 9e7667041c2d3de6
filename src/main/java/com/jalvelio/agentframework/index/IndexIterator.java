package com.jalvelio.agentframework.index;

import java.util.Iterator;

/**
 * Iterator over index rows that holds resources until it is closed.
 */
public interface IndexIterator<T> extends Iterator<T> {

    void close() throws IndexException;
}
