/*
 * Wraps a PayloadEntryProduceHandle so the output stream it gives out is slowed by Throttling, and
 * the consume handle returned by endOutput() reads through the same Throttling. beginOutput,
 * isDataZero and cancelOutput go to the delegate unchanged, so the call order among them is
 * whatever the delegate requires.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payload.PayloadEntryInvalidStateException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.CounterOutputStream;

import java.io.IOException;

/**
 * The return value of {@link SlowdownPayloadEntry#getProduceHandle()}, wrapping the relevant return value.
 * @see SlowdownPayloadTarget
 */
class SlowdownPayloadProduceHandle implements PayloadEntryProduceHandle {

    private final PayloadEntryProduceHandle delegate;
    private final Throttling throttling;

    public SlowdownPayloadProduceHandle(PayloadEntryProduceHandle delegate, Throttling throttling) {
        if ( delegate == null ) {
            throw new ArgumentNullException("delegate");
        }
        if ( throttling == null ) {
            throw new ArgumentNullException("throttling");
        }
        
        this.delegate = delegate;
        this.throttling = throttling;
    }

    public void beginOutput() throws IOException {
        delegate.beginOutput();
    }

    public CounterOutputStream getOutputStream() throws IOException {
        // The delegate's CounterOutputStream stays innermost. When throttling applies, the
        // slowdown layer sits between it and the new CounterOutputStream the caller receives. Each
        // call builds new wrappers.
        return new CounterOutputStream(
            throttling.throttleOutputIfApplicable(
                delegate.getOutputStream()
            )
        );
    }

    public boolean isDataZero() {
        return delegate.isDataZero();
    }

    public PayloadEntryConsumeHandle endOutput() throws InterruptedException, PayloadEntryInvalidStateException {
        // The delegate's endOutput() runs first; if it throws, no wrapper is created.
        return new SlowdownPayloadConsumeHandle(
            delegate.endOutput(),
            throttling
        );
    }

    public void cancelOutput() throws InterruptedException, PayloadEntryInvalidStateException {
        delegate.cancelOutput();
    }

}
