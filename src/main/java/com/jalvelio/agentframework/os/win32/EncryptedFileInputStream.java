/*
 * Turns the callback-driven raw EFS export into a pull stream. The constructor opens the file for
 * raw export and starts a daemon thread running ReadEncryptedFileRaw, whose callback writes each
 * chunk into a pipe whose read end this stream wraps. An export error is kept in a volatile field,
 * and read throws it once the pipe reaches its end.
 */
package com.jalvelio.agentframework.os.win32;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Reads an EFS-encrypted file in its raw (still encrypted) form, as ReadEncryptedFileRaw exports it; the export
 * runs in a thread of its own that feeds this stream.
 */
public class EncryptedFileInputStream extends FilterInputStream {

	private static final int ERROR_CANCELLED = 1223;

	private final Thread exporter;

	private volatile IOException failure;

	public EncryptedFileInputStream(File file) throws IOException {
		// The pipe buffers up to 64 KiB; beyond that the export thread blocks in its write until
		// the reader catches up.
		super(new PipedInputStream(64 * 1024));
		PipedOutputStream sink = new PipedOutputStream((PipedInputStream) in);
		PointerByReference context = new PointerByReference();
		Win32Calls.check("OpenEncryptedFileRaw " + file,
				Advapi32.INSTANCE.OpenEncryptedFileRaw(file.getAbsolutePath(), new WinDef.ULONG(0), context));
		exporter = new Thread(() -> export(file, context.getValue(), sink), "EFS export " + file.getName());
		exporter.setDaemon(true);
		exporter.start();
	}

	private void export(File file, Pointer context, PipedOutputStream sink) {
		WinBase.FE_EXPORT_FUNC callback = (data, callbackContext, length) -> {
			try {
				sink.write(data.getByteArray(0, length.intValue()));
				return new WinDef.DWORD(0);
			} catch (IOException x) {
				return new WinDef.DWORD(ERROR_CANCELLED);
			}
		};
		try {
			int rc = Advapi32.INSTANCE.ReadEncryptedFileRaw(callback, null, context);
			if (rc != 0 && rc != ERROR_CANCELLED)
				failure = Win32Calls.error("ReadEncryptedFileRaw " + file, rc);
		} finally {
			Advapi32.INSTANCE.CloseEncryptedFileRaw(context);
			try {
				// failure is set before the pipe closes, so a reader that reaches the end also
				// sees any error.
				sink.close();
			} catch (IOException x) {
				failure = x;
			}
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b < 0 && failure != null)
			throw failure;
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = super.read(buffer, offset, length);
		if (n < 0 && failure != null)
			throw failure;
		return n;
	}

	@Override
	public void close() throws IOException {
		super.close();
		try {
			// Closing the read end makes the exporter's next write fail and cancel the export, so
			// this join waits for that and for the raw context to close.
			exporter.join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
}
