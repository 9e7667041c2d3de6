package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.util.stream.CounterInputStream;

/**
 * Writes the new asset into the cache while it is read through newCounterInputStream, then passes
 * the cache sink on to nextConsumer.
 */
public interface NewCacheItem {
    /**
     * Write the new file into the cache.
     *
     * @param payloadEntry Payload entry for the asset at hand.
     * @param size Size of the asset being written into the cache.
     * @param newCounterInputStream Input stream to be read during the write.
     * @param nextConsumer Next consumer to be invoked with the sink of the cache.
     * @return The handle reference.
     */
    Result<PayloadEntryConsumeHandle, ChangeError> write(PayloadEntry payloadEntry, long size, CounterInputStream newCounterInputStream, CacheItemConsumer nextConsumer) throws RetryableException, InterruptedException;
}
