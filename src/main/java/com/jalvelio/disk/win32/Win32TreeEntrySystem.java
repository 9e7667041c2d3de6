/*
 * Turns TreePath items on a Windows volume into scan entries using native calls. locate reads a
 * one-element path, the root, through GetFileAttributesEx. It reads deeper paths through a find
 * search on the path itself. Failures become ScanError entries instead of propagating. traverse
 * opens a search over a directory's children, which the caller iterates and must close. The path
 * joiner, File.separator by default, decides how TreePath elements become the native path string.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathChildrenIterable;
import com.jalvelio.index.ExtraMap;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNode;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

class Win32TreeEntrySystem implements TreeEntrySystem {

	private final Win32VolumeApi volumeApi;
	private final FIndexInfoLevels infoLevel;
	private final boolean useLargeFetch;

	/**
	 * Not final, so setPathJoiner can replace it; null is rejected.
	 */
	private Joiner pathJoiner;

	public Win32TreeEntrySystem(Win32VolumeApi volumeApi, FIndexInfoLevels infoLevel, boolean useLargeFetch) {
		Preconditions.checkNotNull(volumeApi, "volumeApi");
		Preconditions.checkNotNull(infoLevel, "infoLevel");
		this.volumeApi = volumeApi;
		this.infoLevel = infoLevel;
		this.useLargeFetch = useLargeFetch;
		this.pathJoiner = Joiner.on(File.separator);
	}

	public Joiner getPathJoiner() {
		return pathJoiner;
	}

	public void setPathJoiner(Joiner pathJoiner) {
		Preconditions.checkNotNull(pathJoiner, "pathJoiner");
		this.pathJoiner = pathJoiner;
	}

	@Override
	public Optional<ScanEntry> locate(TreePath item) {
		if (item.getElementCount() == 1) {
			// Root entries are read through GetFileAttributesEx rather than a find search
			FileAttributeData fileAttributeData = new FileAttributeData();
			int error = Win32Kernel.GetFileAttributesEx(item.getName(), fileAttributeData);
			// A nonzero result is treated as an error code. It is translated into an IOException
			// carrying the full path and reported as a ScanError for the root.
			if (error != 0) {
				String message = String.format("Getting root entry attributes for %s ", item.getName());
				UnhandledVolumeApiException exception = new UnhandledVolumeApiException(message, error);
				String path = item.getFullPath(pathJoiner);
				return Optional.<ScanEntry>of(ScanError.forException(item, exception.translateToIOException(path)));
			}
			// Checked only when assertions are enabled.
			assert fileAttributeData.isDirectory(): "Root must be a directory";
			return Optional.<ScanEntry>of(new ScanNode(item, fileAttributeData.getLastWriteTime(), ExtraMap.empty()));
		} else {
			final String path = item.getFullPath(pathJoiner);
			// A search on the exact path yields at most the item's own entry. The resolver renames
			// the item to the name the search returns, keeping its parent. Try-with-resources
			// closes the find handle on every return.
			try (Win32TreePathChildrenIterable entries = new Win32TreePathChildrenIterable(
					volumeApi,
					path,
					infoLevel,
					0,
					new ResolveTreePathFunction() {
						@Override
						public TreePath resolve(String name) {
							return item.rename(name);
						}
					}
			)) {
				// Returns the first entry; if there is none, the result is absent.
				for (ScanEntry entry: entries) {
					return Optional.of(entry);
				}
				return Optional.absent();
			} catch (IOException ex) {
				// Raised when the search cannot be opened; reported as a ScanError rather than
				// absent.
				return Optional.<ScanEntry>of(ScanError.forException(item, ex));
			}
		}
	}

	@Override
	public TreePathChildrenIterable traverse(TreePath node) throws IOException {
		// Appends a wildcard so the search matches every entry in the directory; a full path of
		// C:\data becomes C:\data\*.
		String search = node.getFullPath(pathJoiner) + "\\*";
		// 2 requests a large fetch, 0 no additional flags
		return new Win32TreePathChildrenIterable(
				volumeApi,
				search,
				infoLevel,
				useLargeFetch ? 2 : 0,
				new ResolveChildTreePathFunction(node)
		);
	}

}
