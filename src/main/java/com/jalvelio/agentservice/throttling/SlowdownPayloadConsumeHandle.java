/*
 * Passes each PayloadEntryConsumeHandle call straight to its delegate, except getInputStream(),
 * whose stream goes through Throttling and may be slowed. SlowdownConsumeablePayload,
 * SlowdownPayloadEntry and SlowdownPayloadProduceHandle.endOutput create these handles, so consume
 * handles reached through the slowdown wrappers read this way.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a {@link PayloadEntryConsumeHandle}, throttling its input stream.
 * @see SlowdownInputStream
 */
class SlowdownPayloadConsumeHandle implements PayloadEntryConsumeHandle {

    private final PayloadEntryConsumeHandle delegate;
    private final Throttling throttling;

    public SlowdownPayloadConsumeHandle(PayloadEntryConsumeHandle delegate, Throttling throttling) {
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

    public long getDataSize() {
        return delegate.getDataSize();
    }

    public boolean isAvailable() {
        return delegate.isAvailable();
    }

    public InputStream getInputStream() throws IOException {
        // The delegate's stream is fetched on each call and wrapped only when
        // Throttling.isCustomThrottling() is true; otherwise the same stream object comes back.
        return throttling.throttleInputIfApplicable( delegate.getInputStream() );
    }

    public void release(boolean force) {
        delegate.release(force);
    }

    public File getPath() {
        return delegate.getPath();
    }

}
