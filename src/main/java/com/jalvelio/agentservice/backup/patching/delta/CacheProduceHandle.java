/*
 * Gives an output stream for cache data, then either cancels or commits with footprint and
 * new-data sizes.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A handle that implements cache production scenario.
 *
 */
public interface CacheProduceHandle {
    OutputStream getOutputStream() throws IOException;
    void cancel() throws InterruptedException;
    void commit(long footprintsSize, long newDataSize) throws IOException;
}
