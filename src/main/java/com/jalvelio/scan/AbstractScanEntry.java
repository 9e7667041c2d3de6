package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;
import com.google.common.base.Preconditions;

/** The path, modification time and extra attributes that every scanned entry has. */
abstract class AbstractScanEntry implements ScanEntry {

  private final TreePath path;
  private final long modified;
  private final ExtraMap extra;

  AbstractScanEntry(final TreePath path, final long modified, final ExtraMap extra) {
    this.path = Preconditions.checkNotNull(path, "path");
    this.modified = modified;
    this.extra = extra;
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  /** @return the last modification time, in the time unit of the file system that reported it */
  public long getModified() {
    return modified;
  }

  @Override
  public ExtraMap getExtra() {
    return extra;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + path + '}';
  }
}
