/*
 * Destination for a payload run: it is opened, may support reconnecting, gives an entry per
 * metadata row, and on close, optionally marked cancelled, returns the payload for consumption.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.IOException;

public interface PayloadTarget {
	void open() throws IOException;
	boolean isReconnectSupported();
	void reconnect() throws IOException;
	PayloadEntry getEntryHandleFor(IndexRowEntryI metaData);
	ConsumeablePayload close() throws IOException;
	ConsumeablePayload close(boolean cancelled) throws IOException;
}
