package com.jalvelio.agentframework.index.shared;

import com.jalvelio.agentframework.index.IndexException;

import java.util.Iterator;

/**
 * Iterator over index items that holds resources until it is closed.
 */
public interface IndexIteratorI<T> extends Iterator<T> {

    void close() throws IndexException;
}
