/*
 * A payload ready to be read back: it hands out a consume handle per metadata row, and cleanup
 * takes a progress reporter and returns a long.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;

public interface ConsumeablePayload {

	public long cleanup(Progress reporter) throws IOException;

	public PayloadEntryConsumeHandle getEntryConsumeHandle(IndexRowEntryI metaData);

}
