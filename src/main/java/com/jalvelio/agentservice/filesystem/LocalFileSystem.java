/*
 * Gives each file the plain java.io operations. The sized output stream pre-allocates the file
 * through a RandomAccessFile and trims it on close to what was actually written.
 */
package com.jalvelio.agentservice.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/** The local disk. */
public class LocalFileSystem implements FileSystem {

	@Override
	public FileInfo getFileInfo(final File file) {
		return new FileInfo() {
			@Override
			public boolean exists() {
				return file.exists();
			}

			@Override
			public boolean delete() {
				return file.delete();
			}

			@Override
			public long size() {
				return file.length();
			}

			@Override
			public OutputStream newOutputStream() throws IOException {
				return new FileOutputStream(file);
			}

			@Override
			public OutputStream newOutputStream(long expectedSize) throws IOException {
				final RandomAccessFile raf = new RandomAccessFile(file, "rw");
				// Pre-sizes the file, which also cuts an existing longer file; writes through the
				// channel advance the same file pointer that close reads.
				raf.setLength(expectedSize);
				return new java.io.FilterOutputStream(Channels.newOutputStream(raf.getChannel())) {
					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// Passes the whole array through at once instead of FilterOutputStream's
						// byte-by-byte default.
						out.write(b, off, len);
					}

					@Override
					public void close() throws IOException {
						try {
							// Truncates the file to the bytes written: expecting 1000 bytes and
							// writing 600 leaves a 600-byte file.
							raf.setLength(raf.getFilePointer());
						} finally {
							raf.close();
						}
					}
				};
			}
		};
	}
}
