package com.jalvelio.agentframework.backup.tx;

import com.jalvelio.agentframework.index.IndexException;

/** Walks the error list of a transfer: the name hashes (hex) of the files the storage platform did not take. */
public interface ErrorListIteratorI
{
    boolean hasNext();

    /** @return the next row; its first column is the hash */
    String[] next();

    /** @return the hash of the current row */
    String getHash();

    void close() throws IndexException;
}
