/*
 * Opens a cache entry for delta patching. The cache's output stream is buffered and wrapped in a
 * DeltaBlockFootprintSink that hashes blocks with the shared transform. Unlike the binary variant,
 * no data-pack encoding or decoupled layers are added.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.patching.delta.Block;
import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;
import com.jalvelio.agentservice.backup.patching.delta.CacheSink;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockFootprintSink;
import com.jalvelio.util.invoke.constructs.Transform;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DeltaPatchNewCacheItem extends AbstractNewCacheItem {
    /**
     * Passed to every sink this item creates, one sink per createSink call.
     */
    private final Transform<Block, Hash> blockHashTransform;

    public DeltaPatchNewCacheItem(Logger logger, MessageBundle messageBundle, PayloadRetryCheck retryCheck, CacheTarget cacheTarget, Transform<Block, Hash> blockHashTransform) {
        super(logger, messageBundle, retryCheck, cacheTarget);

        this.blockHashTransform = blockHashTransform;
    }

    @Override
    protected OutputStream createOutputStream(CacheProduceHandle produceHandle) throws IOException {
        OutputStream outputStream = produceHandle.getOutputStream();
        // Buffering is the only layer on the cache handle's stream here.
        return new BufferedOutputStream(outputStream);
    }

    @Override
    protected CacheSink createSink(OutputStream outputStream) {
        return new DeltaBlockFootprintSink(outputStream, this.blockHashTransform);
    }
}
