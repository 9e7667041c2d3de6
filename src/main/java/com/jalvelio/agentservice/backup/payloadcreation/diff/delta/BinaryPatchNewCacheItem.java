/*
 * Opens a cache entry for the new asset in binary patching and hands its blocks to a
 * BinaryPatchCacheSink. createOutputStream builds a stream chain on the cache produce handle: the
 * bytes written are data-pack encoded, with a decoupled stream layer on each side of the encoder.
 * createSink wraps whatever stream it is given.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilder;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.patching.delta.BinaryPatchCacheSink;
import com.jalvelio.agentservice.backup.patching.delta.CacheProduceHandle;
import com.jalvelio.agentservice.backup.patching.delta.CacheSink;
import com.jalvelio.agentservice.backup.patching.delta.CacheTarget;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.IOException;
import java.io.OutputStream;

public class BinaryPatchNewCacheItem extends AbstractNewCacheItem {
    /**
     * Asset size in bytes, passed to both decoupled stream layers.
     */
    private final long expectedSize;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final DataPackStreamBuilder outputDataPackStreamBuilder;

    public BinaryPatchNewCacheItem(Logger logger, MessageBundle messageBundle, PayloadRetryCheck retryCheck, CacheTarget cacheTarget, long expectedSize, DecoupledStreamProvider decoupledStreamProvider, DataPackStreamBuilder outputDataPackStreamBuilder) {
        super(logger, messageBundle, retryCheck, cacheTarget);
        this.expectedSize = expectedSize;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.outputDataPackStreamBuilder = outputDataPackStreamBuilder;
    }

    @Override
    protected OutputStream createOutputStream(CacheProduceHandle produceHandle) throws IOException {
        OutputStream outputStream = produceHandle.getOutputStream();
        // Inner decoupled layer, between the data-pack encoder and the cache handle's stream.
        outputStream = this.decoupledStreamProvider.getStream(this.expectedSize, outputStream);
        outputStream = this.outputDataPackStreamBuilder.getStream(outputStream);
        // A write to the returned stream passes through the outer decoupled layer, then the
        // data-pack encoder, then the inner decoupled layer, and then the cache stream, so callers
        // write plain asset bytes.
        return this.decoupledStreamProvider.getStream(this.expectedSize, outputStream);
    }

    @Override
    protected CacheSink createSink(OutputStream outputStream) {
        return new BinaryPatchCacheSink(outputStream);
    }
}
