/*
 * Wraps a PayloadEntry returned by SlowdownPayloadTarget.getEntryHandleFor, so its produce and
 * consume handles share one Throttling. Metadata and path come from the delegate unchanged.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;

/**
 * The return value of {@link SlowdownPayloadTarget#getEntryHandleFor(IndexRowEntryI)}, wrapping the relevant return value.
 * @see SlowdownPayloadTarget
 */
class SlowdownPayloadEntry implements PayloadEntry {

    private final PayloadEntry delegate;
    private final Throttling throttling;

    public SlowdownPayloadEntry(PayloadEntry delegate, Throttling throttling) {
        if ( delegate == null ) {
            throw new ArgumentNullException("delegate");
        }
        if ( throttling == null ) {
            throw new ArgumentNullException("throttling");
        }
        
        this.delegate = delegate;
        this.throttling = throttling;
    }

    public IndexRowEntryI getMetaData() {
        return delegate.getMetaData();
    }

    public PayloadEntryProduceHandle getProduceHandle() {
        // Writing side: the produce handle slows its output stream and, after endOutput(), wraps
        // the resulting consume handle as well.
        return new SlowdownPayloadProduceHandle(delegate.getProduceHandle(), throttling);
    }

    public File getPath() {
        return delegate.getPath();
    }

    public PayloadEntryConsumeHandle getConsumeHandle() {
        // Reading side: builds a fresh wrapper around the delegate's consume handle on each call,
        // so no handle state is kept here.
        return new SlowdownPayloadConsumeHandle(delegate.getConsumeHandle(), throttling);
    }

}
