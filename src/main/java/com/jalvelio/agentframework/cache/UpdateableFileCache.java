package com.jalvelio.agentframework.cache;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.File;
import java.io.IOException;

/**
 * A file cache that the cache updater fills after a backup.
 */
public interface UpdateableFileCache extends FileCache {
	void updateEntry(IndexRowEntryI entry, File file) throws IOException;

	/**
	 * Takes a file name instead of an index row entry.
	 */
	void updateEntry(String fileName, File file, boolean decrypt) throws IOException;
}
