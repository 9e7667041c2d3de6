package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/** An entry that leads elsewhere (symbolic link, junction, mount point); it is not followed by a scan. */
public abstract class ScanLink extends AbstractScanEntry {

  private final String target;

  ScanLink(final TreePath path, final String target, final long modified, final ExtraMap extra) {
    super(path, modified, extra);
    this.target = target;
  }

  public String getTarget() {
    return target;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + getPath() + " -> " + target + '}';
  }
}
