/*
 * Marks a link entry as a mount of another volume; ScanLink stores the path, target, time and
 * extras.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;

/** A mount point of another volume. */
public class ScanMount extends ScanLink {

  public ScanMount(final TreePath path, final String target, final long modified, final ExtraMap extra) {
    super(path, target, modified, extra);
  }
}
