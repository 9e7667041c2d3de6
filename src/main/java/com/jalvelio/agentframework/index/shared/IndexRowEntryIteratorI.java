package com.jalvelio.agentframework.index.shared;

import com.jalvelio.agentframework.index.IndexException;

import java.util.Iterator;

/**
 * Iterator over {@link IndexRowEntryI} objects that holds resources until it is closed.
 */
public interface IndexRowEntryIteratorI extends Iterator<Object> {

    void close() throws IndexException;
}
