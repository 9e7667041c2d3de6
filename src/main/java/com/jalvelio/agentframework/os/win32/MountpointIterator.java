/*
 * Lists the mount points of a volume one at a time through the Windows volume mount point search.
 * The constructor fetches the first name and each next() returns the held name while reading one
 * ahead, so hasNext() only checks whether a name is held. The search handle is closed only when
 * the search runs out.
 */
package com.jalvelio.agentframework.os.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** The mount points of folders of a volume ("C:\"), as full paths. */
public class MountpointIterator implements Iterator<String> {

	private static final int MAX_PATH = 1024;

	private final String volume;

	private WinNT.HANDLE search;

	private String next;

	public MountpointIterator(String volume) throws IOException {
		// A trailing backslash is added so that "C:" and "C:\" both become "C:\", and a mount
		// point name "Data\" yields "C:\Data\".
		this.volume = volume.endsWith("\\") ? volume : volume + "\\";
		char[] name = new char[MAX_PATH];
		search = Kernel32.INSTANCE.FindFirstVolumeMountPoint(VolumeUtil.GetVolumeNameForVolumeMountPoint(this.volume), name,
				MAX_PATH);
		if (WinBase.INVALID_HANDLE_VALUE.equals(search)) {
			// With no handle and no name held, hasNext() is false from the start.
			search = null;
			int code = Kernel32.INSTANCE.GetLastError();
			// 18 ERROR_NO_MORE_FILES: the volume has no mount points; 5 ERROR_ACCESS_DENIED: none readable
			if (code != 18 && code != 5)
				throw Win32Calls.error("FindFirstVolumeMountPoint " + volume, code);
		} else {
			next = this.volume + Native.toString(name);
		}
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public String next() {
		if (next == null)
			throw new NoSuchElementException();
		String result = next;
		char[] name = new char[MAX_PATH];
		// Reads ahead now so that hasNext() can answer without a native call.
		if (Kernel32.INSTANCE.FindNextVolumeMountPoint(search, name, MAX_PATH)) {
			next = volume + Native.toString(name);
		} else {
			next = null;
			Kernel32.INSTANCE.FindVolumeMountPointClose(search);
			search = null;
		}
		return result;
	}
}
