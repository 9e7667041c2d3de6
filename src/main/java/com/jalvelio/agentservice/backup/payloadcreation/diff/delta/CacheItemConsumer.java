/*
 * Declares the step that runs once a cache entry is open: it receives the cache's sink and returns
 * either a payload consume handle or a change error, and it can throw to ask for a retry.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.patching.delta.CacheSink;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;

public interface CacheItemConsumer {
    /**
     *
     * @param cacheSink Sink of the cache.
     * @return The handle reference.
     */
    Result<PayloadEntryConsumeHandle, ChangeError> consume(CacheSink cacheSink) throws RetryableException, InterruptedException;
}
