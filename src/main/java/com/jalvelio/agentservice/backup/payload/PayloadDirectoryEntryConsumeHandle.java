/*
 * Consume handle for a directory entry, which carries metadata but no data: its size is 0, it is
 * never available, it has no path and release does nothing.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PayloadDirectoryEntryConsumeHandle implements PayloadEntryConsumeHandle {

	private final IndexRowEntryI metaData;

	public PayloadDirectoryEntryConsumeHandle(IndexRowEntryI metaData) {
		this.metaData = metaData;
	}

	@Override
	public IndexRowEntryI getMetaData() {
		return metaData;
	}

	@Override
	public long getDataSize() {
		return 0;
	}

	@Override
	public boolean isAvailable() {
		// Callers that check isAvailable first never reach getInputStream, which always throws.
		return false;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		throw new UnsupportedOperationException("Directories can't be read.");
	}

	@Override
	public void release(boolean deleteSource) {
	}

	@Override
	public File getPath() {
		return null;
	}

}
