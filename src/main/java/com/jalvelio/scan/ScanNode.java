package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/** A folder: a node whose children can be scanned. */
public class ScanNode extends AbstractScanEntry {

  public ScanNode(final TreePath path, final long modified, final ExtraMap extra) {
    super(path, modified, extra);
  }
}
