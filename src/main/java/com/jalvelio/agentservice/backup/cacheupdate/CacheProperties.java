/*
 * Writes a cache.properties file holding a version number and a timestamp. The timestamp is taken
 * from the file's own modification time, so the file's content and its metadata agree.
 * Initialization is one-time, and the timestamp can only be read after it.
 */
package com.jalvelio.agentservice.backup.cacheupdate;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

class CacheProperties {
	private static final int CacheVersion = 1;

	private final File cacheDir;
	private boolean initialized;
	private long timestamp;

	CacheProperties(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public void initialize() throws IOException {
		if(initialized) throw new IllegalStateException("initialize may only be called once");

		File file = new File(cacheDir, "cache.properties");
		// Touching creates the file or updates its time, so the timestamp comes from the file
		// system's clock.
		FileUtils.touch(file);
		timestamp = file.lastModified();
		String cachePropertiesText = getCachePropertiesText(timestamp);
		FileUtils.writeStringToFile(file, cachePropertiesText, "UTF8");
		// Writing the text moves the modification time forward, so it is set back to the value
		// recorded inside the file.
		if(!file.setLastModified(timestamp)) {
			throw new IOException("Unable to update the last modification time for " + file);
		}
		initialized = true;
	}

	private String getCachePropertiesText(long timestamp) {
		StringBuilder properties = new StringBuilder();
		properties.append("cache.version=");
		properties.append(CacheVersion);
		properties.append(SystemUtils.LINE_SEPARATOR);
		properties.append("cache.timestamp=");
		properties.append(timestamp);
		properties.append(SystemUtils.LINE_SEPARATOR);
		return properties.toString();
	}

	/**
	 * Throws IllegalStateException if initialize has not completed successfully.
	 */
	public long getTimestamp() {
		if(!initialized) {
			throw new IllegalStateException("not yet initialized");
		}
		return timestamp;
	}
}
