/*
 * Walks a native directory search and yields one scan entry per found name. The constructor
 * converts the entry already held in findData, and each hasNext call asks FindNextFile to
 * overwrite that same FindData until an entry converts to non-null. Reparse points become
 * junction, mount, symlink or error entries after their buffer is read through Win32VolumeApi;
 * directories become nodes and files become items. Any native error ends iteration for good.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanJunction;
import com.jalvelio.scan.ScanMount;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanSymLink;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Win32FindNextIterator implements Iterator<ScanEntry> {
	private static final Logger log = LoggerFactory.getLogger(Win32FindNextIterator.class);

	private final Win32VolumeApi volumeApi;
	private final ResolveTreePathFunction resolveTreePathFunction;
	private final long handle;
	private final FindData findData;
	private ScanEntry next;
	private boolean canFindMore = true;

	Win32FindNextIterator(Win32VolumeApi volumeApi, ResolveTreePathFunction resolveTreePathFunction, long handle, FindData findData) {
		this.volumeApi = volumeApi;
		this.resolveTreePathFunction = resolveTreePathFunction;
		this.findData = findData;
		this.handle = handle;
		// The first entry may be null, for example when findData holds ".", and hasNext then moves
		// straight on to FindNextFile.
		this.next = convertFindDataToEntry(findData);
	}

	private ScanEntry convertFindDataToEntry(FindData findData) {
		// Reparse points are tested before isDirectory, so an entry with both bits set is reported
		// as a link, not as a plain node.
		if (findData.isReparsePoint()) {
			// The mount-point tag covers both volume mounts and junctions; the substitute name in
			// the reparse buffer tells them apart.
			if (findData.isMountPoint()) {
				TreePath path = resolveTreePathFunction.resolve(findData.getFileName());
				final String relativePath = path.getFullPath(Joiner.on(File.separatorChar));
				try {
					ReparseData reparseData = volumeApi.getReparseData(relativePath);
					MountPointReparseInfo mountPointInfo = reparseData.getMountPointInfo();
					if (mountPointInfo.isJunction()) {
						String target = mountPointInfo.getSubstituteName();
						return new ScanJunction(path, target, findData.getLastWriteTime(), ExtraMap.empty());
					} else {
						// Not a junction, so it is a real mount point.
						String target = mountPointInfo.getSubstituteName();
						return new ScanMount(path, target, findData.getLastWriteTime(), ExtraMap.empty());
					}
				} catch (UnhandledVolumeApiException e) {
					log.error("Unable to read mount point / junction target for: " + relativePath, e);
					// A failed read yields an error entry for this path instead of ending the
					// iteration.
					return ScanError.forException(path, e.translateToIOException(relativePath));
				}
			} else if (findData.isSymbolicLink()) {
				TreePath path = resolveTreePathFunction.resolve(findData.getFileName());
				final String relativePath = path.getFullPath(Joiner.on(File.separatorChar));
				final String target;
				try {
					ReparseData reparseData = volumeApi.getReparseData(relativePath);
					SymbolicLinkReparseInfo symbolicLinkInfo = reparseData.getSymbolicLinkInfo();
					// A relative target is resolved against the link's parent through the same
					// resolver and joined like the link's own path.
					if (symbolicLinkInfo.isRelative()) {
						TreePath targetPath = this.resolveTreePathFunction.resolve(symbolicLinkInfo.getSubstituteName());
						target = targetPath.getFullPath(Joiner.on(File.separatorChar));
					} else {
						target = symbolicLinkInfo.getSubstituteName();
					}
				} catch (UnhandledVolumeApiException e) {
					log.error("Unable to read symbolic link target for: " + relativePath, e);
					return ScanError.forException(path, e.translateToIOException(relativePath));
				}
				return new ScanSymLink(path, target, findData.getLastWriteTime(), ExtraMap.empty());
			} else {
				TreePath path = resolveTreePathFunction.resolve(findData.getFileName());
				// The tag is logged in hex, and the entry is reported as an unknown-entry error
				// rather than dropped.
				log.warn("Skipping unsupported reparse point: " + path.getFullPath(Joiner.on('/')) + " reserved0: " + Integer.toHexString(findData.getReserved0()));
				return new ScanError(path, ScanError.ErrorType.UnknownEntry, ExtraMap.empty());
			}
		} else if (findData.isDirectory()) {
			// Returning null drops the current and parent directory entries; hasNext treats null
			// as nothing found and fetches again.
			if (".".equals(findData.getFileName()))
				return null;
			if ("..".equals(findData.getFileName()))
				return null;
			TreePath path = resolveTreePathFunction.resolve(findData.getFileName());
			return new ScanNode(path, findData.getLastWriteTime(), ExtraMap.empty());
		} else if (findData.isItem()) {
			TreePath path = resolveTreePathFunction.resolve(findData.getFileName());
			return new ScanItem(path, findData.getLastWriteTime(), findData.getFileSize(), ExtraMap.empty());
		} else {
			// An entry with none of the item bits, such as one marked only temporary, becomes an
			// unknown-entry error.
			TreePath path = resolveTreePathFunction.resolve(findData.getFileName());
			return new ScanError(path, ScanError.ErrorType.UnknownEntry, ExtraMap.empty());
		}
	}


	@Override
	public boolean hasNext() {
		// The loop is needed because a fetched entry may convert to null; findData is overwritten
		// in place, so the previous entry must already be converted.
		while (next == null && canFindMore) {
			int errorCode = Win32Kernel.FindNextFile(handle, findData);
			if (errorCode != Win32Kernel.ERROR_SUCCESS) {
				// Any failure, including ERROR_NO_MORE_FILES, stops further native calls; only the
				// other codes are logged.
				canFindMore = false;
				if (errorCode == Win32Kernel.ERROR_NO_MORE_FILES) {
					return false;
				} else {
					log.error("Error getting next ScanEntry, error code={}", errorCode);
					return false;
				}
			}
			next = convertFindDataToEntry(findData);
		}
		return canFindMore;
	}

	@Override
	public ScanEntry next() {
		if (!hasNext())
			throw new NoSuchElementException();
		// Clearing next makes the following hasNext fetch a fresh entry instead of returning this
		// one twice.
		ScanEntry entry = next;
		next = null;
		return entry;
	}

	/**
	 * Operation not supported!
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("Not supported for this model");
	}
}
