package com.jalvelio.agentframework.backup.tx;

import com.jalvelio.agentframework.index.IndexException;

/** Walks the transmission list: per file to send its name hash (hex), resume position and size. */
public interface TxIteratorI
{
    boolean hasNext();

    String[] next();

    String getCurrentHexPathHash();

    long getCurrentResumePosition();

    long getCurrentSizeBytes();

    void close() throws IndexException;
}
