package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/** A Windows junction (directory mount point that points into a volume). */
public class ScanJunction extends ScanLink {

  public ScanJunction(final TreePath path, final String target, final long modified, final ExtraMap extra) {
    super(path, target, modified, extra);
  }
}
