/*
 * A scanned file entry that adds a byte size to the path, modification time and extras kept by
 * AbstractScanEntry.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/** A file, with its size in bytes. */
public class ScanItem extends AbstractScanEntry {

  private final long size;

  public ScanItem(final TreePath path, final long modified, final long size, final ExtraMap extra) {
    super(path, modified, extra);
    this.size = size;
  }

  public long getSize() {
    return size;
  }
}
