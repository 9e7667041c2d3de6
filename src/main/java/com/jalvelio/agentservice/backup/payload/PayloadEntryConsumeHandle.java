/*
 * Read side of a payload entry: metadata, data size, availability, an input stream and file path,
 * and a release call that may delete the source.
 */
package com.jalvelio.agentservice.backup.payload;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface PayloadEntryConsumeHandle {

	IndexRowEntryI getMetaData();

	long getDataSize();
	boolean isAvailable();
	InputStream getInputStream() throws IOException;
	void release(boolean deleteSource);
	public File getPath();

}
