/*
 * Base for payload entries that holds the required metadata row, rejecting null at construction
 * and returning it from getMetaData; subclasses supply the produce and consume handles and the
 * path.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.util.exceptions.ArgumentNullException;

public abstract class AbstractPayloadEntry implements PayloadEntry {
	protected final IndexRowEntryI metaData;
	protected AbstractPayloadEntry(IndexRowEntryI metaData) {
		if (metaData == null) {
			throw new ArgumentNullException("metaData");
		}
		this.metaData = metaData;
	}
	@Override
	public IndexRowEntryI getMetaData() {
		return metaData;
	}
}
