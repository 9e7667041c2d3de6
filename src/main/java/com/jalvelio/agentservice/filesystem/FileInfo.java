package com.jalvelio.agentservice.filesystem;

import java.io.IOException;
import java.io.OutputStream;

/** A file of a {@link FileSystem}. */
public interface FileInfo {

	boolean exists();

	boolean delete();

	/** @return the length in bytes */
	long size();

	/** A new stream replacing the file's content. */
	OutputStream newOutputStream() throws IOException;

	/** A new stream replacing the file's content, with the space for the expected size reserved up front. */
	OutputStream newOutputStream(long expectedSize) throws IOException;
}
