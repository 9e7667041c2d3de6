package com.jalvelio.agentframework.index.fileconv;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the entries of a new index file.
 */
public interface IndexFileWriterI extends Closeable {

    void writeEntry(IndexRowEntryI entry) throws IOException;

    long getUncompressedIndexSize();

    @Override
    void close() throws IOException;
}
