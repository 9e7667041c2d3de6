/*
 * Wraps a PayloadTarget so that entries from getEntryHandleFor and the payload returned by close
 * come back wrapped with this Throttling, letting their streams be slowed. Open, reconnect and the
 * reconnect-support query go straight to the delegate.
 */
package com.jalvelio.agentservice.throttling;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.payload.ConsumeablePayload;
import com.jalvelio.agentservice.backup.payload.PayloadEntry;
import com.jalvelio.agentservice.backup.payload.PayloadTarget;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;

/**
 * A decorated {@link PayloadTarget} whose entries and payloads read and write through the given {@link Throttling}.
 * @see ConsumeablePayload
 * @see SlowdownPayloadEntry
 */
public class SlowdownPayloadTarget implements PayloadTarget {

	private PayloadTarget delegate;
	private final Throttling throttling;
	
	public SlowdownPayloadTarget(PayloadTarget delegate, Throttling throttling) {
		if ( delegate == null ) {
			throw new ArgumentNullException("delegate");
		}
		if ( throttling == null ) {
			throw new ArgumentNullException("throttling");
		}

		this.delegate = delegate;
		this.throttling = throttling;
	}

	public void open() throws IOException {
		delegate.open();
	}

	public boolean isReconnectSupported() {
		return delegate.isReconnectSupported();
	}

	public void reconnect() throws IOException {
		delegate.reconnect();
	}

	public PayloadEntry getEntryHandleFor(IndexRowEntryI indexEntry) {
		return new SlowdownPayloadEntry(
			delegate.getEntryHandleFor(indexEntry),
			throttling
		);
	}

	public ConsumeablePayload close() throws IOException {
		// Same as close(false), so both close paths return a SlowdownConsumeablePayload.
		return close(false);
	}

	public ConsumeablePayload close(boolean force) throws IOException {
		return new SlowdownConsumeablePayload(
			delegate.close(force),
			throttling
		);
	}

	@Override
	public String toString() {
		// Reports the configured percentage even when Throttling leaves streams unwrapped, such as
		// with a zero delay or with background I/O already in use.
		return String.format(
			"Slowdown Payload Target on %d%% delegating to %s", throttling.getDelayPercentage(), delegate
		);
	}


}
