/*
 * Turns the callback-driven raw EFS import into a push stream. Bytes written here go into a pipe,
 * and a daemon thread runs WriteEncryptedFileRaw, whose callback pulls each chunk from the pipe's
 * read end. close ends the pipe, waits for the import to finish and throws any error it recorded.
 */
package com.jalvelio.agentframework.os.win32;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Writes an EFS-encrypted file from its raw form (as {@link EncryptedFileInputStream} read it) through
 * WriteEncryptedFileRaw, which runs in a thread of its own fed by this stream.
 */
public class EncryptedFileOutputStream extends FilterOutputStream {

	private static final int CREATE_FOR_IMPORT = 1;

	private final Thread importer;

	private volatile IOException failure;

	public EncryptedFileOutputStream(File file) throws IOException {
		super(new PipedOutputStream());
		PipedInputStream source = new PipedInputStream((PipedOutputStream) out, 64 * 1024);
		PointerByReference context = new PointerByReference();
		Win32Calls.check("OpenEncryptedFileRaw " + file, Advapi32.INSTANCE.OpenEncryptedFileRaw(file.getAbsolutePath(),
				new WinDef.ULONG(CREATE_FOR_IMPORT), context));
		importer = new Thread(() -> importRaw(file, context.getValue(), source), "EFS import " + file.getName());
		importer.setDaemon(true);
		importer.start();
	}

	private void importRaw(File file, Pointer context, PipedInputStream source) {
		WinBase.FE_IMPORT_FUNC callback = (data, callbackContext, length) -> {
			try {
				byte[] buffer = new byte[length.getValue().intValue()];
				// Math.max turns the pipe's end (-1) into 0 bytes, and reporting a length of 0
				// tells the import that the data is done.
				int n = Math.max(source.read(buffer), 0);
				data.write(0, buffer, 0, n);
				length.setValue(new WinDef.ULONG(n));
				return new WinDef.DWORD(0);
			} catch (IOException x) {
				// A failed pipe read cancels the import with the same code the input stream uses.
				return new WinDef.DWORD(1223);
			}
		};
		try {
			int rc = Advapi32.INSTANCE.WriteEncryptedFileRaw(callback, null, context);
			if (rc != 0)
				failure = Win32Calls.error("WriteEncryptedFileRaw " + file, rc);
		} finally {
			Advapi32.INSTANCE.CloseEncryptedFileRaw(context);
			try {
				source.close();
			} catch (IOException x) {
				failure = x;
			}
		}
	}

	/**
	 * Writes the whole range to the pipe at once, instead of FilterOutputStream's default of one
	 * byte at a time.
	 */
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		// Closing flushes and closes the pipe's write end, which the importer sees as the end of
		// the data; only after that can the join below return.
		super.close();
		try {
			importer.join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
		if (failure != null)
			throw failure;
	}
}
