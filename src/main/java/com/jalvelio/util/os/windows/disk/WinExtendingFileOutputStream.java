package com.jalvelio.util.os.windows.disk;

import com.jalvelio.util.os.OperatingSystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File output that reserves the expected size up front on Windows, so NTFS can place the file in one piece; the
 * file is cut to the bytes written on close.
 */
public final class WinExtendingFileOutputStream extends OutputStream {
	private final RandomAccessFile file;

	private WinExtendingFileOutputStream(String path, long expectedSize) throws IOException {
		file = new RandomAccessFile(path, "rw");
		try {
			file.setLength(expectedSize);
		} catch (IOException e) {
			file.close();
			throw e;
		}
	}

	/**
	 * @return a pre-extending stream on Windows when a size is known, else a plain file stream
	 */
	public static OutputStream tryCreate(String path, long expectedSize) throws IOException {
		if (OperatingSystem.isWindows() && expectedSize > 0) {
			return new WinExtendingFileOutputStream(path, expectedSize);
		}
		return new FileOutputStream(path);
	}

	@Override
	public void write(int b) throws IOException {
		file.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		try {
			file.setLength(file.getFilePointer());
		} finally {
			file.close();
		}
	}
}
