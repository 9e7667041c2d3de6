package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.spcomms.TransferException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes one restored entry from a stream. Call finish after consumeStream, then getError, which
 * is 0 when no error was recorded.
 */
public interface HashEntryStreamConsumer {

    /**
     * @param in      the input stream that the entry data is in
     * @param entry   the entry to prepare the consuming for
     * @throws IOException
     * @throws InterruptedException
     * @throws TransferException
     */
    void consumeStream(InputStream in, ExtHashEntry entry)
            throws
            IOException,
            InterruptedException,
            TransferException;

    void finish();

    int getError();

    File getOutFile();
}
