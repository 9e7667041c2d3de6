/*
 * Decorates a ConsumeablePayload so each consume handle it hands out reads through a Throttling,
 * while cleanup passes through untouched. SlowdownPayloadTarget.close creates these by wrapping
 * the delegate's close result.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;

/**
 * The return value of {@link SlowdownPayloadTarget#close()} and friends, wrapping the relevant return value.
 * @see SlowdownPayloadTarget
 * @see SlowdownPayloadEntry
 */
class SlowdownConsumeablePayload implements ConsumeablePayload {

    private final ConsumeablePayload delegate;
    private final Throttling throttling;

    public SlowdownConsumeablePayload(ConsumeablePayload delegate, Throttling throttling) {
        // Checked up front, so a null delegate or throttling fails at construction rather than on
        // first use.
        if ( delegate == null ) {
            throw new ArgumentNullException("delegate");
        }
        if ( throttling == null ) {
            throw new ArgumentNullException("throttling");
        }
        
        this.delegate = delegate;
        this.throttling = throttling;
    }

    public long cleanup(Progress progress) throws IOException {
        return delegate.cleanup(progress);
    }

    public PayloadEntryConsumeHandle getEntryConsumeHandle(IndexRowEntryI indexEntry) {
        // A new wrapper is built on each call. Whether its stream is actually slowed is decided
        // later by Throttling.throttleInputIfApplicable().
        return new SlowdownPayloadConsumeHandle(
            delegate.getEntryConsumeHandle(indexEntry),
            throttling
        );
    }

}
