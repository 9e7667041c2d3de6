package com.jalvelio.agentframework.cache;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The local copies of backed up files, by index row entry.
 */
public interface FileCache {
	File getFootprintPath(IndexRowEntryI entry);

	InputStream getInputStream(IndexRowEntryI entry) throws IOException;

	boolean inCache(IndexRowEntryI entry);

	/**
	 * Removes the cached copy; the footprint is removed by removeFootprint.
	 */
	boolean remove(IndexRowEntryI entry);

	boolean removeFootprint(IndexRowEntryI entry);
}
