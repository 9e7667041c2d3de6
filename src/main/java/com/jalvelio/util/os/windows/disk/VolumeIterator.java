/*
 * Walks the system's volume names through a search handle, reading one name ahead: the constructor
 * fetches the first name and each next() hands out the held name and fetches the following one, so
 * hasNext() only checks for a held name.
 */
package com.jalvelio.util.os.windows.disk;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT.HANDLE;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the volumes of the system (FindFirstVolume / FindNextVolume). Close it after use.
 */
public class VolumeIterator implements Iterator<Volume>, Closeable {
	private static final int BUF = 260;

	private final char[] buffer = new char[BUF];
	private HANDLE handle;
	private String nextName;

	public VolumeIterator() {
		handle = Kernel32.INSTANCE.FindFirstVolume(buffer, BUF);
		if (WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
			// A failed first search leaves both handle and nextName null, giving an empty
			// iterator.
			handle = null;
		} else {
			nextName = Native.toString(buffer);
		}
	}

	@Override
	public boolean hasNext() {
		return nextName != null;
	}

	@Override
	public Volume next() {
		if (nextName == null) {
			throw new NoSuchElementException();
		}
		Volume v = new Volume(nextName);
		// When no further volume is found the held name becomes null, which ends the iteration.
		nextName = Kernel32.INSTANCE.FindNextVolume(handle, buffer, BUF) ? Native.toString(buffer) : null;
		return v;
	}

	@Override
	public void close() {
		if (handle != null) {
			Kernel32.INSTANCE.FindVolumeClose(handle);
			handle = null;
		}
		nextName = null;
	}
}
