/*
 * Wraps one native find search. The constructor starts it with FindFirstFile, keeps the handle and
 * throws IOException when the handle is -1. iterator passes the handle and the first result to
 * Win32FindNextIterator, and close releases the handle.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.disk.TreePathChildrenIterable;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;
import java.util.Iterator;

class Win32TreePathChildrenIterable implements TreePathChildrenIterable {

	private final Win32VolumeApi volumeApi;
	private final ResolveTreePathFunction resolveTreePathFunction;
	private final FindData findData;
	/**
	 * -1 marks no open search, so close does nothing the second time.
	 */
	private long handle = -1L;

	public Win32TreePathChildrenIterable(Win32VolumeApi volumeApi, String search, FIndexInfoLevels infoLevel, int additionalFlags, ResolveTreePathFunction resolveTreePathFunction) throws IOException {
		this.volumeApi = volumeApi;
		this.resolveTreePathFunction = resolveTreePathFunction;
		findData = new FindData();
		int errorCode = Win32Kernel.FindFirstFile(search, infoLevel.getValue(), additionalFlags, findData);
		handle = findData.getFindHandle();
		if (handle == -1L) {
			throw new IOException("find first failed; search= " + search + ", error code=" + errorCode);
		}
	}

	@Override
	public Iterator<ScanEntry> iterator() {
		// Iterators created from one instance share the same handle and FindData buffer.
		return new Win32FindNextIterator(volumeApi, resolveTreePathFunction, handle, findData);
	}

	@Override
	public void close() throws IOException {
		if (handle == -1L) return;
		// The field is cleared before FindClose, so a failed close is not attempted again.
		long h = handle;
		handle = -1L;
		int errorCode = Win32Kernel.FindClose(h);
		if (errorCode != 0) {
			throw new IOException("find close failed; error code=" + errorCode);
		}
	}
}
